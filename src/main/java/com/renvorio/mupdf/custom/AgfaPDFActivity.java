package com.renvorio.mupdf.custom;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import com.renvorio.mupdf.custom.sqlite_search.SuggestPriorSearchesSQLHelper;
import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdflib.AgfaStaticConvenience;
import com.artifex.mupdflib.ChildBrowserLayout;
import com.artifex.mupdfdemo.R;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.londatiga.android.QuickAction;
import org.json.JSONArray;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout.LayoutParams;
import com.renvorio.mupdf.custom.sqlite_search.SearchSQLiteWrapper;
import com.artifex.mupdfdemo.TextWord;
import java.util.concurrent.atomic.AtomicBoolean;
import android.content.ActivityNotFoundException;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.BaseColumns;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import android.text.Html;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import net.londatiga.android.ActionItem;
import org.json.JSONException;
import org.json.JSONObject;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.os.Handler;
import android.view.Display;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import java.util.Timer;
import java.util.TimerTask;
import android.graphics.Paint;
import android.graphics.drawable.StateListDrawable;
import android.app.Fragment;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import java.net.MalformedURLException;
import java.net.URL;
import android.net.MailTo;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;

@SuppressLint({ "NewApi", "DefaultLocale" })
public class AgfaPDFActivity extends Activity 
{

	// Static, so it outlives any single activity instance; submitting a new search query sets it
	// back to false.
	static boolean isPinchZoomHighlight = false;
	// Read by notifyIndexChanged. While true, a request for the current index is dropped once and
	// clears the flag, and a request for the next index is dropped when that index is even.
	public static boolean isComeFromChildFragment = false;
	// Row position in the table of contents to mark as selected. A row tap sets it, and so does
	// notifyIndexChangedTOC while callingTime is 0.
	public static int mySelectedPageNum = 0;

	private static final int defaultHighlightRed = 0;
	private static final int defaultHighlightGreen = 0;
	private static final int defaultHighlightBlue = 255;
	private static final int defaultHighlightAlpha = 90;
	// Set to true only when the spec's edcEnableHighlights flag reads true.
	public static boolean hyperlinkOpacity = false;
	// Turned on by any color key that parseJSONData decodes; the startup task's onPostExecute then
	// applies the custom colors to the bars and buttons.
	public static boolean isCustomizedColor = false;
	// Read from a boolean resource in onCreate; TOCAdapter then draws its row text in white.
	public static boolean isSwissCustomizedColor = false;
	// Becomes true only when both maxPortraitZoom and maxLandscapeZoom parse.
	public static boolean isZoomCustomized = false;
	public static boolean isDropDownCustomized = false;
	public static float density;
	public static int densityDpi;
	// Static; when non-zero it replaces the computed panel height that is applied after a
	// slide-in. onDestroy sets it back to 0.
	public static int heightActual = 0;
	
	// Display size in pixels, taken once in onCreate, so it reflects the orientation at creation
	// time.
	public int mParentWidth;
	public int mParentHeight;
	// Page count reported by MuPDF; valid page indices run from 0 to mPages - 1.
	int mPages;
	// One-based page number used by the bookmark code; notifyIndexChangedPicker sets it to the
	// zero-based index plus one.
	int mPageNum;
	RelativeLayout root;
	// Thumbnail strip and image sizes derived from the screen in onCreate. The picker and the
	// bitmap service both receive them, so they must agree.
	int mThumbnailWidth;
	int mThumbnailHeight;
	int mImageWidth;
	int mImageHeight;
	public AgfaPDFPageViewerTweaked mAgfaPDFPageViewer;
	AgfaPDFPageViewerAdapterTweaked mAgfaPDFPageViewerAdapter;
	AgfaPDFPagePickerTweaked mAgfaPDFPagePickerTweaked=null;
	AgfaPDFPagePickerAdapterTweaked mAgfaPDFPagePickerAdapterTweaked=null;
	// Set in onServiceConnected and detached in onServiceDisconnected; it stays null until the
	// bind completes.
	AgfaBitmapService mAgfaBitmapService;
	boolean mAgfaBitmapServiceBound = false;
	// When true, each TOC row shows only its first page id instead of a first-to-last range.
	public static boolean bTocShowOnePage = false;

	//For Over Scroll
	public AgfaEdgeEffectOverlay mAgfaEdgeEffectOverlay;

	//DEBUG
	public static boolean developerMode=false;

	static final String TAG="AgfaPDFActivity";

	// Together with callingTime, keeps notifyIndexChangedTOC from overwriting the row selection
	// that a TOC tap has just made.
	static boolean isCallingFromTOC=false;
	static int callingTime=0;

	// Source codes for notifyIndexChanged. PAGE and PICKER pass zero-based PDF indices; TOC and
	// PAGE_LINK pass page numbers that go through getPdfIndex first.
	public static int NOTIFYINDEXCHANGED_PAGE=0;
	public static int NOTIFYINDEXCHANGED_PICKER=1;
	public static int NOTIFYINDEXCHANGED_TOC=2;
	public static int NOTIFYINDEXCHANGED_PAGE_LINK=3;


	// Only set on API 11 and up, by applyEDCPPBarBeforeSetContentView; below that the custom bar
	// in deprecatedEDCPlusPlusBar takes its place.
	ActionBar actionBar;

	public TextView backBtnTextView;
	
	ImageButton imageThumbnailPickerButton, imageTOCButton, imageButtonList, imageButtonThumbnails;
	public TextView actionBarMenuBtnTextView, imageThumbnailPickerButtonTextView, imageButtonListTextView, imageButtonThumbnailsTextView;
	ListView tableOfContents;
	View centeredDummyView;
	// Dimming layer behind search results. Closing the results hides it, and notifyIndexChanged
	// uses its visibility to tell whether results are still open.
	View blankout;
	LinearLayout linearLayoutImagePickers;
	// Opens the thumbnail picker; slideUpDownFromToBottom calls reset on it when a slide ends so
	// that the next click is accepted.
	OnOneOffClickListener clickListener;

	//***Article Deep link static webview****//
	private boolean childBrowserIsOpenForArticleLinkHandler = false;
	// While true, onBackPressed leaves the EDC++ child browser fragment showing; onBackPressed
	// clears the flag again at its end.
	public void setChildBrowserForArticleLinkHandler(boolean isOpen) {
		childBrowserIsOpenForArticleLinkHandler = isOpen;
	}

	public boolean getChildBrowserForArticleLinkHandler() {
		return childBrowserIsOpenForArticleLinkHandler; 
	}


	/** The class which offers APIs for interacting with PDF and abstracts MuPDF logic. */
	public MuPDFCore core;

	// Part of the document location from the "editions" segment to the end; combined with a page
	// number it forms the keys of mPagesMap.
	public String editionKey;
	public String options = null;
	// Zero-based page index that last received a search result, or -1 for none; the search uses it
	// to keep to one result per page.
	public int pageNumAdded = -1;
	// Thumbnail path prefix relative to the editions folder, ending in "/"; a bookmark for page N
	// points at this prefix + (N-1) + ".png".
	public String bmThumbnail;
	
	// Folder that holds bookmarks.json: a "bookmark" folder directly under the editions folder.
	public String bmJsonDirLocation;

	public String thumbnailDir;

	public String companyInfo;

	// One-based page number from the "page_number" extra; 0 when the extra is missing.
	public int pageNumfromKiosk;

	// Zero-based index of the page on screen. It drives the first bitmap load, the saved state and
	// the TOC position.
	public int currentMuPDFIndex, maxTextureSize = 0;

	ProgressDialog mProgressDialog = null;

	// Set from saved state after a rotation; notifyIndexChangedPicker reopens the matching view
	// once and then clears the flag.
	public boolean reloadbmWebView = false, reloadConfirmationWebView = false, reloadCompanyInfoWebView = false;
	public boolean reloadSearch = false;

	Dialog webViewDialog, infoWebViewDialog;
	Dialog deprecatedSearchDialog = null;
	// The options menu built in onCreateOptionsMenu. Items are addressed by position: 0 is the
	// search glyph, 1 the SearchView, 2 the bookmark glyph and 3 the menu glyph.
	Menu hideMenu;
	boolean actionbarNohide = true;
	// True after a recreation, so the startup task skips its loading dialog.
	boolean removeStartupProgressDialog = false;
	// Flag checked by notifyIndexChangedPicker before it calls toggleGroup in landscape;
	// toggleBookMarkLandScape clears it.
	boolean groupToggle = false;
	// True while search results are up. It keeps the bookmark and menu items hidden and makes the
	// control fade run at once.
	public boolean hideButtons = false;
	// Below API 11, true while the custom bar's search field has the keyboard; the fade of the
	// controls is then postponed.
	boolean isSoftInputKeyboardOn = false;
	// True only on a tablet held in landscape, where pages show as pairs; a phone in landscape
	// keeps false.
	public boolean isLandscape = false;
	// State carried between toggleBookMark calls in landscape; see that method.
	boolean firstPage = true;
	boolean tocUp = true;
	
	// Icon font from the assets. The single-letter labels on the buttons are glyphs of this font,
	// so changing a letter changes the icon.
	Typeface face = null;
	LinearLayout tableOfContentsLL;
	// Maps a page displayOrder string to its PDF index. The comparator ignores case, so keys that
	// differ only in case count as one page.
	TreeMap<String, Integer> mPdfPageIndex;


	// Last index reported to the picker or the page viewer; onSaveInstanceState compares it with
	// currentMuPDFIndex to pick the index to save.
	public int savedPDFIndex;
	// Set once the bookmark list has been opened; hideMenuItems then shows the search glyph again.
	boolean bookmarks = false; 


	public BookMarks mbookMarks;
	public WebView bmWebView;

	ImageButton bookmarkButton;
	public TextView bookMarksBtnTextView;
	TextView footerBookmarkIconTextView;
	// Request code; onActivityResult reloads a visible child browser when a result with this code
	// arrives.
	final static int VIDEO_PLAYBACK_FROM_CHILDBROWSER = 6;

	public static float maxLandscapeZoom;
	public static float maxPortraitZoom; 
	
	// The three drawables below are not drawn here. They serve as tags on btn_home_back, and
	// removeBookmaks compares the tag by reference to choose what the back button does.
	public ImageButton btn_home_back;
	public TextView homeBtnTextView;
	public Drawable homeIcon; 
	public Drawable backIcon;
	public Drawable searchBackIcon;

	AlertDialog dialog;
	public Menu menuContainer;
	// Title and HTML of the open info dialog, kept so onSaveInstanceState can reopen it after
	// rotation.
	public String dialogcontent, dialogheader;
	// Last search text; it is saved across rotation so that the search can run again.
	public String deprecatedSearchDialogText= null;
	int mTOCPos=0;

	String articleArgForReload=null;

	// Bookmarks by edition id. mPagesMap holds the same Page objects under edition id + page
	// number, e.g. the key "editions/e1/paper.pdf12" for page 12, so lookups need no list scan.
	public Map<String, List<Page>> mEditionPageMap = new LinkedHashMap<String, List<Page>>();
	public Map<String, Page> mPagesMap = new LinkedHashMap<String, Page>();
	public Map<Integer, File> mThumbnailMap = new LinkedHashMap<Integer, File>();

	SearchDialogFragment searchDialogFragment=null;
	AsyncTask<Void, Integer, ArrayList<SearchAdapterWordEntry>> searchFunctionTask;
	SearchView searchView;
	SimpleCursorAdapter mSimpleCursorAdapter = null;
	SuggestPriorSearchesSQLHelper mSuggestPriorSearchesSQLHelper = null;
	FragmentTransaction transaction;
	
	RelativeLayout deprecatedEDCPlusPlusBar;
	ChildBrowserLayout mLazyChildBrowserLayoutEDCPlusPlus;
	// Absolute paths of HTML files from the "edc_html_files" extra;
	// invokeChildBrowserForEDCPlusPlusLink matches a requested file name against their last path
	// segment.
	ArrayList<String> edcPlusPlusHTMLFiles;

	// Built on the first showQuickAction call from the edition's static_tabs and reused
	// afterwards.
	ArrayList<ImprintAction> imprintActionsArr = null;
	QuickAction mQuickAction = null;
	ImprintDialogLayout imprintDialogLayout = null;
	String imprintDialogLayoutHeaderText = null;
	String imprintDialogLayoutHTMLContentText = null;
	// The spec's "sections" array; TOCAdapter and SearchDialogAdapter read their rows straight
	// from it.
	JSONArray pdfSections = null;
	
	public TextView searchViewBtnTextView;
	// The static colors below are filled by parseJSONData from the spec. A key missing from the
	// spec keeps the value from an earlier parse, or Java's default of 0, which is fully
	// transparent black.
	public static int resultsHeader;
	public static int resultsHeaderBackgroundColor;
	public static int iconColor;
	public static int primaryColor;
	public static int secondaryColor;
	public static int tertiaryColor;
	public static int dropDownBGColor;
	public static int dropDownTextColor;
	
	public static int searchBoxColor;
	public static int searchIconColor;
	public static int tocBackgroundActive;
	public static int searchhighlightColor;
	public static int pageBackgroundColor;
	public static int highlightColor;
	public static int highlightAlpha;
	
	public static int defaultMenuBackgroundColor;
	public static int sectionBookmarkIconColor;
	public static int sectionNavTableHeaderTextColor;
	public static int sectionNavTableHeaderColor;
	// Set in onStart; the first TOC slide afterwards may shorten the panel by the action bar
	// height, and it then clears the flag.
	public static boolean needAdjust=false;
	public static int sectionTopHeaderTextColor;
	

	// Cached action bar height in pixels, refreshed by isSmartphone and measured lazily in
	// slideUpDownFromToBottom.
	public static int heightActionbar;
	public static int sectionTopHeaderColor;
	public static int sectionListSeparatorColor;
	public static int sectionListBackgroundColor; 
	public static int sectionListTextColor;

	public static Typeface typefaceConditionBold;
	public static Typeface typefaceBold;
	public static Typeface typefaceReg;

	// One entry of the quick action menu: a tab title and the HTML shown when that entry is
	// picked.
	class ImprintAction{
		public String tab_name;
		public String content;
	}

	// Bundle keys. The save and restore code spells some of the same strings out literally, so a
	// change here must be matched there.
	static final String REMOVE_STARTUP_PROGRESS_DIALOG="REMOVE_STARTUP_PROGRESS_DIALOG";

	static final String IMPRINT_DIALOG_LAYOUT_INTACT_ROTATION="IMPRINT_DIALOG_LAYOUT_INTACT_ROTATION";
	static final String IMPRINT_DIALOG_LAYOUT_HEADERTEXT="IMPRINT_DIALOG_LAYOUT_HEADERTEXT";
	static final String IMPRINT_DIALOG_LAYOUT_HTMLCONTENT_TEXT="IMPRINT_DIALOG_LAYOUT_HTMLCONTENT_TEXT";

	static final String DEPRECATED_SEARCH_DIALOG_INTACT_ROTATION="DEPRECATED_SEARCH_DIALOG_INTACT_ROTATION";
	static final String DEPRECATED_SEARCH_DIALOG_TEXT="DEPRECATED_SEARCH_DIALOG_TEXT";

	// Sets up views and listeners, opens the document and binds the bitmap service; the rest of
	// the setup waits for the service connection.
	public void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		Settings.init(this);

		/** 3 Types Of Icons Used Throughout The Activity. **/
		homeIcon = getResources().getDrawable(R.drawable.home);
		backIcon = getResources().getDrawable(R.drawable.icon_back);
		searchBackIcon = getResources().getDrawable(R.drawable.icon_back);

		// Only a fresh start reads the intent's page; after recreation the saved index is restored
		// further down.
		if(savedInstanceState == null)
		{	/** Page Number Sent From Kiosk. */
			pageNumfromKiosk = getIntent().getIntExtra("page_number", 0);
			// The extra is one-based, so page 5 gives index 4; a missing extra gives -1.
			currentMuPDFIndex = pageNumfromKiosk-1;
			savedPDFIndex = currentMuPDFIndex;
		}
		
		long startnow = android.os.SystemClock.uptimeMillis();
		// The theme and the window feature requested next must both come before setContentView;
		// requesting a window feature after the content is set throws.
		setTheme(R.style.EinbeckerActionBarTheme);
		applyEDCPPBarBeforeSetContentView();

		setContentView(R.layout.agfapdfactivity);
		
