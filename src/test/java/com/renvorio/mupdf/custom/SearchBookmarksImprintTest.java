/*
 * Opens the viewer on its first page and exercises search over the PDF text, prior-search
 * suggestions kept in SQLite, bookmarks saved to bookmarks.json through js2ios dialog commands,
 * and the imprint dialog reached from the menu. setUp makes sure the action bar's searchView
 * exists before any test runs. The helpers find the search results list by its fragment tag, send
 * js2ios commands straight to a WebView's client, and locate the bookmarks file.
 */
package com.renvorio.mupdf.custom;

import android.app.Dialog;
import android.app.Fragment;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.artifex.mupdfdemo.R;
import com.renvorio.mupdf.custom.sqlite_search.SuggestPriorSearchesSQLHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Search with prior-search suggestions, bookmarks and the imprint dialog of the viewer that openPdf
 * opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchBookmarksImprintTest {

	private Viewer viewer;
	private AgfaPDFActivity activity;

	@Before
	public void setUp() throws Exception {
		viewer = Viewer.open(1);
		activity = viewer.activity;
		// When searchView is still null after opening, the options menu is rebuilt and settled,
		// and the assertion then requires it to be there.
		if (activity.searchView == null) {
			activity.invalidateOptionsMenu();
			viewer.settle();
		}
		assertNotNull(activity.searchView);
	}

	private ListView searchResults() {
		// The results live in the fragment tagged SearchDialogFragment, in its list with the
		// android.R.id.list id.
		Fragment results = activity.getFragmentManager().findFragmentByTag("SearchDialogFragment");
		assertNotNull(results);
		return (ListView) results.getView().findViewById(android.R.id.list);
	}

	private static boolean js2ios(WebView page, String command) {
		WebViewClient client = shadowOf(page).getWebViewClient();
		// Adds the js2ios scheme to the JSON command and has the page's client handle it, as a
		// link from the page's script would.
		return client.shouldOverrideUrlLoading(page, "js2ios://" + command);
	}

	private File bookmarksJson() {
		// editionDir is editions/e1, so its parent is the editions folder, and bookmarks go to
		// editions/bookmark/bookmarks.json.
		return new File(viewer.editionDir.getParentFile(), "bookmark/bookmarks.json");
	}

	@Test
	public void searchListsThePagesWithTheWordAndATapShowsItHighlighted() throws Exception {
		// Passing true submits the query, which starts the search just as pressing search would.
		activity.searchView.setQuery("harbour", true);
		viewer.settle();
		ListView results = searchResults();
		// the list holds a header, one hit (page 3) and a footer
		assertEquals(3, results.getAdapter().getCount());
		int[] header = new int[2];
		results.getChildAt(0).getLocationInWindow(header);
		// The header's window y must be greater than 0 and at least the action bar's height, so
		// the list is not drawn under the bar.
		assertTrue("the results start below the action bar", header[1] >= activity.getActionBar().getHeight() && header[1] > 0);
		TextView section = (TextView) results.getAdapter().getView(1, null, results).findViewById(R.id.agfapdfactivity_searchdialog_listview_cell_category);
		assertEquals("Results in Sport", section.getText().toString().trim());
		// Exactly one StyleSpan covers the section label, which is the bold styling being checked.
		assertEquals("the section is bold", 1, ((android.text.Spanned) section.getText()).getSpans(0, section.length(), android.text.style.StyleSpan.class).length);

		// Clicking row 1, the only hit, opens index 2 with its single match rectangle highlighted.
		results.performItemClick(results.getAdapter().getView(1, null, results), 1, 0);
		viewer.settle();
		assertEquals(2, activity.currentMuPDFIndex);
		assertTrue(activity.mAgfaPDFPageViewer.highlight);
		assertEquals(2, activity.mAgfaPDFPageViewer.mSearchPageIndex);
		assertEquals(1, activity.mAgfaPDFPageViewer.mSearchRects.length);
		assertEquals("the results are closed", "H", activity.homeBtnTextView.getText().toString());
	}

	@Test
	public void searchKeepsOneHitPerPage() throws Exception {
		activity.searchView.setQuery("news", true);
		viewer.settle();
		// "news" appears on each of the four pages, and repeated matches on one page count once,
		// so there are four hits plus the header and the footer.
		assertEquals(4 + 2, searchResults().getAdapter().getCount());
	}

	@Test
	public void priorSearchesAreSuggestedAndATappedSuggestionSearchesAgain() throws Exception {
		activity.searchView.setQuery("harbour", true);
		viewer.settle();
		// Back closes the results and removes the dimming overlay without leaving the viewer.
		activity.onBackPressed();
		viewer.settle();
		assertNull(activity.getFragmentManager().findFragmentByTag("SearchDialogFragment"));
		assertEquals("the page is no longer dimmed", View.GONE, activity.blankout.getVisibility());

		// Typing "har" without submitting only filters the suggestions; column 1 of the cursor
		// holds the stored query.
		activity.searchView.setQuery("har", false);
		Cursor suggestions = activity.searchView.getSuggestionsAdapter().getCursor();
		assertEquals(1, suggestions.getCount());
		suggestions.moveToFirst();
		assertEquals("harbour", suggestions.getString(1));

		// The query field is found through the platform's search_src_text id, since it is internal
		// to SearchView.
		int queryId = activity.getResources().getIdentifier("android:id/search_src_text", null, null);
		android.widget.AutoCompleteTextView query = (android.widget.AutoCompleteTextView) activity.searchView.findViewById(queryId);
		// Clicking suggestion 0 in the field's dropdown runs "harbour" again, which gives the same
		// three rows as the first search.
		query.getOnItemClickListener().onItemClick(null, null, 0, 0);
		viewer.settle();
		assertEquals(3, searchResults().getAdapter().getCount());
	}

	@Test
	public void suggestionsAreStoredOnceAndFoundByTheirStart() throws Exception {
		SuggestPriorSearchesSQLHelper helper = new SuggestPriorSearchesSQLHelper(activity);
		helper.addWord("harbour");
		helper.addWord("hamburg");
		helper.addWord("harbour");
		Cursor found = helper.query("ha");
		// "harbour" was added twice and "hamburg" once, yet there are two rows; re-adding
		// "harbour" makes it the newest, so it is listed first.
		assertEquals(2, found.getCount());
		found.moveToFirst();
		assertEquals("the newest comes first", "harbour", found.getString(1));
		assertEquals(0, helper.query("x").getCount());
	}

	@Test
	public void theBookmarkButtonAddsAndRemovesTheCurrentPage() throws Exception {
		activity.bookMarksBtnTextView.performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		WebView page = (WebView) confirm.findViewById(R.id.wb_conwebview);
		Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
		// The confirm dialog loads a page that receives the view name and the current page number
		// as query parameters.
		assertEquals("bookmark_confirm", url.getQueryParameter("view"));
		assertEquals("1", url.getQueryParameter("page"));

		// In closeBookmarkDialog, page asks to add a bookmark and delPage to remove one, with 0
		// meaning none; this call adds page 1 and closes the dialog.
		assertTrue(js2ios(page, "{\"functionname\":\"closeBookmarkDialog\",\"args\":{\"page\":1,\"page2\":0,\"delPage\":0,\"delPage2\":0}}"));
		assertFalse(confirm.isShowing());
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(bookmarksJson().toPath()), StandardCharsets.UTF_8));
		JSONObject edition = saved.getJSONArray("editions").getJSONObject(0);
		// Editions are keyed by the PDF path relative to the folder above editions, and each page
		// stores the spec's title "Daily Post" as editionName.
		assertEquals("editions/e1/edition.pdf", edition.getString("id"));
		assertEquals(1, edition.getJSONArray("pages").getJSONObject(0).getInt("page"));
		assertEquals("Daily Post", edition.getJSONArray("pages").getJSONObject(0).getString("editionName"));
		assertTrue(activity.isBookMarked(activity.editionKey, 1));

		activity.bookMarksBtnTextView.performClick();
		WebView again = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.wb_conwebview);
		// delPage 1 removes the bookmark again; the edition entry stays in the file with an empty
		// pages array.
		js2ios(again, "{\"functionname\":\"closeBookmarkDialog\",\"args\":{\"page\":0,\"page2\":0,\"delPage\":1,\"delPage2\":0}}");
		assertFalse(activity.isBookMarked(activity.editionKey, 1));
		assertEquals(0, new JSONObject(new String(Files.readAllBytes(bookmarksJson().toPath()), StandardCharsets.UTF_8))
				.getJSONArray("editions").getJSONObject(0).getJSONArray("pages").length());
	}

	@Test
	public void theBookmarkListOpensItsPagesAndDeletesThem() throws Exception {
		// Both bookmarks are added directly, and the list reads them from bookmarks.json, whose
		// path is passed in the page's query.
		activity.addBookMark(activity.editionKey, 3, activity.bmThumbnail, "Daily Post", "Daily Post 18.12.");
		activity.addBookMark(activity.editionKey, 4, activity.bmThumbnail, "Daily Post", "Daily Post 18.12.");
		activity.launchBookMarklistWebView();
		WebView list = activity.bmWebView;
		Uri url = Uri.parse(shadowOf(list).getLastLoadedUrl());
		assertEquals("bookmarks", url.getQueryParameter("view"));
		assertEquals(bookmarksJson().getAbsolutePath(), url.getQueryParameter("bookmarks"));
		assertTrue("the list reads the bookmarks written for it", bookmarksJson().isFile());

		// Deleting page 4 from the list removes it from the activity's bookmarks at once.
		js2ios(list, "{\"functionname\":\"deleteBookmark\",\"args\":{\"edition\":\"" + activity.editionKey + "\",\"page\":4}}");
		assertFalse(activity.isBookMarked(activity.editionKey, 4));
		// changePage from the list opens page number 3, index 2, and hides the list's WebView.
		js2ios(list, "{\"functionname\":\"changePage\",\"args\":{\"page\":3}}");
		viewer.settle();
		assertEquals(2, activity.currentMuPDFIndex);
		assertEquals(android.view.View.GONE, list.getVisibility());
	}

	@Test
	public void theMenuShowsTheImprintInADialog() throws Exception {
		activity.actionBarMenuBtnTextView.performClick();
		PopupWindow menu = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		android.view.ViewGroup items = (android.view.ViewGroup) menu.getContentView();
		// The popup's first two items are Imprint and Bookmarks, in that order.
		assertEquals("Imprint", ((TextView) items.getChildAt(0)).getText().toString());
		assertEquals("Bookmarks", ((TextView) items.getChildAt(1)).getText().toString());

		items.getChildAt(0).performClick();
		Dialog imprint = ShadowDialog.getLatestDialog();
		assertTrue(imprint.isShowing());
		WebView page = (WebView) imprint.findViewById(R.id.wb_conwebview);
		// The dialog gets its title and HTML as JSON in the content query parameter, taken from
		// the static tab in edition.json.
		JSONObject content = new JSONObject(Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("content"));
		assertEquals("Imprint", content.getString("titleKey"));
		assertEquals("<p>Daily Post Ltd.</p>", content.getString("contentKey"));

		// closeInfoDialog needs no args and dismisses the imprint dialog.
		assertTrue(js2ios(page, "{\"functionname\":\"closeInfoDialog\"}"));
		assertFalse(imprint.isShowing());
	}
}
