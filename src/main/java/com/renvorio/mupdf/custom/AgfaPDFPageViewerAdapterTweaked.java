/*
 * Maps each page position to an image view that can show highlights. The views hold no bitmap
 * themselves; the viewer fills them later. Each view keeps the position it serves as its tag.
 */
package com.renvorio.mupdf.custom;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * Gives the page viewer one highlight image view per PDF page.
 */
public class AgfaPDFPageViewerAdapterTweaked extends BaseAdapter {

	AgfaPDFActivity agfaPDFActivity;
	int mPages;
	int mPageWidth;
	int mPageHeight;
	boolean isLandscape;

	public AgfaPDFPageViewerAdapterTweaked(AgfaPDFActivity activity, int pages, int pageWidth, int pageHeight, boolean isLandscape) {
		this.agfaPDFActivity = activity;
		this.mPages = pages;
		this.mPageWidth = pageWidth;
		this.mPageHeight = pageHeight;
		this.isLandscape = isLandscape;
	}

	@Override
	public int getCount() {
		return mPages;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view of the right type is reused, so one view can serve several positions in
		// turn. Any other convertView, or null, yields a new view.
		AgfaPDFImageViewHighlights pageView = convertView instanceof AgfaPDFImageViewHighlights
				? (AgfaPDFImageViewHighlights) convertView : new AgfaPDFImageViewHighlights(agfaPDFActivity);
		// MATRIX makes the view draw the bitmap through its image matrix instead of a fixed fit,
		// so a transform set later places the page.
		pageView.setScaleType(ImageView.ScaleType.MATRIX);
		// Overwrites any earlier position left on a recycled view.
		pageView.setTag(position);
		return pageView;
	}
}
