package com.artifex.mupdflib;

import android.content.Context;
import android.util.AttributeSet;

import com.renvorio.mupdf.custom.AgfaPDFPageViewerTweaked;

/**
 * The page viewer under the name that the mupdflib classes use.
 */
public class MuPDFReaderView extends AgfaPDFPageViewerTweaked {

	public MuPDFReaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
