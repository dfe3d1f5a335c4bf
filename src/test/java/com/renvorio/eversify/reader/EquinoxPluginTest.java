/*
 * Calls the web app's main native bridge plugin by action name with JSON arguments, as the page
 * would, on a reader activity launched under Robolectric. Each test then checks what the action
 * did: the result it sent, the intent it started, or the views and dialogs it put on screen.
 * Several tests build the started activity from the captured intent and work its views, so the
 * bridge and the screens it opens are tested together. call idles the main looper after each
 * action, so posted work has run before anything is checked. The last test reaches the plugin
 * through the web view's plugin manager to check that its request and navigation answers are
 * consulted.
 */
package com.renvorio.eversify.reader;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvorio.eversify.reader.lib.R;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * EquinoxPlugin, the web app's main native bridge, through the running ReaderActivity's plugin
 * manager, and the screens it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class EquinoxPluginTest {

	/**
	 * Ordinal of the OK status, since a result's getStatus returns the status as an int.
	 */
	static final int OK = PluginResult.Status.OK.ordinal();

	private ReaderActivity activity;
	private CordovaWebView webView;
	private CordovaPlugin plugin;

	@Before
	public void setUp() throws Exception {
		// Each test gets a freshly launched activity and the plugin instance its web view
		// registered.
		activity = Reader.launch().get();
		webView = Reader.webView(activity);
		plugin = webView.getPluginManager().getPlugin("EquinoxPlugin");
	}

	/**
	 * Puts each argument into a JSON array. Strings become JSON strings and JSONObjects nest, so
	 * option text passed as a String reaches the plugin as a string, while a JSONObject arrives as
	 * an object. The main looper is idled after execute, so work posted to the main thread has run
	 * before the test looks.
	 */
	private Reader.Callback call(String action, Object... args) throws Exception {
		Reader.Callback callback = new Reader.Callback(webView);
		JSONArray raw = new JSONArray();
		for (Object arg : args)
			raw.put(arg);
		assertTrue(plugin.execute(action, raw.toString(), callback));
		shadowOf(Looper.getMainLooper()).idle();
		return callback;
	}

	/**
	 * Takes the oldest started intent not yet read by the test. It returns null once none are
	 * left, which several tests use to show nothing more was started.
	 */
	private Intent nextStarted() {
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * A plain-text send intent, the kind the share targets in these tests are registered for.
	 */
	private static Intent sendText() {
		return new Intent(Intent.ACTION_SEND).setType("text/plain");
	}

	@Test
	public void getStartupInfoDescribesThisDevice() throws Exception {
		// Orientation 0, the portrait natural orientation and the smaller-before-larger dimensions
		// are checked against Robolectric's default device.
		JSONObject info = new JSONObject(call("getStartupInfo").last().getMessage());
		assertEquals(4, info.getInt("deviceId"));
		assertEquals(0, info.getInt("currentOrientation"));
		assertTrue(info.getBoolean("naturalOrientationIsPortrait"));
		assertTrue(info.getInt("screenSmallDimension") < info.getInt("screenLargeDimension"));
		assertEquals(Build.VERSION.SDK_INT, info.getInt("androidSdkVersion"));
		assertFalse(info.getString("deviceName").isEmpty());
	}

	@Test
	public void playVideoOpensThePlayerWithItsDoneButtonStyled() throws Exception {
		// Options arrive as a JSON string. The font color is written as comma-separated parts, and
		// 255,0,0,1 must come out as plain red.
		String options = "{\"done_button_visible\":true,\"done_button_font\":{\"name\":\"DejaVuSans\",\"color\":\"255,0,0,1\",\"size\":20,\"text\":\"Done\"}}";
		assertEquals(OK, call("playVideo", "https://example.com/clip.mp4", options).last().getStatus());

		Intent intent = nextStarted();
		assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(Uri.parse("https://example.com/clip.mp4"), intent.getData());
		// The player is built from the captured intent, so the options it carries are applied by
		// the player itself.
		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
		TextView done = (TextView) player.findViewById(R.id.videoplayer_done_textview);
		assertEquals("Done", done.getText().toString());
		assertEquals(Color.RED, done.getCurrentTextColor());
		assertEquals(View.VISIBLE, done.getVisibility());
		// The styled done button finishes the player.
		done.performClick();
		assertTrue(player.isFinishing());
	}

	@Test
	public void thePlayerWithoutOptionsHidesItsDoneButton() throws Exception {
		// The text null takes the place of options. The intent then carries no options extra, and
		// the done button is made invisible rather than removed from layout.
		call("playVideo", "https://example.com/clip.mp4", "null");
		Intent intent = nextStarted();
		assertFalse(intent.hasExtra("options"));
		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
		assertEquals(View.INVISIBLE, player.findViewById(R.id.videoplayer_done_textview).getVisibility());
	}

	@Test
	public void tweetOpensTheTweetPageWithItsParts() throws Exception {
		// Text, URL, via and hashtags are percent-encoded into the share page's query. Spaces
		// become %20 rather than plus signs, and the ampersand becomes %26.
		call("tweet", "Read this & more", "https://example.com/a", "paper", "news");
		assertEquals("https://twitter.com/intent/tweet?text=Read%20this%20%26%20more&url=https%3A%2F%2Fexample.com%2Fa&via=paper&hashtags=news",
				nextStarted().getData().toString());
	}

	@Test
	public void isAppInstalledLooksAmongTheShareTargets() throws Exception {
		// Only one share target is installed. The short name passed matches it, while an
		// uninstalled full package name answers false in the installed field.
		Reader.installApp(activity, "com.whatsapp", sendText());
		assertTrue(new JSONObject(call("isAppInstalled", "whatsapp").last().getMessage()).getBoolean("installed"));
		assertFalse(new JSONObject(call("isAppInstalled", "com.twitter.android").last().getMessage()).getBoolean("installed"));
	}

	@Test
	public void facebookWithoutTheFacebookAppOpensNothing() throws Exception {
		// The app this action targets is absent in the test, so no intent is started, not even one
		// opening the link.
		call("facebook", "Title", "Description", "https://example.com/a");
		assertNull(nextStarted());
	}

	@Test
	public void showSettingsShowsTheSavedSettingsAndAnswersWhatIsSaved() throws Exception {
		// Every section is turned on and a stored password is included, so the test can check that
		// the password stays off the screen while the other saved values fill their fields.
		JSONObject settings = new JSONObject().put("serverUrlConfigurable", true).put("serverUrl", "https://old.example.com")
				.put("useCellularData", true).put("enableUserAccountSettings", true).put("userId", "reader")
				.put("password", "secret").put("version", "1.0").put("buildDate", "2026-12-18");
		Reader.Callback callback = call("showSettings", settings);

		View content = activity.findViewById(android.R.id.content);
		EditText serverUrl = (EditText) content.findViewById(R.id.server_url);
		assertEquals("https://old.example.com", serverUrl.getText().toString());
		assertEquals("1.0", ((TextView) content.findViewById(R.id.version)).getText().toString());
		assertEquals("2026-12-18", ((TextView) content.findViewById(R.id.build_date)).getText().toString());
		// Edits are made as a user would make them, then Save is pressed. The answer must carry
		// the edits and keep the untouched userId.
		serverUrl.setText("https://new.example.com");
		((CheckBox) content.findViewById(R.id.use_cell_data_checkbox)).setChecked(false);
		EditText password = (EditText) content.findViewById(R.id.password);
		((CheckBox) content.findViewById(R.id.show_password_checkbox)).setChecked(true);
		assertEquals("the stored password is never shown", "", password.getText().toString());
		password.setText("new secret");
		((Button) content.findViewById(R.id.saveButton)).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		JSONObject saved = new JSONObject(callback.last().getMessage());
		assertEquals("https://new.example.com", saved.getString("serverUrl"));
		assertFalse(saved.getBoolean("useCellularData"));
		assertEquals("reader", saved.getString("userId"));
		assertEquals("new secret", saved.getString("password"));
		// Exactly one result: the settings answer once, and the save button is gone from the
		// content afterwards.
		assertEquals(1, callback.results.size());
		assertNull(content.findViewById(R.id.saveButton));
	}

	@Test
	public void cancelledSettingsAnswerFalseWithoutTheHiddenSections() throws Exception {
		// An empty object leaves the server and account sections out of the layout entirely, not
		// just hidden. Cancel then answers the string false, exactly once.
		Reader.Callback callback = call("showSettings", new JSONObject());
		View content = activity.findViewById(android.R.id.content);
		assertNull(content.findViewById(R.id.server_url_box));
		assertNull(content.findViewById(R.id.user_account_box));
		((Button) content.findViewById(R.id.cancelButton)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("false", callback.last().getMessage());
		assertEquals(1, callback.results.size());
	}

	/**
	 * On a screen at least 600dp wide, the same settings come up in a showing dialog instead of
	 * the activity's content.
	 */
	@Test
	@Config(qualifiers = "sw600dp")
	public void onLargeScreensSettingsAreADialog() throws Exception {
		call("showSettings", new JSONObject());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNotNull(dialog.findViewById(R.id.saveButton));
	}

	@Test
	public void showAndHideKeyboard() throws Exception {
		// The soft keyboard's visibility is read from Robolectric's shadow of the input method
		// service.
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		assertEquals(OK, call("showKeyboard").last().getStatus());
		assertTrue(shadowOf(imm).isSoftInputVisible());
		assertEquals(OK, call("hideKeyboard").last().getStatus());
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void aMailtoLinkOpensTheMailChooser() throws Exception {
		// A mailto link opens a chooser wrapping a mail intent with the address as its first
		// recipient. Only the chooser is started.
		call("openInternalBrowser", "mailto:desk@example.com", "null");
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("desk@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertNull(nextStarted());
	}

	@Test
	public void aPdfOpensInTheBrowserThroughTheViewerUrl() throws Exception {
		// A link ending in .pdf is turned into a viewer address with the original URL
		// percent-encoded as a parameter, then opened in the internal browser activity.
		call("openInternalBrowser", "https://example.com/a.pdf", "null");
		Intent intent = nextStarted();
		assertEquals(InternalBrowserActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("https://docs.google.com/gview?embedded=true&url=https%3A%2F%2Fexample.com%2Fa.pdf", intent.getDataString());
	}

	@Test
	public void theBrowserActivityShowsThePageWithItsOptions() throws Exception {
		// Colors here are hex strings, unlike the player's comma form. The phone section's
		// settings are what shows on this default-size screen.
		String font = "{\"name\":\"DejaVuSans\",\"color\":\"#ff000000\",\"size\":16,\"text\":\"R\"}";
		String options = "{\"phone\":{\"custom_label_visible\":true,\"custom_label_font\":{\"name\":\"DejaVuSans\",\"color\":\"#ff0000ff\",\"size\":16,\"text\":\"Edition\"},"
				+ "\"stop_button_visible\":false,\"refresh_button_font\":" + font + ",\"stop_button_font\":" + font + "},\"tablet\":{}}";
		call("openInternalBrowser", "https://example.com/story", options);
		Intent intent = nextStarted();
		// The options are passed through unchanged as a string extra, and the browser activity
		// reads them itself.
		assertEquals(options, intent.getStringExtra("options"));

		InternalBrowserActivity browser = Robolectric.buildActivity(InternalBrowserActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		WebView page = (WebView) browser.findViewById(R.id.webView);
		assertEquals("https://example.com/story", shadowOf(page).getLastLoadedUrl());
		TextView label = (TextView) browser.findViewById(R.id.childbrowser_customview);
		assertEquals("Edition", label.getText().toString());
		assertEquals(View.VISIBLE, label.getVisibility());
		assertEquals(View.VISIBLE, browser.findViewById(R.id.childbrowser_refresh_textview).getVisibility());
		assertEquals(View.VISIBLE, browser.findViewById(R.id.childbrowser_stop_textview).getVisibility());
		// The client loads the link itself and answers true, as the last loaded URL then shows.
		assertTrue("a link is loaded once, by the client", shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.com/next"));
		assertEquals("https://example.com/next", shadowOf(page).getLastLoadedUrl());

		// Viewport injection rewrites the file in place and adds exactly one line to the two
		// already there.
		File story = new File(activity.getFilesDir(), "story.html");
		java.nio.file.Files.write(story.toPath(), "<p>one</p>\n<p>two</p>\n".getBytes("UTF-8"));
		browser.injectViewportMetaTagIntoHTML("file://" + story.getAbsolutePath());
		assertEquals("the tag and both lines", 3, java.nio.file.Files.readAllLines(story.toPath()).size());
		browser.findViewById(R.id.childbrowser_close).performClick();
		assertTrue(browser.isFinishing());
	}

	@Test
	public void aSlideOutPanelOpensBesideThePageAndClosesFromItsBackdrop() throws Exception {
		// With slideout_enabled, the page opens in a panel added to the reader's frame instead of
		// in a new activity. The browser width is portrait_width_pct of the screen and is placed
		// flush right: on a 1000 px screen it is 800 wide at x 200.
		String options = "{\"phone\":{\"slideout_enabled\":true,\"slideout_detail\":{\"portrait_width_pct\":0.8,\"landscape_width_pct\":0.5,"
				+ "\"left_margin_width\":0,\"right_margin_width\":0}},\"tablet\":{}}";
		call("openInternalBrowser", "https://example.com/story", options);
		assertNull("no browser activity is started", nextStarted());

		FrameLayout frame = activity.getReaderFrameLayout();
		assertEquals(2, frame.getChildCount());
		FrameLayout panel = (FrameLayout) frame.getChildAt(1);
		View backdrop = panel.getChildAt(0);
		LinearLayout browser = (LinearLayout) panel.getChildAt(1);
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		assertEquals(Math.round(width * 0.8f), browser.getLayoutParams().width, 1);
		assertEquals(width - browser.getLayoutParams().width, browser.getX(), 1);
		assertEquals("https://example.com/story", shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl());

		// A configuration change rebuilds the panel's contents in place, still as a backdrop and a
		// browser.
		activity.onConfigurationChanged(activity.getResources().getConfiguration());
		assertEquals("rotation rebuilds the same panel", 2, panel.getChildCount());

		// Tapping the backdrop closes the panel. A second of looper time lets the close finish
		// before the frame's children are counted.
		backdrop.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, frame.getChildCount());
	}

	@Test
	public void theSlideOutPanelClosesFromItsCloseButton() throws Exception {
		// Options with slideout_enabled but no detail still open the panel. Its close button
		// removes it as the backdrop does.
		call("openInternalBrowser", "https://example.com/story", "{\"phone\":{\"slideout_enabled\":true},\"tablet\":{}}");
		FrameLayout frame = activity.getReaderFrameLayout();
		LinearLayout browser = (LinearLayout) ((FrameLayout) frame.getChildAt(1)).getChildAt(1);
		browser.findViewById(R.id.childbrowser_close_textview).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, frame.getChildCount());
	}

	@Test
	public void openAppLaunchesTheAppOrElseItsUrl() throws Exception {
		// An app that is not installed falls back to opening the given URL. Once a launcher entry
		// for the package is registered, the app itself is started.
		call("openApp", "com.example.missing", "https://example.com/get-the-app");
		assertEquals("https://example.com/get-the-app", nextStarted().getDataString());

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.news");
		Reader.installApp(activity, "com.example.news", launcher);
		call("openApp", "com.example.news", "https://example.com/get-the-app");
		assertEquals("com.example.news", nextStarted().getComponent().getPackageName());
	}

	@Test
	public void openShareListsTheShareTargetsAndSendsEachItsData() throws Exception {
		Reader.installApp(activity, "com.whatsapp", sendText());
		// The body arrives Base64-encoded with percent-encoding underneath. Undoing both must give
		// the plain text in both the text and sms_body extras.
		String body = android.util.Base64.encodeToString("Read%20this".getBytes("UTF-8"), android.util.Base64.NO_WRAP);
		JSONObject empty = new JSONObject();
		// Each share section is itself a JSON string inside shareData, and shareData is sent as a
		// string again.
		JSONObject shareData = new JSONObject().put("email", empty.toString()).put("twitter", empty.toString())
				.put("facebook", empty.toString()).put("whatsApp", new JSONObject().put("body", body).toString())
				.put("fbMessenger", empty.toString()).put("googlePlus", empty.toString()).put("xing", empty.toString())
				.put("defaults", new JSONObject().put("url", "https://example.com/a").toString());
		assertEquals(OK, call("openShare", "{\"forceEmailApps\":\"0\"}", shareData.toString()).last().getStatus());

		ListView targets = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// One row for the one installed send target; clicking it starts that package with the
		// decoded body.
		assertEquals(1, targets.getAdapter().getCount());
		shadowOf(targets).performItemClick(0);
		Intent sent = nextStarted();
		assertEquals("com.whatsapp", sent.getComponent().getPackageName());
		assertEquals("Read this", sent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Read this", sent.getStringExtra("sms_body"));
	}

	@Test
	public void openShareWithEmailForcedListsOnlyMailApps() throws Exception {
		Reader.installApp(activity, "com.whatsapp", sendText());
		JSONObject empty = new JSONObject();
		JSONObject shareData = new JSONObject().put("email", empty.toString()).put("twitter", empty.toString())
				.put("facebook", empty.toString()).put("whatsApp", empty.toString()).put("fbMessenger", empty.toString())
				.put("googlePlus", empty.toString()).put("xing", empty.toString()).put("defaults", empty.toString());
		// With forceEmailApps set to 1, only mail apps are listed. None is installed, so the list
		// is empty even though a send target exists.
		call("openShare", "{\"forceEmailApps\":\"1\"}", shareData.toString());
		assertEquals(0, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
	}

	@Test
	public void theSmallActionsAnswerAsTheyShould() throws Exception {
		assertEquals(OK, call("adjustOrientation").last().getStatus());
		assertEquals(OK, call("hideNativeCopyPasteMenu").last().getStatus());
		// Notifications report as disabled in this environment.
		assertFalse(new JSONObject(call("notificationServicesEnabled").last().getMessage()).getBoolean("enabled"));

		call("openAppDeviceSettings");
		Intent settings = nextStarted();
		assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:" + activity.getPackageName(), settings.getDataString());
	}

	@Test
	public void createFileAtPathMakesAnEmptyFileAndItsFolders() throws Exception {
		File folder = new File(activity.getFilesDir(), "made/here");
		// The folder is given as a file URL. Missing folders are created, and the named file is
		// made with zero length.
		call("createFileAtPath", "file://" + folder.getAbsolutePath(), "marker.txt");
		File file = new File(folder, "marker.txt");
		assertTrue(file.isFile());
		assertEquals(0, file.length());
	}

	@Test
	public void externalLinksOpenInTheChildBrowserAndListsDecideRequests() throws Exception {
		Reader.Callback callback = new Reader.Callback(webView);
		// One entry is stored through the RSS page storage plugin. This plugin's request check
		// then answers TRUE for a URL containing the stored text.
		webView.getPluginManager().getPlugin("RSSPageStoragePlugin").execute("storeSubstringsAndRegExprs", "[[0,\"example.com\"]]", callback);

		assertEquals(Boolean.TRUE, plugin.shouldAllowRequest("https://example.com/img.png"));
		// The blocked host answers FALSE without any stored entry, and an unlisted host answers
		// null. The plugin manager's own check returns the same answers.
		assertEquals(Boolean.FALSE, plugin.shouldAllowRequest("https://doubleclick.net/ad"));
		assertNull(plugin.shouldAllowRequest("https://other.org/"));
		assertEquals("the web view's own check hears the lists", Boolean.TRUE, webView.getPluginManager().shouldAllowRequest("https://example.com/img.png"));
		assertEquals(Boolean.FALSE, webView.getPluginManager().shouldAllowRequest("https://pubads.g.doubleclick.net/gampad/ads"));

		// Navigation of the main web view to an outside page is refused, and the page opens in a
		// child browser dialog instead. Its close button hides that dialog.
		assertFalse(webView.getPluginManager().shouldAllowNavigation("https://other.org/story"));
		Dialog childBrowser = ShadowDialog.getLatestDialog();
		assertTrue(childBrowser.isShowing());
		assertEquals("https://other.org/story",
				shadowOf((WebView) childBrowser.findViewById(R.id.childbrowser_webview)).getLastLoadedUrl());
		childBrowser.findViewById(R.id.childbrowser_close).performClick();
		assertFalse(childBrowser.isShowing());

		// Local app asset pages get null, leaving that navigation to other checks.
		assertNull(plugin.shouldAllowNavigation("file:///android_asset/www/index.html"));
	}
}
