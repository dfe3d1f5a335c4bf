/*
 * Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which is not
 * available here: it answers as a device without the YouTube service.
 */
package com.google.android.youtube.player;

import android.content.Context;

public class YouTubeApiServiceUtil {

	public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
		return YouTubeInitializationResult.SERVICE_MISSING;
	}
}
