/*
 * Stand-in for MuPDF's TextWord (see MuPDFCore): a word of a page's text with its rectangle in page
 * space.
 */
package com.artifex.mupdfdemo;

import android.graphics.RectF;

public class TextWord extends RectF {
	public String w = "";
}
