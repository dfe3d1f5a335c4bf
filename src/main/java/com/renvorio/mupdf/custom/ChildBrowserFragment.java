package com.renvorio.mupdf.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.artifex.mupdfdemo.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "NewApi", "ValidFragment" })
public class ChildBrowserFragment extends Fragment {
	
	public static final String TAG = "ChildBrowserFragment";
	public static final String BACK_STACK_TRACE = "ChldBrowserFragment";
	
	public static final String TAG_edcPlusPlus = "ChildBrowserFragment_edcPlusPlus";
	public static final String BACK_STACK_TRACE_edcPlusPlus = "ChildBrowserFragment_edcPlusPlus";
	
	// Set only by the constructors and by saved state; it selects the layout, web view clients,
	// file-URL settings and JavaScript bridge.
	boolean isEDCPlusPlus;
	String edcPlusPlusHTMLUrl;
	
	LinearLayout parentLayout;
	ImageButton backBtn;
	ImageButton forwardBtn;
	ImageButton refreshBtn;
	ImageButton stopLoadingBtn;
	TextView urlLabel;
	ImageButton closeBtn;
	
	static final String loadingText = "Loading.. ";
	
	public WebView childWebView;
	Activity activityRef;
	
	View mCustomView;
	WebChromeClient.CustomViewCallback mCustomViewCallback;
	// Plays videos inline; the title client of fullInitialize hands custom views on to it.
	WebChromeClient inlineVideoChromeClient;
	
	// Remembered by showWithUrl so a URL given before the view exists is loaded later in
	// onCreateView.
	String mFrontURL = null;
	
	// Article path from the last changePage or closeWindow command; onSaveInstanceState puts it
	// after the last '=' of the saved URL.
	String articleArgForReload = null;
	
	
	public ChildBrowserFragment(){
		isEDCPlusPlus = false;
	}
	
