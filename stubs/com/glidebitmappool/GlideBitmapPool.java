/*
 * Stand-in for the glide-bitmap-pool library (com.glidebitmappool), which no registry here serves: a
 * small pool that keeps bitmaps handed back to it, up to a size in bytes, and hands them out again for
 * the same width, height and config.
 */
package com.glidebitmappool;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.LinkedList;

public class GlideBitmapPool {

	private static final LinkedList<Bitmap> pool = new LinkedList<Bitmap>();
	private static int maxSize;
	private static int size;

	public static synchronized void initialize(int maxSizeInBytes) {
		maxSize = maxSizeInBytes;
		pool.clear();
		size = 0;
	}

	public static synchronized Bitmap getBitmap(int width, int height, Bitmap.Config config) {
		for (Bitmap bitmap : pool) {
			if (bitmap.getWidth() == width && bitmap.getHeight() == height && bitmap.getConfig() == config) {
				pool.remove(bitmap);
				size -= bitmap.getByteCount();
				bitmap.eraseColor(Color.TRANSPARENT);
				return bitmap;
			}
		}
		return Bitmap.createBitmap(width, height, config);
	}

	public static synchronized void putBitmap(Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable() || pool.contains(bitmap)) {
			return;
		}
		pool.addFirst(bitmap);
		size += bitmap.getByteCount();
		while (size > maxSize && !pool.isEmpty()) {
			Bitmap oldest = pool.removeLast();
			size -= oldest.getByteCount();
			oldest.recycle();
		}
	}
}
