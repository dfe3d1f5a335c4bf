/*
 * Exercises RSSPageStoragePlugin's URL lists through the launched reader's plugin manager. setUp
 * empties the stored contents first, so no whitelist entry carries over between tests. A check
 * answers OK when the URL is on a list and ERROR when it is not. storeSubstringsAndRegExprs takes
 * pairs of kind and text: kind 0 matches as a substring, kind 1 as a regular expression, and a
 * kind 2 entry matches nothing. The blacklist holds ad-server hosts once lists are stored, and
 * emptyContents leaves it in place.
 */
package com.renvorio.eversify.reader.cordova;

import com.renvorio.eversify.reader.Reader;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * RSSPageStoragePlugin's page lists, reached through the running ReaderActivity's plugin manager.
 */
@RunWith(RobolectricTestRunner.class)
public class RSSPageStoragePluginTest {

	private static final int OK = PluginResult.Status.OK.ordinal();
	private static final int ERROR = PluginResult.Status.ERROR.ordinal();

	private CordovaWebView webView;
	private CordovaPlugin plugin;

	@Before
	public void setUp() throws Exception {
		webView = Reader.webView(Reader.launch().get());
		plugin = webView.getPluginManager().getPlugin("RSSPageStoragePlugin");
		call("emptyContents", "[]");
	}

	private int call(String action, String rawArgs) throws Exception {
		Reader.Callback callback = new Reader.Callback(webView);
		plugin.execute(action, rawArgs, callback);
		// The status is read right after execute returns, so each action is expected to answer
		// synchronously.
		return callback.last().getStatus();
	}

	@Test
	public void storedSubstringsAndPatternsWhitelistPages() throws Exception {
		// In JSON the text ".*\\.pdf" becomes the pattern .*\.pdf, which needs a literal dot
		// before pdf.
		assertEquals(OK, call("storeSubstringsAndRegExprs", "[[0,\"/news/\"],[1,\".*\\\\.pdf\"],[2,\"ignored\"]]"));
		assertEquals(OK, call("checkPageWhitelistForUrl", "[\"http://example.com/news/today\"]"));
		assertEquals(OK, call("checkPageWhitelistForUrl", "[\"http://example.com/files/edition.pdf\"]"));
		// The trailing ?x=1 means .*\.pdf cannot cover the whole URL, so the check fails even
		// though the URL contains ".pdf".
		assertEquals("a pattern must match the whole URL", ERROR, call("checkPageWhitelistForUrl", "[\"http://example.com/edition.pdf?x=1\"]"));
		assertEquals(ERROR, call("checkPageWhitelistForUrl", "[\"http://example.com/ignored\"]"));
	}

	@Test
	public void theBlacklistHoldsTheAdServersOnceListsAreStored() throws Exception {
		// Storing an empty list is enough to fill the blacklist: a doubleclick.net host matches
		// and example.com does not.
		call("storeSubstringsAndRegExprs", "[]");
		assertEquals(OK, call("checkPageBlacklistForUrl", "[\"https://pubads.g.doubleclick.net/gampad/ads\"]"));
		assertEquals(ERROR, call("checkPageBlacklistForUrl", "[\"https://example.com/\"]"));
	}

	@Test
	public void emptyContentsClearsTheWhitelistButNotTheBlacklist() throws Exception {
		call("storeSubstringsAndRegExprs", "[[0,\"/news/\"]]");
		assertEquals(OK, call("emptyContents", "[]"));
		assertEquals(ERROR, call("checkPageWhitelistForUrl", "[\"http://example.com/news/today\"]"));
		assertEquals(OK, call("checkPageBlacklistForUrl", "[\"https://doubleclick.net/x\"]"));
	}

	@Test
	public void badInputIsAnsweredWithAnErrorAndBadPatternsAreSkipped() throws Exception {
		// One entry that is not a pair makes the store answer ERROR, yet the entries before it are
		// kept. A pattern that does not compile, such as "(unclosed", is skipped and the next
		// entry is still stored.
		assertEquals(ERROR, call("storeSubstringsAndRegExprs", "[[0,\"/kept/\"],\"not a pair\"]"));
		assertEquals("entries before the bad one stay", OK, call("checkPageWhitelistForUrl", "[\"http://example.com/kept/\"]"));
		call("storeSubstringsAndRegExprs", "[[1,\"(unclosed\"],[1,\"http://example\\\\.com/ok\"]]");
		assertEquals(OK, call("checkPageWhitelistForUrl", "[\"http://example.com/ok\"]"));
	}
}
