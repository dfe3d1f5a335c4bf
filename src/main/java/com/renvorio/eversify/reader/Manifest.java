package com.renvorio.eversify.reader;

/**
 * Defines string constants for permissions defined in the Android manifest.
 */
public final class Manifest {

	/**
	 * Nested so the constant reads as Manifest.permission.C2D_MESSAGE.
	 */
	public static final class permission {
		/**
		 * The app's own C2D_MESSAGE permission.
		 */
		public static final String C2D_MESSAGE = "com.renvorio.eversify.reader.permission.C2D_MESSAGE";
	}
}
