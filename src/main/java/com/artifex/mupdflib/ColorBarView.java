package com.artifex.mupdflib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The section colour strip under a thumbnail, with a border on its right end where a section ends.
 */
public class ColorBarView extends View {

	private final Paint borderPaint = new Paint();
	private int borderWidth = 0;

	public ColorBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		borderPaint.setColor(Color.WHITE);
	}

	public void setBorderWidth(int width) {
		borderWidth = width;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (borderWidth > 0)
			canvas.drawRect(getWidth() - borderWidth, 0, getWidth(), getHeight(), borderPaint);
	}
}
