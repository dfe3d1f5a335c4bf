/*
 * Plays the stream as soon as the screen opens. The one button toggles playback.
 */
package com.renvorio.mupdf.custom;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.artifex.mupdfdemo.R;

/**
 * Plays the audio or video stream whose address the extra PATH gives; its button pauses and resumes.
 */
public class AgfaStreamPlayer extends Activity {

	VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_player_pdf);
		videoView = (VideoView) findViewById(R.id.video);
		final TextView playButton = (TextView) findViewById(R.id.video_player_playBtn);
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("PATH")));
		videoView.start();
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pauses while playing; otherwise start resumes from the paused position.
				if (videoView.isPlaying())
					videoView.pause();
				else
					videoView.start();
			}
		});
	}
}
