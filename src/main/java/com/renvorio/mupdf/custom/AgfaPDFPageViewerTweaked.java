/*
 * Shows one page at a time and turns, zooms and pans it by touch. The activity first calls
 * setProperties, setAgfaBitmapService, setLinkInfos and setAdapter. setLinkInfos must have
 * supplied the core before any page bitmap arrives, because onPageBitmap reads page sizes and
 * links from it. Each page change asks the bitmap service to render at the viewer's size. The
 * service calls onPageBitmap on the main thread, which attaches the bitmap, its links and any
 * search hits for that page. Taps follow links or toggle the controls.
 */
package com.renvorio.mupdf.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.artifex.mupdfdemo.LinkInfo;
import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.TextWord;
import com.artifex.mupdflib.AgfaStaticConvenience;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The page viewer: shows the current page, pages by swipe or fling, zooms by pinch up to the
 * edition's maximum, shows links and search hits, and tells the activity which page is shown.
 */
public class AgfaPDFPageViewerTweaked extends FrameLayout {

	static final String TAG = "AgfaPDFPageViewer";

	public static final float MAX_SCALE_DEFAULT = 4.0f;

	public boolean highlight = false;
	public boolean showSearchHighlightEffectOnAttachBitmap = false;
	/**
	 * The page shown now. onPageBitmap drops bitmaps rendered for any other index.
	 */
	public int mRegularIndex = 0;

	AgfaPDFActivity agfaPDFActivity;
	AgfaPDFPageViewerAdapterTweaked mAdapter;
	AgfaBitmapService mAgfaBitmapService;
	AgfaPDFImageViewHighlights mPageView;
	MuPDFCore core;
	int mPages, mParentWidth, mParentHeight;
	boolean isLandscape;
	/**
	 * 1.0 means unzoomed; only then does a fling turn the page instead of panning.
	 */
	float mScale = 1.0f;
	/**
	 * -1 means no search. The rectangles are in page coordinates, for the page at this index only.
	 */
	int mSearchPageIndex = -1;
	RectF[] mSearchRects;
	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleDetector;

