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
import com.artifex.mupdfdemo.R;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.londatiga.android.QuickAction;

import org.json.JSONArray;

@SuppressLint({ "NewApi", "DefaultLocale" })
public class AgfaPDFActivity extends Activity 
{

	static boolean isPinchZomHighlight = false;
	public static boolean isComeFromChildFragment = false;
	public static int mySelectedPageNum = 0;

	// The default highlight is blue (RGB 0,0,255) at alpha 90 out of 255, about 35% opacity.
	private static final int defaultHighlightRed = 0;
	private static final int defaultHighlightGreen = 0;
	private static final int defaultHighlightBlue = 255;
	private static final int defaultHighlightAlpha = 90;
	public static boolean hyperlinkOpacity = false;
	public static boolean isCustomizedColor = false;
	public static boolean isSwissCustomizedColor = false;
	public static boolean isZoomCustomized = false;
	public static boolean isDropDownCustomized = false;
	public static float density;
	public static int densityDpi;
	public static int heightAcutal = 0;
	
	int mParentWidth;
	int mParentHeight;
	int mPages;
	int mPageNum;
	RelativeLayout root;
	int mThumbnailWidth;
	int mThumbnailHeight;
	int mImageWidth;
	int mImageHeight;
	AgfaPDFPageViewerTweaked mAgfaPDFPageViewer;
	AgfaPDFPageViewerAdapterTweaked mAgfaPDFPageViewerAdapter;
	AgfaPDFPagePickerTweaked mAgfaPDFPagePickerTweaked=null;
	AgfaPDFPagePickerAdapterTweaked mAgfaPDFPagePickerAdapterTweaked=null;
	AgfaBitmapService mAgfaBitmapService;
	boolean mAgfaBitmapServiceBound = false;
	public static boolean bTocShowOnePage = false;

	//For Over Scroll
	public AgfaEdgeEffectOverlay mAgfaEdgeEffectOverlay;

	//DEBUG
	public static boolean developerMode=false;

	static final String TAG="AgfaPDFActivity";

	static boolean isCallingFrom2=false;
	static int callingTime=0;

	// Identifies which control triggered notifyIndexChanged: the page viewer, the picker, the TOC
	// or a page link.
	public static int NOTIFYINDEXCHANGED_PAGE=0;
	public static int NOTIFYINDEXCHANGED_PICKER=1;
	public static int NOTIFYINDEXCHANGED_TOC=2;
	public static int NOTIFYINDEXCHANGED_PAGE_LINK=3;


	ActionBar actionBar;

	public TextView backBtnTextView;
	
	ImageButton imageThumbnailPickerButton, imageTOCButton, imageButtonList, imageButtonThumbnails;
	public TextView actionBarMenuBtnTextView, imageThumbnailPickerButtonTextView, imageButtonListTextView, imageButtonThumbnailsTextView;
	ListView tableOfContents;
	View centeredDummyView;
	View blankout;
	LinearLayout linearLayoutImagePickers;
	OnOneOffClickListener clickListener;

	//***Article Deep link static webview****//
	private boolean childBrowserIsOpenForArticleLinkHandler = false;
	// Records whether the child browser opened for an article deep link is currently showing.
	public void setChildBrowserForArticleLinkHandler(boolean _ena) {
		childBrowserIsOpenForArticleLinkHandler = _ena;
	}

	public boolean getChildBrowserForArticleLinkHandler() {
		return childBrowserIsOpenForArticleLinkHandler; 
	}


	/** The class which offers APIs for interacting with PDF and abstracts MuPDF logic. */
	MuPDFCore core;

	public String editionKey;
	public String options = null;
	public int pageNumAdded = -1;
	public String bmThumbnail;
	
	public String bmJsonDirLocation;

	public String thumbnailDir;

	public String companyInfo;

	public int pageNumfromKiosk;

	public int currentMuPDFIndex, maxTextureSize = 0;

	ProgressDialog mProgressDialog = null;

	public boolean reloadbmWebView = false, reloadConformationWebView = false, reloadCompanyInfonWebView = false;
	public boolean reloadSearch = false;

