/*
 * Tests SmartAdServerPlugin inside the launched reader. There the native ads layout's first child
 * is a ScrollableContentLayout: the web view at index 0, then the ad panes. Actions run on a
 * separate thread through Reader.exec, and call then idles the main looper, so views built on the
 * UI thread exist before the asserts. loadAds keeps its callback open and sends JSON messages;
 * messages() flattens each one to "type:adId:status:navType", with -1 for a missing number, e.g.
 * "0:left:1:-1" for the left ad loading. A later loadAds or disable ends the old callback with a
 * DONE message.
 */
package com.renvorio.eversify.reader.cordova.smartadserverplugin;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.renvorio.eversify.reader.Reader;
import com.renvorio.eversify.reader.ReaderActivity;
import com.smartadserver.android.library.SASBannerView;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * SmartAdServerPlugin through the running ReaderActivity's plugin manager, with its ads placed beside
 * the web view in SmartAdLayout.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartAdServerPluginTest {

	// MessageType, AdStatus and NavType ordinals as JavaScript sees them
	static final int STATUS_CHANGE = 0, NAV_CHANGE = 1, REFRESH_ADS = 2, DONE = 3;
	/**
	 * ERROR here is ad status 3, not PluginResult's error status.
	 */
	static final int NOT_LOADED = 0, LOADING = 1, LOADED = 2, ERROR = 3;
	/**
	 * COMMIT_RIGHT is the nav type ordinal the swipe test expects.
	 */
	static final int COMMIT_RIGHT = 3;

	/**
	 * The "id" fields come back as adId in messages, and a later loadAds uses them to reuse an ad
	 * that is already placed.
	 */
	static final String SMART_LEFT = "{\"id\":\"left\",\"pageId\":\"page-1\",\"formatId\":42}";
	static final String GOOGLE_RIGHT = "{\"id\":\"right\",\"adUnitId\":\"/1234/edition\",\"smallDim\":300,\"largeDim\":600,"
			+ "\"customTargeting\":{\"section\":\"news\"}}";

	private ReaderActivity activity;
	private CordovaWebView webView;
	private CordovaPlugin plugin;

	@Before
	public void setUp() throws Exception {
		activity = Reader.launch().get();
		webView = Reader.webView(activity);
		plugin = webView.getPluginManager().getPlugin("SmartAdServerPlugin");
		// Enables ads with a site id and base URL before each test; the answer is not checked
		// here.
		call("enable", "[1234,\"https://ads.example.com\"]");
	}

	private Reader.Callback call(String action, String rawArgs) throws Exception {
		Reader.Callback callback = new Reader.Callback(webView);
		// Requires the plugin to claim the action; idle then runs the UI-thread work the plugin
		// posted.
		assertTrue(Reader.exec(plugin, action, rawArgs, callback));
		idle();
		return callback;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> messages(Reader.Callback callback) throws Exception {
		List<String> messages = new ArrayList<String>();
		for (PluginResult result : callback.results) {
			JSONObject message = new JSONObject(result.getMessage());
			// optString gives "" and optInt gives -1 for missing fields, so a DONE message
			// flattens to "3::-1:-1".
			messages.add(message.getInt("type") + ":" + message.optString("adId") + ":" + message.optInt("status", -1)
					+ ":" + message.optInt("navType", -1));
		}
		return messages;
	}

	private ViewGroup content() {
		// Child 0 of the native ads layout is the pane container with the web view and the ads.
		return (ViewGroup) activity.getNativeAdsLayout().getChildAt(0);
	}

	private String loadBothAds() throws Exception {
		// Both ads have showLeft and showRight set; adsToPreloadAndIncompleteAdsAreNotShown shows
		// that ads without these flags stay off screen.
		return "[{\"leftAd\":" + SMART_LEFT + ",\"rightAd\":" + GOOGLE_RIGHT + ",\"showLeft\":true,\"showRight\":true}]";
	}

	@Test
	public void enableAnswersWithOrWithoutASmartSite() throws Exception {
		assertEquals(PluginResult.Status.OK.ordinal(), call("enable", "[1234,\"https://ads.example.com\"]").last().getStatus());
		assertEquals(PluginResult.Status.OK.ordinal(), call("enable", "[]").last().getStatus());
	}

	@Test
	public void loadAdsPlacesBothAdsBesideTheWebViewAndReportsTheirStatus() throws Exception {
		Reader.Callback callback = call("loadAds", loadBothAds());

		// Three panes: the web view, then the left group at 1 and the right group at 2, each
		// wrapping its SDK view.
		assertEquals(3, content().getChildCount());
		assertTrue(content().getChildAt(1) instanceof SmartAdViewGroup);
		assertTrue(((SmartAdViewGroup) content().getChildAt(1)).getChildAt(0) instanceof SASBannerView);
		assertTrue(((GoogleAdViewGroup) content().getChildAt(2)).getChildAt(0) instanceof PublisherAdView);
		assertTrue(messages(callback).contains(STATUS_CHANGE + ":left:" + LOADING + ":-1"));
		assertTrue(messages(callback).contains(STATUS_CHANGE + ":right:" + LOADING + ":-1"));
		// The Smart stand-in has no ad for this device; Google's ads reach no network here.
		assertTrue(messages(callback).contains(STATUS_CHANGE + ":left:" + ERROR + ":-1"));
		// Google's SDK posts its response timeout to the main looper from its own thread, which may be late.
		long end = System.currentTimeMillis() + 20000;
		// Each pass moves the main looper clock 61 seconds ahead, past the response timeout, and
		// sleeps 20 ms so the SDK thread can post; this continues for up to 20 real seconds.
		while (!messages(callback).contains(STATUS_CHANGE + ":right:" + ERROR + ":-1") && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
			Thread.sleep(20);
		}
		assertTrue(messages(callback).contains(STATUS_CHANGE + ":right:" + ERROR + ":-1"));
		// The status callback stays open, so more messages can follow.
		assertTrue(callback.last().getKeepCallback());
	}

	@Test
	public void aNewLoadAdsReusesAdsByIdAndClosesTheOldCallback() throws Exception {
		Reader.Callback first = call("loadAds", loadBothAds());
		View leftView = content().getChildAt(1);
		// The second request carries only the left ad, under the same id.
		Reader.Callback second = call("loadAds", "[{\"leftAd\":" + SMART_LEFT + ",\"showLeft\":true}]");

		// The first callback ends with DONE and is closed, and the right ad, missing from the new
		// request, is reported NOT_LOADED and removed.
		assertEquals(DONE + "::-1:-1", messages(first).get(messages(first).size() - 1));
		assertFalse(first.last().getKeepCallback());
		assertTrue(messages(first).contains(STATUS_CHANGE + ":right:" + NOT_LOADED + ":-1"));
		assertEquals(2, content().getChildCount());
		assertTrue("the loaded left ad is kept", content().getChildAt(1) == leftView);
		// The reused left ad sends nothing on the new callback.
		assertTrue(second.results.isEmpty());
	}

	@Test
	public void adsToPreloadAndIncompleteAdsAreNotShown() throws Exception {
		// Neither show flag is given and the right ad has no adUnitId, so neither ad is added.
		call("loadAds", "[{\"leftAd\":" + SMART_LEFT + ",\"rightAd\":{\"id\":\"no-unit\",\"smallDim\":1,\"largeDim\":2}}]");
		assertEquals("only the web view shows", 1, content().getChildCount());
	}

	@Test
	public void disableRemovesTheAdsAndClosesTheCallback() throws Exception {
		Reader.Callback load = call("loadAds", loadBothAds());
		Reader.Callback disable = call("disable", "[]");

		assertEquals(PluginResult.Status.OK.ordinal(), disable.last().getStatus());
		assertTrue(messages(load).contains(STATUS_CHANGE + ":left:" + NOT_LOADED + ":-1"));
		assertEquals(DONE + "::-1:-1", messages(load).get(messages(load).size() - 1));
		assertEquals(1, content().getChildCount());

		// disable before the ads' views are made on the UI thread
		Reader.Callback early = new Reader.Callback(webView);
		// exec returns when the plugin's thread ends, but no looper idle has run yet, so the
		// disable below comes before the views are built.
		assertTrue(Reader.exec(plugin, "loadAds", loadBothAds(), early));
		assertTrue(Reader.exec(plugin, "disable", "[]", new Reader.Callback(webView)));
		idle();
		// The pending ads are still reported NOT_LOADED and are never added.
		assertTrue(messages(early).contains(STATUS_CHANGE + ":left:" + NOT_LOADED + ":-1"));
		assertEquals(1, content().getChildCount());
	}

	private void swipe(float fromX, float toX) {
		View layout = activity.getNativeAdsLayout();
		long t = SystemClock.uptimeMillis();
		// Ten MOVE steps of equal width, 20 ms apart, then UP at 220 ms; a swipe from 10 to 470
		// uses steps of 46.
		float step = (toX - fromX) / 10;
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		for (int i = 1; i <= 10; i++)
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, fromX + i * step, 100, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, toX, 100, 0));
		// Runs the scrolling that the gesture started on the main looper.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void aSwipeMovesFromTheWebViewToAnAdAndBackOnlyWhenPanIsAllowed() throws Exception {
		Reader.Callback callback = call("loadAds", loadBothAds());
		int width = activity.getNativeAdsLayout().getWidth();
		assertTrue(width > 0);
		// The panes take the touches that reach them, as the page and the ads do on a device.
		content().setOnTouchListener((v, event) -> true);

		swipe(10, width - 10);
		ScrollableContentLayout panes = (ScrollableContentLayout) content();
		// Before setWebViewPanAllowed, the rightward swipe leaves isAdActive(null) true, the same
		// value it has again after the swipe back below.
		assertTrue("the web view does not pan until allowed", panes.isAdActive(null));

		assertEquals(PluginResult.Status.OK.ordinal(), call("setWebViewPanAllowed", "[true]").last().getStatus());
		swipe(10, width - 10);
		assertFalse("the left ad is revealed", panes.isAdActive(null));
		swipe(width - 10, 10);
		assertTrue(panes.isAdActive(null));
		// The swipe back is reported on the open loadAds callback as a NAV_CHANGE for the left ad
		// with nav type COMMIT_RIGHT.
		assertTrue(messages(callback).contains(NAV_CHANGE + ":left:-1:" + COMMIT_RIGHT));
	}
}
