/*
 * Checks the app's start under Robolectric. The runner's Application must be EversifyApplication;
 * then Reader.launch builds the manifest's launcher activity, and Reader.webView finds its Cordova
 * web view inside the reader frame. From these the test reads the URL the underlying
 * android.webkit.WebView last loaded and the service names of the registered plugin entries. It
 * prints what started, then pins the launch page, the ad layout and two plugins.
 */
package com.renvorio.eversify.reader;

import android.app.Application;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Android makes the Application, then the launcher activity loads the launch page
 * inside the ad layout and registers the plugins. Run alone, it is the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderActivityStartTest {

	@Test
	public void launcherLoadsTheLaunchPageWithItsPlugins() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		assertTrue(application instanceof EversifyApplication);

		ReaderActivity activity = Reader.launch().get();
		CordovaWebView webView = Reader.webView(activity);
		// The cast throws ClassCastException unless the engine's view is an
		// android.webkit.WebView; its shadow then returns the last URL given to loadUrl.
		String url = shadowOf((android.webkit.WebView) webView.getView()).getLastLoadedUrl();
		List<String> plugins = new ArrayList<String>();
		for (PluginEntry entry : webView.getPluginManager().getPluginEntries())
			plugins.add(entry.service);
		System.out.println("Started " + activity.getClass().getName() + " in " + application.getClass().getName());
		System.out.println("Launch URL: " + url);
		System.out.println("Plugins: " + plugins);

		assertEquals("file:///android_asset/www/index.html", url);
		assertNotNull(activity.getNativeAdsLayout());
		assertTrue(plugins.contains("EquinoxPlugin"));
		assertTrue(plugins.contains("DownloadManagerPlugin"));
		// The entry list only shows that the name is registered; getPlugin asks the manager for
		// the plugin object itself.
		assertNotNull(webView.getPluginManager().getPlugin("DownloadManagerPlugin"));
	}
}
