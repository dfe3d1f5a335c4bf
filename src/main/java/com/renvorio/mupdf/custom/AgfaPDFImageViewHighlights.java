/*
 * An ImageView that fills translucent rectangles over its image for search hits and for links,
 * both given in page coordinates. The start methods store the rectangles, the page size and an
 * optional matrix, and switch drawing on. onDraw scales each rectangle from the page size to the
 * drawable's bounds, maps it through the stored matrix or the view's image matrix, and fills it.
 * After a 2 second delay, link rectangles fade from maxAlpha to 0 over 300 ms through a
 * CountDownTimer that invalidates on each tick. The view must be built with its hosting PDF
 * activity as the Context, because init casts to it and reads its static colour and opacity
 * settings.
 */
package com.renvorio.mupdf.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.artifex.mupdfdemo.LinkInfo;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("DrawAllocation")
public class AgfaPDFImageViewHighlights extends ImageView {
	
	//Class that draws & animates the dynamic rectangles on the ImageView by doing invalidation within the ImageView class.
	
	static final String TAG = "PDFImageViewHighlights";
	
	Paint highlightColor, highlightColorLink;
	AgfaPDFActivity agfaPDFActivity; 
	/**
	 * Starting alpha for link rectangles; startLinkEffect resets it to 90 or 0 from the activity's
	 * opacity flag.
	 */
	int maxAlpha = 90; // Out of 255, higher is more visible, 0 is completely invisible
	/**
	 * Gates all drawing in onDraw; it is set only by the start methods and onFinish, together with
	 * a page size.
	 */
	boolean effectOn = false;
	RectF[] searchInfoArr;
	LinkInfo[] linkInfoArr;
	PointF pageSize;
	boolean shouldHighlight=false,turnoffHighlight=false;
	/**
	 * Null means onDraw uses getImageMatrix at draw time instead of a caller-supplied matrix.
	 */
	Matrix matrixSpec;
	/**
	 * Only used as a suffix on the search log line.
	 */
	int count = 0;
	
	public AgfaPDFImageViewHighlights(Context context) {
		super(context);
		init(context); 
	}
	
