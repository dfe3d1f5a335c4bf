/*
 * Exposes file downloading and path removal to the web page through Cordova actions, all confined
 * to the app's external files directory. `execute` turns a "download" action into a `FileDownload`
 * that runs on Cordova's thread pool. Each download reports back through `setFileDownloadStatus`,
 * which sends progress messages on that download's own callback. The `fileDownloads` list, guarded
 * by `this`, holds the downloads still in progress, so that "cancelDownload" and `onPause` can
 * reach them. A separate "init" callback stays open for pause and resume messages.
 */
package com.renvorio.eversify.reader;

import com.renvorio.eversify.reader.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManagerPlugin extends CordovaPlugin implements FileDownload.FileDownloadDelegate
{
	private static final String PURGE_DIR_NAME = "purge";
	private static final Logger logger = new Logger(DownloadManagerPlugin.class.getSimpleName(), Logger.Level.INFO);

	private File storageRoot;
	private File purgeDir;
	/**
	 * Downloads that have not yet reached a final or paused status. Every read and change of the
	 * list is made under `synchronized (this)`.
	 */
	private ArrayList<FileDownload> fileDownloads = new ArrayList<FileDownload>();
	/**
	 * Set by "init" and kept open, so lifecycle messages can be sent to it repeatedly; it stays
	 * null until the page calls "init".
	 */
	private CallbackContext mainCallback;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView)
	{
		super.initialize(cordova, webView);

		// Passing null asks for the top-level app-specific external files directory. Every path
		// the page passes is resolved against it.
		storageRoot = cordova.getActivity().getExternalFilesDir(null);
		purgeDir = new File(storageRoot, PURGE_DIR_NAME);

		// Clears leftovers from earlier runs at startup: anything moved into the purge directory
		// but never deleted.
		Utils.removeItemAtPath(purgeDir);
		IssueManager.purge(storageRoot);
	}

	// Simulate setting the keepCallback property in javascript.
	@Override
	public void setFileDownloadStatus(FileDownload fileDownload, DownloadStatus status)
	{
		try
		{
			// Stays true for STARTED, PROGRESS and DOWNLOAD_FINISHED, so the JavaScript callback
			// keeps receiving messages until a final or paused status arrives.
			boolean keep = true;
			JSONObject message = new JSONObject();
			// The status travels as its enum ordinal, so the page decodes it by position in
			// `DownloadStatus`.
			message.put("status", status.ordinal());

			if (status == DownloadStatus.STARTED)
			{
				// `putOpt` leaves the key out when the ETag is null, for example when no ETag was
				// supplied and none has been received.
				message.putOpt("ETag", fileDownload.getETag());
				message.put("contentLength", fileDownload.getContentLength());
			}
			else if (status == DownloadStatus.PROGRESS)
				message.put("downloaded", fileDownload.getBytesDownloaded());
			else if (status == DownloadStatus.DOWNLOAD_FINISHED)
			{
				// We continue the download with unzip, so keep the callback.
			}
			else if (status == DownloadStatus.UNZIP_FINISHED || status == DownloadStatus.DOWNLOAD_ERROR || status == DownloadStatus.UNZIP_ERROR)
			{
				// The server's JSON body is attached only for download errors, and only when one
				// was captured (a small JSON 404 body).
				if (status == DownloadStatus.DOWNLOAD_ERROR && fileDownload.getJsonResponse() != null)
					message.put("jsonResponse", fileDownload.getJsonResponse());

				// A final status closes the callback and drops the download from the list, so a
				// later "cancelDownload" with the same id logs "not found".
				keep = false;
				synchronized (this)
				{
					fileDownloads.remove(fileDownload);
				}
			}
			else if (status == DownloadStatus.DOWNLOAD_PAUSED || status == DownloadStatus.UNZIP_PAUSED)
			{
				logger.d("Download or unzip paused.");
				// A paused download is also removed; resuming means a new "download" action, which
				// creates a new `FileDownload`.
				message.put("reasonForPause", fileDownload.getReasonForPause().ordinal());

				keep = false;
				synchronized (this)
				{
					fileDownloads.remove(fileDownload);
				}
			}

			PluginResult result = new PluginResult(PluginResult.Status.OK, message);
			result.setKeepCallback(keep);

			// Sent on the callback of the "download" action that created this download, not on
			// `mainCallback`.
			fileDownload.getCallbackContext().sendPluginResult(result);
		}
		catch (JSONException jex)
		{
			logger.e("JSONException caught in setFileDownloadStatus.", jex);
		}
	}

	@Override
	public boolean execute(final String action, JSONArray args, final CallbackContext callbackContext) throws JSONException
	{
		boolean result = true;

		if ("init".equals(action))
		{
			// Replaces any earlier "init" callback, so only the latest one receives pause and
			// resume messages.
			mainCallback = callbackContext;
			JSONObject message = new JSONObject();
			message.put("rootPath", storageRoot.getAbsolutePath());

			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, message);
			pluginResult.setKeepCallback(true);
			callbackContext.sendPluginResult(pluginResult);
		}
		else if ("setUnitTestTimeouts".equals(action))
		{
			FileDownload.setUnitTestTimeouts(args.getJSONObject(0));
			callbackContext.success();
		}
		else if ("setUnitTestUnzipSettings".equals(action))
		{
			FileDownload.setUnitTestUnzipSettings(args.getJSONObject(0));
			callbackContext.success();
		}
		else if ("download".equals(action))
		{
			JSONObject options = args.getJSONObject(0);

			final String downloadId = options.getString("downloadId");
			String url = options.getString("url");
			String filePath = options.getString("filePath");
			String destinationPath = options.getString("destinationPath");
			String ETag = options.optString("ETag", null);

			// Both paths are checked before any work starts; either one escaping the storage root
			// rejects the whole request.
			final File absoluteFilePath = resolveInStorageRoot(filePath);
			File absoluteDestinationPath = resolveInStorageRoot(destinationPath);
			if (absoluteFilePath == null || absoluteDestinationPath == null)
			{
				logger.w("Download path is outside the storage root.");
				callbackContext.error("Invalid path.");
				return result;
			}
			// The `continueInBackground` option decides whether `onPause` cancels this download.
			final FileDownload fileDownload = new FileDownload(this, callbackContext, downloadId, url, ETag, absoluteFilePath,
					absoluteDestinationPath, options.getBoolean("continueInBackground"), cordova.getThreadPool());

			// Adding to the list and scheduling happen under one lock, so a concurrent cancel or
			// pause either sees the download in the list or runs before it exists.
			synchronized (this)
			{
				fileDownloads.add(fileDownload);
				cordova.getThreadPool().execute(new Runnable()
				{
					@Override
					public void run()
					{
						fileDownload.download();
					}
				});
			}
		}
		else if ("cancelDownload".equals(action))
		{
			JSONObject options = args.getJSONObject(0);

			final String downloadId = options.getString("downloadId");
			logger.d("Cancelling download \"" + downloadId + "\".");

			synchronized (this)
			{
				FileDownload download = null;
				// Only the first download with a matching id is cancelled.
				for (FileDownload fd : fileDownloads)
				{
					if (fd.getDownloadId().equals(downloadId))
					{
						download = fd;
						break;
					}
				}

				if (download != null)
					download.cancel(DownloadPauseReason.MANUAL);
				else
					logger.d("Download not found.");
			}
		}
		else if ("removePath".equals(action))
		{
			String path = args.getString(0);
			final File fullPath = resolveInStorageRoot(path);
			if (fullPath == null)
			{
				logger.w("Path to remove is outside the storage root.");
				return result;
			}
			// A random UUID name keeps two removals from colliding inside the purge directory.
			File purgePath = new File(purgeDir, UUID.randomUUID().toString());
			// The same `purgeDir` lock guards the rename and the background delete, so an item is
			// never moved in while the directory is being deleted.
			synchronized (purgeDir)
			{
				purgeDir.mkdirs();
				// Renaming is a quick move that takes the path out of use at once; the slow
				// recursive delete then runs off the calling thread.
				if (fullPath.renameTo(purgePath))
				{
					cordova.getThreadPool().execute(new Runnable()
					{
						@Override
						public void run()
						{
							synchronized (purgeDir)
							{
								// Deletes the entire purge directory, which also sweeps up any
								// items left by earlier removals; the next removal recreates it
								// with `mkdirs`.
								Utils.removeItemAtPath(purgeDir);
							}
						}
					});
				}
				else
					logger.w("Could not move item to purge location.");
			}
		}
		else
			result = false;

		return result;
	}

	@Override
	public void onPause(boolean multitasking)
	{
		super.onPause(multitasking);

		sendLifecycleMessage("pause");

		synchronized (this)
		{
			// The downloads to pause are collected first and cancelled in a second pass, so
			// cancelling never happens during the loop over `fileDownloads`.
			ArrayList<FileDownload> downloadsToPause = new ArrayList<FileDownload>();
			for (FileDownload download : fileDownloads)
			{
				if (!download.isContinueInBackground())
					downloadsToPause.add(download);
			}

			for (FileDownload download : downloadsToPause)
				download.cancel(DownloadPauseReason.APP_PAUSED);
		}
	}

	@Override
	public void onResume(boolean multitasking)
	{
		super.onResume(multitasking);

		sendLifecycleMessage("resume");
	}

	private File resolveInStorageRoot(String path)
	{
		File file = new File(storageRoot, path);
		try
		{
			// If `storageRoot` is null, `new File(null, path)` is just `path`, and the root falls
			// back to the canonical current directory.
			String root = (storageRoot != null ? storageRoot : new File("")).getCanonicalPath();
			String target = file.getCanonicalPath();
			// Appending the separator stops a sibling from matching by prefix: with root
			// "/data/files", "/data/files2/x" is rejected, while "/data/files/x" passes.
			String prefix = root.endsWith(File.separator) ? root : root + File.separator;
			// Canonical paths resolve ".." and symbolic links. For example, with root
			// "/data/files", the path "../other" becomes "/data/other" and is rejected with null.
			if (target.equals(root) || target.startsWith(prefix))
				return file;
		}
		catch (IOException iex)
		{
			logger.e("Could not resolve path.", iex);
		}
		return null;
	}

	private void sendLifecycleMessage(String messageType)
	{
		// The activity resumes once before the page has called "init".
		if (mainCallback == null)
			return;

		JSONObject message = new JSONObject();
		try
		{
			// JSON errors are swallowed here, so a failed message is simply not sent.
			message.put("type", messageType);
			PluginResult result = new PluginResult(PluginResult.Status.OK, message);
			result.setKeepCallback(true);
			mainCallback.sendPluginResult(result);
		}
		catch (JSONException jex)
		{
		}
	}
}
