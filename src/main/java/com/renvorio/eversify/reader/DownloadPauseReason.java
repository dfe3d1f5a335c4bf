package com.renvorio.eversify.reader;

/**
 * Why a download or unzip was paused. Values go to JavaScript as ordinals (MANUAL=0, APP_PAUSED=1,
 * NETWORK_ERROR=2), so do not reorder.
 */
public enum DownloadPauseReason {
	MANUAL, APP_PAUSED, NETWORK_ERROR
}
