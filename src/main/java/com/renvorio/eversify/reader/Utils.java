package com.renvorio.eversify.reader;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class Utils
{
	/**
	 * Deletes a file, or a folder with all it holds. A path that does not exist is left as it is.
	 */
	public static void removeItemAtPath(File path)
	{
		File[] children = path.listFiles();
		if (children != null)
		{
			for (File child : children)
				removeItemAtPath(child);
		}
		path.delete();
	}

	/**
	 * Closes each stream in the order given, outermost first. Nulls are skipped and an IOException
	 * does not stop the others from closing.
	 */
	public static void closeStreamHierarchy(Closeable... streams)
	{
		for (Closeable stream : streams)
		{
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (IOException iex)
				{
				}
			}
		}
	}
}