	Dialog webViewDialog, infoWebViewDialog;
	Dialog deprecatedSearchDialog = null;
	Menu hideMenu;
	boolean actionbarNohide = true;
	boolean removeStartupProgressDialog = false;
	boolean groupToogle = false;
	boolean hideButtons = false;
	boolean isSoftInputKeyboardOn = false;
	boolean isLandscape = false;
	boolean firstPage = true;
	boolean tocUp = true;
	
	Typeface face = null;
	LinearLayout tableOfContentsLL;
	TreeMap<String, Integer> mPdfPageIndex;


	public int savedPDFIndex;
	boolean bookmarks = false; 


	public BookMarks mbookMarks;
	public WebView bmWebView;

	ImageButton bookmarkButton;
	public TextView bookMarksBtnTextView;
	TextView footerBookmarkIconTextView;
	final static int VIDEO_PLAYBACK_FROM_CHILDBROWSER = 6;

	public static float maxLandscapeZoom;
	public static float maxPortraitZoom; 
	
	public ImageButton btn_home_back;
	public TextView homeBtnTextView;
	public Drawable homeIcon; 
	public Drawable backIcon;
	public Drawable searchbaclIcon;

	AlertDialog dialog;
	public Menu menuContainer;
	public String dialogcontent, dialogheader;
	public String deprecatedSearchDialogText= null;
	int mTOCPos=0;

	String articleArgForReload=null;

	// LinkedHashMap keeps insertion order, so iteration follows the order entries were added.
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
	ArrayList<String> edcPlusPlusHTMLFiles;

	ArrayList<ImprintAction> imprintActionsArr = null;
	QuickAction mQuickAction = null;
	ImprintDialogLayout imprintDialogLayout = null;
	String imprintDialogLayoutHeaderText = null;
	String imprintDialogLayoutHTMLContentText = null;
	JSONArray pdfSections = null;
	
	public TextView searchViewBtnTextView;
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
	public static boolean needAdjust=false;
	public static int sectionTopHeaderTextColor;
	

	public static int heightActionbar;
	public static int sectionTopHeaderColor;
	public static int sectionListSeparatorColor;
	public static int sectionListBackgroundColor; 
	public static int sectionListTextColor;

	public static Typeface typefaceConditionBold;
	public static Typeface typefaceBold;
	public static Typeface typefaceReg;

	class ImprintAction{
		public String tab_name;
		public String content;
	}

	static final String REMOVE_STARTUP_PROGRESS_DIALOG="REMOVE_STARTUP_PROGRESS_DIALOG";

	static final String IMPRINT_DIALOG_LAYOUT_INTACT_ROTATION="IMPRINT_DIALOG_LAYOUT_INTACT_ROTATION";
	static final String IMPRINT_DIALOG_LAYOUT_HEADERTEXT="IMPRINT_DIALOG_LAYOUT_HEADERTEXT";
	static final String IMPRINT_DIALOG_LAYOUT_HTMLCONTENT_TEXT="IMPRINT_DIALOG_LAYOUT_HTMLCONTENT_TEXT";

	static final String DEPRECATED_SEARCH_DIALOG_INTACT_ROTATION="DEPRECATED_SEARCH_DIALOG_INTACT_ROTATION";
	static final String DEPRECATED_SEARCH_DIALOG_TEXT="DEPRECATED_SEARCH_DIALOG_TEXT";

	public void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		Settings.init(this);

		/** 3 Types Of Icons Used Throughout The Activity. **/
		homeIcon = getResources().getDrawable(R.drawable.home);
		backIcon = getResources().getDrawable(R.drawable.icon_back);
		searchbaclIcon = getResources().getDrawable(R.drawable.icon_back);

		// Only a fresh start reads the kiosk page. After recreation the index is restored from the
		// bundle further down instead.
		if(savedInstanceState == null)
		{	/** Page Number Sent From Kiosk. */
			pageNumfromKiosk = getIntent().getIntExtra("page_number", 0);
			// The kiosk sends a 1-based page number and the viewer uses a 0-based index, so page 5
			// becomes index 4. When the extra is absent the default 0 gives -1.
			currentMuPDFIndex = pageNumfromKiosk-1;
			savedPDFIndex = currentMuPDFIndex;
		}
		
		// Together with the log below, this times onCreate up to the bind call. Work done after
		// the service connects is not counted.
		long startnow = android.os.SystemClock.uptimeMillis();
		// The theme is set before setContentView so the inflated layout uses it. The EDC bar step
		// is also kept ahead of inflation.
		setTheme(R.style.EinbeckerActionBarTheme);
		applyEDCPPBarBeforeSetContentView();

