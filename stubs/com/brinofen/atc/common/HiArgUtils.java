package com.brinofen.atc.common;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;

/**
 * Stand-in for the platform's argument helper.
 */
public class HiArgUtils {
	/** The value, or FIL10001 (missing parameter) when it is absent or empty. */
	public static String getStringNotNull(HiATLParam args, String name) throws HiException {
		String value = args.get(name);
		if (value == null || value.isEmpty())
			throw new HiException("FIL10001", name);
		return value;
	}
}
