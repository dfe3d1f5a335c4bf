/*
 * Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which is not
 * available here. This device has no YouTube service.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
	SUCCESS, SERVICE_MISSING
}
