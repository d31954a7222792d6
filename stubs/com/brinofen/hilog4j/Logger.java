package com.brinofen.hilog4j;

/**
 * Stand-in for the platform's logger: writes lines to standard error. Debug lines appear when
 * the system property hilog.debug is true.
 */
public class Logger {
	private final String name;

	Logger(String name) {
		this.name = name;
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(clazz.getSimpleName());
	}

	public boolean isInfoEnabled() {
		return true;
	}

	public boolean isDebugEnabled() {
		return Boolean.getBoolean("hilog.debug");
	}

	public void info(String msg) {
		write("INFO", msg, null);
	}

	public void info(String msg, Object detail) {
		write("INFO", msg, detail);
	}

	public void debug(String msg) {
		if (isDebugEnabled())
			write("DEBUG", msg, null);
	}

	public void debug(String msg, Object detail) {
		if (isDebugEnabled())
			write("DEBUG", msg, detail);
	}

	public void error(String msg, Object detail) {
		write("ERROR", msg, detail);
	}

	private void write(String level, String msg, Object detail) {
		System.err.println(level + " [" + name + "] " + msg + (detail == null ? "" : String.valueOf(detail)));
	}
}