	public AgfaPDFImageViewHighlights(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public AgfaPDFImageViewHighlights(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Shows the given regions using the image matrix of this view.
	 */
	public void startEffect(RectF[] rectArrEffect,PointF pageSize,boolean shouldHighlight) {
		// Clearing the matrix makes onDraw fall back to the image matrix.
		matrixSpec = null;
		effectOn = true;
		this.shouldHighlight = shouldHighlight;
		searchInfoArr = rectArrEffect;
		this.pageSize = pageSize;
		
		// Search rectangles stay at alpha 0 unless onDraw recolours the paint because
		// shouldHighlight is set; nothing here invalidates, so they appear on the next draw.
		highlightColor.setAlpha(0);

	}
	
	/**
	 * Shows the given regions using the given matrix.
	 * @param rectArrEffect
	 * @param pageSize
	 * @param matrix
	 */
	public void startEffect(RectF[] rectArrEffect,PointF pageSize,Matrix matrix, boolean shouldHighlight) {
		effectOn = true;
		this.searchInfoArr = rectArrEffect;
		this.shouldHighlight = shouldHighlight;
		this.pageSize = pageSize;
		highlightColor.setAlpha(0);
		matrixSpec = matrix;

	}
	
	/**
	 * Nulls out the alpha so the hyperlinks don't show
	 */
	public void removeAlpha() {
		highlightColorLink.setAlpha(0);
	}
	

	public void startLinkEffect(LinkInfo[] linkArrEffect,PointF pageSize) {
		matrixSpec = null;
		effectOn = true;
		linkInfoArr = linkArrEffect;
		this.pageSize = pageSize;
		highlightColorLink.setAlpha(0);

		// With the flag off maxAlpha is 0, so links start invisible and every fade step computes
		// 0.
		if (AgfaPDFActivity.hyperlinkOpacity)
			maxAlpha = 90;
		else
			maxAlpha = 0;

		highlightColorLink.setAlpha(maxAlpha);
		invalidate();

		// The Handler posts to the calling thread's looper, so this must be called from a thread
		// with a Looper; after 2 seconds the fade starts through showHighlight.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				showHighlight(1, 300);
			}
		}, 2000);
	}
	
	public void startLinkEffect(LinkInfo[] linkArrEffect,PointF pageSize,Matrix matrix) {
		effectOn = true;
		linkInfoArr = linkArrEffect;
		this.pageSize = pageSize;
		highlightColorLink.setAlpha(0);
		matrixSpec = matrix;

		if (AgfaPDFActivity.hyperlinkOpacity)
			maxAlpha = 90;
		else
			maxAlpha = 0;

		highlightColorLink.setAlpha(maxAlpha);
		invalidate();

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				showFadeOut(1, 300);
			}
		}, 2000);
	}
	
	
	/**
	 * A one-shot Timer task posts showFadeOut back to the view's thread, so the CountDownTimer is
	 * created there and its ticks run on that thread.
	 */
	void showHighlight(final long intervals, final long time) {
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				AgfaPDFImageViewHighlights.this.post(new Runnable() {

					@Override
					public void run() {
						showFadeOut(intervals, time);
					}

				});
				// The one task has run, so the timer's thread ends.
				timer.cancel();
			}
		};

		timer.schedule(task, 0);
	}
	
	void showFadeOut(final long intervals, final long time) {
		new CountDownTimer(time, intervals) {
			public void onTick(long millisUntilFinished) {
				long elapsedTime = time - millisUntilFinished;

				// Linear fade: with maxAlpha 90, time 300 and 100 ms elapsed, alpha is 90 - 9000 /
				// 300 = 60, using long arithmetic.
				long linkOpacity = maxAlpha - ((maxAlpha * elapsedTime) / time);

				highlightColorLink.setAlpha((int) linkOpacity);
				AgfaPDFImageViewHighlights.this.invalidate();

			}

			// effectOn stays true, so the link rectangles keep being drawn, now at alpha 0.
			public void onFinish() {
				effectOn = true;
				highlightColorLink.setAlpha(0);
				AgfaPDFImageViewHighlights.this.invalidate();

			}
		}.start();
	}
	
	
	void init(Context context) {
		highlightColor = new Paint();
		highlightColorLink = new Paint();
		// Throws ClassCastException if the Context is not the hosting PDF activity.
		agfaPDFActivity = (AgfaPDFActivity) context;
		
		highlightColorLink.setColor(AgfaPDFActivity.highlightColor);
		// setColor replaces the alpha as well, so the alpha is applied after it.
		highlightColorLink.setAlpha(maxAlpha);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (effectOn) {
			
			float pageSizeWidth = pageSize.x;
		    float pageSizeHeight = pageSize.y;
		    
		    Matrix matrix;
		    
		    if (matrixSpec == null)
		    	matrix = getImageMatrix();
		    else
		    	matrix = matrixSpec;

			Drawable drawableInfo = getDrawable();
			RectF drawingRect = null;
			
			// A null drawable or array skips that kind of rectangle, because scaling needs the
			// drawable's bounds.
			if (searchInfoArr != null && drawableInfo!= null) {
				for (RectF searchInfo : searchInfoArr) {
					Log.e(TAG, "SearchInfo traverse: "+searchInfo+count++);
					drawingRect = getDrawingRectFromSearchInfo(searchInfo,drawableInfo,pageSizeWidth,pageSizeHeight);
					
					RectF screenDrawingRect = new RectF();
					
					// Maps the drawable coordinates to view coordinates
					matrix.mapRect(screenDrawingRect, drawingRect);
					
					if(shouldHighlight)
					{
						// YELLOW carries full alpha, so the alpha of 110 must follow the colour;
						// without shouldHighlight the paint keeps the alpha 0 set by startEffect.
						highlightColor.setColor(Color.YELLOW);
						
						highlightColor.setAlpha(110);
						highlightColor.setStyle(Paint.Style.FILL_AND_STROKE);
						
					}
					
					canvas.drawRect(screenDrawingRect, highlightColor);
				}
			}
			
			//For links
			if (linkInfoArr != null && drawableInfo != null) {
				for (LinkInfo linkInfo : linkInfoArr) {
					drawingRect = getDrawingRectFromLinkInfo(linkInfo,drawableInfo,pageSizeWidth,pageSizeHeight);
					
					RectF screenDrawingRect = new RectF();

					// Maps the drawable coordinates to view coordinates
					matrix.mapRect(screenDrawingRect, drawingRect);

					canvas.drawRect(screenDrawingRect, highlightColorLink);
				}
			}

		}
	}
	
	/**
	 * Takes in the left,right,top,bottom from search info and scales it to the drawable's size.
	 * @param searchInfo
	 * @param drawableInfo
	 * @param pageSizeWidth
	 * @param pageSizeHeight
	 * @return The scaled drawingRect
	 */
	RectF getDrawingRectFromSearchInfo(RectF searchInfo, Drawable drawableInfo, float pageSizeWidth, float pageSizeHeight)
	{
		RectF drawingRect = new RectF();
		
		int bitMapBoundsRight = drawableInfo.getBounds().width();
		int bitMapBoundsBottom = drawableInfo.getBounds().height();
		
		// Scales page units to drawable pixels per axis: on a 612 unit wide page drawn into 1224
		// pixels, left 100 becomes 200.
		drawingRect.left = (searchInfo.left*bitMapBoundsRight)/pageSizeWidth;
		drawingRect.right = (searchInfo.right*bitMapBoundsRight)/pageSizeWidth;
		drawingRect.top = (searchInfo.top*bitMapBoundsBottom)/pageSizeHeight;
		drawingRect.bottom = (searchInfo.bottom*bitMapBoundsBottom)/pageSizeHeight;
		
		
		return drawingRect;

	}
	
/**
 * Scales the link's rect from page units to drawable pixels the same way as
 * getDrawingRectFromSearchInfo.
 */
RectF getDrawingRectFromLinkInfo(LinkInfo linkInfo, Drawable drawableInfo, float pageSizeWidth, float pageSizeHeight)
	{
		RectF drawingRect = new RectF();
		
		int bitMapBoundsRight = drawableInfo.getBounds().width();
		int bitMapBoundsBottom = drawableInfo.getBounds().height();
		
		drawingRect.left = (linkInfo.rect.left*bitMapBoundsRight)/pageSizeWidth;
		drawingRect.right = (linkInfo.rect.right*bitMapBoundsRight)/pageSizeWidth;
		drawingRect.top = (linkInfo.rect.top*bitMapBoundsBottom)/pageSizeHeight;
		drawingRect.bottom = (linkInfo.rect.bottom*bitMapBoundsBottom)/pageSizeHeight;
		
		
		return drawingRect;

	}
}