	public AgfaPDFPageViewerTweaked(Context context, AttributeSet attrs) {
		super(context, attrs);
		agfaPDFActivity = (AgfaPDFActivity) context;
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down keeps the rest of the gesture coming, because
				// onTouchEvent passes this result back for the first event.
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// At zoom the page pans instead of turning.
				if (mScale > 1.0f || Math.abs(velocityX) < Math.abs(velocityY))
					return false;
				// A leftward fling has negative velocity and moves forward; for example, velocityX
				// -1200 gives direction +1.
				turnPage(velocityX < 0 ? 1 : -1);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (mScale > 1.0f && mPageView != null) {
					// distanceX is the previous position minus the current one, so subtracting it
					// moves the page with the finger.
					mPageView.setTranslationX(mPageView.getTranslationX() - distanceX);
					mPageView.setTranslationY(mPageView.getTranslationY() - distanceY);
				}
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (!followLink(e))
					agfaPDFActivity.toggleButtonAndPickerControlVisibility();
				return true;
			}
		});
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Scale factors multiply up over the gesture, and setScale clamps the product; for
				// example, 2.0 × 1.5 = 3.0, kept only if the maximum zoom allows it.
				setScale(mScale * detector.getScaleFactor());
				return true;
			}
		});
	}

	public void setProperties(int pages, int parentWidth, int parentHeight, boolean isLandscape) {
		this.mPages = pages;
		this.mParentWidth = parentWidth;
		this.mParentHeight = parentHeight;
		this.isLandscape = isLandscape;
	}

	public void setAgfaBitmapService(AgfaBitmapService service) {
		mAgfaBitmapService = service;
	}

	public void setLinkInfos(MuPDFCore core) {
		this.core = core;
	}

	/** Called off the main thread by the activity: the page view is attached on the main thread. */
	public void setAdapter(AgfaPDFPageViewerAdapterTweaked adapter) {
		mAdapter = adapter;
		post(new Runnable() {
			@Override
			public void run() {
				removeAllViews();
				// Passing the current view as convertView lets the adapter reuse it.
				// removeAllViews has already detached it, so it can be added again.
				mPageView = (AgfaPDFImageViewHighlights) mAdapter.getView(mRegularIndex, mPageView, AgfaPDFPageViewerTweaked.this);
				addView(mPageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}
		});
	}

	/**
	 * Shows the page at index, within the document, and answers the index shown.
	 */
	public int setPageIndex(int index) {
		// Clamps to the document; with 10 pages, 12 becomes 9 and -3 becomes 0. With 0 pages the
		// result is 0.
		int pageIndex = Math.max(0, Math.min(index, mPages - 1));
		mRegularIndex = pageIndex;
		// A new page starts unzoomed and centred.
		setScale(1.0f);
		// The service drops its older pending renders, so fast paging only renders the latest
		// page.
		if (mAgfaBitmapService != null)
			mAgfaBitmapService.loadBitmapsOnCurrentIndex(pageIndex, mParentWidth, mParentHeight, 1.0f, isLandscape, 0, false);
		return pageIndex;
	}

	private void turnPage(int direction) {
		int next = mRegularIndex + direction;
		// At the first or last page the fling does nothing, and the activity is not told.
		if (next < 0 || next >= mPages)
			return;
		setPageIndex(next);
		agfaPDFActivity.notifyIndexChanged(next, AgfaPDFActivity.NOTIFYINDEXCHANGED_PAGE);
	}

	void setScale(float scale) {
		// Clamped to between 1 and the maximum zoom. Back at 1, the pan offsets are cleared so the
		// page sits centred again.
		mScale = Math.max(1.0f, Math.min(scale, AgfaStaticConvenience.getMaxZoom(isLandscape)));
		if (mPageView != null) {
			mPageView.setScaleX(mScale);
			mPageView.setScaleY(mScale);
			if (mScale == 1.0f) {
				mPageView.setTranslationX(0);
				mPageView.setTranslationY(0);
			}
		}
	}

	/** Called on the main thread by the bitmap service when a page is rendered. */
	void onPageBitmap(int index, Bitmap bitmap) {
		// A render can arrive after the user has moved on; a stale page is ignored.
		if (index != mRegularIndex || mPageView == null)
			return;
		mPageView.setImageBitmap(bitmap);
		AgfaStaticConvenience.addImageMatrixTransformToImageView(mPageView, bitmap, true);
		PointF pageSize = core.getSinglePageSize(index);
		mPageView.startLinkEffect(links(index), pageSize);
		// Hits are drawn only when a search asked for them and this bitmap is of the searched
		// page.
		if (showSearchHighlightEffectOnAttachBitmap && index == mSearchPageIndex && mSearchRects != null)
			mPageView.startEffect(mSearchRects, pageSize, highlight);
	}

	private LinkInfo[] links(int index) {
		try {
			return core.getPageLinks(index);
		} catch (Exception e) {
			Log.w(TAG, "No links for page " + index, e);
			// An empty array still lets the page show, and taps then fall through to toggling the
			// controls.
			return new LinkInfo[0];
		}
	}

	/** A tap on a link goes to its page, opens the edition's article page it names, or opens its address. */
	private boolean followLink(MotionEvent e) {
		PointF touch = new PointF(e.getRawX(), e.getRawY());
		if (core == null || mPageView == null || !AgfaStaticConvenience.shouldCheckForLinkTouchOnImageView(touch, mPageView))
			return false;
		// Screen coordinates become page coordinates, the same space as the link rectangles.
		PointF point = AgfaStaticConvenience.mapDevicePointOntoPageSize(touch, mPageView, core.getSinglePageSize(mRegularIndex));
		for (LinkInfo link : links(mRegularIndex)) {
			if (link.rect.contains(point.x, point.y)) {
				// A relative .html address passes only its file name; for example,
				// "articles/a12.html" gives "a12.html". Other addresses open as they are, and a
				// link without an address goes to its page.
				if (link.uri != null && link.uri.endsWith(".html") && !link.uri.contains("://"))
					agfaPDFActivity.invokeChildBrowserForEDCPlusPlusLink(link.uri.substring(link.uri.lastIndexOf('/') + 1));
				else if (link.uri != null)
					agfaPDFActivity.invokeChildBrowser(link.uri);
				else
					agfaPDFActivity.notifyIndexChanged(link.pageNumber, AgfaPDFActivity.NOTIFYINDEXCHANGED_PICKER);
				// A hit consumes the tap, so the controls are not toggled.
				return true;
			}
		}
		return false;
	}

	/** Keeps the rectangles of the words on pageIndex that contain searchWord, to show with the page. */
	public void setSearchResultsInfos(MuPDFCore core, String searchWord, int pageIndex) {
		ArrayList<RectF> rects = new ArrayList<RectF>();
		// The match ignores case in the default locale and matches inside words; "port" matches
		// "Report".
		String word = searchWord.toLowerCase(Locale.getDefault());
		try {
			// On failure the rectangles stay empty, but the page index is still recorded, so the
			// previous hits are replaced.
			for (TextWord[] line : core.textLines(pageIndex))
				for (TextWord textWord : line)
					if (textWord.w.toLowerCase(Locale.getDefault()).contains(word))
						rects.add(new RectF(textWord));
		} catch (Exception e) {
			Log.w(TAG, "No text for page " + pageIndex, e);
		}
		mSearchPageIndex = pageIndex;
		mSearchRects = rects.toArray(new RectF[0]);
	}

	public void onDestroyRemoveAllBitmapsOnUI() {
		if (mPageView != null)
			AgfaStaticConvenience.releaseBitmapOnImageView(mPageView);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		// The scale detector sees every event first, and the gesture detector then decides whether
		// the event is consumed.
		return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}
}
