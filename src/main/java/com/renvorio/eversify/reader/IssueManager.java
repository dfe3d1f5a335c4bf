package com.renvorio.eversify.reader;

import java.io.File;

/**
 * Keeps the issues stored under the storage root.
 */
public class IssueManager
{
	private static final String PURGE_DIR_NAME = "purge";

	/**
	 * Removes what earlier runs queued for removal under the storage root and did not delete.
	 */
	public static void purge(File storageRoot)
	{
		if (storageRoot != null)
			Utils.removeItemAtPath(new File(storageRoot, PURGE_DIR_NAME));
	}
}
