/*
 * Drives ATInternetPlugin as the page would. setUp launches the reader, takes the plugin from its
 * plugin manager and runs init with a log host, domain, pixel path and site. Each test then calls
 * one action and reads the hit URL that the tracker wrote to the Robolectric log under the tag
 * "Tracker". The hit's host joins logSSL and domain, its path is pixelPath and the site goes in
 * the query parameter s.
 */
package com.renvorio.eversify.reader.cordova;

import android.net.Uri;

import com.renvorio.eversify.reader.Reader;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * ATInternetPlugin through the running ReaderActivity's plugin manager; the tracker logs each hit it
 * builds.
 */
@RunWith(RobolectricTestRunner.class)
public class ATInternetPluginTest {

	private CordovaWebView webView;
	private CordovaPlugin plugin;

	@Before
	public void setUp() throws Exception {
		webView = Reader.webView(Reader.launch().get());
		plugin = webView.getPluginManager().getPlugin("ATInternetPlugin");
		// Every test depends on this init: the expected host logs1.xiti.com, path /hit.xiti and
		// s=412345 all come from these values.
		assertEquals(PluginResult.Status.OK.ordinal(), call("init",
				"[{\"logSSL\":\"logs1\",\"domain\":\"xiti.com\",\"pixelPath\":\"/hit.xiti\",\"site\":412345}]"));
	}

	private int call(String action, String rawArgs) throws Exception {
		Reader.Callback callback = new Reader.Callback(webView);
		// execute runs on the test thread and the status is read at once, so the helper relies on
		// each action answering before execute returns; otherwise last() is null and getStatus
		// throws.
		plugin.execute(action, rawArgs, callback);
		return callback.last().getStatus();
	}

	private static Uri lastHit() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Tracker");
		// The newest "Tracker" line is taken as the hit; with no such line, get(-1) throws
		// IndexOutOfBoundsException.
		return Uri.parse(logs.get(logs.size() - 1).msg);
	}

	@Test
	public void sendViewSendsAScreenHitWithTheCustomObject() throws Exception {
		assertEquals(PluginResult.Status.OK.ordinal(), call("sendView", "[\"{\\\"edition\\\":\\\"2026-12-18\\\"}\"]"));
		Uri hit = lastHit();
		assertEquals("logs1.xiti.com", hit.getHost());
		assertEquals("/hit.xiti", hit.getPath());
		assertEquals("412345", hit.getQueryParameter("s"));
		assertEquals("screen", hit.getQueryParameter("type"));
		// The stc parameter decodes to exactly the raw argument text that was passed to sendView.
		assertEquals("[\"{\\\"edition\\\":\\\"2026-12-18\\\"}\"]", hit.getQueryParameter("stc"));
		List<ShadowLog.LogItem> told = ShadowLog.getLogsForTag("ATInternet");
		assertEquals("the plugin hears the built hit", "buildDidEnd: Status: Success", told.get(told.size() - 1).msg);
	}

	@Test
	public void sendGestureSendsATouchNamedByItsChapters() throws Exception {
		assertEquals(PluginResult.Status.OK.ordinal(), call("sendGesture",
				"[{\"name\":\"open\",\"chapter1\":\"kiosk\",\"chapter2\":\"edition\",\"chapter3\":\"pdf\",\"level2\":7}]"));
		Uri hit = lastHit();
		assertEquals("click", hit.getQueryParameter("type"));
		// The page name joins the three chapters and then the name with "::": kiosk, edition, pdf
		// and open give kiosk::edition::pdf::open, while level2 7 becomes s2=7.
		assertEquals("kiosk::edition::pdf::open", hit.getQueryParameter("p"));
		assertEquals("7", hit.getQueryParameter("s2"));
	}

	@Test
	public void aGestureWithoutItsChaptersIsRefused() throws Exception {
		try {
			// Without chapter1 to chapter3, execute throws JSONException; fail() is reached only
			// if nothing is thrown.
			call("sendGesture", "[{\"name\":\"open\",\"level2\":7}]");
			fail();
		} catch (JSONException expected) {
		}
	}
}
