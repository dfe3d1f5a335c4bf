/*
 * Runs one download on an executor thread, blocks the caller until the download task reports a
 * status, then extracts the downloaded zip into a destination directory. The DownloadTask reports
 * its start and byte counts back through onDownloadStart and onBytesDownloaded, and each status
 * goes to the delegate through sendStatus. cancel() may come from another thread; the cancelled
 * flag, guarded by this object's lock, is checked after the download and between zip entries, so a
 * pause can land in either phase. Static test settings can add sleeps before and during unzipping.
 */
package com.renvorio.eversify.reader;

import com.renvorio.eversify.reader.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a file download that can be paused and resumed later.
 */
public final class FileDownload {

	/**
	 * Interface through which a FileDownload delegate should be notified of events.
	 */
	public static interface FileDownloadDelegate {

		/**
		 * Called when a download encounters a new event.
		 *
		 * @param fileDownload the instance upon which an event has occurred
		 * @param status the new status
		 */
		void setFileDownloadStatus( FileDownload fileDownload, DownloadStatus status );

	}

	private static final Logger logger = new Logger( "FileDownload", Logger.Level.INFO );
	/**
	 * Milliseconds slept before unzipping starts, when positive; set only through
	 * setUnitTestUnzipSettings.
	 */
	private static int UNIT_TEST_UNZIP_DELAY = 0;
	/**
	 * Milliseconds slept after an extracted entry; negative values are treated as zero in unzip().
	 */
	private static int UNIT_TEST_UNZIP_EXTRA_TIME = 0;

	private FileDownloadDelegate delegate;
	private CallbackContext callbackContext;
	private String downloadId;
	private String url;
	/**
	 * Volatile so that a write from one thread is seen by reads on another without locking.
	 */
	private volatile String ETag;
	private File destinationFile;
	private File destinationDir;
	private volatile long contentLength;
	private volatile long bytesDownloaded;
	private volatile String jsonResponse;
	/**
	 * Stays null until cancel() or download() sets it.
	 */
	private DownloadPauseReason reasonForPause = null;
	private boolean cancelled = false;
	private ExecutorService executor;
	private DownloadTask downloadTask = null;
	/**
	 * Last whole percentage sent as PROGRESS, used to suppress repeated events for the same
	 * percentage.
	 */
	private int lastProgress;
	private boolean continueInBackground;

	public FileDownload(FileDownloadDelegate delegate, CallbackContext callbackContext, String downloadId, String url, String ETag, File destinationFile, File destinationDir, boolean continueInBackground, ExecutorService executor) {
		this.delegate = delegate;
		this.callbackContext = callbackContext;
		this.downloadId = downloadId;
		this.url = url;
		this.ETag = ETag;
		this.destinationFile = destinationFile;
		this.destinationDir = destinationDir;
		this.continueInBackground = continueInBackground;
		this.executor = executor;
		// The task is built once here; download() clears it when the task completes, and cancel()
		// forwards to it only while it is still set.
		this.downloadTask = new DownloadTask(this);
	}

	public static void setUnitTestTimeouts(JSONObject message) throws JSONException {
		DownloadTask.setUnitTestTimeouts(message);
	}

	public static void setUnitTestUnzipSettings(JSONObject message) throws JSONException {
		// getInt throws JSONException if either key is missing or not a number, leaving any value
		// already read in place.
		UNIT_TEST_UNZIP_DELAY = message.getInt("unzipDelay");
		UNIT_TEST_UNZIP_EXTRA_TIME = message.getInt("extraTime");
	}

	private synchronized boolean isCancelled() {
		// Synchronized so that a cancel from another thread is seen here.
		return cancelled;
	}

	private void sendStatus( DownloadStatus status )
	{
		this.delegate.setFileDownloadStatus( this, status );
	}

	void onDownloadStart( long contentLength, long bytesDownloaded ) {
		// -1 is never a computed percentage, so the first onBytesDownloaded call always sends
		// PROGRESS.
		lastProgress = -1;
		this.contentLength = contentLength;
		this.bytesDownloaded = bytesDownloaded;
		sendStatus( DownloadStatus.STARTED );
		// The immediate PROGRESS reports the starting byte count passed in here before any further
		// bytes arrive.
		sendStatus( DownloadStatus.PROGRESS );
	}

	void onBytesDownloaded( long bytesDownloaded ) {
		this.bytesDownloaded += bytesDownloaded;
		// Example: contentLength 2000 and a running total of 1010 give 50.5, which rounds to 51;
		// only a change in whole percent sends PROGRESS, so at most 101 distinct values are
		// reported while the total stays within contentLength.
		int progress = Math.round( ((float)this.bytesDownloaded / (float)this.contentLength) * 100f );
		if ( progress != lastProgress ) {
			lastProgress = progress;
			sendStatus( DownloadStatus.PROGRESS );
		}
	}

