/*
 * Downloads one URL to a destination file, resuming from an existing partial file when an ETag
 * allows it, and handles redirects, 404, 416, 200 and 206. `run` calls `download`, which calls
 * `transferFile` to copy the body. The copy reports bytes and start information back to
 * `FileDownload`. All state changes go through the `this` monitor: `cancel` may be called from
 * another thread at any time and sets a sticky DOWNLOAD_PAUSED status, which the worker checks
 * between steps. Each `download` call ends with `notify()`, which wakes any thread waiting on this
 * task.
 */
package com.renvorio.eversify.reader;

import com.renvorio.eversify.reader.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class DownloadTask implements Runnable
{
	private static final Logger logger = new Logger(DownloadTask.class.getSimpleName(), Logger.Level.INFO);

	private static final int MAX_REDIRECTS = 3;
	/**
	 * Limit in bytes for a 404 body to be read as a JSON error response.
	 */
	private static final int MAX_EVERSIFY_JSON_LENGTH = 2000;

	/**
	 * Static, so a unit-test value applies to every task; 0 means the default 30-second read
	 * timeout is used.
	 */
	private static int UNIT_TEST_REQUEST_TIMEOUT = 0;

	static void setUnitTestTimeouts(JSONObject options) throws JSONException
	{
		UNIT_TEST_REQUEST_TIMEOUT = options.getInt("requestTimeout");
	}

	private int redirectCount = 0;
	private DownloadStatus status;
	private FileDownload fileDownload;
	private FileOutputStream fileOutputStream;
	private BufferedOutputStream bufferedOutputStream;

	DownloadTask(FileDownload fileDownload)
	{
		this.fileDownload = fileDownload;
	}

	/**
	 * DOWNLOAD_PAUSED is sticky: once set, later calls change nothing and return false. This lets
	 * callers tell whether they were the first to end the download.
	 */
	private synchronized boolean setStatus(DownloadStatus status)
	{
		boolean changed = false;
		if (this.status != DownloadStatus.DOWNLOAD_PAUSED)
		{
			this.status = status;
			changed = true;
		}

		return changed;
	}

	private synchronized boolean isCancelled()
	{
		return status == DownloadStatus.DOWNLOAD_PAUSED;
	}

	synchronized DownloadStatus getStatus()
	{
		return status;
	}

	@Override
	public void run()
	{
		download(fileDownload.getUrl());
	}

	private void download(String url)
	{
		try
		{
			if (isCancelled())
			{
				logger.d("Download cancelled before it could start.");
				return;
			}

			logger.d("Opening connection to URL " + url);
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			if (UNIT_TEST_REQUEST_TIMEOUT > 0)
				conn.setReadTimeout(UNIT_TEST_REQUEST_TIMEOUT);
			else
				conn.setReadTimeout(30 * 1000);
			// Automatic following is left on, but 302 and 307 responses that reach the code below
			// are followed manually, which covers redirects the connection does not follow itself,
			// such as those that switch protocol.
			conn.setInstanceFollowRedirects(true);
			// Asking for an unencoded body keeps the content length and byte ranges equal to the
			// bytes written to the file.
			conn.setRequestProperty("Accept-Encoding", "identity");

			File destinationFile = fileDownload.getDestinationFile();
			long startFrom = 0;

			synchronized (this)
			{
				if (isCancelled())
				{
					logger.d("Download cancelled before getting response headers.");
					return;
				}

				logger.d("Checking if there is a previous download that can be resumed.");

				// Resuming needs both a stored ETag and a non-empty partial file. For example,
				// with 1000 bytes on disk, the request asks for "bytes=1000-", and `startFrom`
				// becomes 1000.
				if (!StringUtils.isBlank(fileDownload.getETag()) && destinationFile.isFile()
						&& destinationFile.length() > 0)
				{
					logger.d("There is data in destination file and ETag is valid. Setting resume headers.");
					// We have the ETag and part of the file already, so check if we can
					// resume.
					conn.setRequestProperty("Range", "bytes=" + destinationFile.length() + "-");
					// With If-Range, the server sends only the missing bytes (206) when the ETag
					// still matches, and otherwise the whole file (200).
					conn.setRequestProperty("If-Range", fileDownload.getETag());
					startFrom = destinationFile.length();
				}
				else
				{
					logger.d("ETag and/or destination file is invalid. Deleting any partial data.");
					// Start download from scratch, make sure we are not resuming
					// anything.
					Utils.removeItemAtPath(destinationFile);
				}
			}

			logger.d("Getting response headers.");
			// This call sends the request and blocks until the headers arrive, so the cancel check
			// that follows covers the time spent waiting.
			conn.getHeaderFields();
			logger.d("Got response headers.");

			if (isCancelled())
			{
				logger.d("Download was cancelled while getting response headers.");
				return;
			}

			// Stays -1 if reading the code throws NullPointerException, which then falls through
			// to the final else branch as an error.
			int statusCode = -1;
			try
			{
				statusCode = conn.getResponseCode();
				logger.d("Response status code is " + statusCode);
			}
			catch (NullPointerException npe)
			{
				logger.w("NPE while getting response status code.");
			}

			String redirectURL = null;
			if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP
					|| statusCode == 307)
			{
				// `redirectCount` starts at 0 and the comparison is strict, so redirects are
				// followed while the count is 0 to 3: four in all before this error.
				if (redirectCount > MAX_REDIRECTS)
				{
					logger.e("Request was redirected too many times.");
					setStatus(DownloadStatus.DOWNLOAD_ERROR);
				}
				else
				{
					++redirectCount;
					redirectURL = conn.getHeaderField("Location");
					if (redirectURL == null)
					{
						logger.e("Response does not include redirect location.");
						setStatus(DownloadStatus.DOWNLOAD_ERROR);
					}
				}

				logger.d("Closing current connection input stream before starting download from new URL.");
				try
				{
					if (conn.getInputStream() != null)
						conn.getInputStream().close();
				}
				catch (IOException iex)
				{
				}
			}
			else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND)
			{
				int contentLength = conn.getContentLength();
				// The body is read only when it declares a length from 1 to 2000 bytes and a
				// content type containing "json".
				if (contentLength > 0 && contentLength <= MAX_EVERSIFY_JSON_LENGTH)
				{
					String contentType = conn.getContentType();
					if (contentType != null && contentType.toLowerCase(Locale.US).contains("json"))
					{
						// Try to get the JSON response.
						InputStream inputStream = null;
						Reader reader = null;

						try
						{
							// For a 404 response, the body is available through the error stream,
							// not through `getInputStream`.
							inputStream = conn.getErrorStream();
							reader = new InputStreamReader(inputStream, "UTF-8");
							StringWriter sw = new StringWriter();
							char[] buffer = new char[512];
							int count;
							while ((count = reader.read(buffer)) > 0)
								sw.write(buffer, 0, count);
							fileDownload.setJsonResponse(sw.toString());
						}
						finally
						{
							Utils.closeStreamHierarchy(reader, inputStream);
						}
					}
				}

				setStatus(DownloadStatus.DOWNLOAD_ERROR);
			}
			else if (statusCode == 416)
			{
				// We already have the entire file.
				logger.d("We already have the entire file.");
				// A 416 answer to a "bytes=N-" request means N is already at or past the end of
				// the file, so the partial file is treated as complete.
				setStatus(DownloadStatus.DOWNLOAD_FINISHED);
			}
			else if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_PARTIAL)
			{
				synchronized (this)
				{
					if (isCancelled())
						return;

					long contentLength = conn.getContentLength();

					if (statusCode == HttpURLConnection.HTTP_PARTIAL)
						contentLength += startFrom;
					else
					{
						// If we got HTTP_OK, store the ETag. (We must not store the
						// ETag if it is a 206.)
						fileDownload.setETag(conn.getHeaderField("ETag"));

						// If we start from zero, make sure the file doesn't exist.
						if (startFrom > 0)
						{
							// A 200 response to a range request means the server is sending the
							// full file, so the partial data is discarded and the count restarts
							// at 0.
							Utils.removeItemAtPath(destinationFile);
							startFrom = 0;
						}
					}

					fileDownload.onDownloadStart(contentLength, startFrom);
					// Creates the parent directories so that opening the file for append in
					// `transferFile` does not fail on a missing directory.
					destinationFile.getParentFile().mkdirs();
				}

				transferFile(conn.getInputStream());
			}
			else
			{
				logger.d("Status code must be 200 or 206. Download failed.");
				setStatus(DownloadStatus.DOWNLOAD_ERROR);
			}
			// Whatever the status, this connection is done with.
			conn.disconnect();

			if (redirectURL != null)
			{
				logger.d("Manually following redirect #" + redirectCount + " to " + redirectURL);
				// Recursive call on the same task: `redirectCount` carries over, and the `finally`
				// block of each level calls `notify()`.
				download(redirectURL);
			}
		}
		catch (MalformedURLException mex)
		{
			logger.e("Download failed because URL is malformed.", mex);
			setStatus(DownloadStatus.DOWNLOAD_ERROR);
		}
		catch (IOException ioex)
		{
			logger.e("Exception while downloading file.", ioex);
			// I/O failures count as a pause rather than an error, which keeps the partial file and
			// ETag for a later resume.
			setStatus(DownloadStatus.DOWNLOAD_PAUSED);
		}
		finally
		{
			synchronized (this)
			{
				notify();
			}
		}
	}

	private void transferFile(InputStream inputStream)
	{
		logger.d("Starting file transfer.");
		boolean success = true;
		BufferedInputStream bufferedInputStream = null;

		try
		{
			bufferedInputStream = new BufferedInputStream(inputStream);
			byte[] buffer = new byte[4096];

			int bytesRead;

			synchronized (this)
			{
				if (isCancelled())
				{
					logger.d("Download cancelled before opening destination file.");
					return;
				}

				// Opened in append mode, so resumed bytes follow the `startFrom` bytes already on
				// disk. The stream is opened under the lock so that `cancel` either runs first or
				// sees the stream and closes it.
				fileOutputStream = new FileOutputStream(fileDownload.getDestinationFile(), true);
				bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
			}

			do
			{
				long timeSpent = System.currentTimeMillis();
				bytesRead = bufferedInputStream.read(buffer);

				if (logger.isDebugEnabled())
				{
					timeSpent = System.currentTimeMillis() - timeSpent;
					if (logger.isVerboseEnabled())
						logger.v(String.format("Read %d bytes in %dms.", bytesRead, timeSpent));

					if (timeSpent >= 500)
						logger.w(String.format("Last read of %d bytes took %dms.", bytesRead, timeSpent));
				}

				if (bytesRead > 0)
				{
					// Writing under the same lock that `cancel` holds while closing the file
					// guarantees a write never reaches a closed stream.
					synchronized (this)
					{
						if (isCancelled())
						{
							logger.d("Download cancelled after read from input stream.");
							success = false;
							break;
						}

						bufferedOutputStream.write(buffer, 0, bytesRead);
						fileDownload.onBytesDownloaded(bytesRead);
					}
				}

				if (isCancelled())
				{
					logger.d("Download cancelled after writing buffer to destination file.");
					success = false;
					break;
				}
			}
			while (bytesRead != -1);

			synchronized (this)
			{
				// `setStatus` fails if a cancel has already set DOWNLOAD_PAUSED, so a finished
				// transfer never overrides a pause.
				if (success && setStatus(DownloadStatus.DOWNLOAD_FINISHED))
					logger.d("Download finished.");
			}

		}
		catch (IOException e)
		{
			if (setStatus(DownloadStatus.DOWNLOAD_PAUSED))
				logger.e("Exception while downloading file.", e);
		}
		finally
		{
			closeFile();
			logger.d("Closing input stream.");
			Utils.closeStreamHierarchy(bufferedInputStream, inputStream);
		}
	}

	private synchronized void closeFile()
	{
		// Can run twice, from `cancel` and from the `finally` in `transferFile`; nulling the
		// fields makes the second call do nothing.
		if (bufferedOutputStream != null || fileOutputStream != null)
		{
			logger.d("Closing output file.");
			Utils.closeStreamHierarchy(bufferedOutputStream, fileOutputStream);
			bufferedOutputStream = null;
			fileOutputStream = null;
		}
	}

	public synchronized void cancel()
	{
		logger.d("Cancelling.");
		// Only the first cancel closes the file and wakes waiters; later calls find
		// DOWNLOAD_PAUSED already set and do nothing.
		if (setStatus(DownloadStatus.DOWNLOAD_PAUSED))
		{
			closeFile();
			notify();
		}
	}
}
