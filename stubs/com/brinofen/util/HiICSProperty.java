package com.brinofen.util;

/**
 * Stand-in for the platform's settings: system properties. The work folder is ics.sys.workdir,
 * by default the current folder.
 */
public class HiICSProperty {
	public static String getWorkDir() {
		return System.getProperty("ics.sys.workdir", System.getProperty("user.dir"));
	}

	public static String getProperty(String name) {
		return System.getProperty(name);
	}
}
