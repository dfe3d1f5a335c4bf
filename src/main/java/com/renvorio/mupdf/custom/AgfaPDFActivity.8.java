package com.renvorio.mupdf.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import com.artifex.mupdfdemo.R;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.TreeMap;

@SuppressLint({ "NewApi", "DefaultLocale" })
public class AgfaPDFActivity extends Activity {
	// Help to navigate to the existing fragment and do other things with fragment
	public static boolean isComeFromChildFragment = false;
	public static int mySelectedPageNum = 0;
	// Keep track of current INDEX
	public int currentMuPDFIndex;
	// Last index set by the picker or the page viewer
	public int savedPDFIndex;
	int mTOCPos = 0, mPageNum, mPages;
	public boolean reloadbmWebView = false, reloadConformationWebView = false,
			reloadCompanyInfonWebView = false;
	public Drawable homeIcon;
	public ImageButton btn_home_back;
	public WebView bmWebView;
	public TextView homeBtnTextView;
	public String editionKey;
	public String dialogcontent, dialogheader;
	static boolean isCallingFrom2 = false;
	static int callingTime = 0;
	public static int NOTIFYINDEXCHANGED_PAGE = 0;
	public static int NOTIFYINDEXCHANGED_PICKER = 1;
	public static int NOTIFYINDEXCHANGED_TOC = 2;
	public static int NOTIFYINDEXCHANGED_PAGE_LINK = 3;
	FragmentTransaction transaction;
	AgfaPDFPageViewerTweaked mAgfaPDFPageViewer;
	TreeMap<String, Integer> mPdfPageIndex;
	AgfaPDFPagePickerTweaked mAgfaPDFPagePickerTweaked = null;
	AgfaPDFPagePickerAdapterTweaked mAgfaPDFPagePickerAdapterTweaked = null;
	ListView tableOfContents;
	LinearLayout linearLayoutImagePickers,tableOfContentsLL;
	Menu hideMenu;
	SearchView searchView;
	boolean groupToogle = false;
	boolean hideButtons = false, isSoftInputKeyboardOn = false,
			isLandscape = false;
	RelativeLayout deprecatedEDCPlusPlusBar;
	View blankout;
	boolean setInvisibilityToButtons = false;
	private boolean childBrowserIsOpenForArticleLinkHandler = false;
	ChildBrowserLayout mLazyChildBrowserLayout = null;

