/*
 * Drives the viewer that Viewer.open(1) starts on its first page by tapping the links that
 * Viewer.writePdf puts there, then checks where each one leads. A page link changes the page
 * index, a web link loads in the child browser fragment, and an article link loads the edition's
 * index.html, whose js2ios commands change the page, share and close it. Further tests cover the
 * internal browser activities, video and YouTube links, and sendMail. Each test gets a fresh
 * viewer from setUp, and every tap ends in viewer.settle(), so background work has finished before
 * anything is asserted.
 */
package com.renvorio.mupdf.custom;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.VideoView;

import com.artifex.mupdfdemo.R;
import com.artifex.mupdflib.ChildBrowserLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Links on a page, EDC++ article pages, video links, and sharing from the viewer that openPdf opens.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksArticlesVideosShareTest {

	private Viewer viewer;
	private AgfaPDFActivity activity;

	@Before
	public void setUp() throws Exception {
		// Kiosk page number 1 opens the first PDF page, so currentMuPDFIndex starts at 0, and the
		// tests that expect the page to stay rely on that.
		viewer = Viewer.open(1);
		activity = viewer.activity;
	}

	/** Taps the shown page at a point given in page space (top left origin). */
	private void tapPage(float pageX, float pageY) throws Exception {
		AgfaPDFImageViewHighlights page = activity.mAgfaPDFPageViewer.mPageView;
		BitmapDrawable drawable = (BitmapDrawable) page.getDrawable();
		// The tap point is scaled from page units to bitmap pixels by the ratio of the drawable's
		// intrinsic size to the page size; for example, on a page 595 wide drawn into a 1190-pixel
		// bitmap, pageX 150 becomes 300.
		android.graphics.PointF size = activity.core.getSinglePageSize(activity.currentMuPDFIndex);
		float[] point = { pageX * drawable.getIntrinsicWidth() / size.x, pageY * drawable.getIntrinsicHeight() / size.y };
		// The image matrix then carries bitmap pixels into view coordinates, which covers whatever
		// scale and offset the viewer applied to fit the page.
		page.getImageMatrix().mapPoints(point);
		int[] location = new int[2];
		page.getLocationInWindow(location);
		// Window coordinates are the view's window location plus the mapped point; the events
		// below are dispatched to the page viewer, not to the image view.
		float x = location[0] + point[0], y = location[1] + point[1];
		long t = SystemClock.uptimeMillis();
		// A DOWN and an UP at the same point, 50 ms apart, make a tap rather than a fling or a
		// long press.
		activity.mAgfaPDFPageViewer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.mAgfaPDFPageViewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Idling the main looper for half a second runs callbacks that the tap posted with a
		// delay, before settle() waits for other threads.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		viewer.settle();
	}

	private ChildBrowserFragment fragment(String tag) {
		// Looks the fragment up by its tag and fails the test if no fragment with that tag is
		// present.
		ChildBrowserFragment fragment = (ChildBrowserFragment) activity.getFragmentManager().findFragmentByTag(tag);
		assertNotNull(fragment);
		return fragment;
	}

	private static boolean follow(WebView page, String url) {
		// Calls the page's WebViewClient directly, as the WebView would for a link; true means the
		// client took the URL itself.
		return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
	}

	/** A page's full-screen video shows in place of the page, and the page comes back after it. */
	private static void playsVideoInline(WebView page) {
		WebChromeClient chrome = shadowOf(page).getWebChromeClient();
		// A bare View and a null callback are enough to drive the show path: the page must be GONE
		// while the custom view shows and VISIBLE again once it is hidden.
		chrome.onShowCustomView(new View(page.getContext()), null);
		assertEquals(View.GONE, page.getVisibility());
		chrome.onHideCustomView();
		assertEquals(View.VISIBLE, page.getVisibility());
	}

	@Test
	public void aPageLinkMovesToItsPage() throws Exception {
		// Writing the link to page 3 at PDF y 400 to 500 on an 842-high A4 page puts it at 342 to
		// 442 from the top, so y 390 falls inside; page number 3 is index 2.
		tapPage(150, 390);
		assertEquals(2, activity.currentMuPDFIndex);
		assertEquals(2, activity.mAgfaPDFPageViewer.mRegularIndex);
	}

	@Test
	public void aWebLinkOpensInTheChildBrowser() throws Exception {
		// The web link lies at PDF y 100 to 200, which is 642 to 742 from the top, so (150, 690)
		// hits it.
		tapPage(150, 690);
		WebView browser = fragment("ChildBrowserFragment").childWebView;
		assertEquals("https://example.com/story", shadowOf(browser).getLastLoadedUrl());
		assertEquals("the page stays", 0, activity.currentMuPDFIndex);
		playsVideoInline(browser);

		// The library's own ChildBrowserFragment gets the same inline-video check; commitNow makes
		// its view exist before findViewById runs.
		com.artifex.mupdflib.ChildBrowserFragment other = new com.artifex.mupdflib.ChildBrowserFragment();
		other.showWithUrl("https://example.com/other");
		activity.getFragmentManager().beginTransaction().add(R.id.fragment_layout, other, "other").commitNow();
		playsVideoInline((WebView) other.getView().findViewById(R.id.childbrowser_webview));
	}

	@Test
	public void aTapBesideTheLinksTogglesTheControls() throws Exception {
		int before = activity.linearLayoutImagePickers.getVisibility();
		// x 550 lies right of every link, because the article link ends at x 500, so the tap
		// reaches the control toggle instead of a link.
		tapPage(550, 200);
		assertEquals(0, activity.currentMuPDFIndex);
		assertNull(activity.getFragmentManager().findFragmentByTag("ChildBrowserFragment"));
		assertTrue("the tap shows or hides the controls", before != activity.linearLayoutImagePickers.getVisibility());
	}

	@Test
	public void anArticleLinkOpensTheArticlePageAndItsCommandsWork() throws Exception {
		// (420, 390) lies inside the article link, whose x runs from 350 to 500 and whose y runs
		// from 342 to 442 from the top.
		tapPage(420, 390);
		WebView article = fragment("ChildBrowserFragment_edcPlusPlus").childWebView;
		String url = shadowOf(article).getLastLoadedUrl();
		// The article's relative URI becomes the article query parameter of index.html in the
		// edition folder.
		assertEquals("file://" + viewer.editionDir.getAbsolutePath() + "/index.html?article=article1.html", url);

		// The js2ios payload is JSON naming a function and its args; changePage takes a page
		// number, so page 3 lands on index 2.
		assertTrue(follow(article, "js2ios://{\"functionname\":\"changePage\",\"args\":{\"page\":3}}"));
		viewer.settle();
		assertEquals(2, activity.currentMuPDFIndex);

		// Registering com.whatsapp as a text/plain ACTION_SEND handler gives the share dialog
		// exactly one target, which the assertions below depend on.
		com.renvorio.eversify.reader.Reader.installApp(activity, "com.whatsapp", new Intent(Intent.ACTION_SEND).setType("text/plain"));
		// Content and subjectencoded travel as Base64 of URL-encoded text: "Harbour%20news"
		// decodes to "Harbour news", which wins over the plain subject "Harbour" in EXTRA_SUBJECT,
		// while EXTRA_TEXT carries the url.
		String content = Base64.encodeToString("Harbour%20opens".getBytes("UTF-8"), Base64.NO_WRAP);
		String subject = Base64.encodeToString("Harbour%20news".getBytes("UTF-8"), Base64.NO_WRAP);
		assertTrue(follow(article, "js2ios://{\"functionname\":\"shareArticle\",\"args\":{\"url\":\"https://example.com/a1\",\"subject\":\"Harbour\","
				+ "\"subjectencoded\":\"" + subject + "\",\"content\":\"" + content + "\",\"mail_only\":false}}"));
		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		ListView targets = share.getListView();
		assertEquals(1, targets.getAdapter().getCount());
		shadowOf(targets).performItemClick(0);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.whatsapp", sent.getComponent().getPackageName());
		assertEquals("https://example.com/a1", sent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Harbour news", sent.getStringExtra(Intent.EXTRA_SUBJECT));

		assertTrue(follow(article, "js2ios://{\"functionname\":\"closeWindow\",\"args\":{}}"));
		viewer.settle();
		// closeWindow hides the article fragment without removing it, since it is still found by
		// its tag.
		assertTrue(fragment("ChildBrowserFragment_edcPlusPlus").isHidden());

		// the article dialog takes the same commands without loading them
		ChildBrowserLayout dialog = new ChildBrowserLayout(activity, LayoutInflater.from(activity), true);
		// Here the page changes at once, without settle(), from index 0 to index 1 for page number
		// 2.
		assertTrue(follow(dialog.childWebView, "js2ios://{\"functionname\":\"changePage\",\"args\":{\"page\":2}}"));
		assertEquals(1, activity.currentMuPDFIndex);
	}

	@Test
	public void theViewersBrowserShowsItsTextButtonsAndLoadsALinkOnce() throws Exception {
		String font = "{\"name\":\"icons\",\"color\":\"#ff000000\",\"size\":14,\"text\":\"R\"}";
		// The options extra gives the phone layout a refresh font and a stop font; with these set,
		// both text buttons must be visible.
		activity.getIntent().putExtra("options", "{\"phone\":{\"refresh_button_font\":" + font + ",\"stop_button_font\":" + font + "},\"tablet\":{}}");
		activity.invokeInternalBrowser("https://example.com/imprint");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The intent that invokeInternalBrowser started builds both this package's
		// InternalBrowserActivity and the library's one, so both get the same checks.
		InternalBrowserActivity browser = Robolectric.buildActivity(InternalBrowserActivity.class, intent).setup().get();
		for (android.app.Activity each : new android.app.Activity[] { browser,
				Robolectric.buildActivity(com.artifex.mupdflib.InternalBrowserActivity.class, intent).setup().get() }) {
			assertEquals(View.VISIBLE, each.findViewById(R.id.childbrowser_refresh_textview).getVisibility());
			assertEquals(View.VISIBLE, each.findViewById(R.id.childbrowser_stop_textview).getVisibility());
			WebView page = (WebView) each.findViewById(R.id.webView);
			// follow returning true while the last loaded URL equals the link shows that the
			// client loads the link itself.
			assertTrue("the link is loaded once, by the client", follow(page, "https://example.com/next"));
			assertEquals("https://example.com/next", shadowOf(page).getLastLoadedUrl());
		}

		File story = new File(viewer.editionDir, "story.html");
		Files.write(story.toPath(), "<p>one</p>\n<p>two</p>\n".getBytes(StandardCharsets.UTF_8));
		// The injection rewrites the file in place, so the two lines become three: the meta tag
		// line and both paragraphs.
		browser.injectViewportMetaTagIntoHTML("file://" + story.getAbsolutePath());
		assertEquals("the tag and both lines", 3, Files.readAllLines(story.toPath()).size());
	}

	@Test
	public void videoLinksPlayInTheStreamPlayer() throws Exception {
		// The path ends in .mp4 before its query, which sends it to AgfaStreamPlayer instead of
		// the child browser; the query stays in the PATH extra.
		activity.invokeChildBrowser("https://example.com/media/clip.mp4?x=1");
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(AgfaStreamPlayer.class.getName(), play.getComponent().getClassName());
		assertEquals("https://example.com/media/clip.mp4?x=1", play.getStringExtra("PATH"));

		AgfaStreamPlayer player = Robolectric.buildActivity(AgfaStreamPlayer.class, play).setup().get();
		VideoView video = (VideoView) player.findViewById(R.id.video);
		assertEquals("https://example.com/media/clip.mp4?x=1", shadowOf(video).getVideoURIString());
		// The player sets the full URL on its VideoView and starts it during setup.
		assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
	}

	@Test
	public void youTubeLinksOpenAsPagesWithoutTheYouTubeService() throws Exception {
		// Here canPlayOnYouTubePlayer returns null, so invokeChildBrowser starts no activity and
		// loads the watch URL as a page in the child browser.
		assertNull(activity.canPlayOnYouTubePlayer("https://www.youtube.com/watch?v=abc123"));
		activity.invokeChildBrowser("https://www.youtube.com/watch?v=abc123");
		viewer.settle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("https://www.youtube.com/watch?v=abc123", shadowOf(fragment("ChildBrowserFragment").childWebView).getLastLoadedUrl());

		Intent intent = new Intent(activity, YouTubeVideoActivity.class).putExtra("VID_ID", "abc123");
		// YouTubeVideoActivity is already finishing once setup with a VID_ID has run.
		assertTrue(Robolectric.buildActivity(YouTubeVideoActivity.class, intent).setup().get().isFinishing());
	}

	@Test
	public void sendMailAttachesThePageImage() throws Exception {
		// The current index is 0, and the attachment is named Page-1.png, so the file name carries
		// the index plus one.
		activity.sendMail(activity.currentMuPDFIndex);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// sendMail starts a chooser that wraps the mail intent; the PNG's URI sits in that inner
		// intent's EXTRA_STREAM.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", mail.getType());
		Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		File image = new File(attachment.getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "tempstorage/Documents/Email/Page-1.png"), image);
		assertTrue(image.length() > 0);
	}
}
