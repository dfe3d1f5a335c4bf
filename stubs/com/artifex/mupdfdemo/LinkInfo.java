/*
 * Stand-in for MuPDF's LinkInfo (see MuPDFCore): a link's rectangle in page space and its target,
 * a page index of the document (pageNumber, -1 for none) or a URI.
 */
package com.artifex.mupdfdemo;

import android.graphics.RectF;

public class LinkInfo {
	public final RectF rect;
	public final int pageNumber;
	public final String uri;

	public LinkInfo(RectF rect, int pageNumber, String uri) {
		this.rect = rect;
		this.pageNumber = pageNumber;
		this.uri = uri;
	}
}
