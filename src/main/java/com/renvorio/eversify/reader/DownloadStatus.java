/*
 * The ordinal is sent as the page's "status" number, so the order of the constants matters.
 */
package com.renvorio.eversify.reader;

enum DownloadStatus
{
	STARTED, PROGRESS, DOWNLOAD_PAUSED, DOWNLOAD_ERROR, DOWNLOAD_FINISHED, UNZIP_PAUSED, UNZIP_ERROR, UNZIP_FINISHED
};
