package com.renvorio.mupdf.custom;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.artifex.mupdfdemo.MuPDFCore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Renders page and thumbnail bitmaps from the core on its own threads and hands them to the page
 * viewer and the thumbnail picker on the main thread. Thumbnails are kept as PNG files in the
 * thumbnail cache folder.
 */
public class AgfaBitmapService extends Service {

	static final String TAG = "AgfaBitmapService";

	public class LocalBinder extends Binder {
		public AgfaBitmapService getService() {
			return AgfaBitmapService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();
	private final Handler mHandlerUI = new Handler(Looper.getMainLooper());
	private HandlerThread mThreadPageCache, mThreadPickerCache, mThreadMisc;
	public Handler mHandlerPageCache, mHandlerPickerCache, mHandlerMisc;

	private MuPDFCore core;
	private AgfaPDFPageViewerTweaked pageViewerUIListener;
	private AgfaPDFPagePickerTweaked miniBitmapUIListener;
	private int pickerImageWidth, pickerImageHeight;
	private File thumbnailCacheDir;

	@Override
	public void onCreate() {
		super.onCreate();
		mThreadPageCache = start("PageCache");
		mThreadPickerCache = start("PickerCache");
		mThreadMisc = start("Misc");
		mHandlerPageCache = new Handler(mThreadPageCache.getLooper());
		mHandlerPickerCache = new Handler(mThreadPickerCache.getLooper());
		mHandlerMisc = new Handler(mThreadMisc.getLooper());
	}

	private static HandlerThread start(String name) {
		HandlerThread thread = new HandlerThread(TAG + name);
		thread.start();
		return thread;
	}

	@Override
	public void onDestroy() {
		mThreadPageCache.quit();
		mThreadPickerCache.quit();
		mThreadMisc.quit();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public synchronized void setMuPDFCore(MuPDFCore core) {
		this.core = core;
	}

	public synchronized void setPageViewerUIListener(AgfaPDFPageViewerTweaked listener) {
		pageViewerUIListener = listener;
	}

	public synchronized void setMiniBitmapUIListener(AgfaPDFPagePickerTweaked listener) {
		miniBitmapUIListener = listener;
	}

	public synchronized void setPickerImageConstraints(int width, int height) {
		pickerImageWidth = width;
		pickerImageHeight = height;
	}

	public synchronized void setThumbnailCacheLocation(String dir) {
		thumbnailCacheDir = new File(dir);
	}

	/**
	 * Renders the page at index to fit width x height times scale, and hands it to the page viewer.
	 * Earlier requests that have not started yet are dropped.
	 */
	public void loadBitmapsOnCurrentIndex(final int index, final int width, final int height, final float scale,
			boolean isLandscape, int offset, boolean firstLoad) {
		mHandlerPageCache.removeCallbacksAndMessages(null);
		mHandlerPageCache.post(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = render(index, (int) (width * scale), (int) (height * scale));
				mHandlerUI.post(new Runnable() {
					@Override
					public void run() {
						AgfaPDFPageViewerTweaked listener = pageViewerUIListener;
						if (bitmap != null && listener != null)
							listener.onPageBitmap(index, bitmap);
					}
				});
			}
		});
	}

	/**
	 * Hands the thumbnail of the page at index to the picker, from the cache or rendered.
	 */
	public void loadThumbnail(final int index) {
		mHandlerPickerCache.post(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = getBitmapFromThumbnailCache(index);
				mHandlerUI.post(new Runnable() {
					@Override
					public void run() {
						AgfaPDFPagePickerTweaked listener = miniBitmapUIListener;
						if (bitmap != null && listener != null)
							listener.onMiniBitmap(index, bitmap);
					}
				});
			}
		});
	}

	/**
	 * The thumbnail of the page at index: read from the cache folder, or rendered and stored there.
	 */
	public Bitmap getBitmapFromThumbnailCache(int index) {
		File file;
		int width, height;
		synchronized (this) {
			file = thumbnailCacheDir == null ? null : new File(thumbnailCacheDir, index + ".png");
			width = pickerImageWidth;
			height = pickerImageHeight;
		}
		if (file != null && file.isFile()) {
			Bitmap cached = BitmapFactory.decodeFile(file.getAbsolutePath());
			if (cached != null)
				return cached;
		}
		Bitmap bitmap = render(index, width, height);
		if (bitmap != null && file != null && (file.getParentFile().isDirectory() || file.getParentFile().mkdirs())) {
			try {
				FileOutputStream out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (IOException e) {
				Log.w(TAG, "Could not store thumbnail " + file, e);
			}
		}
		return bitmap;
	}

	/** The page fitted into width x height, keeping its proportions; null without a core or page. */
	private Bitmap render(int index, int width, int height) {
		MuPDFCore core;
		synchronized (this) {
			core = this.core;
		}
		if (core == null || index < 0 || index >= core.countPages() || width <= 0 || height <= 0)
			return null;
		PointF size = core.getSinglePageSize(index);
		float fit = Math.min(width / size.x, height / size.y);
		int w = Math.max(1, (int) (size.x * fit));
		int h = Math.max(1, (int) (size.y * fit));
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		core.drawSinglePage(index, bitmap, w, h);
		return bitmap;
	}
}
