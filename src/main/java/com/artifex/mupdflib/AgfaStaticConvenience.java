/*
 * Static helpers for the page viewer that free or recycle an ImageView's bitmap, fit a page bitmap
 * into its ImageView through an image matrix, map between page indices and two-page landscape
 * positions, and turn window touch points into page coordinates. The fit in
 * addImageMatrixTransformToImageView sets the matrix that mapDevicePointOntoPageSize later
 * inverts, so both must use the same fit rule. Maximum zoom comes from static fields on
 * MuPDFActivity when zoom is customized, otherwise from the viewer default.
 */
package com.artifex.mupdflib;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvorio.mupdf.custom.AgfaPDFPageViewerTweaked;
import com.renvorio.mupdf.custom.Settings;

public class AgfaStaticConvenience {
	
	public static String edcPlusPlusURL = "edcPlusPlusURL";
	
	
	final static String TAG = "AgfaStaticConvenience";
	
	
	public static void releaseBitmapOnImageView(ImageView imageView) {
        imageView.setImageBitmap(null);
        imageView.setImageDrawable(null);
    }
	
	
	/**
	 * Reads the drawable still set on the view, so call it before releaseBitmapOnImageView, which
	 * clears that reference. A recycled bitmap must not be drawn again.
	 */
	public static void recycleBitmapOnImageView(ImageView imageView) {		
		Drawable drawable = imageView.getDrawable();
		if (drawable != null) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
			Bitmap bitmap = bitmapDrawable.getBitmap();
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
	}
	
	
	/**
	 * True only when the view holds a BitmapDrawable whose bitmap is the same object as
	 * bitmapBeingRemoved; each other outcome logs a reason and returns false.
	 */
	public static boolean debugLogIfBitmapBeingRemovedIsCorrectOne(Bitmap bitmapBeingRemoved, ImageView imageView) {
		boolean returnBool = false;
		
		Drawable drawable = imageView.getDrawable();
		if (drawable != null && drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
			Bitmap bitmap = bitmapDrawable.getBitmap();
			if (bitmap != null && bitmapBeingRemoved != null) {
				if(bitmapBeingRemoved == bitmap) {
					returnBool = true;
					Log.v(TAG, "debugLogIfBitmapBeingRemovedIsCorrectOne success");
				} else {
					Log.v(TAG, "debugLogIfBitmapBeingRemovedIsCorrectOne fail");
				}
			} else {
				Log.v(TAG, "debugLogIfBitmapBeingRemovedIsCorrectOne bitmap null");
			}
		} else {
			Log.v(TAG, "debugLogIfBitmapBeingRemovedIsCorrectOne imageview no bitmap");
		}
		
		return returnBool;
	}
	
	
	
	/**
	 * Fits the whole bitmap inside the view at one scale, centres it vertically, and aligns it
	 * right unless isOddPdf, which aligns it left. Example: bitmap 1000x1400 in a view 1200x1400
	 * gives 0.833 against 1.0, so the height governs, scale is 1.0, shown size is 1000x1400, dy is
	 * 0, and dx is 200 (or 0 when isOddPdf).
	 */
	public static void addImageMatrixTransformToImageView(ImageView imageView, Bitmap bitmap, boolean isOddPdf) {
	
	        if (imageView == null || bitmap == null) {
	        		return;
	        }
	        
	        final float viewWidth = imageView.getWidth();
	        final float viewHeight = imageView.getHeight();
	        
	        final float w = bitmap.getWidth();
	        final float h = bitmap.getHeight();
	        
	        float shownWidth;
	        float shownHeight;
	        float matrixScale;
	        		
	        		// The side with the larger bitmap-to-view ratio limits the fit. Example:
	        		// bitmap 1000x1400 in view 800x1400 gives 1.25 against 1.0, so scale is 0.8
	        		// and shown height is 1120.
	        		if (w/viewWidth > h/viewHeight) {
	        			shownWidth=viewWidth;
	        			shownHeight= (shownWidth * h) / w;
	        			matrixScale = shownWidth/w;
	        		} else {
	        			shownHeight=viewHeight;
	        			shownWidth = (shownHeight * w) / h;
	        			matrixScale = shownHeight/h;
	        		} 
		    
		    		// The image matrix only has effect in MATRIX scale type.
		    		if (imageView.getScaleType() != ImageView.ScaleType.MATRIX)
		    			imageView.setScaleType(ImageView.ScaleType.MATRIX);
		    		
		 float dy = (viewHeight - shownHeight)/2;
		 float dx = isOddPdf ? 0f : viewWidth - shownWidth;
	        
	        
		final Matrix matrix = new Matrix();
		// Scale is applied first, so the translation is in view pixels, not bitmap pixels.
		matrix.postScale(matrixScale, matrixScale);
		matrix.postTranslate(dx, dy);
		
		imageView.setImageMatrix(matrix);
	}
	
	
	
