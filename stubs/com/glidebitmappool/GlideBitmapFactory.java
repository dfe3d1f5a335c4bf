/*
 * Stand-in for the glide-bitmap-pool library (com.glidebitmappool), which no registry here serves:
 * decodes files as mutable bitmaps, so that they can go back to GlideBitmapPool.
 */
package com.glidebitmappool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class GlideBitmapFactory {

	public static Bitmap decodeFile(String pathName) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		return BitmapFactory.decodeFile(pathName, options);
	}
}
