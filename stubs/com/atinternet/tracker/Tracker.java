/*
 * Stand-in for the AT Internet tracker SDK (com.atinternet.tracker), which no registry here serves and
 * whose collection server cannot be reached. It builds each hit from its configuration and what the
 * caller gives it, writes the hit to the log (tag "Tracker") instead of sending it, and tells its
 * listener that the hit was built.
 */
package com.atinternet.tracker;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {

	static final String TAG = "Tracker";

	/** Told when setConfig has ended. */
	public interface SetConfigCallback {
		void setConfigEnd();
	}

	private final Map<String, Object> config = new HashMap<String, Object>();
	private final CustomObjects customObjects = new CustomObjects();
	private final Screens screens = new Screens(this);
	private final Gestures gestures = new Gestures(this);
	private TrackerListener listener;

	public Tracker(Context context) {
	}

	public void setConfig(HashMap<String, Object> conf, boolean override, SetConfigCallback callback) {
		if (override) {
			config.clear();
		}
		config.putAll(conf);
		if (callback != null) {
			callback.setConfigEnd();
		}
	}

	public void setListener(TrackerListener listener) {
		this.listener = listener;
	}

	public CustomObjects CustomObjects() {
		return customObjects;
	}

	public Screens Screens() {
		return screens;
	}

	public Gestures Gestures() {
		return gestures;
	}

	/**
	 * Builds the hit with the site of the configuration, the given parameters and the custom objects,
	 * then logs it and hands it to the listener.
	 */
	String send(Map<String, String> params) {
		Uri.Builder hit = new Uri.Builder().scheme("https")
				.authority(config.get("logSSL") + "." + config.get("domain"))
				.path(String.valueOf(config.get("pixelPath")));
		hit.appendQueryParameter("s", String.valueOf(config.get("site")));
		for (Map.Entry<String, String> param : params.entrySet()) {
			hit.appendQueryParameter(param.getKey(), param.getValue());
		}
		String stc = customObjects.takeAll();
		if (stc != null) {
			hit.appendQueryParameter("stc", stc);
		}
		String url = hit.build().toString();
		Log.d(TAG, url);
		if (listener != null) {
			listener.buildDidEnd(TrackerListener.HitStatus.Success, url);
		}
		return url;
	}

	static Map<String, String> params() {
		return new LinkedHashMap<String, String>();
	}
}