	// same as previous except returns the matrix
	public static Matrix addAndGetImageMatrixTransformToImageView(ImageView imageView, Bitmap bitmap, boolean isOddPdf) {
	
			Matrix matrix = null;
				
	        if (imageView == null || bitmap == null) {
	        		return matrix;
	        }
	        
	        final float viewWidth = imageView.getWidth();
	        final float viewHeight = imageView.getHeight();
	        
	        final float w = bitmap.getWidth();
	        final float h = bitmap.getHeight();
	        
	        float shownWidth;
	        float shownHeight;
	        float matrixScale;
	        		
	        		if (w/viewWidth > h/viewHeight) {
	        			shownWidth=viewWidth;
	        			shownHeight= (shownWidth * h) / w;
	        			matrixScale = shownWidth/w;
	        		} else {
	        			shownHeight=viewHeight;
	        			shownWidth = (shownHeight * w) / h;
	        			matrixScale = shownHeight/h;
	        		} 
		    
		    		if (imageView.getScaleType() != ImageView.ScaleType.MATRIX)
		    			imageView.setScaleType(ImageView.ScaleType.MATRIX);
		    		
		 float dy = (viewHeight - shownHeight)/2;
		 float dx = isOddPdf ? 0f : viewWidth - shownWidth;
	        
	        
		matrix = new Matrix();
		matrix.postScale(matrixScale, matrixScale);
		matrix.postTranslate(dx, dy);
		
		imageView.setImageMatrix(matrix);
	
		
		return matrix;
	}
	
	
	/**
	 * A landscape page reads maxLandscapeZoom and a portrait page reads maxPortraitZoom, but only
	 * while isZoomCustomized is set.
	 */
	public static float getMaxZoom(boolean isCurrentPageLandscape) {
		
		float returnThis;
		
		if (isCurrentPageLandscape) {
			
			if (MuPDFActivity.isZoomCustomized) {
				returnThis = MuPDFActivity.maxLandscapeZoom;
			} else {
				returnThis = AgfaPDFPageViewerTweaked.MAX_SCALE_DEFAULT;
			}
			
		} else {
			
			if (MuPDFActivity.isZoomCustomized) {
				returnThis = MuPDFActivity.maxPortraitZoom;
			} else {
				returnThis = AgfaPDFPageViewerTweaked.MAX_SCALE_DEFAULT;
			}
			
		}
		
		return returnThis;
	}
	
	
	// Index 0 stands alone; after it pages are paired two per landscape position
	public static int muPDFIndexToLandscapeViewPosition(int muPDFIndex) {
		int returnThis;
		
		if (muPDFIndex == 0) {
			returnThis = 0;
		} else {
			// Integer division pairs pages: indices 1 and 2 give position 1, 3 and 4 give position
			// 2.
			returnThis = (muPDFIndex + 1) / 2;
		}
		
		return returnThis;
	}
	
	
	/*
	 * Inverse of muPDFIndexToLandscapeViewPosition, returning the first page index of the position
	 */
	public static int landscapeViewPositionToMuPDFIndex(int landscapeViewPosition) {
		int returnThis;
		
		if (landscapeViewPosition == 0) {
			returnThis = 0;
		} else {
			// Example: position 2 gives index 3, and muPDFIndexToLandscapeViewPosition(3) gives 2
			// again.
			returnThis = (landscapeViewPosition * 2) - 1;
		}
		
		return returnThis;
	}

	
	/*
	 * Determines whether the PointF (always in device coordinates) lies within the bounds of the ImageView
	 * and the ImageView has a drawable.
	 */
	public static boolean shouldCheckForLinkTouchOnImageView(PointF p, ImageView imageView) {
		
		boolean returnThis = true;
		
		int[] i = new int[2];
		imageView.getLocationInWindow(i);
		
		// Subtracting the view's window origin puts the touch in the view's own coordinates.
		float touchX = p.x - i[0];
		float touchY = p.y - i[1];
		
		
		if (imageView != null && imageView.getDrawable() != null) {
			
			float viewWidth = imageView.getWidth();
			float viewHeight = imageView.getHeight();
			
			// Strict comparisons make points exactly on an edge count as outside.
			if ((touchX > 0) && (touchX < viewWidth) && (touchY > 0) && (touchY < viewHeight)) {
				returnThis = true;
			} else {
				returnThis = false;
			}
		} else {			
			returnThis = false;
		}
		
		return returnThis;
	}
	
	
	// Only call this if we checked that we can call it
	public static PointF mapDevicePointOntoPageSize(PointF p, ImageView imageView, PointF currentPageSize) {
		PointF returnThis = null;
		
		int[] i = new int[2];
		imageView.getLocationInWindow(i);
		
		float touchX = p.x - i[0];
		float touchY = p.y - i[1];
		
		float viewWidth = imageView.getWidth();
		float viewHeight = imageView.getHeight();
		
		// Intrinsic size of the drawable is the bitmap's pixel size, which is what the fitted
		// matrix scaled.
		float bitmapWidth = imageView.getDrawable().getIntrinsicWidth();
		float bitmapHeight = imageView.getDrawable().getIntrinsicHeight();
		
		float imageWidth;
		float imageHeight;

		// Same fit rule as addImageMatrixTransformToImageView, so imageWidth and imageHeight match
		// the shown size that the current matrix produces.
		if (bitmapWidth / viewWidth > bitmapHeight / viewHeight) {
			imageWidth = viewWidth;
			imageHeight = imageWidth * (bitmapHeight / bitmapWidth);
		} else {
			imageHeight = viewHeight;
			imageWidth = imageHeight * (bitmapWidth / bitmapHeight);
		} 
		
		
		Matrix imageViewMatrix = new Matrix();  
        // The inverse takes view coordinates back to bitmap pixels. The postScale below then
        // rescales bitmap pixels to the fitted image size.
        imageView.getImageMatrix().invert(imageViewMatrix);  
        
		float[] touchPointInViewSpace = new float[]{touchX, touchY};  
		
		
		float factor = imageWidth / bitmapWidth;
        imageViewMatrix.postScale(factor, factor);
        imageViewMatrix.mapPoints(touchPointInViewSpace);  	// Touch point is now in displayed image space
		
        // Translate screen coords to page coords
        
        PointF mupdfPointCoordinates = new PointF();
        // Example: bitmap 1000x1400 in view 800x1400 has scale 0.8 and dy 140. Touch (400,700)
        // inverts to (500,700), scales to (400,560), and with page size (600,840) maps to
        // (300,420), the page centre.
        mupdfPointCoordinates.x = (currentPageSize.x / imageWidth) * touchPointInViewSpace[0];
        mupdfPointCoordinates.y = (currentPageSize.y / imageHeight) * touchPointInViewSpace[1];
        
        returnThis = mupdfPointCoordinates;
		
		return returnThis;
	}
	
	
	
	/**
	 * A null view is ignored.
	 */
	public static void setTextViewFont(TextView tv) {
		if (tv != null) {
			tv.setTypeface(Settings.getPlainTypeface());	
		}
	}
	
	
	public static void setTextViewFontBold(TextView tv) {
		if (tv != null) {
			tv.setTypeface(Settings.getPlainTypefaceBold());	
		}
	}
	
}
