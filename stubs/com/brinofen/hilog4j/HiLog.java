package com.brinofen.hilog4j;

import com.brinofen.message.HiMessage;

/**
 * Stand-in for the platform's log factory.
 */
public class HiLog {
	public static Logger getLogger(HiMessage msg) {
		return new Logger("FIL");
	}

	public static Logger getLogger(String name) {
		return new Logger(name);
	}
}
