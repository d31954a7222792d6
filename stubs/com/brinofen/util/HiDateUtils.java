package com.brinofen.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the platform's date helper.
 */
public class HiDateUtils {
	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
