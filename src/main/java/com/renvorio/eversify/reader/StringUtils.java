package com.renvorio.eversify.reader;

public class StringUtils {

	/**
	 * True for null, the empty string and a string of white space only.
	 */
	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}
}
