package com.renvorio.mupdf.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.artifex.mupdfdemo.R;
import com.artifex.mupdflib.AgfaStaticConvenience;

import java.util.Timer;

/**
 * The thumbnail strip: one cell per page from its adapter, with the thumbnails the bitmap service
 * renders. A tap on a thumbnail moves the viewer to its page.
 */
public class AgfaPDFPagePickerTweaked extends HorizontalScrollView {

	AgfaPDFActivity agfaPDFActivity;
	AgfaPDFPagePickerAdapterTweaked mAdapter;
	AgfaBitmapService mAgfaBitmapService;
	LinearLayout mStrip;
	public Timer onFlingTimer = new Timer();
	int mParentWidth, mThumbnailWidth, mThumbnailHeight, mImageWidth, mImageHeight, mPages;
	boolean isLandscape;
	int mSelectedIndex = -1;

	public AgfaPDFPagePickerTweaked(Context context, AttributeSet attrs) {
		super(context, attrs);
		agfaPDFActivity = (AgfaPDFActivity) context;
		mStrip = new LinearLayout(context);
		mStrip.setOrientation(LinearLayout.HORIZONTAL);
		addView(mStrip);
	}

	public void setProperties(int parentWidth, int thumbnailWidth, int thumbnailHeight, int imageWidth, int imageHeight,
			int pages, boolean isLandscape) {
		mParentWidth = parentWidth;
		mThumbnailWidth = thumbnailWidth;
		mThumbnailHeight = thumbnailHeight;
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
		mPages = pages;
		this.isLandscape = isLandscape;
	}

	public void setAgfaBitmapService(AgfaBitmapService service) {
		mAgfaBitmapService = service;
	}

	/** Called off the main thread by the activity: the cells are built on the main thread. */
	public void setAdapter(AgfaPDFPagePickerAdapterTweaked adapter) {
		mAdapter = adapter;
		post(new Runnable() {
			@Override
			public void run() {
				mStrip.removeAllViews();
				for (int i = 0; i < mAdapter.getCount(); i++) {
					final int index = i;
					View cell = mAdapter.getView(i, null, mStrip);
					ImageView image = (ImageView) cell.findViewById(R.id.agfapdfpagepicker_thumbnail_imageview);
					image.setLayoutParams(new LinearLayout.LayoutParams(mImageWidth, mImageHeight));
					cell.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							agfaPDFActivity.notifyIndexChanged(index, AgfaPDFActivity.NOTIFYINDEXCHANGED_PICKER);
						}
					});
					mStrip.addView(cell);
					if (mAgfaBitmapService != null)
						mAgfaBitmapService.loadThumbnail(i);
				}
				markSelected();
			}
		});
	}

	/** Called on the main thread by the bitmap service when a thumbnail is ready. */
	void onMiniBitmap(int index, Bitmap bitmap) {
		if (index < mStrip.getChildCount())
			((ImageView) mStrip.getChildAt(index).findViewById(R.id.agfapdfpagepicker_thumbnail_imageview)).setImageBitmap(bitmap);
	}

	public void stopFling() {
		fling(0);
	}

	/** Marks the page at index and scrolls its thumbnail into the middle of the strip. */
	public void setPageIndex(int index) {
		mSelectedIndex = index;
		markSelected();
	}

	private void markSelected() {
		for (int i = 0; i < mStrip.getChildCount(); i++)
			mStrip.getChildAt(i).setBackgroundColor(i == mSelectedIndex ? AgfaPDFActivity.primaryColor : Color.TRANSPARENT);
		if (mSelectedIndex >= 0 && mSelectedIndex < mStrip.getChildCount()) {
			View cell = mStrip.getChildAt(mSelectedIndex);
			smoothScrollTo(cell.getLeft() + cell.getWidth() / 2 - mParentWidth / 2, 0);
		}
	}

	public void onDestroyRemoveAllBitmapsOnUI() {
		onFlingTimer.cancel();
		for (int i = 0; i < mStrip.getChildCount(); i++)
			AgfaStaticConvenience.releaseBitmapOnImageView((ImageView) mStrip.getChildAt(i).findViewById(R.id.agfapdfpagepicker_thumbnail_imageview));
	}
}
