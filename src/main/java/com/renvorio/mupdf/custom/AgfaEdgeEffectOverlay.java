/*
 * A transparent overlay view that draws overscroll glows for three independent sources: a vertical
 * edge, a horizontal edge and a thumbnail picker strip. The pull, absorb and release methods
 * record which edge each glow belongs on, scale the input by 250 and pass it to a platform
 * EdgeEffect on API 11 and later, or to a support EdgeEffectCompat below that. onDraw then draws
 * each unfinished glow by rotating and translating the canvas so the effect's top edge lands on
 * the chosen side, and keeps invalidating while any glow still animates. Only one of the two
 * effect sets is ever created, and every method picks its set with the same SDK check.
 */
package com.renvorio.mupdf.custom;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.support.v4.widget.EdgeEffectCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EdgeEffect;

/**
 * A view which can be placed on top of any other views, in order to
 * show the edge effect
 */
@SuppressLint({"DrawAllocation", "NewApi"})
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AgfaEdgeEffectOverlay extends View {
	
	private static final String TAG = "AgfaEdgeEffectOverlay";
	
	// Turns pixels into the fraction passed to onPull: a 125 pixel pull becomes 0.5.
	private static final float PULL_PIXELS_DIVISOR = 250.0f;
	
	private EdgeEffect mEdgeEffectPicker;
	private EdgeEffect mEdgeEffectX;
	private EdgeEffect mEdgeEffectY;
	
	private EdgeEffectCompat mEdgeEffectCompatPicker;
	private EdgeEffectCompat mEdgeEffectCompatX;
	private EdgeEffectCompat mEdgeEffectCompatY;
	
	// True draws the horizontal glow on the left edge, false on the right.
	private boolean mEdgeEffectXIsLeft;
	// True flips the vertical glow from the top edge to the bottom edge.
	private boolean mEdgeEffectYIsBottom;
	private boolean mEdgeEffectPickerIsLeft;
	// Width of the picker glow along its edge, and the offset that places it at the bottom of the
	// right edge.
	private int thumbnailPickerHeight;
	
	public AgfaEdgeEffectOverlay(Context context) {
		super(context);
		init(context);
	}
	
	public AgfaEdgeEffectOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public AgfaEdgeEffectOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			mEdgeEffectPicker = new EdgeEffect(context);
			mEdgeEffectX = new EdgeEffect(context);
			mEdgeEffectY = new EdgeEffect(context);
		} else {
			mEdgeEffectCompatPicker = new EdgeEffectCompat(context);
			mEdgeEffectCompatX = new EdgeEffectCompat(context);
			mEdgeEffectCompatY = new EdgeEffectCompat(context);
		}
	}
	
	public void setThumbnailPickerHeight(int pixels) {
		thumbnailPickerHeight = pixels;
	}

	// ***********************************  Picker ***************************************
	public boolean onPullPicker(float pixels) {
		// Stays true on API 11 and later, where the platform onPull returns nothing; below that
		// the compat call's boolean is passed back.
		boolean ret = true;
		
		// A negative pull puts the picker glow on the left edge, zero or positive on the right.
		if (pixels < 0) {
			mEdgeEffectPickerIsLeft = true;
		} else {
			mEdgeEffectPickerIsLeft = false;
		}
		float pullVal = pixels / PULL_PIXELS_DIVISOR;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			mEdgeEffectPicker.onPull(pullVal);
		} else {
			ret = mEdgeEffectCompatPicker.onPull(pullVal);
		}
		
		return ret;
	}
	
	public boolean onAbsorbPicker(float pixelsPerSecond) {
		boolean ret = true;
		
		if (pixelsPerSecond < 0) {
			mEdgeEffectPickerIsLeft = true;
		} else {
			mEdgeEffectPickerIsLeft = false;
		}
		// The velocity is scaled like a distance and fed to onPull, so 500 pixels per second
		// becomes a pull of 2.0.
		float pullVal = pixelsPerSecond / PULL_PIXELS_DIVISOR;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			mEdgeEffectPicker.onPull(pullVal);
		} else {
			ret = mEdgeEffectCompatPicker.onPull(pullVal);
		}

		return ret;
	}
	
	public boolean onReleasePicker() {
		boolean ret = true;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			mEdgeEffectPicker.onRelease();
		} else {
			ret = mEdgeEffectCompatPicker.onRelease();
		}

		return ret;
	}
	// *********************************** X ***************************************
	public boolean onAbsorbX(float pixelsPerSecond) {
		boolean ret = true;

		if (pixelsPerSecond < 0) {
			mEdgeEffectXIsLeft = true;
		} else {
			mEdgeEffectXIsLeft = false;
		}
		float pullVal = pixelsPerSecond / PULL_PIXELS_DIVISOR;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			mEdgeEffectX.onPull(pullVal);
		} else {
			ret = mEdgeEffectCompatX.onPull(pullVal);
		}

		return ret;
	}
	
	public boolean onAbsorbY(float pixelsPerSecond) {
		boolean ret = true;
		
		// Here a negative value selects the top edge and zero or positive the bottom edge.
		if (pixelsPerSecond < 0) {
			mEdgeEffectYIsBottom = false;
		} else {
			mEdgeEffectYIsBottom = true;
		}
		float pullVal = pixelsPerSecond / PULL_PIXELS_DIVISOR;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			mEdgeEffectY.onPull(pullVal);
		} else {
			ret = mEdgeEffectCompatY.onPull(pullVal);
		}

		return ret;
	}
	
	/**
	 * Blocked horizontal pulling.
	 * @param pixels pulled distance; negative values show the effect on the left edge
	 * @return always true on API 11+, otherwise the result of the compat edge effect
	 */
	public boolean onPullX(float pixels) {
		boolean ret = true;
		
		if (pixels < 0) {
			mEdgeEffectXIsLeft = true;
		} else {
			mEdgeEffectXIsLeft = false;
		}
		float pullVal = pixels / PULL_PIXELS_DIVISOR;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			mEdgeEffectX.onPull(pullVal);
		} else {
			ret = mEdgeEffectCompatX.onPull(pullVal);
		}
		
		return ret;
	}
	
	public boolean onReleaseX() {
		boolean ret = true;
	
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			mEdgeEffectX.onRelease();
		} else {
			ret = mEdgeEffectCompatX.onRelease();
		}
	
		return ret;
	}
	
	// *********************************** Y ***************************************
	
	/**
	 * Blocked vertical pulling.
	 * @param pixels pulled distance; negative values show the effect on the bottom edge
	 * @return always true on API 11+, otherwise the result of the compat edge effect
	 */
	public boolean onPullY(float pixels) {
		boolean ret = true;
		
		Log.v(TAG, "onPullTop, pixels: " + pixels);
		// A negative pull selects the bottom edge, zero or positive the top edge.
		if (pixels < 0) {
			mEdgeEffectYIsBottom = true;
		} else {
			mEdgeEffectYIsBottom = false;
		}
		float pullVal = pixels / PULL_PIXELS_DIVISOR;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			mEdgeEffectY.onPull(pullVal);
		} else {
			ret = mEdgeEffectCompatY.onPull(pullVal);
		}
		
		return ret;
	}
	
	public boolean onReleaseY() {
		boolean ret = true;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			mEdgeEffectY.onRelease();
		} else {
			ret = mEdgeEffectCompatY.onRelease();
		}

		return ret;
	}
	
	// Draws the three platform glows in order: vertical, horizontal, picker. saveCount holds the
	// last canvas save so a later block can undo an earlier block's transform, and -1 means
	// nothing has been saved yet.
	private void onDrawReg(Canvas canvas) {
		
		boolean needsInvalidate = false;
		
		// Origin = top left
		int saveCount = -1;
		
		// Top
		if (!mEdgeEffectY.isFinished()) {
			mEdgeEffectY.setSize(canvas.getWidth(), canvas.getHeight());
			if (mEdgeEffectYIsBottom) {
				saveCount = canvas.save();
				// Rotating 180 degrees about the origin and shifting by the full size maps effect
				// point (x, y) to (w - x, h - y); on a 400 by 800 canvas the effect's origin lands
				// at (400, 800), so its top edge runs along the bottom.
				canvas.rotate(-180, 0, 0);
				canvas.translate(-canvas.getWidth(), -canvas.getHeight());
				
			}
			if (mEdgeEffectY.draw(canvas)) {
				needsInvalidate = true;
			}
		}
		
		// Left or Right
		if (!mEdgeEffectX.isFinished()) {
			
			// Undoes the Y rotation before the X transforms, then saves again so the picker block
			// can undo the X transforms.
			if (saveCount != -1) {
				canvas.restoreToCount(saveCount);
			}
			saveCount = canvas.save();
			
			// Width and height are swapped because after the quarter turn the effect's width runs
			// down the view's height.
			mEdgeEffectX.setSize(canvas.getHeight(), canvas.getWidth());
			if (mEdgeEffectXIsLeft) {
				// Maps effect point (x, y) to (y, h - x), so the effect's top edge lies on the
				// left side of the view.
				canvas.rotate(-90, 0, 0);
				canvas.translate(-canvas.getHeight(), 0);
			} else {
				// Maps effect point (x, y) to (w - y, x), so the effect's top edge lies on the
				// right side of the view.
				canvas.rotate(90, 0, 0);
				canvas.translate(0, -canvas.getWidth());
			}
			if (mEdgeEffectX.draw(canvas)) {
				needsInvalidate = true;
			}
		}
		
		// Left or Right or bottom (thumbnail scrollview)
		if (!mEdgeEffectPicker.isFinished()) {
			if (saveCount != -1) {
				// Restoring to the horizontal block's save also drops that save, so the picker
				// block starts from an untransformed canvas whenever an earlier block had saved.
				canvas.restoreToCount(saveCount);
			}
			
			// The glow spans only the picker's height along the edge and reaches 250 pixels into
			// the view.
			mEdgeEffectPicker.setSize(thumbnailPickerHeight, 250);
			
			if (mEdgeEffectPickerIsLeft) {
				// The same left-edge mapping as the horizontal glow, which puts the picker-wide
				// glow on the bottom part of the left edge: effect x from 0 to the picker height
				// covers screen y from h down to h minus that height.
				canvas.rotate(-90, 0, 0);
				canvas.translate(-canvas.getHeight(), 0);
			} else {
				canvas.rotate(90, 0, 0);
				
				logRect(canvas);
				
				// The extra shift along the edge maps effect x from 0 to the picker height onto
				// screen y from h minus the picker height to h, so the glow sits at the bottom of
				// the right edge.
				canvas.translate(canvas.getHeight() - thumbnailPickerHeight, -canvas.getWidth()); // Need to offset from final height
			}
			
			if (mEdgeEffectPicker.draw(canvas)) {
				needsInvalidate = true;
			}
		}
		
		// draw returns true while a glow still animates, and invalidating here schedules the next
		// frame until every glow has finished.
		if (needsInvalidate) {
			invalidate();
		}
	}
	
	// Follows the same steps and canvas transforms as onDrawReg, using the support
	// EdgeEffectCompat objects created below API 11.
	private void onDrawSupport(Canvas canvas) {
		
		boolean needsInvalidate = false;
		
		// Origin = top left
		int saveCount = -1;
		
		// Top
		if (!mEdgeEffectCompatY.isFinished()) {
			mEdgeEffectCompatY.setSize(canvas.getWidth(), canvas.getHeight());
			if (mEdgeEffectYIsBottom) {
				saveCount = canvas.save();
				canvas.rotate(-180, 0, 0);
				canvas.translate(-canvas.getWidth(), -canvas.getHeight());
				
			}
			if (mEdgeEffectCompatY.draw(canvas)) {
				needsInvalidate = true;
			}
		}
		
		// Left or Right
		if (!mEdgeEffectCompatX.isFinished()) {
			
			if (saveCount != -1) {
				canvas.restoreToCount(saveCount);
			}
			saveCount = canvas.save();
			
			mEdgeEffectCompatX.setSize(canvas.getHeight(), canvas.getWidth());
			if (mEdgeEffectXIsLeft) {
				canvas.rotate(-90, 0, 0);
				canvas.translate(-canvas.getHeight(), 0);
			} else {
				canvas.rotate(90, 0, 0);
				canvas.translate(0, -canvas.getWidth());
			}
			if (mEdgeEffectCompatX.draw(canvas)) {
				needsInvalidate = true;
			}
		}
		
		// Left or Right or bottom (thumbnail scrollview)
		if (!mEdgeEffectCompatPicker.isFinished()) {
			if (saveCount != -1) {
				canvas.restoreToCount(saveCount);
			}
			
			mEdgeEffectCompatPicker.setSize(thumbnailPickerHeight, 250);
			
			if (mEdgeEffectPickerIsLeft) {
				canvas.rotate(-90, 0, 0);
				canvas.translate(-canvas.getHeight(), 0);
			} else {
				canvas.rotate(90, 0, 0);
				
				logRect(canvas);
				
				canvas.translate(canvas.getHeight() - thumbnailPickerHeight, -canvas.getWidth()); // Need to offset from final height
			}
			
			if (mEdgeEffectCompatPicker.draw(canvas)) {
				needsInvalidate = true;
			}
		}
		
		if (needsInvalidate) {
			invalidate();
		}
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		// Uses the same SDK check as init, so only the effect set that was actually created is
		// touched.
		if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			onDrawReg(canvas);
		} else {
			onDrawSupport(canvas);
		}
	}
	
	@SuppressLint("NewApi")
	private void logRect(Canvas canvas) {
	}
}