		setContentView(R.layout.agfapdfactivity);
		
		// Keys are compared ignoring case, so "A1" and "a1" map to one entry and iteration order
		// ignores case.
		mPdfPageIndex = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);

		isSwissCustomizedColor = getResources().getBoolean(R.bool.swiss); 

	
		imageThumbnailPickerButton = (ImageButton)findViewById(R.id.agfapdfactivity_button_picker);
		imageThumbnailPickerButtonTextView = (TextView)findViewById(R.id.agfapdfactivity_button_PickerTextView);


		blankout = findViewById(R.id.blankout);

		// All three typefaces are currently the same plain typeface from Settings.
		typefaceConditionBold =	 Settings.getPlainTypeface();
		typefaceBold = Settings.getPlainTypeface();
		typefaceReg =  Settings.getPlainTypeface();

		

		Log.v(TAG, "Runtime.getRuntime().totalMemory() onCreate: " + Runtime.getRuntime().totalMemory());

		try {
			// The document is opened from the intent's data URI string. An exception is only
			// printed and onCreate carries on, with core left unassigned.
			core = new MuPDFCore(AgfaPDFActivity.this,getIntent().getData().toString());			

			Log.d(TAG, "Edition storage path in device"+ getIntent().getData().toString());

		} catch (Exception e1) {
			e1.printStackTrace();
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


		if(orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			// Landscape sizes thumbnails from the short side (the height), so the strip stays the
			// same size whatever the orientation.
			mThumbnailWidth = mParentHeight/7;
			mThumbnailWidth = mParentHeight/7;
			mImageWidth = mThumbnailWidth-6;
			// Multiplying before dividing keeps integer precision. On 1920x1080 landscape, 1080/7
			// = 154, minus 6 gives 148, and 148*1920/1080 = 263, so the image keeps the screen's
			// long/short ratio.
			mImageHeight = mImageWidth*mParentWidth/mParentHeight;
		}
		else
		{
			// On 1080x1920 portrait, 1080/7 = 154, the image is 148 wide and 148*1920/1080 = 263
			// high, matching the landscape result.
			mThumbnailWidth  = mParentWidth/7;
			mImageWidth = mThumbnailWidth-6;
			mImageHeight = mImageWidth*mParentHeight/mParentWidth;
		}

		root = (RelativeLayout)findViewById(R.id.agfapdfactivity_root);

		//Set Attribs of both PageViewer and Picker.
		mAgfaPDFPageViewer = (AgfaPDFPageViewerTweaked)findViewById(R.id.agfapdfactivity_agfapdfpageviewer);
		mAgfaPDFPageViewer.setProperties(mPages,mParentWidth,mParentHeight, isLandscape);	
		
		mAgfaPDFPagePickerTweaked = (AgfaPDFPagePickerTweaked)findViewById(R.id.agfapdfactivity_agfapdfpagepickertweaked);
		mAgfaPDFPagePickerTweaked.setProperties(mParentWidth,mThumbnailWidth,mThumbnailHeight, mImageWidth, mImageHeight, mPages, isLandscape);

		tableOfContents = (ListView) findViewById(R.id.agfapdfactivity_toc_list);

		tableOfContents.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> l, View v, int position, long id)
			{
				// The list position is stored statically before branching, so it is recorded for
				// header rows as well as TOC entries.
				mySelectedPageNum = position;
				isCallingFrom2 = true;
				
				// HeaderViewListAdapter reports id -1 for header and footer rows, so this branch
				// handles the extra row rather than a TOC entry. Tapping it hides the bookmark web
				// view if it is visible, otherwise it opens the list.
				if(id<0 && v instanceof LinearLayout){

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
					// The page number is read from the cell's tag, not its visible text.
					// Integer.parseInt throws NumberFormatException if what is left is not purely
					// numeric.
					String pageNum = (String) ((TextView)v.findViewById(R.id.tocadapter_listview_cell_page_num)).getTag().toString();

					//The tag may carry a section name after an em dash; keep only the page number.
					int indexOf = pageNum.indexOf(" \u2014");
					if(indexOf!=-1){
						pageNum = pageNum.substring(0,indexOf);

					}

					int pageNumInt = Integer.parseInt(pageNum);
					Log.e("PageNumInt", pageNumInt+"");
					if(mAgfaPDFPageViewer.highlight){
						mAgfaPDFPageViewer.highlight=true;
					}
					notifyIndexChanged(pageNumInt, NOTIFYINDEXCHANGED_TOC);
					// mTOCPos keeps the tapped TOC row, in list positions rather than page
					// numbers.
					mTOCPos = position;
					if(bmWebView!=null && bmWebView.getVisibility()==View.VISIBLE){
						bmWebView.setVisibility(View.GONE);
						homeBtnTextView.setText("H");
						btn_home_back.setTag(homeIcon);
						hideMenuItems(hideMenu, true);

					}
					toggleTOCPicker(v);

					tableOfContents.invalidateViews();
				}
			}

		});

		//Set TOC
		tableOfContentsLL = (LinearLayout)findViewById(R.id.agfapdfactivity_toc_list_landscape_container);
		
		linearLayoutImagePickers = (LinearLayout)findViewById(R.id.agfapdfactivity_ll_pickers);
	
		imageButtonList = (ImageButton)findViewById(R.id.agfapdfactivity_button_contents);
		imageButtonListTextView = (TextView)findViewById(R.id.agfapdfactivity_button_contentsTextView);

		// This uses the same view id as imageThumbnailPickerButton, so both fields refer to one
		// view.
		imageButtonThumbnails = (ImageButton)findViewById(R.id.agfapdfactivity_button_picker);
		imageButtonThumbnailsTextView = (TextView)findViewById(R.id.agfapdfactivity_button_PickerTextView);

		centeredDummyView = findViewById(R.id.agfapdfactivity_centered_dummy_view);

		mAgfaEdgeEffectOverlay = (AgfaEdgeEffectOverlay)findViewById(R.id.agfapdfactivity_agfaEdgeEffectOverlay);
		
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

		// One listener instance is shared by the picker button and its label.
		imageThumbnailPickerButton.setOnClickListener(clickListener);
		imageThumbnailPickerButtonTextView.setOnClickListener(clickListener);
		
		
		btn_home_back = (ImageButton) findViewById(R.id.btn_home_back);
		homeBtnTextView = (TextView) findViewById(R.id.homeBtnTextView);
		face= Typeface.createFromAsset(getAssets(), "www/fonts/icons.otf");
		

		//Restore state after recreation
		if(savedInstanceState != null){
			removeStartupProgressDialog = savedInstanceState.getBoolean(REMOVE_STARTUP_PROGRESS_DIALOG);
			currentMuPDFIndex = savedInstanceState.getInt("savedPDFIndex");
			reloadSearch= savedInstanceState.getBoolean("reloadSearch");
			deprecatedSearchDialogText = savedInstanceState.getString("deprecatedSearchDialogText", null);
			mAgfaPDFPageViewer.mRegularIndex = currentMuPDFIndex;
			savedPDFIndex = currentMuPDFIndex;
			// A search that was showing before recreation restores the home button to its
			// search-back state.
			if (reloadSearch) {
				homeBtnTextView.setText("+");
				btn_home_back.setTag(searchbaclIcon);
			}

		}


		long onCreateOverhead = android.os.SystemClock.uptimeMillis();
		Log.v(TAG, "Execution time, onCreate: "+ (onCreateOverhead-startnow)+" ms");

		
		//Bind the bitmap service; initialization continues once it is connected.
		Intent serviceIntent = new Intent(this, AgfaBitmapService.class);
		// BIND_AUTO_CREATE starts the service if needed. The rest of initialization waits for
		// onServiceConnected, so everything it uses must already be set up above.
		bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);

	}

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			AgfaBitmapService.LocalBinder binder = (AgfaBitmapService.LocalBinder) service;
			mAgfaBitmapService = binder.getService();
			mAgfaBitmapServiceBound = true;
			// Asynchronous initialization starts only once the binder has been cast and the
			// service reference stored.
			startAsyncInitialization();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// This locks on the ServiceConnection instance itself, not on the activity.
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

	boolean setInvisibilityToButtons = false;
	ChildBrowserLayout mLazyChildBrowserLayout = null;
}