	// For EDC++
	ArrayList<String> edcPlusPlusHTMLFiles;
	ChildBrowserLayout mLazyChildBrowserLayoutEDCPlusPlus;
	public void hideActionBarIfAnyFragmentVisible() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.fragment_slide_up_in,
				R.anim.fragment_slide_up_out);

		Fragment fragment = getFragmentManager().findFragmentByTag(
				"ChildBrowserFragment");
		if (fragment != null && fragment.isVisible()) {
			getActionBar().hide();
		} else {
			fragment = getFragmentManager().findFragmentByTag(
					"ChildBrowserFragment_edcPlusPlus");
			if (fragment != null && fragment.isVisible()) {
				getActionBar().hide();
			} else {
				fragment = getFragmentManager().findFragmentByTag(
						"ImprintDialogFragment");
				if (fragment != null && fragment.isVisible()) {
					getActionBar().hide();
				}
			
			}
		}

	}
	// Picker and page viewer already report MuPDF indexes; TOC and page-link indexes go through
	// getPdfIndex first. mPageNum is updated even when the bounds check below then drops the call.
	public void notifyIndexChanged(int indexTo, int fromControl) {

		int realIndexTo = indexTo;
		if (AgfaPDFActivity.NOTIFYINDEXCHANGED_PICKER == fromControl
				|| AgfaPDFActivity.NOTIFYINDEXCHANGED_PAGE == fromControl) {
			realIndexTo = indexTo;
		} else
			realIndexTo = getPdfIndex(indexTo);
		mPageNum = realIndexTo;
		Log.v("AgfaPDFActivity", "notifyIndexChanged to ----" + realIndexTo + " max is: " + mPages + " currentMupdf :" + currentMuPDFIndex);
		if (realIndexTo < 0 || realIndexTo >= mPages)
			return;
		
		// When returning from a child fragment, a repeat of the current index clears the flag and
		// stops. An even index one past the current is ignored but leaves the flag set, so the
		// next call is filtered too.
		if (isComeFromChildFragment) {
			if (realIndexTo == currentMuPDFIndex) {
				isComeFromChildFragment = false;
				return;
			}
			else if ((realIndexTo == (currentMuPDFIndex + 1)) && realIndexTo % 2 == 0) {
				return;
			}
		}
		  currentMuPDFIndex = realIndexTo;
			
		// The control that is currently visible is refreshed first; both are always refreshed.
		if (AgfaPDFActivity.NOTIFYINDEXCHANGED_PAGE == fromControl) {
			if (isLandscape) {
				if (tableOfContentsLL.getVisibility() == View.VISIBLE) {
					notifyIndexChangedTOC(realIndexTo);
					notifyIndexChangedPicker(realIndexTo);
				} else {
					notifyIndexChangedPicker(realIndexTo);
					notifyIndexChangedTOC(realIndexTo);
				}
			}
			else {
				if (tableOfContents.getVisibility() == View.VISIBLE) {
					notifyIndexChangedTOC(realIndexTo);
					notifyIndexChangedPicker(realIndexTo);
				} else {
					notifyIndexChangedPicker(realIndexTo);
					notifyIndexChangedTOC(realIndexTo);
				}
			}
		} else if (AgfaPDFActivity.NOTIFYINDEXCHANGED_PICKER == fromControl) {
			if (bmWebView != null) {
				if (bmWebView.getVisibility() == View.VISIBLE) {
					readBookMarkJson();
					bmWebView.setVisibility(View.GONE);
					homeBtnTextView.setText("H");
					btn_home_back.setTag(homeIcon);
					if (isBookMarks())
						hideMenuItems(hideMenu, true);
					bmWebView.clearHistory();
					bmWebView.clearCache(true);
					bmWebView.freeMemory();
				}
			}
			notifyIndexChangedPageViewer(realIndexTo);
			notifyIndexChangedPicker(realIndexTo);
			notifyIndexChangedTOC(realIndexTo);
		}

		else if (AgfaPDFActivity.NOTIFYINDEXCHANGED_TOC == fromControl) {
			notifyIndexChangedTOC(realIndexTo);
			notifyIndexChangedPageViewer(realIndexTo);
			notifyIndexChangedPicker(realIndexTo);
		} else if (AgfaPDFActivity.NOTIFYINDEXCHANGED_PAGE_LINK == fromControl) {
			if (blankout != null) {
				if (blankout.getVisibility() == View.VISIBLE) {
					// Calling to close result if in case open while typing
					closeSearchResults();
					updateSearchView();
					searchView.onActionViewCollapsed();
					if (isBookMarks())
						hideMenuItems(hideMenu, true);
				}
			}
			notifyIndexChangedPageViewer(realIndexTo);
			notifyIndexChangedPicker(realIndexTo);
			notifyIndexChangedTOC(realIndexTo);
		}
	}

	private void notifyIndexChangedPicker(int indexTo) {
		savedPDFIndex = indexTo;
		mAgfaPDFPagePickerTweaked.onFlingTimer.purge();
		mAgfaPDFPagePickerTweaked.stopFling();
		mAgfaPDFPagePickerTweaked.setPageIndex(indexTo);
		mAgfaPDFPagePickerTweaked.invalidate();
		// Page array index starts at 0, bookmark page numbers start at 1
		mPageNum = indexTo + 1;
		// To Show bookmark image on page view to change the bookmark image
		// according to selected page
		toogleBookMark(editionKey, mPageNum);
		// Each reload flag is consumed once, so a pending dialog or list is rebuilt only on the
		// next picker change.
		if (reloadbmWebView) {
			launchBookMarklistWebView();
			reloadbmWebView = false;
		}
		if (reloadConformationWebView) {
			showWebviewInDialog();
			reloadConformationWebView = false;
		}
		if (reloadCompanyInfonWebView) {
			showImprintDialog(dialogheader, dialogcontent);
			reloadCompanyInfonWebView = false;
		}

		// To Open group on initial load landscape mode
		if (mPageNum != 1 && isLandscape && groupToogle == true) {
			toggleGroup(mPageNum);
			groupToogle = false;
		}

	}

	private void notifyIndexChangedTOC(int indexTo) {
		if (tableOfContents != null) {
			mTOCPos = mapMuPDFIndexToSectionIndex(indexTo);
			// Checking for selected TOC
			if (mTOCPos < tableOfContents.getChildCount() && callingTime == 0)
				mySelectedPageNum = mTOCPos;
			tableOfContents.invalidateViews();
		}
		// After a call with isCallingFrom2 set, callingTime ends at 1, so the next TOC update does
		// not change mySelectedPageNum; that call then resets callingTime to 0.
		if (isCallingFrom2) {
			callingTime = 0;
			isCallingFrom2 = false;
			callingTime++;
		} else {
			callingTime = 0;
		}

	}

	private void notifyIndexChangedPageViewer(int indexTo) {
		if (mAgfaPDFPageViewer != null) {
			// The viewer may return a different index than requested, and that value becomes both
			// current and saved.
			currentMuPDFIndex = mAgfaPDFPageViewer.setPageIndex(indexTo);
			savedPDFIndex = currentMuPDFIndex;
		}
	}

	// Keys are the decimal strings of page indexes; with "5" mapped to 12, getPdfIndex(5) is 12
	// and unmapped 6 stays 6.
	public int getPdfIndex(int indexTo) {
		boolean hasPageId = mPdfPageIndex.containsKey(String.valueOf(indexTo));
		return hasPageId ? mPdfPageIndex.get(String.valueOf(indexTo))
				: indexTo;
	}

	// Returns the position of the last section whose start is at or before muPDFIndex, reading the
	// two adapter lists in parallel. Starts must be ascending for the early break to hold. With
	// starts 0, 4, 10 and index 7 the answer is 1; empty lists or an index before every start give
	// 0. Non-numeric entries throw NumberFormatException.
	int mapMuPDFIndexToSectionIndex(int muPDFIndex) {
		String beginningIndex;
		String beginningPdfIndex;
		int beginningIndexInt;
		int beginningPdfIndexInt;
		int whileIndex = 0;
		int answer = 0;
		ArrayList<String> pdfSectionBeginningIndexes = mAgfaPDFPagePickerAdapterTweaked.pdfSectionBeginningIndexes;
		ArrayList<String> pdfSectionBeginningPdfIndexes = mAgfaPDFPagePickerAdapterTweaked.pdfSectionBeginningPdfIndexes;
		boolean mapping = false;
		int length = pdfSectionBeginningIndexes.size();
		while (whileIndex < length) {
			beginningIndex = pdfSectionBeginningIndexes.get(whileIndex);
			beginningPdfIndex = pdfSectionBeginningPdfIndexes.get(whileIndex);
			beginningIndexInt = Integer.parseInt(beginningIndex);
			beginningPdfIndexInt = Integer.parseInt(beginningPdfIndex);

			mapping = mPdfPageIndex.containsKey(String
					.valueOf(beginningIndexInt));

			int realIndexTo = -1;
			realIndexTo = mapping ? beginningPdfIndexInt : beginningIndexInt;

			if (realIndexTo == muPDFIndex) {
				answer = whileIndex;
				break;
			} else if (realIndexTo < muPDFIndex) {
				answer = whileIndex;
			} else if (realIndexTo > muPDFIndex) {
				break;
			}
			whileIndex++;
		}
		return answer;
	}

	public void toggleButtonAndPickerControlVisibility() {
		Animation animationType = (Animation) linearLayoutImagePickers
				.getAnimation();
		// A running slide animation owns the visibility change; toggling mid-slide is ignored.
		if (animationType != null) {
			if (animationType.getClass() == TranslateAnimation.class)
				return;
		}
		if (linearLayoutImagePickers.getVisibility() == View.VISIBLE) {
			// Below API 11 there is no action bar, so deprecatedEDCPlusPlusBar stands in for it
			// throughout this method.
			if (Build.VERSION.SDK_INT < 11) {
				deprecatedEDCPlusPlusBar.clearAnimation();
			}
			linearLayoutImagePickers.clearAnimation();
			if ((isLandscape && tableOfContentsLL.getVisibility() == View.VISIBLE)
					|| (!isLandscape && tableOfContentsLL.getVisibility() == View.VISIBLE)) {

				setInvisibilityToButtons = true;
				if (isLandscape) {
					slideUpDownFromToBottom(tableOfContentsLL, null, false);
				} else {
					slideUpDownFromToBottom(tableOfContentsLL, null, false);
				}

			} else if (mAgfaPDFPagePickerTweaked.getVisibility() == View.VISIBLE) {
				setInvisibilityToButtons = true;
				slideUpDownFromToBottom(mAgfaPDFPagePickerTweaked,
						linearLayoutImagePickers, false);

			} else {
				// With neither TOC nor picker open, the controls vanish at once; hideButtons keeps
				// the action bar shown.
				linearLayoutImagePickers.setVisibility(View.INVISIBLE);
				if (Build.VERSION.SDK_INT >= 11) {
					
					if (hideButtons == false)						
						getActionBar().hide();
				} else {
					deprecatedEDCPlusPlusBar.setVisibility(View.INVISIBLE);
					
				}
			}
		} else {
			linearLayoutImagePickers.setVisibility(View.VISIBLE);
			if (Build.VERSION.SDK_INT < 11) {
				deprecatedEDCPlusPlusBar.setVisibility(View.VISIBLE);
				deprecatedEDCPlusPlusBar.clearAnimation();
			} else {
				getActionBar().show();				
			}
			linearLayoutImagePickers.clearAnimation();
			RelativeLayout.LayoutParams lpRelCond = ((RelativeLayout.LayoutParams) linearLayoutImagePickers
					.getLayoutParams());
			int[] rules = lpRelCond.getRules();
			boolean pickersNotShown = true;
			// The picker is reopened only when the control strip is laid out above it.
			if (rules[RelativeLayout.ABOVE] == mAgfaPDFPagePickerTweaked
					.getId()) {
				mAgfaPDFPagePickerTweaked.setVisibility(View.VISIBLE);
				pickersNotShown = false;

			}
			if ((isLandscape && tableOfContentsLL.getVisibility()== View.VISIBLE)
					|| (!isLandscape && tableOfContents.getVisibility()== View.VISIBLE))
				pickersNotShown = false;

			// Nothing else is open, so the buttons may fade out again.
			if (pickersNotShown)
				buttonControlsFadeOutIfNeeded(false, false);

		}

	}

	
	
	// "/a/b/art.html" becomes "/a/b/index.html?article=art.html". Without a slash the whole string
	// becomes the article and the path is empty.
	String buildIndexHtmlUrl(String absoluteUrl) {
		int lastSlash = absoluteUrl.lastIndexOf("/");
		String articleHtml = absoluteUrl.substring(lastSlash + 1);
		String uriPath = absoluteUrl.substring(0, lastSlash + 1);

		String myUrl = new StringBuilder(uriPath).append("index.html")
				.append("?article=").append(articleHtml).toString();
		return myUrl;
	}

	public void invokeChildBrowserForEDCPlusPlusLink(String edcFileName0) {
		Log.v("AgfaPDFActivity", "buttonControlsHide invokeChildBrowserForEDCPlusPlusLink");
		// Only the file name is compared; the first matching file wins, and no match does nothing.
		for (String absolutePath : edcPlusPlusHTMLFiles) {
			int lastIndexOf = absolutePath.lastIndexOf("/");
			String edcFileName = absolutePath.substring(lastIndexOf + 1);
			if (!edcFileName.equals(edcFileName0))
				continue;
			String realPath = buildIndexHtmlUrl(absolutePath);
			String absolutePathFormat = "file://" + realPath;

			// Hide buttons
			buttonControlsHide(false);

			if (Build.VERSION.SDK_INT >= 11) {
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				ft.setCustomAnimations(R.anim.fragment_slide_up_in,
						R.anim.fragment_slide_up_out);

				ChildBrowserFragment fragment = (ChildBrowserFragment) getFragmentManager()
						.findFragmentByTag("ChildBrowserFragment_edcPlusPlus");
				// The fragment is created once under this tag, retained, and later shown with a
				// new URL.
				if (fragment == null) {
					ChildBrowserFragment fragment1 = new ChildBrowserFragment(
							absolutePathFormat);
					fragment1.setRetainInstance(true);
					ft.add(R.id.fragment_layout, fragment1,
							"ChildBrowserFragment_edcPlusPlus");
				} else {
					fragment.showWithEDCPlusPlusURL(absolutePathFormat);
					ft.show(fragment);
				}
				ft.commit();

			} else {
				if (mLazyChildBrowserLayoutEDCPlusPlus == null) {
					LayoutInflater inflater = LayoutInflater.from(this);
					mLazyChildBrowserLayoutEDCPlusPlus = new ChildBrowserLayout(
							this, inflater, true);
				}

				mLazyChildBrowserLayoutEDCPlusPlus
						.showWithEDCPluPlusURL(absolutePathFormat);
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {

		if (Build.VERSION.SDK_INT >= 11) {

			boolean didHideAFragment = false;
			int count = getFragmentManager().getBackStackEntryCount();
			Log.v("AgfaPDFActivity", "count: " + count);

			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.fragment_slide_up_in,
					R.anim.fragment_slide_up_out);

			Fragment fragment = getFragmentManager().findFragmentByTag(
					"ChildBrowserFragment_edcPlusPlus");
			// While the article-link handler owns the browser, the EDC++ fragment is left visible.
			if (!childBrowserIsOpenForArticleLinkHandler && fragment != null
					&& !fragment.isHidden()) {
				// EDC++ and imprint fragments are hidden so they can be shown again; the browser
				// and search fragments are removed.
				ft.hide(fragment);
				didHideAFragment = true;
			}

			fragment = getFragmentManager().findFragmentByTag(
					"ChildBrowserFragment");
			if (fragment != null && !fragment.isHidden()) {
				ft.remove(fragment);
				didHideAFragment = true;
			}

			fragment = getFragmentManager().findFragmentByTag(
					"SearchDialogFragment");
			if (fragment != null && !fragment.isHidden()) {
				ft.remove(fragment);
				didHideAFragment = true;
			}
			
			fragment = getFragmentManager().findFragmentByTag("ImprintDialogFragment");
			if (fragment != null && !fragment.isHidden()) {
				ft.hide(fragment);
				didHideAFragment = true;
			}
			

			// A back press closes open fragments first and only falls through to the default when
			// nothing was open.
			if (didHideAFragment)
				ft.commit();
			else
				super.onBackPressed();
		} else {

			if (isSoftInputKeyboardOn) {
				// reset the soft input keyboard flag
				isSoftInputKeyboardOn = false;
			}
			super.onBackPressed();
		}
		// Cleared on every back press, including one that only closed a fragment.
		setChildBrowserForArticleLinkHandler(false);
	}

	public void invokeChildBrowser(String url) {
		// YouTube takes precedence over generic media, and either over the in-app browser.
		String youTubeCode = canPlayOnYouTubePlayer(url);
		String genericVideoURL = canPlayOnGenericVideoPlayer(url);
		if (youTubeCode != null) {
			Intent specialYouTubeIntent = new Intent(this,
					YouTubeVideoActivity.class);
			specialYouTubeIntent.putExtra("VID_ID", youTubeCode);
			this.startActivity(specialYouTubeIntent);
		} else if (genericVideoURL != null) {
			Intent mediaPlayerIntent = new Intent(this,
					AgfaStreamPlayer.class);
			mediaPlayerIntent.putExtra("PATH", genericVideoURL);
			this.startActivity(mediaPlayerIntent);			
		} else {
			getActionBar().hide();
			String completeUrl = url;
			if (!url.contains("http://") && !url.contains("https://")) {
				// Web pages are sometimes typed without schema
				completeUrl = "http://" + url;
			}
			if (Build.VERSION.SDK_INT >= 11) {
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				ft.setCustomAnimations(R.anim.fragment_slide_up_in,
						R.anim.fragment_slide_up_out);
				ChildBrowserFragment fragment = (ChildBrowserFragment) getFragmentManager()
						.findFragmentByTag("ChildBrowserFragment");
				// A visible fragment only loads the new URL; a transaction is committed only to
				// show a hidden one.
				if (fragment != null) {
					fragment.showWithUrl(completeUrl);
					if (fragment.isHidden()) {
						ft.show(fragment);
						ft.commit();
					}
				} else {
					ChildBrowserFragment fragment1 = new ChildBrowserFragment();
					fragment1.setRetainInstance(true);
					fragment1.showWithUrl(completeUrl);
					ft.add(R.id.fragment_layout, fragment1,
							"ChildBrowserFragment");
					ft.commit();
				}
			} else {

				if (mLazyChildBrowserLayout == null) {
					LayoutInflater inflater = LayoutInflater.from(this);
					mLazyChildBrowserLayout = new ChildBrowserLayout(this,
							inflater);					
				}
				mLazyChildBrowserLayout.full();
				mLazyChildBrowserLayout.showWithUrl(url);
			}
		}
	}

	/**
	 * Self include YouTube video url filter to launch YouTube player with YouTube API
	 * @param url
	 * @return YouTube video code to be passed to YouTube API or null meaning not for YouTube player
	 */
	public String canPlayOnYouTubePlayer(String url) {
		// Returns null when the YouTube service is unavailable, so the URL falls through to the
		// other players.
		YouTubeInitializationResult result =
				YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(this);
		if (YouTubeInitializationResult.SUCCESS != result)
			return null;
		try {
			URL aURL = new URL(url);

			String protocol = aURL.getProtocol();
			String host = aURL.getHost();

			// Substring checks: "https" passes the protocol test and any host containing "youtube"
			// passes.
			if (!protocol.contains("http") || !host.contains("youtube"))
				return null;

			String query = aURL.getQuery();	// param part of a query url
			if (query == null)
				return null;

			int start = query.indexOf("v=");
			if (start == -1) {
				start = query.indexOf("v/");
				if (start == -1)
					return null;
			}
			String vid = query.substring(start + 2);

			// truncate vid which contain configuration stuff or sharing option.
			int end = vid.indexOf("&=");
			if (end != -1) {
				vid = vid.substring(0, end + 1);
			}
			return vid;
		} catch (MalformedURLException e) {
			return null;
		}
	}

	// Any http or https URL whose path or query contains .mp3, .mp4 or .3gp is returned unchanged;
	// anything else, or a malformed URL, gives null.
	private String canPlayOnGenericVideoPlayer(String url) {
		URL aURL;
		try {
			aURL = new URL(url);
			String protocol = aURL.getProtocol();
			String file = aURL.getFile();

			if( protocol.contains("http")) {
				if(	file.contains(".mp3")||
					file.contains(".mp4")) {
					return url;
				} else if(file.contains(".3gp")) {
					return url;
				}
			}
		} catch (MalformedURLException e) {
			// nothing special return null;
		}
		return null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 6) { // reload the visible child browser
			ChildBrowserFragment fragment = (ChildBrowserFragment) getFragmentManager()
					.findFragmentByTag("ChildBrowserFragment");
			// A hidden browser fragment is not reloaded.
			if (fragment != null && !fragment.isHidden()) {
				fragment.childWebView.reload();
			}
		}
	}
}
