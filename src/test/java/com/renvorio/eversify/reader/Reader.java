package com.renvorio.eversify.reader;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: starts the app's launcher activity as Android does, and reaches plugins as the
 * JavaScript bridge does.
 */
public class Reader {

	/** Builds the activity that the manifest names as launcher, with the app's own Application. */
	@SuppressWarnings("unchecked")
	public static ActivityController<ReaderActivity> launch() throws ClassNotFoundException {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<ReaderActivity> launcher = (Class<ReaderActivity>) Class.forName(launch.getComponent().getClassName());
		ActivityController<ReaderActivity> controller = Robolectric.buildActivity(launcher, launch).setup();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return controller;
	}

	/** Makes the package manager list an app of the given package for the intent. */
	public static void installApp(Context context, String packageName, Intent intent) {
		android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".ShareActivity";
		info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = packageName;
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	/** The Cordova web view of a started ReaderActivity. */
	public static CordovaWebView webView(ReaderActivity activity) {
		return find(activity.getReaderFrameLayout()).getCordovaWebView();
	}

	private static CordovaWebViewEngine.EngineView find(View view) {
		if (view instanceof CordovaWebViewEngine.EngineView)
			return (CordovaWebViewEngine.EngineView) view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				CordovaWebViewEngine.EngineView found = find(group.getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Runs a plugin action on a thread of its own, as the JavaScript bridge does, and answers
	 * whether the plugin took it.
	 */
	public static boolean exec(final CordovaPlugin plugin, final String action, final String rawArgs, final CallbackContext callback) throws Exception {
		final boolean[] taken = new boolean[1];
		final Exception[] failure = new Exception[1];
		Thread bridge = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					taken[0] = plugin.execute(action, rawArgs, callback);
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		});
		bridge.start();
		bridge.join();
		if (failure[0] != null)
			throw failure[0];
		return taken[0];
	}

	/** A callback that keeps every result the plugin sends. */
	public static class Callback extends CallbackContext {
		public final List<PluginResult> results = new ArrayList<PluginResult>();

		public Callback(CordovaWebView webView) {
			super("test-" + System.nanoTime(), webView);
		}

		@Override
		public synchronized void sendPluginResult(PluginResult pluginResult) {
			results.add(pluginResult);
			notifyAll();
		}

		public PluginResult last() {
			return results.isEmpty() ? null : results.get(results.size() - 1);
		}
	}
}