	/**
	 * Starts the download.
	 */
	public void download() {
		logger.d( "Starting download task." );
		// The task runs on the executor while this thread waits, so download() blocks its caller
		// until the transfer ends.
		executor.execute( this.downloadTask );
		DownloadStatus result = null;
		synchronized ( this.downloadTask ) {
			try {
				logger.d( "Waiting for download task completion." );
				result = this.downloadTask.getStatus();
				// Checking the status under the task's lock before waiting means a status set
				// before this point is not missed, and the loop also absorbs spurious wakeups.
				while ( result == null ) {
					this.downloadTask.wait();
					result = this.downloadTask.getStatus();
				}
				logger.d( "Download task done: " + result );
				this.downloadTask = null;
			} catch ( InterruptedException e ) {}
		}
		synchronized ( this ) {
			// A cancel overrides whatever the task returned, even a finished download, so the
			// delegate sees DOWNLOAD_PAUSED and no unzip follows.
			if ( this.cancelled ) {
				result = DownloadStatus.DOWNLOAD_PAUSED;
			} else {
				reasonForPause = DownloadPauseReason.NETWORK_ERROR;
			}
			// Reached only when the wait above was interrupted and no cancel had happened.
			if ( result == null ) {
				logger.e( "Download task result is null. This should never happen." );
				result = DownloadStatus.DOWNLOAD_ERROR;
			}
			sendStatus( result );
			// Only a finished download is unzipped; unzip runs outside this lock so cancel() can
			// get in between entries.
			if ( result != DownloadStatus.DOWNLOAD_FINISHED ) {
				return;
			}
		}
		unzip();
	}

	synchronized void cancel( DownloadPauseReason pauseReason ) {
		logger.d( "Cancelling download." );
		this.cancelled = true;
		reasonForPause = pauseReason;
		if ( this.downloadTask != null ) {
			this.downloadTask.cancel();
		}
	}

