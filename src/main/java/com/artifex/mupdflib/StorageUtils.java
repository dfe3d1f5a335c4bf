package com.artifex.mupdflib;

import android.content.Context;

import java.io.File;

/**
 * Folders of the app's own storage, made when missing.
 */
public class StorageUtils {

	/** The folder name under the app's files folder. */
	public static File getFilesSubDirectory(Context context, String name) {
		return makeDirs(new File(context.getFilesDir(), name));
	}

	/** The folder named after the last part of name under the app's cache folder. */
	public static File getCacheSubDirectory(Context context, String name) {
		return makeDirs(new File(context.getCacheDir(), new File(name).getName()));
	}

	private static File makeDirs(File dir) {
		dir.mkdirs();
		return dir;
	}
}
