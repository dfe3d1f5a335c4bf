/*
 * Drives the download plugin through its execute entry point, as the web page's bridge does,
 * against a local HTTP server. The server's handlers serve a small zip built in memory, redirect
 * to it, answer 404 with a JSON body, or stall after ten bytes until the test counts down a latch.
 * Each test starts a download under its own id, waits until a result no longer keeps the callback,
 * then reads every result as JSON to check the statuses, the byte counts and the files left under
 * the app's external files folder. setUp must run first, since it starts the server, launches the
 * reader and looks up the plugin. tearDown frees any stalled handler before it stops the server.
 */
package com.renvorio.eversify.reader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * DownloadManagerPlugin reached as the JavaScript bridge reaches it, against an HTTP server on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerPluginTest {

	// DownloadStatus ordinals as JavaScript sees them
	static final int STARTED = 0, PROGRESS = 1, DOWNLOAD_PAUSED = 2, DOWNLOAD_ERROR = 3, DOWNLOAD_FINISHED = 4,
			UNZIP_PAUSED = 5, UNZIP_ERROR = 6, UNZIP_FINISHED = 7;
	/**
	 * Entity tag the zip handler sends on every answer. A resume gets a 206 only when If-Range
	 * carries exactly this quoted value, quotes included.
	 */
	static final String ETAG = "\"edition-1\"";

	private HttpServer server;
	private String base;
	/**
	 * Bytes served by the /edition.zip and /stalled handlers. A test may replace the array before
	 * downloading, because the handlers read the field on each request.
	 */
	private byte[] zip;
	/**
	 * One entry per /edition.zip request: the Range and If-Range values joined by a space. Absent
	 * headers print as null through string concatenation. Guarded by its own lock, since handlers
	 * run on pool threads.
	 */
	private final List<String> requests = new ArrayList<String>();
	/**
	 * Keeps the /stalled handler open. It is counted down only in tearDown, so a stalled response
	 * lasts the whole test.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private ActivityController<ReaderActivity> controller;
	private CordovaWebView webView;
	private CordovaPlugin plugin;
	/**
	 * The app's external files folder. The plugin's relative file and destination paths resolve
	 * under it, and init reports it as rootPath.
	 */
	private File root;

	@Before
	public void setUp() throws Exception {
		// Two entries, one in a subfolder, so the unzip checks cover nested paths being recreated.
		zip = zip("index.html", "<html>edition</html>", "pages/1.txt", "page one");
		// Port 0 lets the system choose a free port, which is read back into base after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/edition.zip", this::serveZip);
		// A redirect with length -1, meaning no body, pointing at the zip; it is used by the
		// redirect-following test.
		server.createContext("/moved", exchange -> {
			exchange.getResponseHeaders().add("Location", base + "/edition.zip");
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		// A 404 carrying a JSON body. The error test expects this body to come back in the
		// jsonResponse field.
		server.createContext("/missing", exchange -> {
			byte[] body = "{\"error\":\"edition withdrawn\"}".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.createContext("/stalled", exchange -> {
			// Headers and a first part of the body, then nothing until the test releases it.
			exchange.sendResponseHeaders(200, zip.length);
			// Promises the whole length but sends and flushes only ten bytes. The client reaches
			// PROGRESS and then blocks on its next read.
			exchange.getResponseBody().write(zip, 0, 10);
			exchange.getResponseBody().flush();
			try {
				// The wait is bounded, so a handler thread still ends within twenty seconds even
				// if nothing counts the latch down.
				release.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			exchange.close();
		});
		// Without an executor, the server runs every handler on its single dispatcher thread. A
		// stalled handler there would hold up every other request.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		// Launches the reader activity and takes the plugin instance that its web view's plugin
		// manager registered.
		controller = Reader.launch();
		webView = Reader.webView(controller.get());
		plugin = webView.getPluginManager().getPlugin("DownloadManagerPlugin");
		root = controller.get().getExternalFilesDir(null);
		// Both timing settings go through the plugin itself. A test can send them again with its
		// own values, as the read-timeout and unzip-delay tests do.
		call("setUnitTestTimeouts", "[{\"requestTimeout\":0}]");
		call("setUnitTestUnzipSettings", "[{\"unzipDelay\":0,\"extraTime\":0}]");
	}

	@After
	public void tearDown() {
		// Counted down before stopping, so a /stalled handler that is still waiting returns and
		// stop(0) need not wait on it.
		release.countDown();
		server.stop(0);
	}

	/**
	 * Answers 206 with the tail of the zip only when Range arrives together with a matching
	 * If-Range. A missing or different If-Range gets the whole file with 200. A start at or past
	 * the end gets 416 with no body. For a 100-byte zip and bytes=40-, Content-Range is bytes
	 * 40-99/100 and 60 bytes follow.
	 */
	private void serveZip(HttpExchange exchange) throws IOException {
		String range = exchange.getRequestHeaders().getFirst("Range");
		String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
		synchronized (requests) {
			requests.add(range + " " + ifRange);
		}
		exchange.getResponseHeaders().add("ETag", ETAG);
		if (range != null && ETAG.equals(ifRange)) {
			// Keeps only the start offset, so the pattern expects an open-ended range such as
			// bytes=40-.
			int from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
			if (from >= zip.length) {
				exchange.sendResponseHeaders(416, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (zip.length - 1) + "/" + zip.length);
			exchange.sendResponseHeaders(206, zip.length - from);
			exchange.getResponseBody().write(zip, from, zip.length - from);
		} else {
			exchange.sendResponseHeaders(200, zip.length);
			exchange.getResponseBody().write(zip);
		}
		exchange.close();
	}

	/**
	 * Builds a zip in memory from alternating names and contents, each written as UTF-8. It
	 * expects an even count; with no arguments it gives an archive with no entries.
	 */
	static byte[] zip(String... namesAndContents) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndContents[i]));
				out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		// Read only after try-with-resources has closed the zip stream, because the archive's
		// central directory is written on close.
		return bytes.toByteArray();
	}

	/**
	 * Passes the raw JSON argument text, as the bridge would, and asserts that the plugin claims
	 * the action. The helpers below read the results collected on the returned callback.
	 */
	private Reader.Callback call(String action, String rawArgs) throws Exception {
		Reader.Callback callback = new Reader.Callback(webView);
		assertTrue(plugin.execute(action, rawArgs, callback));
		return callback;
	}

	private Reader.Callback download(String id, String url, boolean continueInBackground) throws Exception {
		return download(id, url, null, continueInBackground);
	}

	/**
	 * Paths derive from the id: d1 downloads to downloads/d1.zip and unzips into editions/d1. The
	 * ETag option is added only when one is given; the tests that leave a file in place beforehand
	 * pass one.
	 */
	private Reader.Callback download(String id, String url, String etag, boolean continueInBackground) throws Exception {
		JSONObject options = new JSONObject().put("downloadId", id).put("url", url)
				.put("filePath", "downloads/" + id + ".zip").put("destinationPath", "editions/" + id)
				.put("continueInBackground", continueInBackground);
		if (etag != null)
			options.put("ETag", etag);
		return call("download", new JSONArray().put(options).toString());
	}

	/** Waits for the download's last message, which drops the callback. */
	private static List<JSONObject> finish(Reader.Callback callback) throws Exception {
		// Waits up to twenty seconds, waking at least every 100 ms, for a result that no longer
		// keeps the callback. The assertion after the loop turns a timeout into a readable
		// failure.
		long end = System.currentTimeMillis() + 20000;
		synchronized (callback) {
			while ((callback.last() == null || callback.last().getKeepCallback()) && System.currentTimeMillis() < end)
				callback.wait(100);
		}
		assertFalse("download did not end", callback.last().getKeepCallback());
		return messages(callback);
	}

	private static List<JSONObject> messages(Reader.Callback callback) throws Exception {
		List<JSONObject> messages = new ArrayList<JSONObject>();
		// Copied under the callback's own lock, the same one finish waits on, so the list is not
		// read while a result is being added.
		synchronized (callback) {
			for (PluginResult result : callback.results)
				messages.add(new JSONObject(result.getMessage()));
		}
		return messages;
	}

	private static List<Integer> statuses(List<JSONObject> messages) {
		List<Integer> statuses = new ArrayList<Integer>();
		for (JSONObject message : messages)
			statuses.add(message.optInt("status"));
		return statuses;
	}

	private static JSONObject last(List<JSONObject> messages) {
		return messages.get(messages.size() - 1);
	}

	/**
	 * Polls every 20 ms for up to twenty seconds and returns either way. If the status never
	 * arrives, the test's next assertions fail instead.
	 */
	private void waitForStatus(Reader.Callback callback, int status) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!statuses(messages(callback)).contains(status) && System.currentTimeMillis() < end)
			Thread.sleep(20);
	}

	@Test
	public void initAnswersTheStorageRootAndKeepsTheCallback() throws Exception {
		// init answers at once and keeps its callback open. The pause and resume test later reads
		// page events from that callback.
		Reader.Callback callback = call("init", "[]");
		assertEquals(root.getAbsolutePath(), new JSONObject(callback.last().getMessage()).getString("rootPath"));
		assertTrue(callback.last().getKeepCallback());
	}

	@Test
	public void downloadReportsProgressAndUnzipsIntoTheDestination() throws Exception {
		// Expected order: STARTED with the ETag and the length, then PROGRESS updates ending at
		// the full length, then DOWNLOAD_FINISHED, with UNZIP_FINISHED last. The full count
		// therefore sits in the third message from the end.
		List<JSONObject> messages = finish(download("d1", base + "/edition.zip", false));

		assertEquals(STARTED, messages.get(0).getInt("status"));
		assertEquals(ETAG, messages.get(0).getString("ETag"));
		assertEquals(zip.length, messages.get(0).getLong("contentLength"));
		assertEquals(PROGRESS, messages.get(1).getInt("status"));
		assertEquals(zip.length, messages.get(messages.size() - 3).getLong("downloaded"));
		assertEquals(DOWNLOAD_FINISHED, messages.get(messages.size() - 2).getInt("status"));
		assertEquals(UNZIP_FINISHED, last(messages).getInt("status"));
		assertEquals("page one", new String(Files.readAllBytes(new File(root, "editions/d1/pages/1.txt").toPath()), StandardCharsets.UTF_8));
		// The download thread deletes the zip after it has sent the status and closed its streams.
		long end = System.currentTimeMillis() + 10000;
		while (new File(root, "downloads/d1.zip").exists() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertFalse("the zip is deleted once unzipped", new File(root, "downloads/d1.zip").exists());
	}

	@Test
	public void aPartialFileResumesWithRangeAndIfRange() throws Exception {
		// Forty bytes are left from an earlier attempt and the matching ETag is passed. The plugin
		// should ask for bytes=40-, report 40 as already downloaded, and still give the whole size
		// as contentLength.
		File partial = new File(root, "downloads/d2.zip");
		partial.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(partial)) {
			out.write(zip, 0, 40);
		}
		List<JSONObject> messages = finish(download("d2", base + "/edition.zip", ETAG, false));

		assertEquals("bytes=40- " + ETAG, requests.get(0));
		assertEquals(zip.length, messages.get(0).getLong("contentLength"));
		assertEquals(40, messages.get(1).getLong("downloaded"));
		assertEquals(UNZIP_FINISHED, last(messages).getInt("status"));
		assertTrue(new File(root, "editions/d2/index.html").isFile());
	}

	@Test
	public void aWholeFileAnswered416IsUnzippedAsItIs() throws Exception {
		// The whole zip is already on disk, so the resume starts at its length and the server
		// answers 416. The statuses must then be just DOWNLOAD_FINISHED and UNZIP_FINISHED, with
		// no STARTED or PROGRESS.
		File complete = new File(root, "downloads/d3.zip");
		complete.getParentFile().mkdirs();
		Files.write(complete.toPath(), zip);
		List<JSONObject> messages = finish(download("d3", base + "/edition.zip", ETAG, false));

		assertEquals(java.util.Arrays.asList(DOWNLOAD_FINISHED, UNZIP_FINISHED), statuses(messages));
		assertTrue(new File(root, "editions/d3/index.html").isFile());
	}

	@Test
	public void aStaleFileIsDownloadedAgainWhole() throws Exception {
		// Three junk bytes plus an ETag the server does not send. If-Range fails, the server
		// answers 200 with the whole file, and the unzipped page must match exactly.
		File stale = new File(root, "downloads/d4.zip");
		stale.getParentFile().mkdirs();
		Files.write(stale.toPath(), new byte[] { 1, 2, 3 });
		List<JSONObject> messages = finish(download("d4", base + "/edition.zip", "\"old\"", false));

		assertEquals(UNZIP_FINISHED, last(messages).getInt("status"));
		assertEquals(zip.length, messages.get(0).getLong("contentLength"));
		assertArrayEquals("<html>edition</html>".getBytes(StandardCharsets.UTF_8),
				Files.readAllBytes(new File(root, "editions/d4/index.html").toPath()));
	}

	@Test
	public void aRedirectIsFollowed() throws Exception {
		List<JSONObject> messages = finish(download("d5", base + "/moved", false));
		assertEquals(UNZIP_FINISHED, last(messages).getInt("status"));
	}

	@Test
	public void a404WithJsonBodyEndsInErrorWithThatBody() throws Exception {
		// The JSON error body comes back as text in jsonResponse and is parsed here to read its
		// field.
		List<JSONObject> messages = finish(download("d6", base + "/missing", false));
		assertEquals(DOWNLOAD_ERROR, last(messages).getInt("status"));
		assertEquals("edition withdrawn", new JSONObject(last(messages).getString("jsonResponse")).getString("error"));
	}

	@Test
	public void cancelDownloadPausesItManually() throws Exception {
		// The stalled handler keeps the transfer open after its first bytes, so the cancel arrives
		// mid-download.
		Reader.Callback callback = download("d7", base + "/stalled", false);
		waitForStatus(callback, PROGRESS);
		call("cancelDownload", "[{\"downloadId\":\"d7\"}]");
		JSONObject paused = last(finish(callback));
		assertEquals(DOWNLOAD_PAUSED, paused.getInt("status"));
		assertEquals(DownloadPauseReason.MANUAL.ordinal(), paused.getInt("reasonForPause"));
	}

	@Test
	public void aReadTimeoutPausesForNetworkError() throws Exception {
		// 300 replaces the 0 set in setUp. The stalled read runs past it, and the pause reason
		// becomes NETWORK_ERROR rather than MANUAL.
		call("setUnitTestTimeouts", "[{\"requestTimeout\":300}]");
		JSONObject paused = last(finish(download("d8", base + "/stalled", false)));
		assertEquals(DOWNLOAD_PAUSED, paused.getInt("status"));
		assertEquals(DownloadPauseReason.NETWORK_ERROR.ordinal(), paused.getInt("reasonForPause"));
	}

	@Test
	public void aCancelDuringTheUnzipDelayPausesTheUnzip() throws Exception {
		// A 1500 ms unzip delay leaves a window after DOWNLOAD_FINISHED for the cancel to land
		// before unzipping. The zip must then stay on disk.
		call("setUnitTestUnzipSettings", "[{\"unzipDelay\":1500,\"extraTime\":0}]");
		Reader.Callback callback = download("d9", base + "/edition.zip", false);
		waitForStatus(callback, DOWNLOAD_FINISHED);
		call("cancelDownload", "[{\"downloadId\":\"d9\"}]");
		JSONObject paused = last(finish(callback));
		assertEquals(UNZIP_PAUSED, paused.getInt("status"));
		assertEquals(DownloadPauseReason.MANUAL.ordinal(), paused.getInt("reasonForPause"));
		assertTrue("the zip stays for a later unzip", new File(root, "downloads/d9.zip").isFile());
	}

	@Test
	public void pauseAndResumeReachThePageAndPauseForegroundDownloads() throws Exception {
		// The init callback receives the activity's pause and resume events as messages with a
		// type field.
		Reader.Callback main = call("init", "[]");
		Reader.Callback foreground = download("d10", base + "/stalled", false);
		waitForStatus(foreground, PROGRESS);

		// Pausing the activity pauses a download started with continueInBackground false, with
		// reason APP_PAUSED.
		controller.pause();
		assertEquals("pause", new JSONObject(main.last().getMessage()).getString("type"));
		JSONObject paused = last(finish(foreground));
		assertEquals(DOWNLOAD_PAUSED, paused.getInt("status"));
		assertEquals(DownloadPauseReason.APP_PAUSED.ordinal(), paused.getInt("reasonForPause"));

		controller.resume();
		assertEquals("resume", new JSONObject(main.last().getMessage()).getString("type"));
		assertTrue(main.last().getKeepCallback());
	}

	@Test
	public void removePathTakesTheItemAwayAtOnce() throws Exception {
		// removePath must make the folder disappear before it returns. The wait for the purge
		// folder shows that the real deletion finishes later.
		File edition = new File(root, "editions/old");
		new File(edition, "pages").mkdirs();
		Files.write(new File(edition, "pages/1.txt").toPath(), new byte[] { 1 });
		call("removePath", "[\"editions/old\"]");
		assertFalse(edition.exists());
		long end = System.currentTimeMillis() + 10000;
		while (new File(root, "purge").exists() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertFalse("the background delete empties the purge folder", new File(root, "purge").exists());
	}

	@Test
	public void pathsOutsideTheStorageRootAreRefused() throws Exception {
		// A filePath that climbs out of the root is refused right away with an ERROR result whose
		// text is Invalid path.
		JSONObject options = new JSONObject().put("downloadId", "x").put("url", base + "/edition.zip")
				.put("filePath", "../outside.zip").put("destinationPath", "editions/x").put("continueInBackground", false);
		Reader.Callback callback = call("download", new JSONArray().put(options).toString());
		assertEquals(PluginResult.Status.ERROR.ordinal(), callback.last().getStatus());
		assertEquals("Invalid path.", callback.last().getStrMessage());

		// A sibling named as the root plus a 2, so its path text begins with the root's path text.
		// removePath with a path climbing into it must still leave it in place.
		File sibling = new File(root.getParentFile(), root.getName() + "2");
		sibling.mkdirs();
		call("removePath", "[\"../" + sibling.getName() + "\"]");
		assertTrue(sibling.exists());
	}

	@Test
	public void zipsThatAreEmptyOrReachOutsideEndInUnzipError() throws Exception {
		// An entry whose name climbs one folder above the destination must end the unzip in
		// UNZIP_ERROR and write nothing beside the destination.
		zip = zip("../escape.txt", "x");
		assertEquals(UNZIP_ERROR, last(finish(download("d11", base + "/edition.zip", false))).getInt("status"));
		assertFalse(new File(root, "editions/escape.txt").exists());

		// An archive with no entries also ends in UNZIP_ERROR, and its downloaded zip is still
		// removed.
		zip = zip();
		assertEquals(UNZIP_ERROR, last(finish(download("d12", base + "/edition.zip", false))).getInt("status"));
		long end = System.currentTimeMillis() + 10000;
		while (new File(root, "downloads/d12.zip").exists() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertFalse("an empty zip is deleted", new File(root, "downloads/d12.zip").exists());
	}

	@Test
	public void startPurgesWhatAnEarlierRunLeftToDelete() throws Exception {
		// A randomly named folder is left under purge before a second launch. Starting the reader
		// again must remove the purge folder entirely.
		File leftover = new File(root, "purge/" + java.util.UUID.randomUUID());
		leftover.mkdirs();
		Reader.launch();
		assertFalse(new File(root, "purge").exists());
	}
}