	private void unzip() {
		if ( UNIT_TEST_UNZIP_DELAY > 0 ) {
			logger.d( "Delaying unzip by " + UNIT_TEST_UNZIP_DELAY + "ms." );
			try {
				Thread.sleep(UNIT_TEST_UNZIP_DELAY);
			}
			catch ( InterruptedException e ) {}
		}
		if ( isCancelled() ) {
			// The download may have been cancelled during the delay.
			logger.d( "Unzip cancelled before starting." );
			sendStatus( DownloadStatus.UNZIP_PAUSED );
		}
		else {
			logger.d( "Starting unzip." );
			// Set when the downloaded zip file should be deleted afterwards.
			boolean deleteDownloadedFile = false;
			long unzipStartTime = System.currentTimeMillis();
			int unzipExtraTime = Math.max( UNIT_TEST_UNZIP_EXTRA_TIME, 0 );

			FileInputStream fileInputStream = null;
			BufferedInputStream bufferedInputStream = null;
			ZipInputStream zipInputStream = null;

			try {
				// Create directories
				destinationDir.mkdirs();

				fileInputStream = new FileInputStream( destinationFile );
				bufferedInputStream = new BufferedInputStream( fileInputStream );
				zipInputStream = new ZipInputStream( bufferedInputStream );
				ZipEntry zipEntry;
				final int bufferSize = 4096;
				byte[] buffer = new byte[bufferSize];

				int directoryCount = 0;
				int fileCount = 0;
				int fileSize = 0;
				zipEntry = zipInputStream.getNextEntry();
				if ( zipEntry == null ) {
					// An archive without entries is reported as UNZIP_ERROR by the catch below,
					// but the flag still gets the zip file deleted afterwards.
					deleteDownloadedFile = true;
					throw new IOException( "Downloaded file has no zip entries." );
				}
				// Canonical paths resolve "..", so with a destination of /data/ed an entry named
				// ../x maps to /data/x and fails the check below; the added separator also stops a
				// sibling such as /data/ed2 from passing the prefix test.
				String destinationPath = this.destinationDir.getCanonicalPath();
				while ( zipEntry != null ) {
					File entryDestination = new File( this.destinationDir, zipEntry.getName() );
					// Entries must not be written outside of the destination directory.
					String entryPath = entryDestination.getCanonicalPath();
					if ( !entryPath.equals( destinationPath ) && !entryPath.startsWith( destinationPath + File.separator ) ) {
						throw new IOException( "Zip entry is outside of the destination directory." );
					}
					if ( zipEntry.isDirectory() ) {
						if ( createDirectory( entryDestination ) ) {
							directoryCount++;
						}
					} else {
						File parentDirectory = entryDestination.getParentFile();
						if ( !parentDirectory.equals( this.destinationDir ) ) {
							// Some zip archives will have all the parent directories for all files.
							// In the odd chance that it doesn't, make sure the parent directory gets
							// created.
							if ( createDirectory( parentDirectory ) ) {
								directoryCount++;
							}
						}
						fileCount++;
						FileOutputStream out = null;
						BufferedOutputStream bufferedOutputStream = null;
						try {
							// false truncates any existing file instead of appending to it.
							out = new FileOutputStream( entryDestination, false );
							bufferedOutputStream = new BufferedOutputStream( out );
							int cursor;
							int entrySizeBytes = 0;
							// read returns -1 at the end of the current entry, which breaks out; a
							// 0 also ends the loop and is treated as corruption below.
							while ( ( cursor = zipInputStream.read( buffer ) ) != 0 ) {
								if ( cursor > 0 ) {
									entrySizeBytes += cursor;
									bufferedOutputStream.write( buffer, 0, cursor );
								}
								if ( cursor == -1 ) {
									// End of file reached
									break;
								}
							}
							if ( cursor == 0 ) {
								// Shouldn't happen unless the edition zip file is corrupted.
								throw new IOException( "Zip input stream read zero bytes. Edition zip file is corrupted." );
							}
							bufferedOutputStream.flush();
							// The total is used only for the log line after extraction.
							fileSize += entrySizeBytes;
						} finally {
							Utils.closeStreamHierarchy( bufferedOutputStream, out );
						}
					}
					// Close this entry before moving on to the next one.
					zipInputStream.closeEntry();
					// Cancellation is checked only between entries; a pause leaves files already
					// written in place and keeps the downloaded zip, since deleteDownloadedFile is
					// still false.
					if ( !isCancelled() ) {
						zipEntry = zipInputStream.getNextEntry();
						if ( unzipExtraTime > 0 ) {
							logger.d( "Extending unzip time by " + unzipExtraTime + "ms." );
							try {
								Thread.sleep(unzipExtraTime);
								// The reset happens only after an uninterrupted sleep, so the
								// extra time is normally applied once, after the first entry.
								unzipExtraTime = 0;
							}
							catch ( InterruptedException e ) {}
						}
					}
					else {
						logger.i( "Unzip paused." );
						sendStatus( DownloadStatus.UNZIP_PAUSED );
						return;
					}
				}
				logger.i( String.format( "Unzipped file with %d directories and %d files, for total size of %d bytes in %dms.",
					directoryCount,
					fileCount,
					fileSize,
					System.currentTimeMillis() - unzipStartTime ) );
				sendStatus( DownloadStatus.UNZIP_FINISHED );
				deleteDownloadedFile = true;

			} catch ( IOException e ) {
				// Any other IO error keeps the downloaded zip, unlike the empty-archive case.
				logger.e( "An error occurred while unzipping downloaded edition.", e );
				sendStatus( DownloadStatus.UNZIP_ERROR );
			} finally {
				Utils.closeStreamHierarchy( zipInputStream, bufferedInputStream, fileInputStream );
			}
			if ( deleteDownloadedFile ) {
				destinationFile.delete();
			}
		}
	}

	/**
	 * Returns true only when the directory was created here, so the log counts only new
	 * directories; an existing one yields false, and a failed mkdirs throws, which ends the unzip
	 * with UNZIP_ERROR.
	 */
	private boolean createDirectory(File directory) throws IOException {
		if (!directory.isDirectory()) {
			if (!directory.mkdirs()) {
				throw new IOException("Could not create directory.");
			}
			return true;
		} else {
			return false;
		}
	}

	public String getETag() {
		return ETag;
	}

	void setETag(String ETag) {
		this.ETag = ETag;
	}

	String getUrl() {
		return url;
	}

	File getDestinationFile() {
		return destinationFile;
	}

	public long getContentLength() {
		return contentLength;
	}

	public long getBytesDownloaded() {
		return bytesDownloaded;
	}

	public File getDestinationDir() {
		return destinationDir;
	}

	/**
	 * Holds the reason passed to cancel(), or NETWORK_ERROR, which download() sets whenever the
	 * task ends without a cancel.
	 */
	public DownloadPauseReason getReasonForPause() {
		return reasonForPause;
	}

	public CallbackContext getCallbackContext() {
		return callbackContext;
	}

	public String getDownloadId() {
		return downloadId;
	}

	public String getJsonResponse() {
		return jsonResponse;
	}

	void setJsonResponse(String jsonResponse) {
		this.jsonResponse = jsonResponse;
	}

	public boolean isContinueInBackground() {
		return continueInBackground;
	}

}