	// Any call of this constructor selects the HTML-command mode, even with a null URL.
	public ChildBrowserFragment(String htmlURL){
		edcPlusPlusHTMLUrl = htmlURL;
		isEDCPlusPlus = true;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		activityRef = activity;
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Recreation uses the no-argument constructor, which resets the mode to plain, so the mode
		// and URL are read back from the bundle.
		if(savedInstanceState != null){
			isEDCPlusPlus = savedInstanceState.getBoolean("isEDCPlusPlus");
			edcPlusPlusHTMLUrl = savedInstanceState.getString("edcPlusPlusHTMLUrl");
		}
		Log.v(TAG, "onCreateView parentLayout: " + parentLayout);
		// The view tree is built only once; on later calls the same layout and web view are
		// returned, so page history and the loaded page survive.
		if(parentLayout == null){
			if(isEDCPlusPlus){
				parentLayout = (LinearLayout) inflater.inflate(R.layout.childbrowser_edc_plus_plus, null);
			} else {
				parentLayout = (LinearLayout) inflater.inflate(R.layout.childbrowser_edc, null);
				RelativeLayout relativeLayoutBar = (RelativeLayout) parentLayout.findViewById(R.id.childbrowser_bar);
				// A screen size class of large or above is treated as a tablet; the bar is 56dp
				// there, 40dp on a phone in landscape and 48dp in portrait. For example, 48dp at
				// density 2.0 gives 96 pixels.
				boolean isTablet = (activityRef.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
				float heightOfBar;
				if(isTablet)
					heightOfBar = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56f, activityRef.getResources().getDisplayMetrics());
				else {
					if(((AgfaPDFActivity)activityRef).isLandscape)
						heightOfBar = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, activityRef.getResources().getDisplayMetrics());
					else
						heightOfBar = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, activityRef.getResources().getDisplayMetrics());
				}
				LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)heightOfBar);
				relativeLayoutBar.setLayoutParams(llParams);
			}
			
			parentLayout.setGravity(Gravity.CENTER);
			childWebView = (WebView) parentLayout.findViewById(R.id.childbrowser_webview);
			
			if(isEDCPlusPlus){
				childWebView.setBackgroundColor(Color.TRANSPARENT);
				childWebView.setWebChromeClient(new WebChromeClient());
			} else {
				childWebView.setBackgroundColor(Color.WHITE);
			
				WebViewClient webViewClient = new WebViewClient(){
					 
					@Override
			        public boolean shouldOverrideUrlLoading(WebView view, String url) {
			            // Returning false lets the web view load every link itself instead of
			            // passing it elsewhere.
			            return false;
			        }
					
					@Override
			        public void onLoadResource(WebView view, String url) {
			        }
					
					 
				};
				childWebView.setWebViewClient(webViewClient);
				
				WebChromeClient webChromeClient = new WebChromeClient(){
					@Override
					public void onShowCustomView(View view,
							CustomViewCallback callback) {
						super.onShowCustomView(view, callback);
						playInline(view, callback);
					}
					
					// Shows the custom (e.g. video) view inline in place of the web view
					void playInline(View view, CustomViewCallback callback){
						LinearLayout matchParent = new LinearLayout(getActivity());
						matchParent.setLayoutParams(childWebView.getLayoutParams());
						matchParent.setBackgroundColor(Color.BLACK);
						matchParent.addView(view);
						LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
																android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
						ll.gravity = Gravity.CENTER_VERTICAL;
						view.setLayoutParams(ll);
						mCustomView = matchParent;
						mCustomViewCallback = callback;
						parentLayout.addView(mCustomView);
						childWebView.setVisibility(View.GONE);
					}
					 
					@Override
					public void onHideCustomView() {
						// Undoes playInline by showing the web view again and removing the saved
						// container.
						childWebView.setVisibility(View.VISIBLE);
						parentLayout.removeView(mCustomView);
					}
					
					@Override
					public boolean onJsAlert(WebView view, String url,
							String message, JsResult result) {
						return super.onJsAlert(view, url, message, result);
					}
					
				};
				// Kept in a field because fullInitialize later replaces this client and sends
				// custom-view calls back to it.
				childWebView.setWebChromeClient(inlineVideoChromeClient = webChromeClient);
			}
			
			// Must run after childWebView is assigned; the JavaScript bridge and controls below
			// depend on these settings.
			addWebviewSettings();
			
			if(isEDCPlusPlus){
				addJavascriptInterface();
				if(edcPlusPlusHTMLUrl != null)
					showWithEDCPlusPlusURL(edcPlusPlusHTMLUrl);
			} else {
				addChildBrowserControls();
				if(mFrontURL != null)
					childWebView.loadUrl(mFrontURL);
			}
			
			
		}
		return parentLayout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		fullInitialize();
	}
	
	// JavaScript and DOM storage are on in both modes; file pages may read other file or
	// any-origin URLs only in the HTML-command mode.
	void addWebviewSettings(){
		WebSettings settings = childWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		
		settings.setBuiltInZoomControls(false);
		
		settings.setDomStorageEnabled(true);
		
		settings.setAllowUniversalAccessFromFileURLs(isEDCPlusPlus);
		settings.setAllowFileAccessFromFileURLs(isEDCPlusPlus);
	}
	
	// Runs from onActivityCreated, after onCreateView, so its chrome client overrides the one set
	// there. It sizes the layout to the host's parent size and, in plain mode, shows page titles
	// in the label while still playing videos inline.
	public void fullInitialize(){
		AgfaPDFActivity agfaPDFActivity = (AgfaPDFActivity) getActivity();
		int width = agfaPDFActivity.mParentWidth;
		int height = agfaPDFActivity.mParentHeight;
		
		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(width, height);
		parentLayout.setLayoutParams(llParams);
		parentLayout.setGravity(Gravity.CENTER);
		parentLayout.requestLayout();
		
		if(!isEDCPlusPlus)
			childWebView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onReceivedTitle(WebView view, String title) {
					super.onReceivedTitle(view, title);
					urlLabel.setText(title);
				}
				@Override
				public void onShowCustomView(View view, CustomViewCallback callback) {
					inlineVideoChromeClient.onShowCustomView(view, callback);
				}
				@Override
				public void onHideCustomView() {
					inlineVideoChromeClient.onHideCustomView();
				}
			});
	}
	
	
	public void full(){
		AgfaPDFActivity agfaPDFActivity = (AgfaPDFActivity) getActivity();
		float widthParent = (float) agfaPDFActivity.mParentWidth;
		float heightParent = (float) agfaPDFActivity.mParentHeight;
		
		// Scale is target size over current size; a 1000 pixel parent and a 750 pixel layout give
		// 1000 / 750 ≈ 1.33.
		float widthScale = widthParent / (float)parentLayout.getWidth();
		float heightScale = heightParent / (float)parentLayout.getHeight();
		parentLayout.animate().scaleX(widthScale);
		parentLayout.animate().scaleY(heightScale);
		parentLayout.animate().start();
	}
	
	public void partial(){
		AgfaPDFActivity agfaPDFActivity = (AgfaPDFActivity) getActivity();
		int widthParent = (int) (agfaPDFActivity.mParentWidth * 0.75);
		// Scales the layout to three quarters of its size in both directions.
		parentLayout.animate().scaleX(0.75f);
		parentLayout.animate().scaleY(0.75f);
		parentLayout.animate().start();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.v(TAG, "onSaveInstanceState: " + outState);
		outState.putBoolean("isEDCPlusPlus", isEDCPlusPlus);
		// The URL the web view currently shows is only logged; the constructor URL with its
		// article part replaced is what gets saved.
		if(isEDCPlusPlus){
			String edcPlusPlusUrl = childWebView.getUrl();
			Log.v(TAG, "edcPlusPlusUrl: " + edcPlusPlusUrl);
			if(articleArgForReload != null){
				// Keeps everything up to and including the last '=' and appends the article path,
				// so "index.html?article=a1" with "a5" becomes "index.html?article=a5". With no
				// '=', the index is -1 and the whole URL becomes the article path.
				int lastIndexOfEqual = edcPlusPlusHTMLUrl.lastIndexOf("=");
				edcPlusPlusHTMLUrl = edcPlusPlusHTMLUrl.substring(0, lastIndexOfEqual + 1);
				edcPlusPlusHTMLUrl = edcPlusPlusHTMLUrl + articleArgForReload;
			}
			outState.putString("edcPlusPlusHTMLUrl", edcPlusPlusHTMLUrl);
		}
	}
	
	public void showWithUrl(String urlStr){
		mFrontURL = urlStr;
		// Before the view exists only mFrontURL is set. Loading runs asynchronously, so the title
		// read here is whatever the web view reports at this moment, and onReceivedTitle updates
		// it later.
		if(childWebView != null){
			childWebView.loadUrl(urlStr);
			
			String title = childWebView.getTitle();
			urlLabel.setText(title);
		}
	}
	
	public void updateText(){
		// Shows the stored URL rather than the page title.
		urlLabel.setText(mFrontURL);
	}
	
	void addChildBrowserControls(){
		backBtn = (ImageButton) parentLayout.findViewById(R.id.childbrowser_arrow_left);
		backBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				childWebView.goBack();
			}
		});
		
		forwardBtn = (ImageButton) parentLayout.findViewById(R.id.childbrowser_arrow_right);
		forwardBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				childWebView.goForward();
			}
		});
		
		
		refreshBtn = (ImageButton) parentLayout.findViewById(R.id.childbrowser_but_refresh);
		refreshBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				childWebView.reload();
			}
		});
		
		urlLabel = (TextView) parentLayout.findViewById(R.id.childbrowser_textview);
		// The placeholder text stays until the first received title replaces it.
		urlLabel.setText(loadingText);
		
		closeBtn = (ImageButton) parentLayout.findViewById(R.id.childbrowser_close);
		closeBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Pauses the web view so media stops, then leaves through the activity's back
				// handling, which pops this fragment.
				childWebView.onPause();
				getActivity().onBackPressed();
			}
		});
		
		
		stopLoadingBtn = (ImageButton) parentLayout.findViewById(R.id.childbrowser_stop);
		stopLoadingBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				childWebView.stopLoading();
			}
		});
		// The stop button starts hidden, and nothing here ever shows it.
		stopLoadingBtn.setVisibility(View.GONE);
	}
	
	public void showWithEDCPlusPlusURL(final String htmlUrl){
		// WebView calls must run on the UI thread, so this method can be called from any thread.
		activityRef.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				childWebView.loadUrl(htmlUrl);
			}
		});
		
	}
	
	void addJavascriptInterface(){
		WebViewClient webViewClient = new WebViewClient(){
			 
			@Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				// The rest of the URL after the prefix length is parsed as JSON of the form
				// {"functionname": ..., "args": {...}}.
				if(url.contains("js2ios://")){
					try {
						
						String jsonStr = url.substring("js2ios://".length());
						JSONObject jsonObject = new JSONObject(jsonStr);
						Log.v(TAG, "jsonObject: " + jsonObject);
						
						String functionname = jsonObject.getString("functionname");
						
						
						AgfaPDFActivity agfaPDFActivity = (AgfaPDFActivity) activityRef;
						
						// Each branch tests whether the literal command name contains
						// functionname.
						if("changePage".contains(functionname)){
							
							int pageId = jsonObject.getJSONObject("args").getInt("page");
							// The article path is stored before the page change so a later state
							// save points at this page's article.
							articleArgForReload = this.getArticleString(pageId);
							Log.v(TAG, "nofityfIndexChanged to : " + pageId);
							agfaPDFActivity.notifyIndexChanged(pageId, AgfaPDFActivity.NOTIFYINDEXCHANGED_PAGE_LINK);

							
							return true;
						} else if("shareArticle".contains(functionname)){
							if(jsonObject.has("args")){
								String article_url = jsonObject.getJSONObject("args").getString("url");
								final String subject = jsonObject.getJSONObject("args").getString("subject");
								final String subjectEncoded = jsonObject.getJSONObject("args").getString("subjectencoded");
								final String content64 = jsonObject.getJSONObject("args").getString("content");
								final boolean mail_only = jsonObject.getJSONObject("args").getBoolean("mail_only");
								
								// A null app-selection message is passed to the share call.
								String appSelectMsg = null;
								
								ShareAdapter.shareArticle(agfaPDFActivity, article_url, subject, content64, appSelectMsg, mail_only, subjectEncoded);
								
							}
							return true;
						} else if("closeWindow".contains(functionname)){
							if(jsonObject.has("args") && jsonObject.getJSONObject("args").has("page"))
							{
								int pageId = jsonObject.getJSONObject("args").getInt("page");
								articleArgForReload = this.getArticleString(pageId);
								Log.v(TAG, "nofityfIndexChanged to : " + pageId);
								// The flag is set before notifyIndexChanged so the activity can
								// tell this page change came from this fragment.
								AgfaPDFActivity.isComeFromChildFragment = true;
								agfaPDFActivity.notifyIndexChanged(pageId, AgfaPDFActivity.NOTIFYINDEXCHANGED_PAGE_LINK);
							}
							// Back is pressed only while this fragment is visible, so a hidden one
							// cannot pop some other screen.
							if(isVisible()){
								agfaPDFActivity.onBackPressed();
							}
							return true;
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// A js2ios URL is a command, malformed or not, and is never loaded.
					return true;
				} else if(url.startsWith("http")) {
					AgfaPDFActivity agfaPDFActivity = (AgfaPDFActivity) activityRef;
					agfaPDFActivity.setChildBrowserForArticleLinkHandler(true);
					agfaPDFActivity.invokeChildBrowser(url);
					return true;
				}
				// Any other scheme, such as file URLs, loads in this web view.
				return false;
				
			}
			
			
			// Returns the path of the first article in the launch intent's edition JSON whose
			// pageDisplayOrder equals pageNum, and null when none matches or the JSON cannot be
			// parsed.
			String getArticleString(int pageNum){
				String editionJSON = activityRef.getIntent().getStringExtra("edition_json");
				try {
					JSONObject jsonObject = new JSONObject(editionJSON);
					
					JSONArray articles = jsonObject.getJSONArray("articles");
					
					for(int i = 0; i < articles.length(); i++){
						
						JSONObject anotherObject = articles.getJSONObject(i);
						int pageNumber = anotherObject.getInt("pageDisplayOrder");
						if(pageNumber == pageNum){
							String articleString = anotherObject.getString("path");
							return articleString;
						}
					
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return null;
			}

	 
		};
		childWebView.setWebViewClient(webViewClient);
	}
}
