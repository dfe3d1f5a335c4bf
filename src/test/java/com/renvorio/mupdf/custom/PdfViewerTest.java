/*
 * Opens the viewer with Viewer.open at several kiosk page numbers and checks the rendered page,
 * paging by fling, the thumbnail strip, the contents panel, going back to the shell, failure on a
 * missing file, and the mapping of page numbers to indexes and sections. The static helpers read
 * the shown bitmap, test it for non-white pixels and synthesize horizontal swipes. After each
 * action, viewer.settle() waits for rendering threads and the main looper before anything is
 * asserted.
 */
package com.renvorio.mupdf.custom;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.artifex.mupdfdemo.R;
import com.artifex.mupdflib.MuPDFActivity;
import com.artifex.mupdflib.PdfUtils;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The PDF viewer as openPdf opens it from the running ReaderActivity: page shown from the PDF,
 * paging, thumbnails, contents, and back to the shell.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfViewerTest {

	private static Bitmap pageBitmap(Viewer viewer) {
		ImageView page = viewer.activity.mAgfaPDFPageViewer.mPageView;
		// Returns null unless the page holds a BitmapDrawable, so a missing render fails
		// assertNotNull instead of throwing ClassCastException.
		return page.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) page.getDrawable()).getBitmap() : null;
	}

	private static boolean hasInk(Bitmap bitmap) {
		// Samples every second pixel in both directions, a quarter of all pixels, and counts any
		// non-white pixel as drawn text; an empty bitmap gives false.
		for (int y = 0; y < bitmap.getHeight(); y += 2)
			for (int x = 0; x < bitmap.getWidth(); x += 2)
				if (bitmap.getPixel(x, y) != Color.WHITE)
					return true;
		return false;
	}

	private static void fling(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// The swipe runs along the view's vertical middle, so only its horizontal motion matters.
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		// Four MOVE steps, 10 ms apart, each add a quarter of the distance; from 1070 to 10 they
		// pass 805, 540, 275 and 10, and the UP lands at 50 ms.
		for (int i = 1; i <= 4; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, y, 0));
	}

	@Test
	public void openPdfShowsTheKiosksPageRenderedFromThePdf() throws Exception {
		Viewer viewer = Viewer.open(3);
		assertEquals(3, viewer.viewerIntent.getIntExtra("page_number", 0));
		assertEquals(MuPDFActivity.class.getName(), viewer.viewerIntent.getComponent().getClassName());
		// Kiosk page number 3 becomes zero-based index 2 in both the activity and the page viewer.
		assertEquals(2, viewer.activity.currentMuPDFIndex);
		assertEquals(2, viewer.activity.mAgfaPDFPageViewer.mRegularIndex);
		Bitmap page = pageBitmap(viewer);
		assertNotNull(page);
		assertTrue("the page's text is drawn", hasInk(page));
		// Checks identity, not equality: the generic document view field is the very same object
		// as the page viewer.
		assertTrue(viewer.activity.mDocView == viewer.activity.mAgfaPDFPageViewer);
	}

	@Test
	public void aFlingPagesForwardAndBack() throws Exception {
		// Kiosk page number 2 opens at index 1.
		Viewer viewer = Viewer.open(2);
		View pages = viewer.activity.mAgfaPDFPageViewer;
		int width = pages.getWidth();
		assertTrue(width > 0);

		// A right-to-left swipe moves forward one page, from index 1 to index 2.
		fling(pages, width - 10, 10);
		viewer.settle();
		assertEquals(2, viewer.activity.currentMuPDFIndex);
		assertEquals(2, viewer.activity.mAgfaPDFPageViewer.mRegularIndex);
		assertNotNull(pageBitmap(viewer));

		// Two left-to-right swipes move back twice, from index 2 to index 0.
		fling(pages, 10, width - 10);
		fling(pages, 10, width - 10);
		viewer.settle();
		assertEquals(0, viewer.activity.currentMuPDFIndex);

		// A backward swipe on index 0 has no earlier page to reach and leaves the index at 0.
		fling(pages, 10, width - 10);
		viewer.settle();
		assertEquals("the first page is the end", 0, viewer.activity.currentMuPDFIndex);
	}

	@Test
	public void theFirstTapOpensTheThumbnailsAndAThumbnailTapMovesTheViewerToItsPage() throws Exception {
		Viewer viewer = Viewer.open(1);
		AgfaPDFActivity activity = viewer.activity;
		int controlsWidth = activity.linearLayoutImagePickers.getWidth();
		activity.imageButtonThumbnailsTextView.performClick();
		viewer.settle();
		assertEquals(View.VISIBLE, activity.mAgfaPDFPagePickerTweaked.getVisibility());
		assertEquals("the control strip keeps its size", controlsWidth, activity.linearLayoutImagePickers.getWidth());
		LinearLayout strip = activity.mAgfaPDFPagePickerTweaked.mStrip;
		// The strip holds one child per PDF page, four in all.
		assertEquals(4, strip.getChildCount());
		ImageView thumbnail = (ImageView) strip.getChildAt(3).findViewById(R.id.agfapdfpagepicker_thumbnail_imageview);
		assertNotNull(thumbnail.getDrawable());
		// The cache file is named by zero-based index, so the fourth page's thumbnail is 3.png in
		// the edition folder.
		assertTrue("thumbnails are cached beside the PDF", new File(viewer.editionDir, "thumbnails/3.png").isFile());

		strip.getChildAt(3).performClick();
		viewer.settle();
		assertEquals(3, viewer.activity.currentMuPDFIndex);
		assertEquals(3, viewer.activity.mAgfaPDFPageViewer.mRegularIndex);
	}

	@Test
	public void theFirstTapOpensTheContentsAndAnEntryMovesToItsSection() throws Exception {
		Viewer viewer = Viewer.open(1);
		AgfaPDFActivity activity = viewer.activity;
		activity.imageButtonListTextView.performClick();
		viewer.settle();
		assertEquals(View.VISIBLE, activity.tableOfContentsLL.getVisibility());
		assertTrue("the contents panel has a height", activity.tableOfContentsLL.getHeight() > 0);
		View sport = activity.tableOfContents.getChildAt(1);
		// The Sport row is second and shows its page range "3 — 4", joined by an em dash.
		assertEquals("3 \u2014 4", ((android.widget.TextView) sport.findViewById(R.id.tocadapter_listview_cell_page_num)).getText().toString());

		long t = SystemClock.uptimeMillis();
		// The touch is aimed at the middle of the row and dispatched to the list, so it goes
		// through the list's own touch handling.
		float x = sport.getWidth() / 2f, y = sport.getTop() + sport.getHeight() / 2f;
		activity.tableOfContents.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.tableOfContents.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		viewer.settle();
		// Selecting Sport jumps to its first page, page number 3 or index 2, and records contents
		// position 1.
		assertEquals(2, activity.currentMuPDFIndex);
		assertEquals(1, activity.mTOCPos);
	}

	@Test
	public void backFinishesTheViewerAndAnswersOpenPdf() throws Exception {
		Viewer viewer = Viewer.open(1);
		// openPdf has answered nothing while the viewer is open.
		assertTrue(viewer.openPdf.results.isEmpty());
		viewer.activity.onBackPressed();
		assertTrue(viewer.activity.isFinishing());
		// The viewer's result is delivered to the reader by hand; the plugin then answers openPdf
		// with status OK.
		shadowOf(viewer.reader).receiveResult(viewer.viewerIntent, Activity.RESULT_OK, null);
		assertEquals(PluginResult.Status.OK.ordinal(), viewer.openPdf.last().getStatus());
	}

	@Test
	public void aDocumentThatCannotBeOpenedFinishesTheViewer() throws Exception {
		Viewer viewer = Viewer.open(1);
		// The same viewer intent, now pointing at a file that does not exist, is built only
		// through create; the activity already finishes there, and destroy releases it.
		android.content.Intent intent = new android.content.Intent(viewer.viewerIntent).setData(android.net.Uri.fromFile(new File(viewer.editionDir, "missing.pdf")));
		ActivityController<MuPDFActivity> missing = Robolectric.buildActivity(MuPDFActivity.class, intent).create();
		assertTrue(missing.get().isFinishing());
		missing.destroy();
	}

	@Test
	public void pageNumbersMapToPdfIndexesAndSections() throws Exception {
		Viewer viewer = Viewer.open(1);
		AgfaPDFActivity activity = viewer.activity;
		assertEquals(2, activity.getPdfIndex(3));
		// getPdfIndex maps a page number found in the spec to its index and returns any other
		// number unchanged, so 9 stays 9.
		assertEquals("an unknown page number stays as it is", 9, activity.getPdfIndex(9));
		// Section lookup takes an index: indexes 0 and 1 are News, section 0, and indexes 2 and 3
		// are Sport, section 1.
		assertEquals(0, activity.mapMuPDFIndexToSectionIndex(1));
		assertEquals(1, activity.mapMuPDFIndexToSectionIndex(3));

		AgfaPDFPagePickerAdapterTweaked picker = activity.mAgfaPDFPagePickerAdapterTweaked;
		assertEquals("Daily Post", picker.pdfName);
		assertEquals("Daily Post 18.12.", picker.kioskTitle);
		// Sections begin at page numbers 1 and 3, which are indexes 0 and 2, stored as strings.
		assertEquals(java.util.Arrays.asList("1", "3"), picker.pdfSectionBeginningIndexes);
		assertEquals(java.util.Arrays.asList("0", "2"), picker.pdfSectionBeginningPdfIndexes);
		assertFalse(activity.isLandscape);

		// a whole alpha is on the 0-255 scale, a decimal one a fraction
		JSONObject red = new JSONObject().put("red", 200).put("green", 0).put("blue", 0);
		// Each put replaces alpha on the same red object; "0.5" gives 127, so 0.5 times 255, which
		// is 127.5, is cut down rather than rounded.
		assertEquals(Color.argb(128, 200, 0, 0), activity.decodeColor(red.put("alpha", "128")));
		assertEquals(Color.argb(127, 200, 0, 0), activity.decodeColor(red.put("alpha", "0.5")));
		assertEquals(Color.argb(255, 200, 0, 0), PdfUtils.decodeColor(red.put("alpha", "255")));
		assertEquals(Color.argb(127, 200, 0, 0), PdfUtils.decodeColor(red.put("alpha", "0.5")));
	}
}