		// Filled later by setupPageMapToPdf, on the startup task.
		mPdfPageIndex = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);

		isSwissCustomizedColor = getResources().getBoolean(R.bool.swiss); 

	
		imageThumbnailPickerButton = (ImageButton)findViewById(R.id.agfapdfactivity_button_picker);
		imageThumbnailPickerButtonTextView = (TextView)findViewById(R.id.agfapdfactivity_button_PickerTextView);


		blankout = findViewById(R.id.blankout);

		// All three typefaces are the same plain face from Settings.
		typefaceConditionBold =	 Settings.getPlainTypeface();
		typefaceBold = Settings.getPlainTypeface();
		typefaceReg =  Settings.getPlainTypeface();

		

		Log.v(TAG, "Runtime.getRuntime().totalMemory() onCreate: " + Runtime.getRuntime().totalMemory());

		try {
			// The document is opened from the intent's data URI string.
			core = new MuPDFCore(AgfaPDFActivity.this,getIntent().getData().toString());			

			Log.d(TAG, "Edition storage path in device"+ getIntent().getData().toString());

		} catch (Exception e) {
			e.printStackTrace();
			// Without its document the viewer goes back to the shell.
			finish();
			return;
		}


		//Set The mPages
		mPages = core.countPages();

		//Set The Screen Attribs.
		DisplayMetrics displaymetrics = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		mParentWidth = displaymetrics.widthPixels;
		mParentHeight = displaymetrics.heightPixels;
		
		int orientation = getResources().getConfiguration().orientation;
		//Determines If The Installed Target Remains The Tablet.. Then Whether the orientation is landscape or not.
		if(Configuration.ORIENTATION_LANDSCAPE == orientation && !isSmartphone())
			isLandscape = true;


		// In landscape the shorter side is the height, so this yields the same strip size in both
		// orientations. Example for a 1080x1920 screen: thumbnail width 1080/7 = 154, image width
		// 148, image height 148*1920/1080 = 263 (integer division), strip height 263 + 77 = 340.
		if(orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			mThumbnailWidth = mParentHeight/7;
			mImageWidth = mThumbnailWidth-6;
			mImageHeight = mImageWidth*mParentWidth/mParentHeight;
		}
		else
		{
			mThumbnailWidth  = mParentWidth/7;
			mImageWidth = mThumbnailWidth-6;
			mImageHeight = mImageWidth*mParentHeight/mParentWidth;
		}
		// The strip holds the image and, below it, the page and section labels.
		mThumbnailHeight = mImageHeight + mThumbnailWidth/2;

		root = (RelativeLayout)findViewById(R.id.agfapdfactivity_root);

		//Set Attribs of both PageViewer and Picker.
		mAgfaPDFPageViewer = (AgfaPDFPageViewerTweaked)findViewById(R.id.agfapdfactivity_agfapdfpageviewer);
		mAgfaPDFPageViewer.setProperties(mPages,mParentWidth,mParentHeight, isLandscape);	
		
		mAgfaPDFPagePickerTweaked = (AgfaPDFPagePickerTweaked)findViewById(R.id.agfapdfactivity_agfapdfpagepickertweaked);
		mAgfaPDFPagePickerTweaked.setProperties(mParentWidth,mThumbnailWidth,mThumbnailHeight, mImageWidth, mImageHeight, mPages, isLandscape);

		tableOfContents = (ListView) findViewById(R.id.agfapdfactivity_toc_list);

		// A tap either opens or closes the bookmark list (footer row) or jumps to the section's
		// first page.
		tableOfContents.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> l, View v, int position, long id)
			{
				mySelectedPageNum = position;
				isCallingFromTOC = true;
				
				// Footer rows come through the list's header/footer wrapper with a negative id; a
				// footer that is a LinearLayout is handled as the bookmark footer.
				if(id<0 && v instanceof LinearLayout){

					// A visible list closes and the back button returns to its home state;
					// otherwise the list opens and the TOC slides away.
					if(bmWebView!=null && bmWebView.getVisibility()==View.VISIBLE){
						bmWebView.setVisibility(View.GONE);
						homeBtnTextView.setText("H");
						btn_home_back.setTag(homeIcon);
						hideMenuItems(hideMenu, true);
					}
					else{
						launchBookMarklistWebView();
						toggleTOCPicker(v);
					}

				}
				else 
				{
					// The tag is the section's first displayOrder set by TOCAdapter, not the text
					// shown in the row.
					String pageNum = v.findViewById(R.id.tocadapter_listview_cell_page_num).getTag().toString();

					//The tag may carry a section name after an em dash; keep only the page number.
					int indexOf = pageNum.indexOf(" \u2014");
					if(indexOf!=-1){
						pageNum = pageNum.substring(0,indexOf);

					}

					// This is a page number, not an index; the TOC source maps it through
					// getPdfIndex.
					int pageNumInt = Integer.parseInt(pageNum);
					Log.e("PageNumInt", pageNumInt+"");
					if(mAgfaPDFPageViewer.highlight){
						mAgfaPDFPageViewer.highlight=true;
					}
					notifyIndexChanged(pageNumInt, NOTIFYINDEXCHANGED_TOC);
					mTOCPos = position;
					if(bmWebView!=null && bmWebView.getVisibility()==View.VISIBLE){
						bmWebView.setVisibility(View.GONE);
						homeBtnTextView.setText("H");
						btn_home_back.setTag(homeIcon);
						hideMenuItems(hideMenu, true);

					}
					toggleTOCPicker(v);

					// Redraws the rows so the new selection shows.
					tableOfContents.invalidateViews();
				}
			}

		});

		//Set TOC
		tableOfContentsLL = (LinearLayout)findViewById(R.id.agfapdfactivity_toc_list_landscape_container);
		
		linearLayoutImagePickers = (LinearLayout)findViewById(R.id.agfapdfactivity_ll_pickers);
	
		imageButtonList = (ImageButton)findViewById(R.id.agfapdfactivity_button_contents);
		imageButtonListTextView = (TextView)findViewById(R.id.agfapdfactivity_button_contentsTextView);

		imageButtonThumbnails = (ImageButton)findViewById(R.id.agfapdfactivity_button_picker);
		imageButtonThumbnailsTextView = (TextView)findViewById(R.id.agfapdfactivity_button_PickerTextView);

		centeredDummyView = findViewById(R.id.agfapdfactivity_centered_dummy_view);

		mAgfaEdgeEffectOverlay = (AgfaEdgeEffectOverlay)findViewById(R.id.agfapdfactivity_agfaEdgeEffectOverlay);
		
		// Shared by the picker button and its label, so either one opens the picker.
		clickListener = new OnOneOffClickListener(){

			@Override
			public void onOneClick(View v) {
				toggleThumbnailPicker(null);
			}

		};

		imageButtonListTextView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				toggleTOCPicker(null);
			}
		});

		imageThumbnailPickerButton.setOnClickListener(clickListener);
		imageThumbnailPickerButtonTextView.setOnClickListener(clickListener);
		
		
		btn_home_back = (ImageButton) findViewById(R.id.btn_home_back);
		homeBtnTextView = (TextView) findViewById(R.id.homeBtnTextView);
		face= Typeface.createFromAsset(getAssets(), "www/fonts/icons.otf");
		

		//Restore state after recreation
		if(savedInstanceState != null){
			// Saved state wins over the intent. The index stored as "savedPDFIndex" becomes
			// current and is handed to the page viewer before the service connects.
			removeStartupProgressDialog = savedInstanceState.getBoolean(REMOVE_STARTUP_PROGRESS_DIALOG);
			currentMuPDFIndex = savedInstanceState.getInt("savedPDFIndex");
			reloadSearch= savedInstanceState.getBoolean("reloadSearch");
			deprecatedSearchDialogText = savedInstanceState.getString("deprecatedSearchDialogText", null);
			mAgfaPDFPageViewer.mRegularIndex = currentMuPDFIndex;
			savedPDFIndex = currentMuPDFIndex;
			// While search results were showing before recreation, the back button keeps its
			// close-search role.
			if (reloadSearch) {
				homeBtnTextView.setText("+");
				btn_home_back.setTag(searchBackIcon);
			}

		}


		long onCreateOverhead = android.os.SystemClock.uptimeMillis();
		Log.v(TAG, "Execution time, onCreate: "+ (onCreateOverhead-startnow)+" ms");

		
		//Bind the bitmap service; initialization continues once it is connected.
		Intent serviceIntent = new Intent(this, AgfaBitmapService.class);
		bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);

	}

	// Connection to the local bitmap service. Binding is asynchronous, so everything that needs
	// the service starts from onServiceConnected.
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			AgfaBitmapService.LocalBinder binder = (AgfaBitmapService.LocalBinder) service;
			mAgfaBitmapService = binder.getService();
			mAgfaBitmapServiceBound = true;
			// Must follow the assignment above, because the startup task uses mAgfaBitmapService
			// at once.
			startAsyncInitialization();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Locks the connection object, not the activity. The service is cut off from the core,
			// its queued work is dropped and both views lose their reference before the bound flag
			// clears.
			synchronized (this) {
				//Detach the service from the core, its handlers and the views.
				mAgfaBitmapService.setMuPDFCore(null);
				mAgfaBitmapService.mHandlerPageCache.removeCallbacksAndMessages(null);
				mAgfaBitmapService.mHandlerPickerCache.removeCallbacksAndMessages(null);
				mAgfaBitmapService.mHandlerMisc.removeCallbacksAndMessages(null);
				mAgfaBitmapService.setPageViewerUIListener(null);
				mAgfaPDFPageViewer.setAgfaBitmapService(null);
				mAgfaBitmapService.setMiniBitmapUIListener(null);
				mAgfaPDFPagePickerTweaked.setAgfaBitmapService(null);
				mAgfaBitmapServiceBound = false;
			}
		}
	};

	// When true, the slide in progress hides every control at its end instead of starting a fade.
	boolean setInvisibilityToButtons = false;
	ChildBrowserLayout mLazyChildBrowserLayout = null;


	// Used on the bookmark list web view so that a single tap shows or hides the controls.
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener 
	{
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) 
		{
			toggleButtonAndPickerControlVisibility();
			return true;
		}
	}

	// Shows the bookmarks page in the in-layout web view and switches the back button to its close
	// role.
	public void launchBookMarklistWebView()
	{
		// Writes the in-memory bookmarks first, so the page reads an up-to-date file.
		if(!mEditionPageMap.isEmpty())
		{
			writeBookMarkJson();
		}
		homeBtnTextView.setText("+");
		btn_home_back.setTag(backIcon);
		bookmarks = true;

		// Needs the options menu to exist already; items 0 to 3 are hidden while the list shows.
		hideMenu.getItem(0).setVisible(false);
		if(hideMenu.getItem(1).isVisible())
			hideMenu.getItem(1).setVisible(false);
		hideMenu.getItem(2).setVisible(false);
		hideMenu.getItem(3).setVisible(false);
		bmWebView = (WebView)findViewById(R.id.bookmarkwebview);
		
		bmWebView.setWebViewClient(new BookMarkWebViewClient());
		WebSettings settings =  bmWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setBuiltInZoomControls(false);
		settings.setDomStorageEnabled(true);
		settings.setAllowUniversalAccessFromFileURLs(true);
		settings.setAllowFileAccessFromFileURLs(true);
		
		// The files root is everything before "editions" in thumbnailDir, which the startup task
		// sets. If that segment is missing, indexOf gives -1 and substring throws.
		int editionsIndex = thumbnailDir.indexOf("editions");
		String filesLocation = thumbnailDir.substring(0, editionsIndex);
		
		// Each value is URI-encoded with "/" left as is, so the page receives readable paths.
		bmWebView.loadUrl("file:///android_asset/www/edc.html?bookmarks="+Uri.encode(bmJsonDirLocation+"/bookmarks.json", "/")+"&edition="+Uri.encode(editionKey)+"&path="+Uri.encode(filesLocation, "/")+"&view=bookmarks");
        bmWebView.setVisibility(View.VISIBLE);
        
        // Touch events on the list go through this detector, whose single-tap handler toggles the
        // controls.
        final GestureDetector gd = new GestureDetector(this, new MyGestureDetector());
        View.OnTouchListener gl = new View.OnTouchListener() 
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                    return gd.onTouchEvent(event);
            }
       };
       
       bmWebView.setOnTouchListener(gl);
	}

	// Builds the custom top bar for API levels below 11: a home button, a hidden search field and
	// a settings button on a black strip added to the root frame.
	@SuppressLint("NewApi")
	void applyEDCPPBarAfterSetContentView()
	  {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			// Tablets get the tallest bar and the widest field; phones differ by orientation.
			boolean isTablet = (getResources().getConfiguration().screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE);
			
			float heightOfBar;
			float editTextLength;
			if(isTablet)
			{
				// applyDimension converts dp to pixels, e.g. 56 dp at density 2.0 gives 112 px.
				heightOfBar = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());
				editTextLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
			}
			else if(isLandscape)
			{
				heightOfBar = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
				editTextLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
			}
			else
			{
				heightOfBar = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
				editTextLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
			}
			
			deprecatedEDCPlusPlusBar = new RelativeLayout(this);
			
			ImageButton homeButton = new ImageButton(this);
			homeButton.setBackgroundColor(Color.TRANSPARENT);
			Drawable homeDrawable = getResources().getDrawable(R.drawable.icon_home_2x);
			homeButton.setImageDrawable(homeDrawable);
			RelativeLayout.LayoutParams relativeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			relativeParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			homeButton.setLayoutParams(relativeParams);
			homeButton.setOnClickListener(new OnClickListener(){ @Override public void onClick(View v)
			{
				 // Calls the framework's back directly, skipping this class's fragment handling.
				 AgfaPDFActivity.super.onBackPressed();
			}});
			deprecatedEDCPlusPlusBar.addView(homeButton);
			
			final EditText editText = new EditText(this);
			// The field starts hidden.
			editText.setVisibility(View.GONE);
			editText.setOnClickListener(new OnClickListener() { @Override public void onClick(View v)
			{
				Log.v(TAG, "deprecatedSearch OnClickListener");
				isSoftInputKeyboardOn = true;
			}});
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER);
			// The keyboard's Done action runs the search and clears the keyboard flag so that
			// fades resume.
			editText.setOnEditorActionListener(new EditText.OnEditorActionListener() { @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean performedAction = false;
				if(actionId == EditorInfo.IME_ACTION_DONE)
				{
					isSoftInputKeyboardOn=false;
					String text = v.getText().toString();
					edcPlusPlusBar_searchFunction(text);
					performedAction = true;
				}
				
				return performedAction;
			}});
			RelativeLayout.LayoutParams editTextParams = new LayoutParams( (int)editTextLength, LayoutParams.WRAP_CONTENT);
			editTextParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			editText.setLayoutParams(editTextParams);
			deprecatedEDCPlusPlusBar.addView(editText);
			
			ImageButton settingsButton = new ImageButton(this);
			settingsButton.setBackgroundColor(Color.TRANSPARENT);
			Drawable settingsDrawable = getResources().getDrawable(R.drawable.icon_settings);
			settingsButton.setImageDrawable(settingsDrawable);
			// Highlights the button while pressed and opens the quick action on release
			View.OnTouchListener onTouchListener = new View.OnTouchListener() { @Override public boolean onTouch(View v, MotionEvent event)
			{
				boolean returnedSomething = true;
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{ 
					v.setBackgroundResource(android.R.color.holo_blue_bright);
				}
				else if(MotionEvent.ACTION_UP == event.getAction())
				{
					v.setBackgroundColor(Color.TRANSPARENT);
					showQuickAction(v);	
				} 
				else
				{
					returnedSomething = false;
				}
				
				return returnedSomething;
			}
			};
			settingsButton.setOnTouchListener(onTouchListener);
			relativeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			relativeParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			settingsButton.setLayoutParams(relativeParams);
			deprecatedEDCPlusPlusBar.addView(settingsButton);
			
			FrameLayout frameLayout = (FrameLayout) findViewById(R.id.agfapdfactivity_root_root);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)heightOfBar);
			
			params.gravity = Gravity.TOP;
			deprecatedEDCPlusPlusBar.setLayoutParams(params);
			deprecatedEDCPlusPlusBar.setBackgroundColor(Color.BLACK);
			frameLayout.addView(deprecatedEDCPlusPlusBar);
		}
	}
	
	// Runs a text search over every page on a background task with a progress bar, then shows the
	// hits. The first search of a PDF also fills an SQLite table with the page text; later
	// searches query that table instead of MuPDF.
	@SuppressWarnings("deprecation")
	void edcPlusPlusBar_searchFunction(final String text)
	{
		// Kept for rotation.
		deprecatedSearchDialogText = text;
		
		searchFunctionTask = new AsyncTask<Void,Integer,ArrayList<SearchAdapterWordEntry>>()
		{
			SearchSQLiteWrapper sqliteWrapper = null;
			ProgressDialog progressDialogBar = null;
			// Progress values are page numbers from 1 up, so -3 cannot be mistaken for one; it
			// tells onProgressUpdate to close the bar.
			final int switchProgressCode    = -3;
			
			// Written on the background thread and read by the key listener on the UI thread,
			// hence atomic.
			AtomicBoolean    isDatabaseBeingPopulated   = new AtomicBoolean(false);
			
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				progressDialogBar = new ProgressDialog(AgfaPDFActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
				progressDialogBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialogBar.setMax(mPages); // Max = number of pages in PDF
				progressDialogBar.setTitle(getResources().getString(R.string.LOADING_DATA));
				progressDialogBar.setMessage(getResources().getString(R.string.PLEASE_WAIT));
				progressDialogBar.setOnKeyListener(new DialogInterface.OnKeyListener() { @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
				{
					boolean keyCancelled = true;
					if(keyCode == KeyEvent.KEYCODE_BACK)
					{
						// A back press during the first pass drops the half-built table, so the
						// next search rebuilds it from MuPDF instead of querying partial text.
						if(isDatabaseBeingPopulated.get())
		    			{
		    				// Drop the partly populated table
		    				String pdfName = mAgfaPDFPagePickerAdapterTweaked.pdfName.replaceAll("\\p{Z}","")
		    						.replaceAll("[^a-zA-Z0-9\\s]", "").replaceAll("\\d", "");
		    				// The name comes from the same three replacements as in
		    				// doInBackground; they must stay identical or the wrong table is
		    				// dropped. Example: "My PDF 2021.pdf" becomes "MyPDFpdf".
		    				sqliteWrapper.removeTable(pdfName);
		    			}
		    			progressDialogBar.cancel();
		    			// Cancelling makes doInBackground return null at its next isCancelled
		    			// check, and onPostExecute is then not called.
		    			searchFunctionTask.cancel(true);
					}
					else
					{
						keyCancelled = false;
					}
					
					return keyCancelled;
				}});
				progressDialogBar.show();
			}

			@Override
			protected ArrayList<SearchAdapterWordEntry> doInBackground(Void... params)
			{
				ArrayList<SearchAdapterWordEntry> entries = new ArrayList<SearchAdapterWordEntry>();
				int pageDisplay;
				
				sqliteWrapper = new SearchSQLiteWrapper(AgfaPDFActivity.this);
				
				// Without a unique table name I cannot use this database:
				String pdfName = mAgfaPDFPagePickerAdapterTweaked.pdfName.replaceAll("\\p{Z}","");
				pdfName = pdfName.replaceAll("[^a-zA-Z0-9\\s]", "").replaceAll("\\d", ""); // No digits or special characters in the table name
				
				// Returns whether the table already existed; the answer picks the query path or
				// the build path below.
				boolean tableAlreadyCreated = sqliteWrapper.setTableName(pdfName);
				
				// The DB gets populated when the table did not exist yet
				isDatabaseBeingPopulated.set(! tableAlreadyCreated);
				
				if(tableAlreadyCreated)
				{
					// Do a DB Query with the text received (and loop through all Cursors added):
					
					for (int i = 0; i < mPages; i++)
					{
						if(isCancelled())
							return null;
						
						pageDisplay = i + 1;
						
						Cursor c = sqliteWrapper.getTextContaining(text, i);
						
						if(c!=null)
						{
							while(c.moveToNext())
							{
								// After the first matching row of a page, pageNumAdded equals that
								// page, so each page gives at most one result.
								if(pageNumAdded != i)
								{
									String suggestionText= c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
									SearchAdapterWordEntry searchAdapterWordEntry = new SearchAdapterWordEntry(i, pageDisplay, text, suggestionText);
									
									entries.add(searchAdapterWordEntry);
									pageNumAdded = i;
								}
							}
						  // At the end of each page...just close the Cursor
						  c.close();
						}
						
						if(isCancelled())
							return null;
						
						// Publish Progress 
						publishProgress(i+1);
					}
					
				}
				else
				{
					// Build path: text comes from MuPDF, is stored in chunks and is matched as it
					// goes.
					for (int i = 0; i < mPages; i++)
					{
						if(isCancelled())
							return null;
						
						pageDisplay = i + 1;
						
						TextWord textLines[][] = null;
						
						try
						{
							// Locks the core so this read does not overlap other code that locks
							// the same object.
							synchronized (core)
							{
								textLines = core.textLines(i);
							}
						}
						catch (Exception e) 
						{	
							// A failed read leaves textLines null; the page then adds nothing, but
							// progress still advances.
							e.printStackTrace();
						}
						
						// Update SearchAdapter with text found
						ArrayList<SearchAdapterWordEntry> pageEntries = updateSearchAdapterAndUpdateSQLiteFromMuPDF(textLines, i, pageDisplay);
						entries.addAll(pageEntries);
						
						if(isCancelled())
							return null;
						
						publishProgress(i+1);
					}
				}
				
				// We are finished
				publishProgress(switchProgressCode); // Publish this to cancel dialog
				
				// Reset so the next search starts with no page marked.
				pageNumAdded=-1;
				return entries;
			}
			
			// Joins a page's words line by line and flushes the text whenever it passes 375
			// characters. Each flushed chunk is stored as a row and, if it contains the query
			// ignoring case, becomes the page's result. Example: with lines of 200 characters, the
			// text flushes after the second line at 401 characters.
			private ArrayList<SearchAdapterWordEntry> updateSearchAdapterAndUpdateSQLiteFromMuPDF(TextWord textWords[][], 
					                                int pageIndex, int pageDisplay)
			{
				String string = "";
				SearchAdapterWordEntry searchAdapterWordEntry;
				
				ArrayList<SearchAdapterWordEntry> entries = new ArrayList<SearchAdapterWordEntry>();
				
				if(textWords!= null)
				{
					for (int i = 0; i < textWords.length; i++) 
					{
	                   TextWord[] array = textWords[i];
	                   
	                   string = appendToString(string, array);
	                   
	                   for (int j = 0; j < array.length; j++) 
	                   {
	                       // The check sits inside the word loop, but the text only grows per
	                       // line; after a flush the text is empty, so the remaining words of that
	                       // line do not flush again.
	                       if (string.length() > 375)
	                       {
	                    	   // First we add text to the SQLiteDatabase
	                    	   sqliteWrapper.addText(string, pageIndex, pageDisplay);
	                    	   if(pageNumAdded != pageIndex)
	                    	   {
	                        	   // Now we read and see if text is to be added to the actual list
	                        	   if(string.toLowerCase().contains(text.toLowerCase())) 
	                        	   {
	                        		    searchAdapterWordEntry = new SearchAdapterWordEntry(pageIndex, pageDisplay, text, string);
	                    			    entries.add(searchAdapterWordEntry);
	                    			    pageNumAdded = pageIndex;
	                        	   }
	                    		    
	                    	   }
	                    		
	                           string = "";
	                       }
	                   }
	                }
					
					// The text left over after the last full chunk is stored and matched too, so a hit
					// near the end of a page is not lost.
					sqliteWrapper.addText(string, pageIndex, pageDisplay);
					if(string.toLowerCase().contains(text.toLowerCase()))
					{
						if(pageNumAdded != pageIndex)
						{
							searchAdapterWordEntry = new SearchAdapterWordEntry(pageIndex, pageDisplay, text, string);
		        			entries.add(searchAdapterWordEntry);
		        			pageNumAdded = pageIndex;
						}
					}
					
					// Resetting here lets the next page produce its own result.
					pageNumAdded = -1; 
				}
            
				return entries;
			}
			
			@Override
			protected void onProgressUpdate(Integer... progress)
			{
				// The sentinel closes the bar; onPostExecute then finds null and skips its own
				// dismiss.
				if(progress[0] == switchProgressCode)
				{
					progressDialogBar.dismiss();
					progressDialogBar = null;
				}
				else
				{
					String message = getResources().getString(R.string.Page) + " " + progress[0] + "..";
					progressDialogBar.setMessage(message);
					progressDialogBar.setProgress(progress[0]);
				}
			}

			@Override
			protected void onPostExecute(ArrayList<SearchAdapterWordEntry> entries) 
			{
				
				// Null comes only from a cancelled run.
				if(entries != null)
				{
					SearchDialogAdapter adapter = new SearchDialogAdapter(AgfaPDFActivity.this, 0, entries);
					
					// Strictly greater, so API 11 itself takes the dialog path below.
					if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
					{
					    transaction = getFragmentManager().beginTransaction();
						transaction.setCustomAnimations(R.anim.fragment_slide_up_in, R.anim.slide_up_out);
						
						// Check to see if we have retained the fragment which holds the search Dialog
						searchDialogFragment = (SearchDialogFragment) getFragmentManager().findFragmentByTag("SearchDialogFragment");
						// A retained fragment survives rotation and is reused here. If it is
						// present and showing, nothing changes.
						if (searchDialogFragment == null)
						{
						  searchDialogFragment = new SearchDialogFragment(entries, text, adapter);
						  // add it to fragment manager
						  searchDialogFragment.setRetainInstance(true);
						  transaction.add(R.id.fragment_layout, searchDialogFragment, "SearchDialogFragment");
						  transaction.commit();
						}
						else
						{
							if(searchDialogFragment.isHidden())
							{
							    // We just reset the contents of the SearchDialogFragment and then show the fragment 
								searchDialogFragment.setResetContents(entries, text, adapter);
							    transaction.show(searchDialogFragment); 
							    transaction.commit();
							}
						}
					}
					else
					{
						// Dialog path for older APIs, with a list header naming the query.
						deprecatedSearchDialog = new Dialog(AgfaPDFActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
						LayoutInflater inflater = getLayoutInflater();
						View finePrintDialogLayout = inflater.inflate(R.layout.agfapdfactivity_searchdialog, null);
						deprecatedSearchDialog.setContentView(finePrintDialogLayout);
						
						ListView listView = (ListView)finePrintDialogLayout.findViewById(R.id.agfapdfactivity_searchdialog_listview);
						
						// Create The Header view for ListView
						
						View header = inflater.inflate(R.layout.agfapdfactivity_searchdialog_listview_header, null);
						
						TextView textView = (TextView)header.findViewById(R.id.agfapdfactivity_searchdialog_listview_header_textview);
						String resultsFor = getResources().getString(R.string.Results_for);
						String textViewStr = resultsFor + "'" + text+ "'";
						textView.setTextColor(resultsHeader);
						textView.setText(textViewStr);
						
						listView.addHeaderView(header);
						listView.setAdapter(adapter);
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
							{
								// Only rows whose tag is the adapter's ViewHolder are handled.
								SearchDialogAdapter.ViewHolder vh = (SearchDialogAdapter.ViewHolder)view.getTag();
								
								if(vh != null && vh instanceof SearchDialogAdapter.ViewHolder)
								{
									String text = vh.textViewNumber.getText().toString();
								    
									Integer.valueOf(text);
									
									int pageIndex = vh.pageIndex;
								    // Dismiss Dialog
									deprecatedSearchDialog.dismiss();
									deprecatedSearchDialog = null;
									
									// Jumps through the PAGE_LINK source, which also closes search
									// results that are still open.
									notifyIndexChanged(pageIndex, NOTIFYINDEXCHANGED_PAGE_LINK);
								}
							}});
						deprecatedSearchDialog.show();
					}
					if(progressDialogBar != null)
					{
						progressDialogBar.dismiss();
					}
				}

			}
		};

		searchFunctionTask.execute(null, null, null);
	}
	
	// Returns the text with a yellow background span at case-insensitive matches of substring.
	// Starts are collected first, stepping one past each hit, so overlapping hits count: "aaa"
	// with "aa" gives starts 0 and 1.
	static Spannable highlightSubstrings(String text, String substring) 
	{
	    int index = 0;
	    ArrayList<Integer> arrList = new ArrayList<Integer>();
	    String lowerCaseText=text.toLowerCase();
	    String lowerCaseSubstring=substring.toLowerCase();
	    while (index != -1) 
	    {
	        index = lowerCaseText.indexOf(lowerCaseSubstring, index);
	        if (index != -1) 
	        {
	            arrList.add(index);
	            index++;
	        }
	    }
	    // The span length uses the original substring, while the positions come from the
	    // lowercased copies.
	    int length = substring.length();

	    Spannable stext = new SpannableString(text);
	    BackgroundColorSpan span = new BackgroundColorSpan(Color.YELLOW);
	    for (int anIndex : arrList) 
	    {
	        stext.setSpan(span, anIndex, anIndex + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    }
	    
	    return stext;
	}
	
	/**
	 * Appends the words to string, separated by spaces, and returns the built string
	 * @param string
	 * @param textWords
	 * @return : The string with the words appended
	 */
	String appendToString(String string, TextWord textWords[]) 
	{
	    // Example: "" with the words [Hello, world] gives "Hello world"; "abc" with [x] gives "abc
	    // x", so successive lines join with a space.
	    for (int i = 0; i < textWords.length; i++) 
	    {
	        TextWord textWord = textWords[i];
	        if (string.length() > 0) 
	        {
	            string = string + " " + textWord.w;
	        } 
	        else 
	        {
	            string = string + textWord.w;
	        }
	    }
	    return string;
	}
	
	public ListAdapter createSearchAdapter(ArrayList<SearchAdapterWordEntry> entries)
	{
		return new SearchDialogAdapter(this, 0, entries);
	}

	

	
	//Use the customized actionbar, for devices HW SDK_INT > = 11
	void applyEDCPPBarBeforeSetContentView()
	{	
		// Must run before setContentView because it requests a window feature. With the overlay
		// feature the content draws under the bar; the bar stays hidden until the startup task
		// shows it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		    actionBar = getActionBar();
		    // We need these items in order to change what is shown on the action bar
		    actionBar.setDisplayShowHomeEnabled(false);
		    actionBar.setDisplayShowTitleEnabled(false);
		    actionBar.setHomeButtonEnabled(false);
		    View actionBarView = getLayoutInflater().inflate(R.layout.custom_actionbar, null);
		    actionBar.setCustomView(actionBarView);
		    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		    actionBar.hide();
		}
	}
	
	
	// Function removing bookmark icon form bookmark actionbar
	public void removeBookmaks( View v )
	{
		// The back button's tag decides the action: backIcon closes the bookmark list,
		// searchBackIcon closes search results, and anything else leaves the reader.
		if (btn_home_back == null)
		{
			btn_home_back = (ImageButton) findViewById(R.id.btn_home_back);
		}
		if (btn_home_back.getTag() == backIcon)
		{
			// toggleBookMark only refreshes the glyph; the bookmark itself stays, and the maps are
			// reloaded from the file below.
			if (isBookMarked(editionKey, mPageNum))
			{
					toggleBookMark(editionKey, mPageNum);
			}
			if ((bmWebView != null) && (bmWebView.getVisibility() == WebView.VISIBLE))
			{
				bmWebView.setVisibility(WebView.GONE);
			}
			homeBtnTextView.setText("H");
			btn_home_back.setTag(homeIcon);
			hideMenuItems(hideMenu, true);
			readBookMarkJson();
		}
		else if (btn_home_back.getTag() == searchBackIcon)
		{
			closeSearchResults();
			if (isBookMarks())
			{
				hideMenuItems(hideMenu, true);
			}
		}
		else
		{
			returnKiosk(v);
		}
	}

	//------------------------------------------------
	// Function navigate back
	//------------------------------------------------
	@SuppressLint("NewApi")
	public void returnKiosk( View v )
	{
		// Framework back directly, so open fragments are not closed first.
		super.onBackPressed();

	}
	
	// Items 2 and 3 follow hideButtons; item 0 comes back only after the bookmark list has been
	// opened.
	private void hideMenuItems( Menu menu, boolean visibility )
	{
		if (hideButtons)
		{
			menu.getItem(2).setVisible(false);
			menu.getItem(3).setVisible(false);
		}
		else
		{
			menu.getItem(2).setVisible(true);
			menu.getItem(3).setVisible(true);
			if ((!menu.getItem(0).isVisible()) && (bookmarks == true))
				menu.getItem(0).setVisible(true);
		}
	}
	
	
	// Removes the search results fragment, clears the search state and returns the back button to
	// home. The bookmark and menu items are hidden again when the spec does not enable them.
	public void closeSearchResults()
	{
		
		
		FragmentTransaction transaction  = getFragmentManager().beginTransaction();
		SearchDialogFragment searchDialogFragment = (SearchDialogFragment) getFragmentManager().findFragmentByTag("SearchDialogFragment");
		transaction.remove(searchDialogFragment).commit();
		blankout.setVisibility(View.GONE);
		hideButtons = false;
		reloadSearch = false;
		btn_home_back.setTag(homeIcon);
		homeBtnTextView.setText("H");
		hideMenuItems(hideMenu, false);
		if (!hasMenuItems() && (isBookMarks() == false))
		{
			hideMenu.getItem(3).setVisible(false);
		}
		if (isBookMarks() == false)
		{
			hideMenu.getItem(2).setVisible(false);
		}

	}
	
	/**
     * Shows the search icon and hides the search view
     */
	public void updateSearchView()
    {
    	// Swaps back to the glyph: item 0 is the search glyph and item 1 the SearchView.
    	if (menuContainer != null)
    	{
			menuContainer.getItem(0).setVisible(true);
			menuContainer.getItem(1).setVisible(false);
    	}
    }
	
	// Marks the back button as the search-close button, so removeBookmaks routes the next press to
	// closeSearchResults.
	public void createSearchbar()
	{
		btn_home_back = (ImageButton)findViewById(R.id.btn_home_back);
		btn_home_back.setTag(searchBackIcon);
		homeBtnTextView.setText("+");
		hideMenuItems(hideMenu, false);
	
	}
	
	
	/**
	 * Builds the action bar items: search, bookmark and menu icons
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{		
		// Inflates the base menu, then adds four action views at positions 0 to 3, which the rest
		// of the class addresses by position.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.agfapdfactivity_actionbar, menu);
			
        /**
         * Add search icon
         */
   	 	searchViewBtnTextView = new TextView (this);
		searchViewBtnTextView.setText("s");
		searchViewBtnTextView.setTypeface(face);
		searchViewBtnTextView.setPadding(20, 0, 20, 0);
		searchViewBtnTextView.setTextSize(28.0f);
			
	    menu.add(0, 0, 0, "test").setActionView(searchViewBtnTextView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    // hideMenu and menuContainer both end up referring to this same menu.
	    this.hideMenu = menu;
	    
	    /**
         * Add the standard SearchView, shown in place of the search icon
         */
	    
	    searchView = new SearchView(this);
		searchView.setIconified(false);
		searchView.setPadding(20, 0, 20, 0);

        // Item 1 holds the SearchView, hidden until the glyph is tapped.
        menu.add(0, 1, 1, "search").setActionView(searchView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.getItem(1).setVisible(false);
        searchViewBtnTextView.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	searchView.setIconified(false);
		    	menu.getItem(0).setVisible(false);
				menu.getItem(1).setVisible(true);
				// Adds the search action and keeps the keyboard out of full-screen extract mode.
				searchView.setImeOptions( searchView.getImeOptions() | EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN );
		    }
		});
        
        searchView.clearFocus();
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
		    @Override
		    public boolean onClose() {
		    	// Returning false lets the SearchView also run its own close handling.
		    	menu.getItem(0).setVisible(true);
				menu.getItem(1).setVisible(false);
		        return false;
		    }
		});	

		/**
		 * Trigger fading of buttons
		 */

		  searchView.setOnSearchClickListener(new View.OnClickListener() {

		   @Override
		   public void onClick(View v) 
		   {
					AgfaPDFActivity.this.buttonControlsFadeOutIfNeeded(true, true); 
		   }
		  }); 
        
        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextChange(String newText)
            {
                boolean isAdapterAvailable = false;
                buttonControlsFadeOutIfNeeded(true, true); 
                
                // Prior searches come from their own SQLite helper, created on first use.
                if (AgfaPDFActivity.this.mSuggestPriorSearchesSQLHelper == null)
                    {AgfaPDFActivity.this.mSuggestPriorSearchesSQLHelper = new SuggestPriorSearchesSQLHelper(AgfaPDFActivity.this);}

                 Cursor c = AgfaPDFActivity.this.mSuggestPriorSearchesSQLHelper.query(newText);
                 if (c != null)
                 {
                	 String priorSearchText = SearchManager.SUGGEST_COLUMN_TEXT_1;
                	 String columnId = BaseColumns._ID;
                     // The first cursor creates the adapter; later cursors replace it through
                     // changeCursor, which closes the previous cursor.
                     if (AgfaPDFActivity.this.mSimpleCursorAdapter == null)
                     {
                         String[] from = {priorSearchText, columnId};
                         int[] to = new int[]{android.R.id.text1};
                         AgfaPDFActivity.this.mSimpleCursorAdapter = new SimpleCursorAdapter(AgfaPDFActivity.this ,android.R.layout.simple_list_item_1, c,from, to, 0 );
                         searchView.setSuggestionsAdapter(AgfaPDFActivity.this.mSimpleCursorAdapter);
                     }
                     else
                     {
                    	 AgfaPDFActivity.this.mSimpleCursorAdapter.changeCursor(c);
                     }
                     isAdapterAvailable = true;
                 }
                  
                return isAdapterAvailable;
             }
             
            /**
             *  If Submit button is clicked on search screen.
             */
             @Override
             public boolean onQueryTextSubmit(String query)
             {
            	 // Submit order: hide the bar buttons, switch to search-close mode, drop earlier
            	 // results, store the query as a suggestion, then search.
            	 isPinchZoomHighlight = false;
				 hideButtons = true;
				 createSearchbar();
				 searchView.clearFocus();
               if (searchDialogFragment != null)
               { 
            	   	transaction = getFragmentManager().beginTransaction();   
            	   	transaction.remove(searchDialogFragment);
            	   	transaction.commit(); 
            	   	searchDialogFragment = null;
               }  
               //Store prior search to database 
               SuggestPriorSearchesSQLHelper helper = new SuggestPriorSearchesSQLHelper(AgfaPDFActivity.this);
               helper.addWord(query);
               pageNumAdded = -1;
               
               // Pass search string to search method
               edcPlusPlusBar_searchFunction(query);
            return true;

             }
        };
        
        searchView.setOnQueryTextListener(queryTextListener);        
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
									
			@Override
			public boolean onSuggestionSelect(int position) {
				return false;
			}
								
			@Override
			public boolean onSuggestionClick(int position) {
				boolean isClickHandled = false;
				if (AgfaPDFActivity.this.mSimpleCursorAdapter != null)
				{
					// Remove possible query text
					AgfaPDFActivity.this.searchView.setQuery("", false);
					searchView.clearFocus();  
					Cursor c = AgfaPDFActivity.this.mSimpleCursorAdapter.getCursor();
					// The cursor row at the tapped position holds the suggestion text, which is
					// searched directly.
					c.moveToPosition(position);
					String suggestionStr = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
					// Invoke search action on selected text.
					AgfaPDFActivity.this.edcPlusPlusBar_searchFunction(suggestionStr);
					isClickHandled = true;
				}
				return isClickHandled;
			}
					
		});

		/**
		 * Add Bookmark icon
		 */
		bookMarksBtnTextView = new TextView (this);
		bookMarksBtnTextView.setText("b");
		bookMarksBtnTextView.setTypeface(face);
		bookMarksBtnTextView.setPadding(20, 0, 20, 0);
		bookMarksBtnTextView.setTextSize(28.0f);
        menu.add(0, 2, 2, "test").setActionView(bookMarksBtnTextView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		// Show the bookmark confirmation dialog on click
		bookMarksBtnTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showWebviewInDialog();
			}
		});


		/**
		 * Add Actiontab/menu icon
		 */
		actionBarMenuBtnTextView = new TextView (this);
		actionBarMenuBtnTextView.setText("!");
		actionBarMenuBtnTextView.setPadding(20, 0, 20, 0);
		actionBarMenuBtnTextView.setTypeface(face);
		actionBarMenuBtnTextView.setTextSize(28.0f);
		
        menu.add(0, 3, 3, "test").setActionView(actionBarMenuBtnTextView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        actionBarMenuBtnTextView.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	showQuickAction(v);
		    }
		});
        
        
	    // The home label shows the search-close glyph when results were up before recreation.
	    if(reloadSearch)
		{
			homeBtnTextView.setText("+");
		}
		else
		{
			homeBtnTextView.setText("H");
		}
		// Use same font as for other elements
        homeBtnTextView.setTypeface(face);
        homeBtnTextView.setTextSize(28.0f);
        homeBtnTextView.setPadding(30, 0, 0, 0);
        
        imageButtonListTextView.setTypeface(face);
        imageButtonListTextView.setText("L");
        imageButtonListTextView.setTextSize(30.0f);
        
        imageButtonThumbnailsTextView.setTypeface(face);
        imageButtonThumbnailsTextView.setText("t");
        imageButtonThumbnailsTextView.setTextSize(30.0f);
        
        // The menu glyph stays only when the edition has static tabs or bookmarks are on; the
        // bookmark glyph needs bookmarks to be on.
        if ( hasMenuItems() == false && (isBookMarks() == false) )
        {
        	menu.getItem(3).setVisible(false);
        }
        if ( isBookMarks() == false )
        {
        	menu.getItem(2).setVisible(false);
        }
       
        this.menuContainer = menu;      
		
		return super.onCreateOptionsMenu(menu);
		

	}
	
	@SuppressLint("SdCardPath") 
	public void sendMail(int pagenum)
	{
		// Saves the page's cached thumbnail as a PNG in tempstorage/Documents/Email on external
		// storage and offers it to a mail app through a chooser.
		Bitmap bitmap = mAgfaBitmapService.getBitmapFromThumbnailCache(pagenum);
		FileOutputStream fileoutputstream;
		File myPath;
		File sdCard = null;
		sdCard = Environment.getExternalStorageDirectory();
		System.out.println("PATH : " + sdCard);
		File direct = new File(sdCard.getAbsolutePath()+ "/tempstorage/Documents/Email");
		direct.mkdirs();
		String filename = "Page-"+mPageNum+".png";
		myPath = new File(direct, filename);
		try {
			fileoutputstream = new FileOutputStream(myPath);
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100,fileoutputstream);
			fileoutputstream.flush();
			fileoutputstream.close();
			String subject="Document";
			String message = "Please, see the attcahed document";
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(Intent.EXTRA_EMAIL, "email@email.com");
			emailIntent.setType("image/png");
		
			Uri URI = Uri.fromFile(myPath);
			emailIntent.putExtra(Intent.EXTRA_STREAM, URI);
			emailIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(Intent.createChooser(emailIntent, "Choose any Email:"));
		} catch (ActivityNotFoundException e) {
	        Toast.makeText(AgfaPDFActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
	    }
		catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	 
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	
		// Runs whenever the menu is prepared, so the picker, the bookmark glyph and any reload
		// pending after rotation are refreshed then.
		restoreActionbar(currentMuPDFIndex,menu);
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Notify the page picker of the current index
	 */	
	public void restoreActionbar(int indexTo , Menu menu) {

		notifyIndexChangedPicker(indexTo);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Any item choice acts as the framework's back.
		super.onBackPressed();
		return true;
	}
	
	// In a landscape pair the left page is mPageNum and the right one mPageNum + 1.
	public void toggleBookMarkLandScape(boolean leftPage)
	{
		groupToggle = false;
		if (leftPage == true)
		{
			toggleBookMark(editionKey, mPageNum);
		}
		else
		{
			toggleBookMark(editionKey, mPageNum+1);
		}
	}
	
	// If page is bookmarked set group selected
	public void toggleGroup( int pageNum )
	{
		// Either page of the pair being bookmarked sets the bookmarked glyph; this method never
		// sets the other glyph.
		if ( isBookMarked(this.editionKey, pageNum) == true || isBookMarked(this.editionKey, (mPageNum+1)) == true )
		{
			this.bookMarksBtnTextView.setText("a");
		}
	}
		
	/**
	 * Function to Toggle bookMark
	 * @param editionKey
	 * @param pageNum
	 */
	public void toggleBookMark(String editionKey, int pageNum)
	{
		// def. parameter is 1
		if (pageNum != 1)
		{			
			// In landscape an odd page other than 1 sets firstPage false; the next call then
			// checks the page after the one passed. Example: a call with 5 checks 5, then a call
			// with 6 checks 7 and resets firstPage.
			if ( (isLandscape) && (pageNum%2 != 0) )
			{
				firstPage = false;
			}
			else if (firstPage == false)
			{
				pageNum++;
				firstPage = true;
			}			
		}
		
		// Despite the method's name, it does not add or remove bookmarks; it only sets the
		// bookmark glyph for pageNum.
		try 
		{
			if ( isBookMarked(editionKey, pageNum) == true )
			{
				bookMarksBtnTextView.setText("a");
			}
			else
			{
				bookMarksBtnTextView.setText("b");
			}
		} 
		catch (Exception e)
		{
			// If the menu is not built yet, the glyph view is null and its NullPointerException
			// ends up here.
			e.printStackTrace();
		}
	}
	
	private void showWebviewInDialog()
	{
		 /**
		  * Create webview within new dialog.
		  */
	 		int editionsIndex = thumbnailDir.indexOf("editions");
	 		// The files root is the part of thumbnailDir before "editions", as in
	 		// launchBookMarklistWebView.
	 		String filesLocation = thumbnailDir.substring(0, editionsIndex);
		 
		 //Use two different layouts for smartphone and tablet
		 WebView webView;
		 // Opens the bookmark confirmation page in a dialog, full screen on phones and sized to
		 // the screen on tablets. MyWebViewClient feeds the page its data once loaded and handles
		 // its answer.
		 if (isSmartphone())
		 {
			 // Use full screen on smartphones.
			 webViewDialog = new Dialog(AgfaPDFActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			 webViewDialog.setContentView(R.layout.webviewconfirmationdialog);
			 webView = (WebView) webViewDialog.findViewById(R.id.wb_conwebview);
		 }
		 else
		 {
			 webViewDialog = new Dialog(AgfaPDFActivity.this);
			 webViewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			 webViewDialog.setContentView(R.layout.webviewdialog);
			 webView = (WebView) webViewDialog.findViewById(R.id.wb_webview);
		 }
 		
 		 webViewDialog.setCancelable(true);
 		 webView.setWebViewClient(new MyWebViewClient());
 		 webView.setScrollbarFadingEnabled(false);
 		 webView.setHorizontalScrollBarEnabled(false);
 		 webView.getSettings().setJavaScriptEnabled(true);
 		 webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
 		 webView.getSettings().setBuiltInZoomControls(false);
 		 webView.getSettings().setDomStorageEnabled(true);
 		 webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
 		 webView.getSettings().setAllowFileAccessFromFileURLs(true);
 		 String url = "edc.html"; 
 		 String bookMarkLocation = this.bmJsonDirLocation+"/bookmarks.json";

        getIntent().getStringExtra("filesLocation");
 	
 		// Unlike in launchBookMarklistWebView, the query values here are not URI-encoded; page is
 		// the one-based mPageNum.
 		webView.loadUrl("file:///android_asset/www/"+url+"?bookmarks="+bookMarkLocation+"&edition="+this.editionKey+"&path="+filesLocation+"&view=bookmark_confirm&page="+this.mPageNum);
 	
 		 // Example on a 10-inch tablet in landscape at 1280x800: 640 by 560 pixels.
 		 if (isSmartphone() == false)
		 {
			 int dialogWidth;
			 int dialogHeight;
			 if(isLandscape)
			 {
				 //Adjust the size of the dialogs to suit different tab size (7inch vs 10inch)
				 if (getTabletDiagonalSize() >=10)
				 {
					 dialogWidth = (int) (getResources().getDisplayMetrics().widthPixels*0.5);
					 dialogHeight = (int) (getResources().getDisplayMetrics().heightPixels*0.7);
				 }
				 else 
				 {
					dialogWidth = (int) (getResources().getDisplayMetrics().widthPixels*0.65);
					dialogHeight = (int) (getResources().getDisplayMetrics().heightPixels*0.96);
				 }
			 }
			 else
			 {
				 dialogWidth = (int) (getResources().getDisplayMetrics().widthPixels*0.95); 					 
				 dialogHeight = (int) (getResources().getDisplayMetrics().heightPixels*0.6);
			 }
	 		 webViewDialog.getWindow().setLayout(dialogWidth, dialogHeight);
		 }

 		 webViewDialog.show();
	}
	//Figure out screensize of tablet
	public int getTabletDiagonalSize()
	{
		
	    // Buckets the diagonal: above 9 inches gives 10, above 7 gives 7, anything else 0.
	    // Example: 1280x800 at 160 dpi is 8 by 5 inches, about 9.4 inches, so 10.
	    DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    
	 
	    int width = dm.widthPixels;
	    int height = dm.heightPixels;
	    float wi = (float) width / dm.xdpi;
	    float hi = (float) height / dm.ydpi;
	    double screenInches = Math.sqrt(wi * wi + hi * hi);
	    int tablet_diagonal_size = 0;
	    if (screenInches > 9)
	    {
	    	tablet_diagonal_size = 10;
	    }
	    else if (screenInches > 7)
	    {
	    	tablet_diagonal_size = 7;
	    }
	    else 
	    {
	    	tablet_diagonal_size = 0;
	    }
	    return tablet_diagonal_size;
	}
	// Percent-encodes a string byte by byte in the given charset. Control bytes, space, bytes from
	// 0x7f up and URL-unsafe ASCII become %XX; the rest stay. Example in UTF-8: "a b" gives
	// "a%20b" and "€" gives "%E2%82%AC".
	public static String stringByAddingPercentEscapesUsingEncoding(String input, String st)
            throws UnsupportedEncodingException
    {
        byte[] numArray = input.getBytes(st);
        StringBuilder builder = new StringBuilder(numArray.length);
        for (int b = 0; b < numArray.length; b++)
        {
            // convert signed byte to unsigned
            int ch;
            // Java bytes are signed; adding 256 maps -30 to 226 (0xE2).
            if (numArray[b] < 0)
                ch = numArray[b] + 256;
            else
                ch = numArray[b];

            // Escape control characters, space, non-ASCII bytes and URL-unsafe characters
            if (ch <= 0x20 || ch >= 0x7f || ch == '"' || ch == '%' || ch == '<' || ch == '>' || ch == ' ' || ch == '[' || ch == '\\'
                    || ch == ']' || ch == '^' || ch == '`' || ch == '{' || ch == '|' || ch == '}' || ch == 195 || ch == 132)
            {
                // Two uppercase hex digits, e.g. '%' (0x25) becomes "%25".
                builder.append(String.format("%%%02X", ch));
            }

            // Keep safe characters as they are
            else
            {
                builder.append((char)ch);
            }
        }
        return builder.toString();
    }
  
  // Builds the bookmark confirmation JSON for the current page (or page pair in landscape)
  public String writeBookMarkConfirmationJson(boolean isLandscape)
  {
	  // The first and the last index show alone in landscape, so they get a single entry.
	  int index[] = { mPageNum };
	  if(isLandscape && (currentMuPDFIndex!=0 && mPages-1!=currentMuPDFIndex)) {
		 index  = new int[]{ mPageNum, mPageNum + 1};
	  }
	  Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	  List<Bookmark> bookmarkList = new ArrayList<Bookmark>();
	  String jsonBookmarkList;
	  BookMarksConfirmation updatedBookMarks = new BookMarksConfirmation();
	 
	  for (int i = 0; i < index.length; i++) {
		  Bookmark bookmarks = new Bookmark(); 
		  // Thumbnail files are zero-based: page 3 points at bmThumbnail + "2.png".
		  String thumbNailFileLoc = bmThumbnail + String.valueOf( index[i]-1 ) + ".png";
		  bookmarks.setPage(index[i]);
		  if(isBookMarked(editionKey, index[i]))
		  {
			  bookmarks.setIsBookmarked(1);
		  }else{
			  bookmarks.setIsBookmarked(0);
		  }
		  String kioskHtmlTitle = Html.fromHtml(mAgfaPDFPagePickerAdapterTweaked.kioskTitle).toString();
		  // Line breaks become the two characters backslash and n, and double quotes get a
		  // backslash, before Gson serializes the value.
		  kioskHtmlTitle= (kioskHtmlTitle.replaceAll("(\\r|\\n|\\r\\n)+", "\\\\n")).replace("\"", "\\\"");
		  bookmarks.setThumbnail(thumbNailFileLoc);
		  bookmarks.setEditionName(mAgfaPDFPagePickerAdapterTweaked.editionName);
		  bookmarks.setKioskTitle(kioskHtmlTitle);
		  bookmarkList.add(bookmarks);
	  }
	  jsonBookmarkList = gson.toJson( updatedBookMarks.withBookmarks(bookmarkList));
	  return jsonBookmarkList;
  }
  
  // Builds and shows a vertical quick action menu: tabs from the edition's static_tabs, plus a
  // Bookmarks entry when the spec enables bookmarks. Action ids are list positions, and the click
  // handler looks entries up by that position.
  void showQuickAction(View v) {
	  
	  if( imprintActionsArr == null ) {
		  imprintActionsArr = new ArrayList<AgfaPDFActivity.ImprintAction>();
		  
		  String editionJSON = this.getIntent().getStringExtra("edition_json");
		  
		  try {
			  JSONObject jsonObj  = new JSONObject(editionJSON);
			  /**
			   *  Note if static_tabs is not available the following call throws an exception
			   */
			  JSONArray jsonArrStaticTabs = jsonObj.getJSONArray("static_tabs");
			  
			  // Tabs parsed before a failing entry stay in the list.
			  for (int i = 0; i < jsonArrStaticTabs.length(); i++) {
				  JSONObject imprintActionJSONObject = jsonArrStaticTabs.getJSONObject(i);
				  ImprintAction imprintAction = new ImprintAction();
				  imprintAction.tab_name = imprintActionJSONObject.getString("tab_name");
				  imprintAction.content = imprintActionJSONObject.getString("content");
				  imprintActionsArr.add(imprintAction);
			  }
		  } catch (JSONException e) {
			  e.printStackTrace();
		  }
		  // The Bookmarks entry is recognised later by its title, so a static tab with the same
		  // title also opens the list.
		  if(isBookMarks()) {
			  Log.v(TAG, "Show bookmarks menu item: ");
			  ImprintAction imprintAction = new ImprintAction();
			  imprintAction.tab_name = getString(R.string.Bookmarks);
			  imprintAction.content = "";
			  imprintActionsArr.add(imprintAction);
		  }
	  }
	  
	  // A new menu is built on each call from the cached list.
	  mQuickAction = new QuickAction(this, QuickAction.VERTICAL);
	  
	  for( int i=0; i<imprintActionsArr.size(); i++)
	  {	
		  ImprintAction imprintAction = imprintActionsArr.get(i); 
		  ActionItem actionItem = new ActionItem(i, imprintAction.tab_name, null);
		  mQuickAction.addActionItem(actionItem);	  
	  }

	  mQuickAction.show(v);
	  /**
	   * Click listener for the menu items: opens the bookmarks list or
	   * shows the imprint page in a dialog
	   */
	  mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
		  
		  @Override
		  public void onItemClick(QuickAction source, int pos, int actionId) {
			  ImprintAction imprintAction = imprintActionsArr.get(pos);
			  
			  if( imprintAction.tab_name.equals(getString(R.string.Bookmarks) )) {
				  launchBookMarklistWebView();
			  } else {
				  showImprintDialog(imprintAction.tab_name, imprintAction.content);
			  }
			  
		  }});
	
	}
  
  // Only on API 11 and up: shows a tab's HTML in a web dialog. Title and content go to the page as
  // one JSON object, URI-encoded into the content parameter.
  void showImprintDialog(String headerText, String htmlContent) {
		
	  	if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			WebView webview;
	  		if( isSmartphone() ) {
				 infoWebViewDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
				 infoWebViewDialog.setContentView(R.layout.webviewconfirmationdialog);
				 webview = (WebView) infoWebViewDialog.findViewById(R.id.wb_conwebview);
	        } else {
	        	infoWebViewDialog = new Dialog(this);
	        	infoWebViewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        	infoWebViewDialog.setContentView(R.layout.custom_impressum_dialog);
	        	webview = (WebView) infoWebViewDialog.findViewById(R.id.custom_webview);
	        }
	        
	        infoWebViewDialog.setCancelable(true);
	        webview.setWebViewClient(new InfoWebViewClient());
	        
	        webview.setScrollbarFadingEnabled(false);
	        webview.setHorizontalScrollBarEnabled(false); 
	        
	        webview.getSettings().setJavaScriptEnabled(true);
	        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);        
	        webview.getSettings().setBuiltInZoomControls(false);
	        webview.getSettings().setDomStorageEnabled(true);
	        webview.getSettings().setAllowUniversalAccessFromFileURLs(true);
	        webview.getSettings().setAllowFileAccessFromFileURLs(true);
	       
	        // Kept so onSaveInstanceState can reopen the dialog after rotation.
	        dialogheader = headerText;
	        dialogcontent = htmlContent;
	    	JSONObject json = new JSONObject();
	    	try {
				json.put("titleKey", headerText);
				json.put("contentKey", htmlContent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String content = Uri.encode(json.toString());
			webview.loadUrl("file:///android_asset/www/edc.html?view=dialog&content="+content);
	    
	        // Tablet sizes, e.g. portrait 800x1280 gives 560 by 768.
	        if( !isSmartphone() ) {
		        int width, height;
		        if( isLandscape ) {
					// if it is tab landscape
					width  = (int) (getResources().getDisplayMetrics().widthPixels * 0.5);
					height = (int) (getResources().getDisplayMetrics().heightPixels * 0.90);
				} else {
					// if it is tab portrait
					width  = (int) (getResources().getDisplayMetrics().widthPixels * 0.7);
					height = (int) (getResources().getDisplayMetrics().heightPixels * 0.60);
				}
				
				infoWebViewDialog.getWindow().setLayout(width, height);
	        }
	        
	        infoWebViewDialog.show();
	  	}
  }
  /**
   * Starts the internal browser activity for the given url
   * @param url
   */
  public void invokeInternalBrowser(String url) {
	  		// Starts InternalBrowserActivity with the URL, forwarding the "options" extra when it
	  		// is non-empty.
	  		Intent intent = new Intent(getBaseContext(), InternalBrowserActivity.class);
	  	 	intent.putExtra("URL", url);
	  	 	String opts = this.getIntent().getStringExtra("options");
	  	 	if(opts != null && opts.length()>0)
	  	 		intent.putExtra("options", opts);
	  	 	startActivity(intent);
  }
    // A page is bookmarked when mPagesMap has the key edition id + page number.
    boolean isBookMarked(String editionId, int pageNumber)
    {
    	boolean flag = false;
    	if(mPagesMap.containsKey( editionId + String.valueOf(pageNumber))){
    		flag = true;
    	}else{
    		flag = false;
    	}
    	return flag;
    }
    
   
    // Adds a Page to the edition's list and to mPagesMap. It does not check for duplicates;
    // callers check isBookMarked first.
    void addBookMark(String editionId, int pageNumber,String thumbNailLoc, String editionName, String kioskHtmlTitle)
    { 
    	Page newPage = new Page();
    	// Thumbnail files are zero-based, so page 1 points at "0.png".
    	String thumbNailFileLoc = thumbNailLoc + String.valueOf(pageNumber -1 ) + ".png";
    	String pageNum = String.valueOf(pageNumber);
    	String pageId = editionId + pageNum;
    	
    	if( mEditionPageMap.containsKey(editionId)) {
    		List<Page> updatePages  = mEditionPageMap.get(editionId);
    		
    		newPage.setPage(pageNumber);
    		newPage.setThumbnail(thumbNailFileLoc);
    		newPage.setEditionName(editionName);
    		newPage.setKioskTitle(kioskHtmlTitle);
    		updatePages.add(newPage);
    		mPagesMap.put(pageId, newPage);
    		mEditionPageMap.put(editionId, updatePages);
    	}else{
    		Edition newEdition = new Edition();
    		newEdition.setId(editionId);
    		
			newPage.setPage(pageNumber);
			newPage.setThumbnail(thumbNailFileLoc);
			newPage.setEditionName(editionName);
			newPage.setKioskTitle(kioskHtmlTitle);
    		List<Page> updatePages  = new ArrayList<Page>();
    		updatePages.add(newPage);
    		newEdition.setPages(updatePages);
    		mPagesMap.put(pageId, newPage);
    		mEditionPageMap.put(editionId, updatePages);
    	}
    	// Refreshes the glyph only.
    	toggleBookMark(editionId, pageNumber);
    }
    	
    // Removes each of the edition's pages from mPagesMap, then the edition itself.
    void deleteAllBookMark(String editionId)
    { 
    	if( mEditionPageMap.containsKey(editionId)) {
    		List<Page> updatePages  = mEditionPageMap.get(editionId);
    		for(Page page: updatePages) {
    			String pageId = editionId + String.valueOf(page.getPage());
        		mPagesMap.remove(pageId);
        		toggleBookMark(editionId, page.getPage());
        	}
    	}
		mEditionPageMap.remove(editionId);
    }
    
    // Removes the first Page with this number from the edition's list, and its mPagesMap entry.
    void deleteBookMark(String editionId,int pageNumber)
    { 
    	String pageId = editionId +  String. valueOf(pageNumber);
    	if( mEditionPageMap.containsKey(editionId)) {
    		List<Page> updatePages  = mEditionPageMap.get(editionId);
    		for(Page page: updatePages) {
    			if( page.getPage()==(pageNumber)) { 
    				updatePages.remove(page);
    				if(updatePages.isEmpty()) {
    					mEditionPageMap.remove(editionId);
    				}
    				// Leaving the loop right after remove avoids using the list's iterator after a
    				// change, which would throw ConcurrentModificationException.
    				break;
    			} 
    		}
    		mPagesMap.remove(pageId);
        	mEditionPageMap.put(editionId, updatePages);
        	toggleBookMark(editionId, pageNumber);
    	}		
    }
    
    // Loads bookmarks.json and puts its editions and pages into the maps. Entries already in the
    // maps and absent from the file stay. A missing or unreadable file is printed and leaves the
    // maps as they were.
    void readBookMarkJson()
    {	
    	File mediaStorageDir = new File(bmJsonDirLocation);
    	Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    	
    	try {
			FileInputStream fos = new FileInputStream( new File(mediaStorageDir,"bookmarks.json") );
			BufferedReader br  = new BufferedReader(new InputStreamReader(fos));
			 //converting json to java object
			mbookMarks = gson.fromJson(br, BookMarks.class);
			// Gson returns null for an empty file.
			if( mbookMarks != null ) {
				 System.out.println("Edition: "+mbookMarks.getEditions());
				 List<Edition> listOfEditions = mbookMarks.getEditions();
				 for (Edition edition : listOfEditions) {
	   				mEditionPageMap.put(edition.getId(), edition.getPages());
	   				for (Page page: edition.getPages()) {
	   					String pageId = edition.getId() + String.valueOf(page.getPage());
	   					mPagesMap.put(pageId, page);
	   					System.out.println(pageId);
	   				}
	   			}  	
			}
		} catch (IOException e) {
			e.printStackTrace();
		}    	
    }
    
    
    // Rewrites bookmarks.json from mEditionPageMap, pretty-printed, creating the folder when
    // needed. A write error is only logged.
    void writeBookMarkJson()
    {   
    	Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    	List<Edition> updateEditions = new ArrayList<Edition>();
    	BookMarks updatedBookMarks = new BookMarks();
    	
    	for( Map.Entry<String,List<Page>> entry: mEditionPageMap.entrySet()){
    		Edition updatedEdition = new Edition();
    		updatedEdition.setId(entry.getKey());
    		updatedEdition.setPages(entry.getValue());
    		updateEditions.add(updatedEdition );
    	}
    	String bookMarkJSON = gson.toJson( updatedBookMarks.withEditions(updateEditions));

    	File mediaStorageDir = new File(bmJsonDirLocation);
    	if(mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {
     			File file;
    		 		
     			try	{
					file = new File(mediaStorageDir,"bookmarks.json");
					FileOutputStream fos = new FileOutputStream(file);			
					// getBytes() encodes with the platform default charset.
					fos.write( bookMarkJSON.getBytes() );
					fos.close();
				} catch (IOException e) { 
					Log.e("Exception", "File write failed: " + e.toString());
				} 
     	}
    	return;
    }
    
    // Reads the spec's enableBookmarks on every call. JSONObject.getString turns a boolean true
    // into "true" and the number 1 into "1", so both forms enable bookmarks; a missing key gives
    // false.
    boolean isBookMarks() {
      	
    	boolean enableBookMarks = false;
    	String pdfJSON = this.getIntent().getStringExtra("pdf_json_spec");
		try {
			JSONObject jsonObject = new JSONObject(pdfJSON);
			String bookmarks = jsonObject.getString("enableBookmarks");
			Log.v(TAG, "enableBookmarks flag: " +bookmarks);
			if( bookmarks.equals("true") || bookmarks.equals("1") ) {
				enableBookMarks = true ;
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		Log.v(TAG, "enableBookmarks flag: " +enableBookMarks);
		return enableBookMarks;
    }
    
    /**
     * Returns false when the edition JSON cannot be parsed or has no
     * static_tabs array, true otherwise
     * @return
     */
    boolean hasMenuItems() {
    	// True unless the JSON fails to parse or lacks a static_tabs array; isNull(0) does not
    	// throw on an empty array, so an empty list still counts.
    	boolean hasItems = true; 
    	
    	String editionJSON = this.getIntent().getStringExtra("edition_json");
    	
    	try {
			new JSONObject(editionJSON).getJSONArray("static_tabs").isNull(0);
		} catch (JSONException e) {
			hasItems = false;
		}
    	
    	return hasItems;
    }

	// Finishes setup once the service is bound, in three steps. onPreExecute, on the UI thread,
	// hands the core to the service and starts loading bitmaps around the current index.
	// doInBackground parses the spec, builds the adapters, derives the storage paths and loads
	// bookmarks. onPostExecute styles the bars and the TOC, adds the TOC footers and syncs all
	// controls to the current index.
	void startAsyncInitialization()
    {
		new AsyncTask<Void, Void, Void>()
        {
			@Override
			protected void onPreExecute()
            {
				long onPreEx1 = SystemClock.uptimeMillis();
				// The core must be set before the load call, which renders from it.
				mAgfaBitmapService.setMuPDFCore(core);
				mAgfaBitmapService.loadBitmapsOnCurrentIndex(currentMuPDFIndex,
                        mParentWidth, mParentHeight, 1.0f, isLandscape, 0, true);
				// A restored activity skips the loading dialog.
				if (!removeStartupProgressDialog)
				{
					mProgressDialog = new ProgressDialog(AgfaPDFActivity.this);
					mProgressDialog.setIndeterminate(true);
					mProgressDialog.setMessage(getString(R.string.LOADING));
					mProgressDialog.show();
				}
				long onPreEx2 = SystemClock.uptimeMillis();
				Log.v(TAG, "execution, onPreExe: "+(onPreEx2 - onPreEx1)+" ms");
			}

			@Override
			protected Void doInBackground(Void... params)
            {
				long dIB1 = SystemClock.uptimeMillis();

				String stringJSON = getIntent().getStringExtra("pdf_json_spec");

				// Without a spec no colors or sections are parsed; pdfSections stays null and the
				// TOC has no rows.
				if( stringJSON != null ) {
					try
                    {
						parseJSONData(stringJSON);
					}
					catch( JSONException e )
					{
						e.printStackTrace();
					}
				}

				edcPlusPlusHTMLFiles = getIntent().getStringArrayListExtra("edc_html_files");
				mAgfaBitmapService.setPickerImageConstraints(mImageWidth, mImageHeight);

				int pageWidth = root.getWidth();
				int pageHeight = root.getHeight();
				
				mAgfaPDFPagePickerAdapterTweaked = new AgfaPDFPagePickerAdapterTweaked(AgfaPDFActivity.this,
						mPages, isLandscape);
				// parse json into the picker adapter
				try
				{
					mAgfaPDFPagePickerAdapterTweaked.parseJSONFromString(stringJSON);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

				mAgfaBitmapService.setPageViewerUIListener(mAgfaPDFPageViewer);
				mAgfaPDFPageViewer.setAgfaBitmapService(mAgfaBitmapService);
				mAgfaBitmapService.setMiniBitmapUIListener(mAgfaPDFPagePickerTweaked);
				mAgfaPDFPagePickerTweaked.setAgfaBitmapService(mAgfaBitmapService);

				mAgfaPDFPageViewer.setLinkInfos(core);
				// Example for the data string /x/files/editions/e1/paper.pdf: editionKey
				// "editions/e1/paper.pdf", pdfDirLocation "/x/files/editions/e1",
				// bmJsonDirLocation "/x/files/editions/bookmark", thumbnailDir
				// "/x/files/editions/e1/thumbnails", bmThumbnail "editions/e1/thumbnails/". A
				// location without "editions" makes indexOf -1 and substring throw.
				String pdfFileNameLocation = getIntent().getData().toString();
				int editionsIndex = pdfFileNameLocation.indexOf("editions");
				editionKey = pdfFileNameLocation.substring(editionsIndex, pdfFileNameLocation.length());
                pdfFileNameLocation.substring(0, editionsIndex);
				int lastIndexOf = pdfFileNameLocation.lastIndexOf("/");
				String pdfDirLocation = pdfFileNameLocation.substring(0, lastIndexOf);
				// Bookmarks sit in one folder under editions, shared by every edition.
				bmJsonDirLocation = pdfFileNameLocation.substring(0, editionsIndex + "editions".length()) + "/bookmark";
				String pdfDirLocationThumbnails = pdfDirLocation + "/" + "thumbnails";
				thumbnailDir = pdfDirLocationThumbnails;
				// Valid because thumbnailDir starts with the same prefix as the document location,
				// so editionsIndex points at the same place.
				bmThumbnail = thumbnailDir.substring(editionsIndex, thumbnailDir.length()) + "/";

				// Needs bmJsonDirLocation from just above.
				readBookMarkJson();

				mAgfaBitmapService.setThumbnailCacheLocation(pdfDirLocationThumbnails);

				mAgfaPDFPagePickerTweaked.setAdapter(mAgfaPDFPagePickerAdapterTweaked);
				mAgfaPDFPagePickerTweaked.getLayoutParams().height = mThumbnailHeight;

				mAgfaPDFPageViewerAdapter = new AgfaPDFPageViewerAdapterTweaked(AgfaPDFActivity.this,
						mPages, pageWidth, pageHeight, isLandscape);

				mAgfaPDFPageViewer.setAdapter(mAgfaPDFPageViewerAdapter);

                long dIB2 = SystemClock.uptimeMillis();

				Log.v(TAG, "execution on doInBG: "+(dIB2 - dIB1)+" ms");
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
            {
				long onPostExe = SystemClock.uptimeMillis();
				mAgfaPDFPageViewer.requestLayout();
				mAgfaPDFPagePickerTweaked.requestLayout();
				mAgfaEdgeEffectOverlay.setThumbnailPickerHeight(mAgfaPDFPagePickerTweaked.getHeight());
				// A spacer as tall as the thumbnail button, added as a TOC footer below.
				View footer = new View(AgfaPDFActivity.this);
				footer.setBackgroundColor(Color.WHITE);
				footer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        imageButtonThumbnails.getHeight()));

                LayoutInflater inflateIt = LayoutInflater.from(AgfaPDFActivity.this);
                View header = inflateIt.inflate(R.layout.toc_edc_header, null);
                View bmfooter = inflateIt.inflate(R.layout.toc_edc_bookmark_footer, null);
				View tocFooterBlank = inflateIt.inflate(R.layout.toc_blankview, null);

				// apply customized colors
                if(isCustomizedColor){
                    View topFooter = header.findViewById(R.id.toc_edc_header_top_footer);
					topFooter.setBackgroundColor(sectionTopHeaderColor);
					imageButtonList.setBackgroundColor(primaryColor);
					imageButtonListTextView.setBackgroundColor(primaryColor);
					imageButtonListTextView.setTextColor(iconColor);
					imageButtonThumbnails.setBackgroundColor(primaryColor);
					imageButtonThumbnailsTextView.setBackgroundColor(primaryColor);
					imageButtonThumbnailsTextView.setTextColor(iconColor);
					searchViewBtnTextView.setTextColor(searchIconColor);
					// The search plate is looked up by its framework id name.
					int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
					searchView.findViewById(searchPlateId).setBackgroundColor(searchBoxColor);
					homeBtnTextView.setTextColor(iconColor);
					bookMarksBtnTextView.setTextColor(iconColor);
					actionBarMenuBtnTextView.setTextColor(iconColor);
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
                        deprecatedEDCPlusPlusBar.setBackgroundColor(primaryColor);
                    }else{
                        actionBar.show();
                    }
				}

                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && !isCustomizedColor){
                    actionBar.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
                    actionBar.show();
                }

                //customize everything except top footer
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB){
						// On API 12 and up this replaces the black bar set just above with
						// primaryColor.
						actionBar.setBackgroundDrawable(new ColorDrawable(primaryColor));
						actionBar.show();
						View sl = header.findViewById(R.id.toc_edc_header_section_label);
						sl.setBackgroundColor(sectionNavTableHeaderColor);
						footer.setBackgroundColor(tertiaryColor);
						View bottomFooter = bmfooter.findViewById(R.id.toc_edc_footer_section_label);
						bottomFooter.setBackgroundColor(sectionNavTableHeaderColor);
						// Pressed shows tocBackgroundActive, otherwise the nav header color.
						bottomFooter.setBackground(makeFooterBookmarkSelector(tocBackgroundActive));
						View bottomFooterBlank = tocFooterBlank.findViewById(R.id.toc_edc_footer_section_blank);
						bottomFooterBlank.setBackgroundColor(sectionListBackgroundColor);
				}

				TextView textView1 = (TextView) findViewById(R.id.toc_edc_header_text_1);
				textView1.setTextColor(sectionTopHeaderTextColor);

				TextView textView2L = (TextView) findViewById(R.id.toc_header_text_2_left);
				textView2L.setTextColor(sectionNavTableHeaderTextColor);

				footerBookmarkIconTextView = (TextView) bmfooter.findViewById(R.id.toc_footer_bookmark_icon_textview);
				footerBookmarkIconTextView.setTypeface(face);
				if(isBookMarks()){
					footerBookmarkIconTextView.setText("a");
				}else{
					footerBookmarkIconTextView.setText("b");
				}
				footerBookmarkIconTextView.setTextSize(30);
				footerBookmarkIconTextView.setTextColor(sectionBookmarkIconColor);

				TextView textView2R = (TextView) findViewById(R.id.toc_header_text_2_right);
				textView2R.setTextColor(sectionNavTableHeaderTextColor);

				AgfaStaticConvenience.setTextViewFontBold(textView1);
				AgfaStaticConvenience.setTextViewFontBold(textView2L);
				AgfaStaticConvenience.setTextViewFontBold(textView2R);

				View topFooterOldVersions = findViewById(R.id.toc_edc_header_top_footer);
				topFooterOldVersions.setBackgroundColor(sectionTopHeaderColor);

				View sectionLabelOldVersion = findViewById(R.id.toc_edc_header_section_label);
				sectionLabelOldVersion.setBackgroundColor(sectionNavTableHeaderColor);

				LinearLayout.LayoutParams param;
				// The dummy view takes a share of the row only in landscape.
				if (isLandscape) {
					param = new LinearLayout.LayoutParams(0, 0, 1.0f);
				}
				else {
					param = new LinearLayout.LayoutParams(0, 0, 0.0f);
				}

				View sampleid = findViewById(R.id.sampleViewId);
				sampleid.setLayoutParams(param);

				mTOCPos = mapMuPDFIndexToSectionIndex(currentMuPDFIndex);
				// Footers are added before setAdapter; older Android versions refuse addFooterView
				// once an adapter is set.
				if(isBookMarks())
				{
					tableOfContents.addFooterView(bmfooter);
				}
				tableOfContents.addFooterView(footer);
				tableOfContents.addFooterView(tocFooterBlank);
				tableOfContents.setAdapter(new TOCAdapter(AgfaPDFActivity.this, 0));
				tableOfContents.setBackgroundColor(sectionListSeparatorColor);
				tableOfContents.requestLayout();

				// Caps the TOC at three quarters of the root height when it is taller than three
				// quarters of the screen; for a 1920-pixel screen the limit is 1440.
				if(tableOfContents.getHeight() > mParentHeight*3/4){
					RelativeLayout.LayoutParams tOCLayoutParams = (RelativeLayout.LayoutParams) tableOfContents.getLayoutParams();
					tOCLayoutParams.height = root.getHeight()*3/4;
					tableOfContents.setLayoutParams(tOCLayoutParams);
				}

				// Starts the timed fade of the buttons.
				buttonControlsFadeOutIfNeeded(false, false);

				if (mProgressDialog != null)
				{
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}

				mAgfaEdgeEffectOverlay.bringToFront();

				FrameLayout rootFrame = (FrameLayout) findViewById(R.id.agfapdfactivity_root_root);

				// Forces a redraw and relayout of every child of the root frame.
				for (int i=0;i<rootFrame.getChildCount(); i++)
				{
					View v = rootFrame.getChildAt(i);
					Log.v(TAG, "v: "+v.getClass());
					v.invalidate();
					v.requestLayout();
				}

                // The PICKER source moves the page viewer, the picker and the TOC to the current
                // index and runs any reload pending after rotation.
                notifyIndexChanged(currentMuPDFIndex, NOTIFYINDEXCHANGED_PICKER);

				mAgfaPDFPageViewer.setBackgroundColor(secondaryColor);
				imageButtonList.setBackgroundColor(primaryColor);
				imageButtonListTextView.setBackgroundColor(primaryColor);
				imageButtonThumbnails.setBackgroundColor(primaryColor);
				imageButtonThumbnailsTextView.setBackgroundColor(primaryColor);

				// Returns false so the click still reaches the view's click listener.
				View.OnTouchListener onTouchListener = new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							v.setBackgroundColor(primaryColor);
						}
						else if (MotionEvent.ACTION_UP == event.getAction()) {
							v.setBackgroundColor(primaryColor);
						}
						return false;
					}
				};
				imageButtonList.setOnTouchListener(onTouchListener);
				imageButtonListTextView.setOnTouchListener(onTouchListener);
				imageButtonThumbnails.setOnTouchListener(onTouchListener);
				imageButtonThumbnailsTextView.setOnTouchListener(onTouchListener);

				long onPostExe2 = SystemClock.uptimeMillis();

				Log.d(TAG, "Execution onPostExecute end: "+(onPostExe2 - onPostExe)+" ms");

                // On API 11 and up the bar stays hidden while a browser or imprint fragment is
                // open; below that a saved search runs again.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                    hideActionBarIfAnyFragmentVisible();
                }else{
                    onPostRestoreInstanceStateDeprecated();
                }
			}

		}.execute(new Void[]{ null, null, null });
	}


	public void homeBtnHandler(View v) {
		super.onBackPressed();
	}
	// Shows the bars and slides the thumbnail picker in or out with the button row riding on top;
	// a TOC on screen slides out.
	public void toggleThumbnailPicker(View view) {


		// Any running animation is cancelled first; with none, getAnimation returns null and the
		// resulting exception is caught and printed.
		linearLayoutImagePickers.clearAnimation();
		try {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				deprecatedEDCPlusPlusBar.getAnimation().cancel();
			}


		} catch(Exception e) {
			e.printStackTrace();
		}
		try{
			linearLayoutImagePickers.getAnimation().cancel();

		} catch(Exception e) {
			e.printStackTrace();
		}
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			deprecatedEDCPlusPlusBar.setVisibility(View.VISIBLE);
		} else {
			getActionBar().show();
		}



		linearLayoutImagePickers.setVisibility(View.VISIBLE);

		// slideUpDownFromToBottom picks the direction from the picker's visibility.
		slideUpDownFromToBottom(mAgfaPDFPagePickerTweaked,linearLayoutImagePickers,true);
		if (isLandscape) {
			if(tableOfContentsLL.getVisibility()==View.VISIBLE){			
				slideUpDownFromToBottom(tableOfContentsLL,null,false);
			}
		} else {
			if(tableOfContentsLL.getVisibility()==View.VISIBLE){			
				slideUpDownFromToBottom(tableOfContentsLL,null,false);
			}
		}




	}

	// Slides the TOC in or out. When the picker is showing it slides out as well and the action
	// bar hides; otherwise the bar shows.
	public void toggleTOCPicker(View view) {
		try {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				deprecatedEDCPlusPlusBar.getAnimation().cancel();
			}

			linearLayoutImagePickers.getAnimation().cancel();

		} catch(Exception e) {
			e.printStackTrace();
		}
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			deprecatedEDCPlusPlusBar.setVisibility(View.VISIBLE);
		}
		linearLayoutImagePickers.setVisibility(View.VISIBLE);


		if (isLandscape) {
			slideUpDownFromToBottom(tableOfContentsLL, null, true);		
		} else {
			slideUpDownFromToBottom(tableOfContentsLL, null, true);		
		}

		if(View.VISIBLE==mAgfaPDFPagePickerTweaked.getVisibility()){
			slideUpDownFromToBottom(mAgfaPDFPagePickerTweaked, linearLayoutImagePickers, false);	
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				getActionBar().hide();
			}
		} else {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				getActionBar().show();
			}
		}

	}



	// A phone here is any screen size class below LARGE. As a side effect it also stores the
	// action bar height.
	public boolean isSmartphone() {
		heightActionbar = actionBar.getHeight();
		return (((this.getResources().getConfiguration().screenLayout 
				& Configuration.SCREENLAYOUT_SIZE_MASK) 
				< Configuration.SCREENLAYOUT_SIZE_LARGE));
	}

	// Same test against XLARGE, so a LARGE tablet also counts.
	public boolean isSmartphoneTenInch() {
		heightActionbar = actionBar.getHeight();
		return (((this.getResources().getConfiguration().screenLayout 
				& Configuration.SCREENLAYOUT_SIZE_MASK) 
				< Configuration.SCREENLAYOUT_SIZE_XLARGE));
	}

	// True only for a screen exactly 1024 wide and at most 600 high, or the reverse.
	public boolean isSmartphoneBig() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight();
		return ((width == 1024 && height <= 600) || (width <= 600 && height == 1024));
	}

	// True for a screen 1280 wide and under 805 high, or over 1230 high and under 805 wide.
	public boolean is1200X800Tablet() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight();
		return ((width == 1280 && height < 805) || (height > 1230 && width< 805));
	}





	// Slides the panel in if it is INVISIBLE on entry, otherwise out, over 650 ms. The rider, if
	// given, moves along with it. Visibility is read before the panel is forced VISIBLE so the
	// direction is known.
	void slideUpDownFromToBottom(final View panel, final View rider, final boolean canClose) {

		// Snapshot at entry; the end listeners use it so that a full hide requested for this slide
		// is not followed by a fade.
		final boolean shutoffButtonFadeOut = setInvisibilityToButtons;

		LinearInterpolator linearInterpolator = new LinearInterpolator();

		panel.clearAnimation();

		int sY = 0;
		int dY = 0;

		final int heightLayoutParams;

		int tocHeight = panel.getHeight();

		// The picker always uses its fixed strip height; other panels use their measured height.
		if (mAgfaPDFPagePickerTweaked == panel) {
			heightLayoutParams=mThumbnailHeight;
		} else {
			Display display = getWindowManager().getDefaultDisplay();
			// Example: display height 1920, bar 168 and a TOC of 1800 pixels: 1800 > 1752, so the
			// panel becomes 1632 high, once after each onStart.
			if (heightActionbar == 0) { // not measured yet
				heightActionbar = actionBar.getHeight();
			}

			if (needAdjust && (tocHeight > (display.getHeight() - heightActionbar))) {
				heightLayoutParams = panel.getHeight()- heightActionbar;
				needAdjust = false;
			} else {
				heightLayoutParams = panel.getHeight();
			}
		}

		final int visibility = panel.getVisibility();
		panel.setVisibility(View.VISIBLE);

		// The panel must sit in a RelativeLayout; its params are pinned to the parent bottom at
		// the height found above.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) panel.getLayoutParams();
		lp.height = heightLayoutParams;
		lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
		panel.setLayoutParams(lp);

		// A slide in runs from h below to 0, a slide out from 0 to h; with the 340-pixel strip, in
		// goes from 340 to 0.
		if (View.INVISIBLE == visibility) {
			sY = heightLayoutParams;
		} else {
			dY = heightLayoutParams;
		}
		TranslateAnimation slide = new TranslateAnimation(0.0f, 0.0f, sY, dY);
		slide.setInterpolator(linearInterpolator);
		slide.initialize(panel.getWidth(), panel.getHeight(), root.getWidth(), root.getHeight());
		slide.setDuration(650);




		// height applied once the slide-in has finished
		final int finalHeight = heightActual != 0 ? heightActual : heightLayoutParams;
		Animation.AnimationListener animationListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animation.setAnimationListener(null);
				// After a slide in, the params are rebuilt: the picker at the bottom, the TOC at
				// the bottom to the left of the centered dummy view.
				if (View.INVISIBLE == visibility) {
					panel.setVisibility(View.VISIBLE);
					if (panel == mAgfaPDFPagePickerTweaked) {
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT, finalHeight);
						lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);

						panel.setLayoutParams(lp);
					} else if (panel == tableOfContentsLL) {
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT, finalHeight);
						lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
						lp.addRule(RelativeLayout.LEFT_OF, centeredDummyView.getId());
						panel.setLayoutParams(lp);
					}

					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						getActionBar().show();
					}
				} else {
					// After a slide out the panel hides and, unless this slide was meant to hide
					// everything, a fade of the buttons starts. Below Lollipop a picker slide ends
					// here after resetting the click listener.
					panel.setVisibility(View.INVISIBLE);

					if(!shutoffButtonFadeOut){
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							if (panel == mAgfaPDFPagePickerTweaked) {
								if (rider == null) {
									buttonControlsFadeOutIfNeeded(true, false);
								} else {
									buttonControlsFadeOutIfNeeded(true, false, true, false);
								}

							}

						}  else {

							if (panel == mAgfaPDFPagePickerTweaked) {
								if (rider == null) {
									buttonControlsFadeOutIfNeeded(true, false);
								} else {
									buttonControlsFadeOutIfNeeded(true, true, true, false);
								}
								clickListener.reset();
								return;
							}

						}
					}
				}

				if(setInvisibilityToButtons){		
					setInvisibilityToButtons = false;
					mAgfaPDFPagePickerTweaked.setVisibility(View.INVISIBLE);
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						deprecatedEDCPlusPlusBar.setVisibility(View.INVISIBLE);
					} else {
						getActionBar().hide();
					}

					linearLayoutImagePickers.setVisibility(View.INVISIBLE);

					if (isLandscape) {
						tableOfContentsLL.setVisibility(View.INVISIBLE);				
					} else {
						tableOfContentsLL.setVisibility(View.INVISIBLE);				
					}
				} else {
					if(!shutoffButtonFadeOut){
						if (rider == null) {
							buttonControlsFadeOutIfNeeded(false, false);
						} else {
							buttonControlsFadeOutIfNeeded(true, false, false, false);
						}
					}
					clickListener.reset();
				}

			}
		};
		slide.setAnimationListener(animationListener);

		// When sliding in, the rider moves from 0 up by the panel height so it rides on top of it.
		// When sliding out, it reuses the 0-to-height offsets of the panel.
		if (rider != null) {
			if (View.INVISIBLE == visibility) {
				sY = 0;
				dY = -heightLayoutParams;
			}
			TranslateAnimation right = new TranslateAnimation(0.0f, 0.0f, sY, dY);
			right.setInterpolator(linearInterpolator);
			right.initialize(rider.getWidth(), rider.getHeight(), root.getWidth(),root.getHeight());
			right.setDuration(650);
			// Keeps the rider at its end offset until onAnimationEnd replaces its layout params.
			right.setFillAfter(true);
			rider.clearAnimation();
			rider.setVisibility(View.INVISIBLE);



			Animation.AnimationListener animationListenerRight = new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
					Log.v(TAG, "onAnimationRepeat");
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					animation.setAnimationListener(null);
					rider.setVisibility(View.VISIBLE);
					rider.clearAnimation();
					// After sliding in, the rider is anchored above the panel. After sliding out, it
					// returns to the parent bottom.
					if (View.INVISIBLE == visibility) {
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						lp.addRule(RelativeLayout.ABOVE, panel.getId());
						lp.addRule(RelativeLayout.CENTER_IN_PARENT, 1);

						rider.setLayoutParams(lp);
					} else {
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
						lp.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
						rider.setLayoutParams(lp);
					}

					// Both end listeners can reach this; the first clears the flag, and the other,
					// going by the snapshot taken at entry, starts no fade.
					if(setInvisibilityToButtons){		
						setInvisibilityToButtons = false;
						mAgfaPDFPagePickerTweaked.setVisibility(View.INVISIBLE);
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
							deprecatedEDCPlusPlusBar.setVisibility(View.INVISIBLE);
						} else {
							getActionBar().hide();
						}

						linearLayoutImagePickers.setVisibility(View.INVISIBLE);

						if (isLandscape) {
							tableOfContentsLL.setVisibility(View.INVISIBLE);				
						} else {
							tableOfContentsLL.setVisibility(View.INVISIBLE);				
						}
					} else if(!shutoffButtonFadeOut){
						buttonControlsFadeOutIfNeeded(false, true, false, false);
					}
				}
			};
			right.setAnimationListener(animationListenerRight);
			rider.setAnimation(right);
		}
		// setAnimation starts the animation on the next draw, so the panel and the rider move
		// together.
		panel.setAnimation(slide);


	}


	// Fades both button sets.
	public void buttonControlsFadeOutIfNeeded(boolean autoPagePickerInvisible, boolean autoTOCInvisible) {
		buttonControlsFadeOutIfNeeded(true, true, autoPagePickerInvisible, autoTOCInvisible);
	}

	// Acts only when the picker is hidden or assumed hidden and the TOC (the list in portrait, its
	// container in landscape) is hidden or assumed hidden; otherwise nothing fades.
	public void buttonControlsFadeOutIfNeeded(final boolean imgBtnFadeOut, final boolean imgPickersFadeOut, final boolean autoPagePickerInvisible, final boolean autoTOCInvisible) {

		if (((mAgfaPDFPagePickerTweaked.getVisibility() == View.INVISIBLE) || autoPagePickerInvisible) && (((!isLandscape && (tableOfContents.getVisibility() == View.INVISIBLE)) 
				|| (isLandscape && (tableOfContentsLL.getVisibility() == View.INVISIBLE))) || autoTOCInvisible)) {

			if (imgBtnFadeOut) {
				try{
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						deprecatedEDCPlusPlusBar.getAnimation().setAnimationListener(null);
						deprecatedEDCPlusPlusBar.getAnimation().cancel();	
					}

				} catch(Exception e) {
					e.printStackTrace();
				}			

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					deprecatedEDCPlusPlusBar.setVisibility(View.VISIBLE);
				}
			}

			if (imgPickersFadeOut) {
				try{		
					linearLayoutImagePickers.getAnimation().setAnimationListener(null);
					linearLayoutImagePickers.getAnimation().cancel();

				} catch(Exception e) {
					e.printStackTrace();
				}
				linearLayoutImagePickers.setVisibility(View.VISIBLE);
			}

			// Below API 11 with the keyboard up, the call retries after 5 seconds; the Timer
			// thread posts back through a Handler created on the calling thread.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && isSoftInputKeyboardOn) {
				// retry later while the soft keyboard is shown
				final Handler handler = new Handler();
				Timer timer = new Timer();
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						handler.post(new Runnable() 
						{
							@Override
							public void run() {
								buttonControlsFadeOutIfNeeded(imgBtnFadeOut, imgPickersFadeOut, autoPagePickerInvisible, autoTOCInvisible);
							}
						});
					}
				};
				timer.schedule(task, 5000);	

			} else {
				// Normally the controls wait 5 seconds and then fade over 2; with search results
				// up they fade at once.
				final Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
				fadeOut.setInterpolator(new AccelerateInterpolator());
				if (!hideButtons) {
					fadeOut.setStartOffset(5000);
					fadeOut.setDuration(2000);
				} else {
					fadeOut.setStartOffset(0);
					fadeOut.setDuration(0);
				}
				fadeOut.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						// A root view more than 100 pixels taller than the content is taken as the
						// keyboard being up; the bar then fades too.
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && 
								(root.getRootView().getHeight() - root.getHeight() > 100)) {
							deprecatedEDCPlusPlusBar.setAnimation(fadeOut);
						}
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						if (imgBtnFadeOut) {
							if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
								deprecatedEDCPlusPlusBar.setVisibility(View.INVISIBLE);
							} else {
								if (!reloadSearch && !hideButtons) { // keep the action bar while reloading search or hiding buttons
									getActionBar().hide();
								}
							}	
						}
						if (imgPickersFadeOut) {
							linearLayoutImagePickers.setVisibility(View.INVISIBLE);						
						}

						if (mQuickAction != null) {mQuickAction.dismiss();}
					}
				});

				if (imgBtnFadeOut && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					deprecatedEDCPlusPlusBar.setAnimation(fadeOut);
				}
				if (imgPickersFadeOut) {
					linearLayoutImagePickers.setAnimation(fadeOut);
				}
			}		
		}
	}



	// Stops animations and hides the button row at once; below API 11 the custom bar hides too. On
	// API 11 and up a true argument shows the action bar and false hides it.
	void buttonControlsHide(boolean hideActionbar) {
		if(linearLayoutImagePickers!=null){
			if(linearLayoutImagePickers.getAnimation()!=null){
				linearLayoutImagePickers.getAnimation().setAnimationListener(null);
				try {
					linearLayoutImagePickers.getAnimation().cancel();
				} catch(Exception e) {
					e.printStackTrace();
				}		
			}

			linearLayoutImagePickers.setVisibility(View.INVISIBLE);
			linearLayoutImagePickers.invalidate();
		}

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			if(deprecatedEDCPlusPlusBar!=null){
				if(deprecatedEDCPlusPlusBar.getAnimation()!=null){
					deprecatedEDCPlusPlusBar.getAnimation().setAnimationListener(null);
					try {
						deprecatedEDCPlusPlusBar.getAnimation().cancel();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}

				deprecatedEDCPlusPlusBar.setVisibility(View.INVISIBLE);
				deprecatedEDCPlusPlusBar.invalidate();

			}
		} else {
			ActionBar actionBar = getActionBar();
			if ((actionBar != null) && hideActionbar) {
				getActionBar().show();
			} else {
				getActionBar().hide();
			}
		}

	}

	@Override
	public void onDestroy() {
		// Saves bookmarks, unbinds the service and releases cached bitmaps.
		super.onDestroy();
		// persist bookmarks
		if(!mEditionPageMap.isEmpty()){
			writeBookMarkJson();
		}	
		// Static, so it would otherwise carry into the next instance.
		heightActual = 0;
		// The service is bound only once the document has opened.
		if (core != null)
			this.unbindService(mConnection);
		// Drops queued work so the handlers do not call into this activity after it is gone.
		if (mAgfaBitmapService != null) {
			if (mAgfaBitmapService.mHandlerPageCache != null) 
				mAgfaBitmapService.mHandlerPageCache.removeCallbacksAndMessages(null);
			if (mAgfaBitmapService.mHandlerPickerCache != null) 
				mAgfaBitmapService.mHandlerPickerCache.removeCallbacksAndMessages(null);
			if (mAgfaBitmapService.mHandlerMisc != null) 
				mAgfaBitmapService.mHandlerMisc.removeCallbacksAndMessages(null);			
		}

		if (mAgfaPDFPageViewer != null) {
			mAgfaPDFPageViewer.onDestroyRemoveAllBitmapsOnUI();
		}

		if (mAgfaPDFPagePickerTweaked != null) {
			mAgfaPDFPagePickerTweaked.onDestroyRemoveAllBitmapsOnUI();
		}
	}





	boolean isDouble(String numString)
	{
		boolean isDouble = false;
		try
		{
			Double.parseDouble (numString);
			isDouble = true;
		}
		catch (NumberFormatException e)
		{

		}
		return isDouble;
	}

	boolean isInteger(String numString)
	{
		boolean isInteger = false;
		try
		{
			Integer.parseInt(numString);
			isInteger = true;
		}
		catch (NumberFormatException e)
		{

		}
		return isInteger;
	}

	// Returns opaque black if any of the four keys is missing. A whole `alpha` such as "128" is on
	// the 0-255 scale; another value such as "0.5" is scaled as a fraction: 0.5 × 255 = 127.5,
	// truncated to 127. An unparseable `alpha` keeps 255.
	int decodeColor(JSONObject jo) throws JSONException {
		// "1" parses as an integer, so alpha becomes 1, while "1.0" parses as a double and gives
		// 255. A missing key is caught here and black is returned, so no JSONException leaves this
		// method.
		int alpha = 255;
		int newColor = Color.argb(alpha, 0, 0, 0);
		try {
			int red =  jo.getInt("red");
			int green =  jo.getInt("green");
			int blue =  jo.getInt("blue");	
			String alphaString = jo.getString("alpha");
			if (isInteger(alphaString)) {
				alpha = Integer.parseInt(alphaString);
			} else if (isDouble(alphaString)) {
				Double alphaDouble = Double.parseDouble(alphaString);
				alpha = (int)(alphaDouble.floatValue()*255.0f);
			}
			newColor = Color.argb(alpha, red, green, blue);		
		} catch (JSONException e) {
			return newColor;
		}
		return newColor;
	}

	// Reads the spec: the sections array, then optional colors, highlight, drop-down, zoom and TOC
	// settings, and finally builds the page-number map. Every key but "sections" is optional and
	// fails on its own.
	void parseJSONData(String stringJSON) throws JSONException
		{
		JSONObject	jObj		= new JSONObject(stringJSON);
		// PDF
		JSONArray	sections	= jObj.getJSONArray("sections");

		//set default color
		primaryColor = Color.argb(255, 0, 0, 0);
		// "sections" is read first; a spec without it throws before any of these defaults or later
		// settings change.
		secondaryColor = Color.argb(255, 224, 224, 224);
		tertiaryColor = Color.argb(255, 247, 247, 247);

		JSONObject jObjEntry;
		// Each key has its own try, so a missing key only keeps that color's default.
		try 
			{
			jObjEntry = (JSONObject) jObj.get("primaryColor");
			primaryColor = decodeColor(jObjEntry);
			isCustomizedColor = true;
			}
		catch (JSONException e)
			{
			} 
		try 
			{
			jObjEntry = (JSONObject) jObj.get("secondaryColor");
			secondaryColor = decodeColor(jObjEntry);
			isCustomizedColor = true;
			}
		catch (JSONException e)
			{
			}
		try 
			{
			jObjEntry = (JSONObject) jObj.get("tertiaryColor");
			tertiaryColor = decodeColor(jObjEntry);
			isCustomizedColor = true;
			}
		catch (JSONException e)
			{
			} 
		try 
			{
			jObjEntry = (JSONObject) jObj.get("defaultMenuBackgroundColor");
			defaultMenuBackgroundColor =  decodeColor(jObjEntry);
			isCustomizedColor = true;
			}
		catch (JSONException e)
			{
			}
		try 
			{
			jObjEntry = (JSONObject) jObj.get("sectionTopHeaderText");
			sectionTopHeaderTextColor =  decodeColor(jObjEntry);
			isCustomizedColor = true;
			}
		catch (JSONException e)
			{
			}
		try 
			{
			jObjEntry = (JSONObject) jObj.get("resultsHeader");
			resultsHeader =  decodeColor(jObjEntry);
			isCustomizedColor = true;
			}
		catch (JSONException e)
			{
			}
		try 
			{
			jObjEntry = (JSONObject) jObj.get("resultsHeaderBackground");
			resultsHeaderBackgroundColor =  decodeColor(jObjEntry);
			isCustomizedColor = true;
			}
		catch (JSONException e)
			{
			}
		try 
			{
			jObjEntry = (JSONObject) jObj.get("sectionListText");
			sectionListTextColor =  decodeColor(jObjEntry);
			isCustomizedColor = true;
			}
		catch (JSONException e)
			{
			}
		try 
		{
		jObjEntry = (JSONObject) jObj.get("sectionNavTableHeader");
		sectionNavTableHeaderColor =  decodeColor(jObjEntry);
		isCustomizedColor = true;
		}
		catch (JSONException e)
		{
		}
		try 
		{
		jObjEntry = (JSONObject) jObj.get("sectionTopHeader");
		sectionTopHeaderColor =  decodeColor(jObjEntry);
		isCustomizedColor = true;
		}
		catch (JSONException e)
		{
		}
		
		
		try 
		{
		jObjEntry = (JSONObject) jObj.get("sectionNavTableHeaderText");
		sectionNavTableHeaderTextColor =  decodeColor(jObjEntry);
		isCustomizedColor = true;
		}
		catch (JSONException e)
		{
		}
		
		try 
		{
		jObjEntry = (JSONObject) jObj.get("sectionListSeparator");
		sectionListSeparatorColor =  decodeColor(jObjEntry);
		isCustomizedColor = true;
		}
		catch (JSONException e)
		{
		}
		
		try 
		{
		jObjEntry = (JSONObject) jObj.get("sectionListBackground");
		sectionListBackgroundColor =  decodeColor(jObjEntry);
		isCustomizedColor = true;
		}
		catch (JSONException e)
		{
		}
		try 
		{
		jObjEntry = (JSONObject) jObj.get("sectionBookmarkIcon");
		sectionBookmarkIconColor =  decodeColor(jObjEntry);
		isCustomizedColor = true;
		}
		catch (JSONException e)
		{
		}
		try 
		{
		jObjEntry = (JSONObject) jObj.get("ToCbackgroundActive");
		tocBackgroundActive =  decodeColor(jObjEntry);
		
		isCustomizedColor = true;
		}
		catch (JSONException e)
			{
			}
		try 
			{
			jObjEntry = (JSONObject) jObj.get("iconColor");
			iconColor =  decodeColor(jObjEntry);
			isCustomizedColor = true;
			}
		catch (JSONException e)
			{
			} 
		try 
			{
			jObjEntry = (JSONObject) jObj.get("searchIconColor");
			searchIconColor =  decodeColor(jObjEntry);
			isCustomizedColor = true;
			}
		catch (JSONException e)
			{
			} 
		try 
			{
			jObjEntry = (JSONObject) jObj.get("pageBackground");
			pageBackgroundColor =  decodeColor(jObjEntry);
			isCustomizedColor = true;
			}	
		catch (JSONException e)
			{
			} 
		try 
			{
			jObjEntry = (JSONObject) jObj.get("searchBoxColor");
			searchBoxColor =  decodeColor(jObjEntry);
			isCustomizedColor = true;
			}	
			catch (JSONException e)
			{
			} 
		//--------------- Use default settings for Highlights unless the following conditions are met
		try 
			{
			//Check for tag edcEnableHighlights, if yes, then continue otherwise, use default values
			if (jObj.getBoolean("edcEnableHighlights"))
			   {
			   hyperlinkOpacity = true;
			   // Opaque blue as ARGB; the alpha is kept separately in highlightAlpha as 90.
			   highlightColor = 0xFF0000FF; // Blue --- default color
			   highlightAlpha = 90; // default alpha value
			   if (jObj.has("edcHighlightColor") && jObj.has("edcHighlightAlpha"))
				   {
				   // Both edcHighlightColor and edcHighlightAlpha exist 
				   jObjEntry = (JSONObject) jObj.get("edcHighlightColor");
				   int r = jObjEntry.getInt("red");
				   int g = jObjEntry.getInt("green");
				   int b = jObjEntry.getInt("blue");
				   // Alpha here is a fraction from 0 to 1: 0.35 gives (int)(0.35 * 255) = 89.
				   if (jObjEntry.has("alpha")) 
					   {
					   // alpha given inside the color object
					   highlightAlpha =  (int) ((float) jObjEntry.getDouble("alpha")*255f);
					   }
				   else  
					   {
					   // alpha taken from edcHighlightAlpha
					   highlightAlpha =  (int) ((float) jObj.getDouble("edcHighlightAlpha")*255f); 
					   }

				   highlightColor = Color.argb(highlightAlpha, r, g, b);
				   }
				else if (jObj.has("edcHighlightColor"))
					{
					// no edcHighlightAlpha, but edcHighlightColor exists  
					jObjEntry = (JSONObject) jObj.get("edcHighlightColor");
					// Without edcHighlightAlpha the alpha follows decodeColor's rules, and
					// highlightAlpha stays 90.
					highlightColor = decodeColor(jObjEntry);
					}
				//No edcHighlightColor --- use default values 
			  }
			  
			}	
			catch (JSONException e)
			{
			} 
		//--------------------------------------------------------------------------------
		
		dropDownBGColor = Color.argb(255, 255, 255, 255);
		dropDownTextColor = Color.argb(255, 0, 0, 0);
		// Always set true, whatever the spec says.
		isDropDownCustomized = true;
			
		try 
			{
			// dropDownText is required once dropDownBG exists; if it is missing, the background
			// keeps its new value and the text color its default.
			if (jObj.has("dropDownBG")) {
				jObjEntry = (JSONObject) jObj.get("dropDownBG");
				dropDownBGColor =  decodeColor(jObjEntry);
				jObjEntry = (JSONObject) jObj.get("dropDownText");
				dropDownTextColor =  decodeColor(jObjEntry);
				
			} 
			}	
		catch (JSONException e)
			{
			} 
		


		try 
			{
			// If the portrait value parses but the landscape one fails, the portrait value stays
			// and isZoomCustomized stays false.
			maxPortraitZoom = (float) jObj.getDouble("maxPortraitZoom");
			maxLandscapeZoom = (float) jObj.getDouble("maxLandscapeZoom");
			isZoomCustomized = true;
			}
		catch (JSONException e) 
			{
			}



		try 
			{
			bTocShowOnePage	= jObj.has("edcTocShowOnePage") ? jObj.getBoolean("edcTocShowOnePage") : false;
			}
		catch (JSONException e) 
			{
			bTocShowOnePage	= false;
			}

		pdfSections = sections;

		setupPageMapToPdf(pdfSections);
		}


	/*************************************************************************************************
	 * setupPageMapToPdf
	 * <p>
	 * Translate from a page number to the corresponding MuPDF page index value.
	 *
	 *************************************************************************************************/
	void setupPageMapToPdf(JSONArray pdfSections)
		{
		Log.v(TAG, "setupPageMap: Create Map Page Number to Pdf Index");

		// PDF indices are handed out in order of first appearance across sections, and a repeated
		// displayOrder takes no index. Example: section A with "1","2" and B with "2","3" gives
		// 1→0, 2→1, 3→2.
		int	sectionCount	= pdfSections.length();
		int index = 0;
		for (int i = 0; i < sectionCount; i++)
			{
			try 
				{
				JSONObject		jObjEntry	= (JSONObject) pdfSections.get(i);
				String sectionName		= jObjEntry.getString("name");

				JSONArray	pages		= jObjEntry.getJSONArray("pages");

				int	pagesCount	= pages.length();
				for (int p = 0; p < pagesCount; p++)
					{
					JSONObject	page		= (JSONObject) pages.getJSONObject(p);

					String		pageNumber	= page.getString("displayOrder");

					// Only the first occurrence of a page number gets a PDF index
					if(!mPdfPageIndex.containsKey(pageNumber))
					{
					Log.v(TAG, "setupPageMap: Section" + sectionName + ", PageId: " + pageNumber + ", PdfIndex: " +index );

					mPdfPageIndex.put(pageNumber, index);
					index ++;
					}
					}
				} 
			catch (JSONException e) 
				{
				// A bad section keeps the pages read before the error and moves on to the next
				// section.
				e.printStackTrace();
				}
			}
		}


	@Override
	protected void onStart()
		{
		super.onStart();
		// Lets the next TOC slide shorten the panel once.
		needAdjust = true;
		}

	
	@Override
	protected void onStop()
		{
		super.onStop();

		// Closes the loading dialog so it does not stay attached to a stopped activity.
		if (mProgressDialog != null)
			{
			mProgressDialog.dismiss();
			mProgressDialog = null;
			}
		}


	// Deletes the files in DCIM + documentName on external storage, then the folder. documentName
	// is appended without a separator, so "/doc1" gives DCIM/doc1.
	public void cleanThumbnail(String documentName)
		{
		File dir = new File (Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM+documentName );
		if (dir.isDirectory())
			{
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) 
				{
				new File(dir, children[i]).delete();
				}
			dir.delete();
			}
		}


	// Create color selector for background
	public StateListDrawable makeSelector(int bg_color) {
	    // Pressed shows bg_color, anything else the list background; the empty state set matches
	    // every state, so it must come last.
	    StateListDrawable res = new StateListDrawable();
	    res.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(bg_color));
	    res.addState(new int[]{}, new ColorDrawable(sectionListBackgroundColor));
	    return res;
	}
	public StateListDrawable makeFooterBookmarkSelector(int bg_color) {
	    StateListDrawable res = new StateListDrawable();
	    res.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(bg_color));
	    res.addState(new int[]{}, new ColorDrawable(sectionNavTableHeaderColor));
	    return res;
	}
	


	// Shortens the view's text until its width, measured at 1.3 times horizontal scale and the
	// view's text size, fits maxLength, then swaps the last three characters for "...". Text that
	// already fits is left as it is. getText must return a plain String for the cast to work.
	public void cutOffTextAsNeeded(TextView viewBeingModified, int maxLength) 
		{
		String text = (String) viewBeingModified.getText();
		Paint	p	= new Paint();
		p.setTextScaleX(1.3f);
		p.setTextSize(viewBeingModified.getTextSize());
		boolean didRemoveText = false;
		float textLen = p.measureText(text);
		for (;textLen > maxLength;textLen = p.measureText(text))		
			{
			didRemoveText = true;
		    text = text.substring(0, text.length() - 1);
			}
		
		if (didRemoveText)
			{
			// Math.max keeps a string shorter than three characters from giving a negative end
			// index.
			text = text.substring(0, Math.max(0, text.length() - 3));
	    	text += "...";
			}
		viewBeingModified.setText(text);
		}


	
	

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
		{
		// Records the page and which dialogs or views to reopen; open dialogs are dismissed once
		// they are noted.
		super.onSaveInstanceState(savedInstanceState);
		if (!isLandscape)
			{
			// On a portrait tablet an even index moves back by one: 4 saves as 3, and 0 becomes
			// -1, which is clamped to 0.
			if (currentMuPDFIndex % 2 == 0 && !isSmartphone())
				{
				--currentMuPDFIndex;
				}
			if (currentMuPDFIndex < 0)
				currentMuPDFIndex = 0;
			}
		// BM
		if (bmWebView != null && bmWebView.getVisibility() == View.VISIBLE)
			{
			savedInstanceState.putBoolean("reloadbmWebview", true);
			
			}
		// Confirmation dialog
		if (webViewDialog!=null && webViewDialog.isShowing())
			{
			savedInstanceState.putBoolean("reloadConfirmationWv", true);
			savedInstanceState.putString("thumbnailDir", thumbnailDir);
			webViewDialog.dismiss();
			}
		// Information
		if (infoWebViewDialog!=null && infoWebViewDialog.isShowing())
			{
			savedInstanceState.putBoolean("reloadInformationWv", true);
			savedInstanceState.putString("companyInfo", companyInfo);
			savedInstanceState.putString("dialogheader", dialogheader);
			savedInstanceState.putString("dialogcontent", dialogcontent);
			infoWebViewDialog.dismiss();
			}
		//Search textView 
		if (reloadSearch)
			{
			savedInstanceState.putBoolean("reloadSearch", true);
			//Save the valid search txt
			if (deprecatedSearchDialogText!=null)
				{
				savedInstanceState.putString("deprecatedSearchDialogText", deprecatedSearchDialogText);
				}
			}
		if (hideButtons) // Indicate if buttons are hidden 
			{
			savedInstanceState.putBoolean("hideButtons", true);
			}

		// Picks the index to save: the current index when savedPDFIndex is 0 and differs from it,
		// otherwise the larger of the two. Examples: saved 0 and current 7 give 7; saved 5 and
		// current 3 give 5.
		if ((savedPDFIndex!=currentMuPDFIndex)&&(savedPDFIndex==0)){
			savedInstanceState.putInt("savedPDFIndex", currentMuPDFIndex);
		}
		else
		{
			if(currentMuPDFIndex > savedPDFIndex)
			{
				savedInstanceState.putInt("savedPDFIndex", currentMuPDFIndex);
			}
			else
			{
				savedInstanceState.putInt("savedPDFIndex", savedPDFIndex);
			}
		}
		// save the current page

		savedInstanceState.putInt("currentMuPDFIndex", currentMuPDFIndex);

		// Indicate that the start up progress dialog has been removed
		savedInstanceState.putBoolean("REMOVE_STARTUP_PROGRESS_DIALOG", true);

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
			{
			// Child Browser
			if (mLazyChildBrowserLayout != null && mLazyChildBrowserLayout.dialog.isShowing())
				{
				savedInstanceState.putBoolean("mLazyChildBrowserLayout", true);
				savedInstanceState.putString("mChildBrowserUrl", mLazyChildBrowserLayout.childWebView.getUrl());
				}
			else
				{
				//Not showing
				savedInstanceState.putBoolean("mLazyChildBrowserLayout",false);
				}
			//EDC++ Viewer	
			
			if (mLazyChildBrowserLayoutEDCPlusPlus != null && mLazyChildBrowserLayoutEDCPlusPlus.dialog.isShowing())
				{
				savedInstanceState.putBoolean("mLazyChildBrowserLayoutEDCPlusPlus", true);
				String childBrowserUrl = mLazyChildBrowserLayoutEDCPlusPlus.childWebView.getUrl();
				savedInstanceState.putString(AgfaStaticConvenience.edcPlusPlusURL, childBrowserUrl);
				}
			else
				{
				//Not showing
				savedInstanceState.putBoolean("mLazyChildBrowserLayoutEDCPlusPlus",false);
				}
			//Deprecated search text view
			if (deprecatedSearchDialog != null && deprecatedSearchDialog.isShowing()) 
				{
				savedInstanceState.putBoolean("DEPRECATED_SEARCH_DIALOG_INTACT_ROTATION", true);
				savedInstanceState.putString("DEPRECATED_SEARCH_DIALOG_TEXT",deprecatedSearchDialogText);
				}
			else
				{
				savedInstanceState.putBoolean("DEPRECATED_SEARCH_DIALOG_INTACT_ROTATION",false);
				deprecatedSearchDialog = null;
				}
			//Imprint dialog
			if (imprintDialogLayout != null && imprintDialogLayout.dialog != null && imprintDialogLayout.dialog.isShowing()) 
				{
				savedInstanceState.putBoolean("IMPRINT_DIALOG_LAYOUT_INTACT_ROTATION", true);
				savedInstanceState.putString("IMPRINT_DIALOG_LAYOUT_HEADERTEXT", imprintDialogLayoutHeaderText);
				savedInstanceState.putString("IMPRINT_DIALOG_LAYOUT_HTMLCONTENT_TEXT", imprintDialogLayoutHTMLContentText);
				}
			else
				{
				savedInstanceState.putBoolean("IMPRINT_DIALOG_LAYOUT_INTACT_ROTATION",false);
				}
			

			}



		}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
		{
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState != null)
			{
			// Runs after onStart. The reload flags set here are acted on by
			// notifyIndexChangedPicker when the picker is next synced.
			currentMuPDFIndex = savedInstanceState.getInt("currentMuPDFIndex");

	//------------------------------------------------------------------------

			reloadbmWebView = savedInstanceState.getBoolean("reloadbmWebview",false);
			reloadSearch = savedInstanceState.getBoolean("reloadSearch",false);
		
			
			hideButtons  = savedInstanceState.getBoolean("hideButtons",false);

			reloadConfirmationWebView = savedInstanceState.getBoolean("reloadConfirmationWv",false);
			thumbnailDir = savedInstanceState.getString("thumbnailDir");

			reloadCompanyInfoWebView = savedInstanceState.getBoolean("reloadInformationWv",false);
			companyInfo = savedInstanceState.getString("companyInfo");
			dialogheader = savedInstanceState.getString("dialogheader");
			dialogcontent = savedInstanceState.getString("dialogcontent");

			
			
			
			boolean anyDialogShown = false;
			
			// Below API 11 the dialogs are rebuilt here directly.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
				{
				//Child Browser
				
				boolean bool = savedInstanceState.getBoolean("mLazyChildBrowserLayout");
				if (bool) 
					{
					anyDialogShown = true;
					String str = savedInstanceState.getString("mChildBrowserUrl");

					if (mLazyChildBrowserLayout == null) 
						{
						LayoutInflater inflater = LayoutInflater.from(this);
						mLazyChildBrowserLayout = new ChildBrowserLayout(this, inflater);
						}
					mLazyChildBrowserLayout.full();
					mLazyChildBrowserLayout.showWithUrl(str);	
					}
				//EDC++ Viewer
				bool = savedInstanceState.getBoolean("mLazyChildBrowserLayoutEDCPlusPlus");
				if (bool) 
					{
					anyDialogShown = true;
					String edcFile = savedInstanceState.getString(AgfaStaticConvenience.edcPlusPlusURL);//URL to be loaded in the EDC++ viewer
					
					if (mLazyChildBrowserLayoutEDCPlusPlus == null) 
						{
						LayoutInflater inflater = LayoutInflater.from(this);
						mLazyChildBrowserLayoutEDCPlusPlus = new ChildBrowserLayout(this, inflater, true);//EDC++ viewer mode
						}
					mLazyChildBrowserLayoutEDCPlusPlus.showWithEDCPlusPlusURL(edcFile);	
					}

				//Deprecated search text
				
				bool = savedInstanceState.getBoolean("DEPRECATED_SEARCH_DIALOG_INTACT_ROTATION");
				if (bool) 
					{
					anyDialogShown = true;
					// The search itself runs again later, from
					// onPostRestoreInstanceStateDeprecated at the end of the startup task.
					deprecatedSearchDialogText = savedInstanceState.getString("DEPRECATED_SEARCH_DIALOG_TEXT");
					}
				else
					{
					deprecatedSearchDialogText = null; //Indicate that it is not shown
					}

				//Imprint dialog
				bool = savedInstanceState.getBoolean("IMPRINT_DIALOG_LAYOUT_INTACT_ROTATION");
				if (bool) 
					{
					anyDialogShown = true;
					String title = savedInstanceState.getString("IMPRINT_DIALOG_LAYOUT_HEADERTEXT");
					String body = savedInstanceState.getString("IMPRINT_DIALOG_LAYOUT_HTMLCONTENT_TEXT");
					showImprintDialog(title, body);
					}
				// An open dialog makes the controls flip to their other state.
				if (anyDialogShown)
					{
					toggleButtonAndPickerControlVisibility();
					}

				}

			}
		}
		
		// Below API 11, reruns the saved search once the startup task has finished.
		void onPostRestoreInstanceStateDeprecated()
			{
			if (deprecatedSearchDialogText != null)
				{
				edcPlusPlusBar_searchFunction(deprecatedSearchDialogText);
				}
			}
	// Hides the action bar when the child browser, the EDC++ browser or the imprint fragment is
	// visible, checked in that order.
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
	// Central page change: maps the request to a PDF index, checks its range, then updates the
	// controls other than the source in a fixed order.
	public void notifyIndexChanged(int indexTo, int fromControl) {

		int realIndexTo = indexTo;
		// PICKER and PAGE give PDF indices; TOC and PAGE_LINK give page numbers. Example: with
		// "12" mapped to 9, a TOC request for 12 goes to index 9, while an unmapped 40 stays 40.
		if (AgfaPDFActivity.NOTIFYINDEXCHANGED_PICKER == fromControl
				|| AgfaPDFActivity.NOTIFYINDEXCHANGED_PAGE == fromControl) {
			realIndexTo = indexTo;
		} else
			realIndexTo = getPdfIndex(indexTo);
		mPageNum = realIndexTo;
		Log.v(TAG, "notifyIndexChanged to ----" + realIndexTo + " max is: " + mPages + " currentMupdf :" + currentMuPDFIndex);
		// Out-of-range requests are dropped, after mPageNum has already been set.
		if (realIndexTo < 0 || realIndexTo >= mPages)
			return;
		
		// Example with currentMuPDFIndex 4: a request for 4 is dropped and clears the flag, while
		// 5 passes; with current 5, a request for 6 is dropped.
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
			
		// The page viewer is the source here, so only the TOC and the picker update; a visible TOC
		// is updated first.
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
			// A picker change closes an open bookmark list, reloading bookmarks and freeing the
			// web view's cache.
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
			// Open search results close first.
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

	// Moves the picker to the index and updates the bookmark glyph. It also consumes the reload
	// flags from saved state, so each pending view reopens once.
	private void notifyIndexChangedPicker(int indexTo) {
		savedPDFIndex = indexTo;
		// Stops fling motion so that it does not carry the picker past the new index.
		mAgfaPDFPagePickerTweaked.onFlingTimer.purge();
		mAgfaPDFPagePickerTweaked.stopFling();
		mAgfaPDFPagePickerTweaked.setPageIndex(indexTo);
		mAgfaPDFPagePickerTweaked.invalidate();
		// Page array index starts at 0, bookmark page numbers start at 1
		mPageNum = indexTo + 1;
		// To Show bookmark image on page view to change the bookmark image
		// according to selected page
		toggleBookMark(editionKey, mPageNum);
		if (reloadbmWebView) {
			launchBookMarklistWebView();
			reloadbmWebView = false;
		}
		if (reloadConfirmationWebView) {
			showWebviewInDialog();
			reloadConfirmationWebView = false;
		}
		if (reloadCompanyInfoWebView) {
			showImprintDialog(dialogheader, dialogcontent);
			reloadCompanyInfoWebView = false;
		}

		// To Open group on initial load landscape mode
		if (mPageNum != 1 && isLandscape && groupToggle == true) {
			toggleGroup(mPageNum);
			groupToggle = false;
		}

	}

	private void notifyIndexChangedTOC(int indexTo) {
		if (tableOfContents != null) {
			// getChildCount counts only the rows on screen, so a section beyond them keeps the old
			// selection.
			mTOCPos = mapMuPDFIndexToSectionIndex(indexTo);
			// Checking for selected TOC
			if (mTOCPos < tableOfContents.getChildCount() && callingTime == 0)
				mySelectedPageNum = mTOCPos;
			tableOfContents.invalidateViews();
		}
		// After a call with isCallingFromTOC set, callingTime ends at 1, so the next TOC update does
		// not change mySelectedPageNum; that call then resets callingTime to 0.
		if (isCallingFromTOC) {
			callingTime = 0;
			isCallingFromTOC = false;
			callingTime++;
		} else {
			callingTime = 0;
		}

	}

	// The index the page viewer settles on becomes current and is also stored as savedPDFIndex.
	private void notifyIndexChangedPageViewer(int indexTo) {
		if (mAgfaPDFPageViewer != null) {
			currentMuPDFIndex = mAgfaPDFPageViewer.setPageIndex(indexTo);
			savedPDFIndex = currentMuPDFIndex;
		}
	}

	// Maps a page number to a PDF index through mPdfPageIndex, passing it through unchanged when
	// unmapped.
	public int getPdfIndex(int indexTo) {
		boolean hasPageId = mPdfPageIndex.containsKey(String.valueOf(indexTo));
		return hasPageId ? mPdfPageIndex.get(String.valueOf(indexTo))
				: indexTo;
	}

	// Finds the TOC row of a PDF index by walking the sections' start pages in order, kept as
	// parallel string lists by the picker adapter, and returning the last section that starts at
	// or before the index. Example: starts 0, 4 and 10 give 1 for index 6 and 2 for index 10; an
	// empty list gives 0.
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
			// A start page found in mPdfPageIndex uses the adapter's PDF index list, otherwise the
			// start number itself.
			realIndexTo = mapping ? beginningPdfIndexInt : beginningIndexInt;

			if (realIndexTo == muPDFIndex) {
				answer = whileIndex;
				break;
			} else if (realIndexTo < muPDFIndex) {
				answer = whileIndex;
			} else if (realIndexTo > muPDFIndex) {
				// Assumes ascending starts; the first later start ends the walk.
				break;
			}
			whileIndex++;
		}
		return answer;
	}

	// Tap handler: hides the controls if they are shown, otherwise shows them. It is ignored while
	// a slide of the button row is running.
	public void toggleButtonAndPickerControlVisibility() {
		Animation animationType = (Animation) linearLayoutImagePickers
				.getAnimation();
		if (animationType != null) {
			if (animationType.getClass() == TranslateAnimation.class)
				return;
		}
		if (linearLayoutImagePickers.getVisibility() == View.VISIBLE) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				deprecatedEDCPlusPlusBar.clearAnimation();
			}
			linearLayoutImagePickers.clearAnimation();
			if ((isLandscape && tableOfContentsLL.getVisibility() == View.VISIBLE)
					|| (!isLandscape && tableOfContentsLL.getVisibility() == View.VISIBLE)) {

				// The panel slides out first, and the end of its slide hides every control.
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
				linearLayoutImagePickers.setVisibility(View.INVISIBLE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					
					if (hideButtons == false)						
						getActionBar().hide();
				} else {
					deprecatedEDCPlusPlusBar.setVisibility(View.INVISIBLE);
					
				}
			}
		} else {
			linearLayoutImagePickers.setVisibility(View.VISIBLE);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				deprecatedEDCPlusPlusBar.setVisibility(View.VISIBLE);
				deprecatedEDCPlusPlusBar.clearAnimation();
			} else {
				getActionBar().show();				
			}
			linearLayoutImagePickers.clearAnimation();
			RelativeLayout.LayoutParams lpRelCond = ((RelativeLayout.LayoutParams) linearLayoutImagePickers
					.getLayoutParams());
			// getRules holds anchor ids by verb. An ABOVE rule pointing at the picker means the
			// buttons were left riding on it, so the picker reappears too.
			int[] rules = lpRelCond.getRules();
			boolean pickersNotShown = true;
			if (rules[RelativeLayout.ABOVE] == mAgfaPDFPagePickerTweaked
					.getId()) {
				mAgfaPDFPagePickerTweaked.setVisibility(View.VISIBLE);
				pickersNotShown = false;

			}
			if ((isLandscape && tableOfContentsLL.getVisibility()== View.VISIBLE)
					|| (!isLandscape && tableOfContents.getVisibility()== View.VISIBLE))
				pickersNotShown = false;

			// Nothing else is on screen, so the buttons fade on their timer.
			if (pickersNotShown)
				buttonControlsFadeOutIfNeeded(false, false);

		}

	}

	
	
	// Turns an article file into its folder's index page: "/a/b/article3.html" gives
	// "/a/b/index.html?article=article3.html".
	String buildIndexHtmlUrl(String absoluteUrl) {
		int lastSlash = absoluteUrl.lastIndexOf("/");
		String articleHtml = absoluteUrl.substring(lastSlash + 1);
		String uriPath = absoluteUrl.substring(0, lastSlash + 1);

		String myUrl = new StringBuilder(uriPath).append("index.html")
				.append("?article=").append(articleHtml).toString();
		return myUrl;
	}

	// Opens the first file whose last path segment equals requestedFileName; when none matches,
	// nothing happens.
	public void invokeChildBrowserForEDCPlusPlusLink(String requestedFileName) {
		Log.v(TAG, "buttonControlsHide invokeChildBrowserForEDCPlusPlusLink");
		for (String absolutePath : edcPlusPlusHTMLFiles) {
			int lastIndexOf = absolutePath.lastIndexOf("/");
			String edcFileName = absolutePath.substring(lastIndexOf + 1);
			if (!edcFileName.equals(requestedFileName))
				continue;
			String realPath = buildIndexHtmlUrl(absolutePath);
			String absolutePathFormat = "file://" + realPath;

			// Hide buttons
			buttonControlsHide(false);

			// A retained fragment is reused with the new URL, otherwise a new one is added.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				ft.setCustomAnimations(R.anim.fragment_slide_up_in,
						R.anim.fragment_slide_up_out);

				ChildBrowserFragment fragment = (ChildBrowserFragment) getFragmentManager()
						.findFragmentByTag("ChildBrowserFragment_edcPlusPlus");
				if (fragment == null) {
					ChildBrowserFragment newFragment = new ChildBrowserFragment(
							absolutePathFormat);
					newFragment.setRetainInstance(true);
					ft.add(R.id.fragment_layout, newFragment,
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
						.showWithEDCPlusPlusURL(absolutePathFormat);
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {

		// On API 11 and up, back first closes whatever fragments are showing, in one transaction,
		// and only leaves the reader when none was open.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			boolean didHideAFragment = false;
			int count = getFragmentManager().getBackStackEntryCount();
			Log.v(TAG, "count: " + count);

			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.fragment_slide_up_in,
					R.anim.fragment_slide_up_out);

			Fragment fragment = getFragmentManager().findFragmentByTag(
					"ChildBrowserFragment_edcPlusPlus");
			// The EDC++ browser is hidden rather than removed, and left alone while the article
			// link handler flag is set.
			if (!childBrowserIsOpenForArticleLinkHandler && fragment != null
					&& !fragment.isHidden()) {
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
				// The dimming goes with the results; a tapped result, which closes them itself, still sees it.
				blankout.post(new Runnable() { public void run() { blankout.setVisibility(View.GONE); } });
				didHideAFragment = true;
			}
			
			fragment = getFragmentManager().findFragmentByTag("ImprintDialogFragment");
			if (fragment != null && !fragment.isHidden()) {
				ft.hide(fragment);
				didHideAFragment = true;
			}
			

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
		// Runs after either path, so the flag never survives a back press.
		setChildBrowserForArticleLinkHandler(false);
	}

	// Videos go to player activities; other URLs open in the child browser.
	public void invokeChildBrowser(String url) {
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
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				ft.setCustomAnimations(R.anim.fragment_slide_up_in,
						R.anim.fragment_slide_up_out);
				ChildBrowserFragment fragment = (ChildBrowserFragment) getFragmentManager()
						.findFragmentByTag("ChildBrowserFragment");
				// A showing fragment just loads the URL; a hidden one is also shown.
				if (fragment != null) {
					fragment.showWithUrl(completeUrl);
					if (fragment.isHidden()) {
						ft.show(fragment);
						ft.commit();
					}
				} else {
					ChildBrowserFragment newFragment = new ChildBrowserFragment();
					newFragment.setRetainInstance(true);
					newFragment.showWithUrl(completeUrl);
					ft.add(R.id.fragment_layout, newFragment,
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
				mLazyChildBrowserLayout.showWithUrl(completeUrl);
			}
		}
	}

	/**
	 * Self include YouTube video url filter to launch YouTube player with YouTube API
	 * @param url
	 * @return YouTube video code to be passed to YouTube API or null meaning not for YouTube player
	 */
	public String canPlayOnYouTubePlayer(String url) {
		// Needs the YouTube API service, then an http or https URL whose host contains "youtube"
		// and whose query holds "v=" or "v/". Example: the query "v=abc123" gives "abc123".
		YouTubeInitializationResult result =
				YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(this);
		if (YouTubeInitializationResult.SUCCESS != result)
			return null;
		try {
			URL aURL = new URL(url);

			String protocol = aURL.getProtocol();
			String host = aURL.getHost();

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

	// Returns the URL unchanged when it is http or https and its path or query contains .mp3, .mp4
	// or .3gp, else null; getFile includes the query part.
	public String canPlayOnGenericVideoPlayer(String url) {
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
		// Reloads the visible child browser when video playback started from it returns.
		if (requestCode == VIDEO_PLAYBACK_FROM_CHILDBROWSER) { // reload the visible child browser
			ChildBrowserFragment fragment = (ChildBrowserFragment) getFragmentManager()
					.findFragmentByTag("ChildBrowserFragment");
			if (fragment != null && !fragment.isHidden()) {
				fragment.childWebView.reload();
			}
		}
	}
	
	// TOC rows, one per spec section.
	public class TOCAdapter extends ArrayAdapter<String> {
		LayoutInflater inflater;

		public TOCAdapter(Context context, int resource) {
			super(context, resource);
			inflater = LayoutInflater.from(context);
		}

		@Override public int getCount() {
			int nCount = 0;
			if(pdfSections != null) {
				nCount = pdfSections.length();
			}
			return nCount;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.tocadapter_listview_cell, null);
				viewHolder.textViewPageNum = (TextView) convertView.findViewById(R.id.tocadapter_listview_cell_page_num);
				AgfaStaticConvenience.setTextViewFont(viewHolder.textViewPageNum);
				viewHolder.textViewSection = (TextView) convertView.findViewById(R.id.tocadapter_listview_cell_section);
				AgfaStaticConvenience.setTextViewFont(viewHolder.textViewSection);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			try {
				JSONObject pdfSection   = (JSONObject) pdfSections.get(position);
				String sectionNameStr   = pdfSection.getString("name");
				// The page range uses the "id" of the first and last page, e.g. ids 4, 5 and 6
				// show as "4 — 6"; with bTocShowOnePage or a single page, just "4".
				String pageNumStart     = pdfSection.getJSONArray("pages").getJSONObject(0).getString("id");
				String pageNumEnd       = null;
				String realPageNumStr   = pdfSection.getJSONArray("pages").getJSONObject(0).getString("displayOrder");
				String realPageNumPos   = pdfSection.getJSONArray("pages").getJSONObject(0).getString("displayOrder");
				int nsections = pdfSection.getJSONArray("pages").length();
				if (nsections > 1) 
					pageNumEnd = pdfSection.getJSONArray("pages").getJSONObject(nsections - 1).getString("id");
				String pageNumStr;
				if((pageNumEnd != null) && !bTocShowOnePage) 
					pageNumStr = pageNumStart + " \u2014 " + pageNumEnd;
				else
					pageNumStr = pageNumStart;
				viewHolder.textViewPageNum.setText(pageNumStr);
				// The click handler reads this displayOrder, not the shown text.
				viewHolder.textViewPageNum.setTag(realPageNumPos); // this is the pos.
				viewHolder.textViewPageNum.setTextColor(sectionListTextColor);
				viewHolder.textViewSection.setText(sectionNameStr);
				viewHolder.textViewSection.setTextColor(sectionListTextColor);

				// Half the screen width plus the page-number view's width, which is 0 before the
				// view is laid out.
				int remainingWidth = AgfaPDFActivity.this.mParentWidth/2 + viewHolder.textViewPageNum.getWidth();
				cutOffTextAsNeeded(viewHolder.textViewSection, remainingWidth);
				
				// The selector is the same in every case; only the text color differs.
				if(isSwissCustomizedColor){
					viewHolder.textViewSection.setTextColor(Color.WHITE);
					viewHolder.textViewPageNum.setTextColor(Color.WHITE);
					convertView.setBackground(makeSelector(tocBackgroundActive));

				}
				else{
					convertView.setBackground(makeSelector(tocBackgroundActive));
				}
				if(isCustomizedColor){
					convertView.setBackground(makeSelector(tocBackgroundActive));
				}
			}catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

		class ViewHolder {
			public TextView textViewPageNum;
			public TextView textViewSection;
		}
	}
	
	// Sends the confirmation page its data once it has loaded, and applies the bookmark changes
	// the page sends back.
	private class MyWebViewClient extends WebViewClient{
		   @Override
		   public void onPageFinished(WebView view, String url) {
		    super.onPageFinished(view, url);
		    String message = writeBookMarkConfirmationJson(isLandscape);
		    String encoded = "";
		    try {
		     encoded = stringByAddingPercentEscapesUsingEncoding(message, "UTF-8");
		     System.out.println("JSON Encoded String: " + encoded);
		    } catch (UnsupportedEncodingException e) {
		     e.printStackTrace();
		    }
		    // The payload is percent-escaped so it fits in a javascript: URL; the page receives it
		    // as a string argument.
		    view.loadUrl("javascript:window.edc.WebViewController.confirmBookmarks('" + encoded + "')");
		   }
		   
		   @Override
		   public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    if (url.contains("js2ios://")) {
		     // strip the "js2ios://" prefix, the rest is the JSON message
		     String jsArgs = url.substring(9);
		     
		     try {
		      JSONObject jsonObject = new JSONObject(jsArgs);
		      Log.v(TAG, "jsonObject: " + jsonObject);
		      String functionName = jsonObject.getString("functionname");
		      AgfaPDFActivity thisInstance = AgfaPDFActivity.this;
		      // A name matches when it is contained in the literal; the exact name always matches.
		      if ("closeBookmarkDialog".contains(functionName)) {
		       // All four arguments must be present, since getInt throws for a missing key and the
		       // dialog then stays open. Each positive value is applied and saved at once.
		       int arg = jsonObject.getJSONObject("args").getInt("page");
		       if (arg > 0 && !isBookMarked(editionKey, arg)) {
			       addBookMark(editionKey, arg, bmThumbnail, mAgfaPDFPagePickerAdapterTweaked.editionName, mAgfaPDFPagePickerAdapterTweaked.kioskTitle);
			       writeBookMarkJson();
		       }
		       int arg2 = jsonObject.getJSONObject("args").getInt("page2");
		       if (arg2 > 0 && !isBookMarked(editionKey, arg2)) {
			       addBookMark(editionKey, arg2, bmThumbnail, mAgfaPDFPagePickerAdapterTweaked.editionName, mAgfaPDFPagePickerAdapterTweaked.kioskTitle);
			       writeBookMarkJson();
		       }
		       int delPage = jsonObject.getJSONObject("args").getInt("delPage");
		       if (delPage > 0 && isBookMarked(editionKey, delPage)) {
		    	   deleteBookMark(editionKey, delPage);
		    	   writeBookMarkJson();
		       }
		       int delPage2 = jsonObject.getJSONObject("args").getInt("delPage2");
		       if (delPage2 > 0 && isBookMarked(editionKey, delPage2)) {
		    	   deleteBookMark(editionKey, delPage2);
		    	   writeBookMarkJson();
		       }
		       webViewDialog.cancel();
		       return true;
		      }
		     } catch (JSONException e) {
		      e.printStackTrace();
		     }
		    }
		    return false;
		   }
		}
		
	// Handles messages from the bookmark list page: delete all, delete one, jump to a page, or
	// close.
	private class BookMarkWebViewClient extends WebViewClient {
		   @Override
		   public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    if (url.contains("js2ios://")) {
		     String jsArgs = url.substring(9);
		     try {
		      JSONObject jsonObject = new JSONObject(jsArgs);
		      Log.v(TAG, "jsonObject: " + jsonObject);
		      String functionName = jsonObject.getString("functionname");
		      AgfaPDFActivity thisInstance = AgfaPDFActivity.this;
		      // The glyph is refreshed before the edition's bookmarks are removed and the file
		      // rewritten.
		      if ("deleteAllBookmarks".contains(functionName)) {
		    	  String arg = jsonObject.getJSONObject("args").getString("edition");
		    	  if (isBookMarked(editionKey, mPageNum)) {
		    		  toggleBookMark(editionKey, mPageNum);
		    	  }
		    	  deleteAllBookMark(arg); 
		    	  writeBookMarkJson();
		    	  return true;
		      }
		      else if ("deleteBookmark".contains(functionName)) {
		    	  int arg = jsonObject.getJSONObject("args").getInt("page");
		    	  String editionid = jsonObject.getJSONObject("args").getString("edition");
		    	  deleteBookMark(editionid, arg);
		    	  writeBookMarkJson();
		    	  return true;
		      } else if ("changePage".contains(functionName)) {
		    	  // Jump: the list closes and frees its memory, bookmarks reload, and the page
		    	  // number goes through PAGE_LINK, which maps it with getPdfIndex.
		    	  int arg = jsonObject.getJSONObject("args").getInt("page");
		    	  Log.v(TAG, "nofityfIndexChanged to : " + arg);
		    	  bmWebView.setVisibility(View.GONE);
		    	  homeBtnTextView.setText("H");
		    	  btn_home_back.setTag(homeIcon);
		    	  hideMenuItems(hideMenu, true);
		    	  bmWebView.clearHistory();
		    	  bmWebView.clearCache(true);
		    	  bmWebView.freeMemory();
		    	  readBookMarkJson();
		    	  thisInstance.notifyIndexChanged(arg, NOTIFYINDEXCHANGED_PAGE_LINK);
		    	  return true;
		      } else if ("closeWindow".contains(functionName)) {
		    	  // An optional page jump, then back closes the list or any open fragment.
		    	  if (jsonObject.has("args") && jsonObject.getJSONObject("args").has("page")) {
		    		  int arg = jsonObject.getJSONObject("args").getInt("page");
		    		  bmWebView.setVisibility(View.GONE);
			    	  homeBtnTextView.setText("H");
			    	  btn_home_back.setTag(homeIcon);
			    	  hideMenuItems(hideMenu, true);
		    		  readBookMarkJson();
		    		  thisInstance.notifyIndexChanged(arg, NOTIFYINDEXCHANGED_PAGE_LINK);
		    	  } 
		    	  thisInstance.onBackPressed(); 
		    	  return true;
		      }	      
		     } catch (JSONException e) {
		      e.printStackTrace();
		     }
		    }
		    return false;
		   }
		}
		
	// Handles links in info dialogs: js2ios close messages, web links in the internal browser,
	// mail links in a mail chooser, other URLs in the same view.
	private class InfoWebViewClient extends WebViewClient{
		   @Override
		   public void onPageFinished(WebView view, String url) {
		    super.onPageFinished(view, url);
		   }
		   
		   @Override
		   public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    if (url.contains("js2ios://")) {
		     String jsArgs = url.substring(9);
		     try {
		      JSONObject jsonObject = new JSONObject(jsArgs);
		      Log.v(TAG, "jsonObject: " + jsonObject);
		      String functionName = jsonObject.getString("functionname");
		      AgfaPDFActivity thisInstance = AgfaPDFActivity.this;
		      if ("closeInfoDialog".contains(functionName)) {
		       infoWebViewDialog.cancel();
		       return true;
		      }
		      
		     } catch (JSONException e) {
		      e.printStackTrace();
		     }
		    }
		    else if (url.startsWith("http")) {
				Log.v(TAG, "webViewClient shouldOverrideUrlLoading open in childBrowser: " + url);
				invokeInternalBrowser(url);
				infoWebViewDialog.cancel();
				return true;
			}
		    else if (MailTo.isMailTo(url)) {
		    	MailTo m = MailTo.parse(url);
				Log.i("Send email to", m.getTo());

				String[] TO = {""+m.getTo()};
				String[] CC = {""};
				Intent emailIntent = new Intent(Intent.ACTION_SEND);

				emailIntent.setData(Uri.parse("mailto:"));
				emailIntent.setType("text/plain");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
				emailIntent.putExtra(Intent.EXTRA_CC, CC);

				try {
				    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				    // finish() closes this reader once the chooser has been started.
				    finish();
				    Log.i("Finished sending email", "");
				}
				catch (ActivityNotFoundException ex) {
				    Toast.makeText(AgfaPDFActivity.this, "There is no email client installed.", Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		    else {
		    	Log.v(TAG, "webViewClient shouldOverrideUrlLoading open in webView: " + url);
				view.loadUrl(url);
				return true;
		    }
		    // Reached only for js2ios URLs that none of the branches above handled.
		    return false;
		   }
		}
	
	// Search result rows: a section header, the matching text with the query highlighted, and the
	// page number. The context must be this activity, because getView casts it.
	public static class SearchDialogAdapter extends ArrayAdapter<String> {
		ArrayList<SearchAdapterWordEntry> entries;
		Context activity;
		LayoutInflater inflater;

		public SearchDialogAdapter(Context context, int resource, ArrayList<SearchAdapterWordEntry> sentries) {
			super(context, resource);
			inflater = LayoutInflater.from(context);
			entries  = sentries;
			activity = context;
		}

		@Override public int getCount() {
			return entries.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.agfapdfactivity_searchdialog_listview_cell, null);
				
				viewHolder = new ViewHolder();
				viewHolder.textViewCategory = (TextView) convertView.findViewById(R.id.agfapdfactivity_searchdialog_listview_cell_category);
				viewHolder.textViewWriting  = (TextView) convertView.findViewById(R.id.agfapdfactivity_searchdialog_listview_cell_writing);
				viewHolder.textViewNumber   = (TextView) convertView.findViewById(R.id.agfapdfactivity_searchdialog_listview_cell_page_number);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			SearchAdapterWordEntry searchAdapterWordEntry = entries.get(position);
			// The row keeps the PDF index so that a tap can jump there.
			viewHolder.pageIndex = searchAdapterWordEntry.pageIndex;
			
	        String currentSection = null;
			// The header names the section that holds the result's page.
			AgfaPDFActivity agfaPDFActivity = (AgfaPDFActivity) activity;
			if (agfaPDFActivity.pdfSections != null)
				currentSection = agfaPDFActivity.pdfSections.optJSONObject(agfaPDFActivity.mapMuPDFIndexToSectionIndex(viewHolder.pageIndex)).optString("name", null);
			CharSequence formattedSection = null;
            String pageNumStr = String.valueOf(searchAdapterWordEntry.pageDisplay);
            String resultsIn = activity.getResources().getString(R.string.Results_in);
            String html = "";
            String s = "";
            String col = null;
            // The section name shows in bold after the "Results in" label, padded with four spaces
            // on each side.
            s = " <b>" + currentSection + "</b>";
            html = resultsIn + s;
            Spanned rich = Html.fromHtml(html);
            formattedSection = TextUtils.concat("    ", rich, "    ");

			viewHolder.textViewCategory.setText(formattedSection);

			if (currentSection != null && col != null) {
				int clr = Color.parseColor(col);
				viewHolder.textViewCategory.setBackgroundColor(clr);
			} else {
				viewHolder.textViewCategory.setBackgroundColor(primaryColor);
			}

			Spannable formattedSentence = AgfaPDFActivity.highlightSubstrings(searchAdapterWordEntry.sentence, searchAdapterWordEntry.word);
			viewHolder.textViewWriting.setText(formattedSentence);
			viewHolder.textViewNumber.setText(pageNumStr);

			return convertView;
		}

		public class ViewHolder {
			public int pageIndex;
			public TextView textViewCategory;
			public TextView textViewWriting;
			public TextView textViewNumber;
		}
	}

	// A search hit: zero-based pageIndex, one-based pageDisplay, the query, and the text that
	// matched it.
	public static class SearchAdapterWordEntry implements Parcelable {
		public int pageDisplay;
		public int pageIndex;
		public String word;
		public String sentence;

		public SearchAdapterWordEntry(int pi, int n, String w, String s) {
			pageIndex = pi;
			pageDisplay = n;
			word = w;
			sentence = s;
		}

		public SearchAdapterWordEntry(Parcel in) {
			pageIndex = in.readInt();
			pageDisplay = in.readInt();
			word = in.readString();
			sentence = in.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The order pageIndex, pageDisplay, word, sentence must match the Parcel constructor.
			dest.writeInt(pageIndex);
			dest.writeInt(pageDisplay);
			dest.writeString(word);
			dest.writeString(sentence);
		}

		/**
		 * Parcelable requires a static CREATOR field to rebuild entries from a Parcel.
		 */
		public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
			public SearchAdapterWordEntry createFromParcel(Parcel in) {
				return new SearchAdapterWordEntry(in);
			}

			public SearchAdapterWordEntry[] newArray(int size) {
				return new SearchAdapterWordEntry[size];
			}
		};
	}
}
