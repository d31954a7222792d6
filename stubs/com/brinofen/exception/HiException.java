package com.brinofen.exception;

import java.util.Arrays;

/**
 * Stand-in for the platform's checked exception: a code (see HiFILMessageCode) and its
 * arguments, which the message shows.
 */
public class HiException extends Exception {
	private final String code;

	public HiException(String code, String... args) {
		super(code + " " + Arrays.toString(args));
		this.code = code;
	}

	public HiException(String code, String arg, Throwable cause) {
		super(code + " [" + arg + "]", cause);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
