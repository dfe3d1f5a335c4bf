/*
 * Stand-in for Smart AdServer's SDK ad view (com.smartadserver.android.library.ui.SASAdView), which no
 * registry here serves. It is a plain ad service that has no ad for this device: every load ends in
 * adLoadingFailed, posted on the main thread, with no network access.
 */
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.smartadserver.android.library.model.SASAdElement;

public class SASAdView extends View {

	private static String baseUrl;

	/** Called back when a load ends. */
	public interface AdResponseHandler {
		void adLoadingCompleted(SASAdElement adElement);

		void adLoadingFailed(Exception e);
	}

	public SASAdView(Context context) {
		super(context);
	}

	public static void setBaseUrl(String url) {
		baseUrl = url;
	}

	public void loadAd(final int siteId, final String pageId, final Integer formatId, boolean master, String target, final AdResponseHandler handler) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				handler.adLoadingFailed(new Exception("No ad for site " + siteId + ", page " + pageId + ", format " + formatId + " at " + baseUrl));
			}
		});
	}

	public void onDestroy() {
	}
}
