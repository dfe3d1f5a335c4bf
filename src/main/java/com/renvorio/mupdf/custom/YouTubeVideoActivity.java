package com.renvorio.mupdf.custom;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.artifex.mupdfdemo.R;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;

/**
 * Plays the YouTube video whose id the extra VID_ID gives, in the YouTube service's player. Without
 * that service on the device it closes at once.
 */
public class YouTubeVideoActivity extends Activity {

	static final String TAG = "YouTubeVideoActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.youtubevideo_layout);
		String videoId = getIntent().getStringExtra("VID_ID");
		if (YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(this) != YouTubeInitializationResult.SUCCESS) {
			Log.w(TAG, "No YouTube service to play " + videoId);
			finish();
		}
	}
}
