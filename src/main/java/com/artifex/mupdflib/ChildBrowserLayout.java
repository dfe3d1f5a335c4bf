package com.artifex.mupdflib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ChildBrowser Class implementing a custom WebView controller
 * shown inside a full-screen dialog.
 */
@SuppressLint("NewApi")
public class ChildBrowserLayout
{
	
	static final String TAG = "ChildBrowserLayout";
	static final String loadingText = "Loading.. ";

	public Dialog dialog;
	public WebView childWebView;
	TextView urlLabel;
	ImageButton stopLoadingBtn;
	ImageButton closeBtn;
	ImageButton refreshBtn;
	ImageButton forwardBtn;
	ImageButton backBtn;
	Activity activityRef;
	/**
	 * Picks the layout, the WebViewClient, file-URL access and the moment the dialog is shown;
	 * both constructors set it before init reads it.
	 */
	boolean isEDCPlusPlus = false;
	/**
	 * Last URL passed to showWithUrl.
	 */
	String mFrontURL = null;
	/**
	 * Non-null only while a page's full-screen view is shown; with mCustomViewCallback, it lets
	 * onHideCustomView undo onShowCustomView.
	 */
	View mCustomView;
	WebChromeClient.CustomViewCallback mCustomViewCallback;
	LinearLayout parentLayout;

  ArrayList<String> edcHTMLFiles;
	
	/**
	 * Builds the plain browser, with its navigation bar and buttons.
	 */
	public ChildBrowserLayout(Activity activity, LayoutInflater inflater)
	{
		isEDCPlusPlus = false;
		init(activity, inflater);
	}

	public ChildBrowserLayout(Activity activity, LayoutInflater inflater,
			boolean isEDCPlusPlus) {
		this.isEDCPlusPlus = isEDCPlusPlus;
		init(activity, inflater);
	}

	void init(Activity activity, LayoutInflater inflater)
	{
		// Assign reference to the Activity
		activityRef = activity;

		// Inflate the browser layout
		if (isEDCPlusPlus) {
			parentLayout = (LinearLayout) inflater.inflate(
					R.layout.childbrowser_edc_plus_plus, null);
		} else {
			parentLayout = (LinearLayout) inflater
					.inflate(R.layout.childbrowser_edc, null);

			// Scale the bar height to the device type and orientation
			RelativeLayout relativeLayoutBar = (RelativeLayout) parentLayout
					.findViewById(R.id.childbrowser_bar);
			float heightOfBar;
			// The size bits of screenLayout at LARGE or above (large or xlarge) count as a tablet.
			boolean isTablet = (activityRef.getResources().getConfiguration().screenLayout
					& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
			// The bar height is 56dp on tablets, 40dp on phones in landscape and 48dp on phones in
			// portrait; applyDimension turns dp into pixels, so 48dp at density 2.0 gives 96px.
			if (isTablet) {
				heightOfBar = TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 56, activityRef
								.getResources().getDisplayMetrics());
			} else {
				// Casting here requires the activity to be a MuPDFActivity on phone-sized screens;
				// any other activity throws ClassCastException.
				if (((MuPDFActivity) activityRef).isLandscape) {
					heightOfBar = TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 40, activityRef
									.getResources().getDisplayMetrics());
				} else {
					heightOfBar = TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 48, activityRef
									.getResources().getDisplayMetrics());
				}
			}
			LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, (int) heightOfBar);
			// The bar sits in the LinearLayout parentLayout, so it takes LinearLayout.LayoutParams
			// with full width and the computed height.
			relativeLayoutBar.setLayoutParams(llParams);
		}

		childWebView = (WebView) parentLayout
				.findViewById(R.id.childbrowser_webview);

		final WebChromeClient chromeClient = new WebChromeClient() {
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				// Only one custom view is kept; a second request is declined by reporting it
				// hidden at once.
				if (mCustomView != null && callback != null) {
					callback.onCustomViewHidden();
					return;
				}
				// The custom view fills parentLayout, and the WebView is set GONE so it takes no
				// space while the view plays.
				parentLayout.addView(view, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				mCustomView = view;
				mCustomViewCallback = callback;
				childWebView.setVisibility(View.GONE);
				mCustomView.setVisibility(View.VISIBLE);
				mCustomView.bringToFront();
			}

			@Override
			public void onHideCustomView() {
				// Removes the custom view, tells the page through its callback that it is hidden,
				// then restores the WebView.
				if (mCustomView != null) {
					mCustomView.setVisibility(View.GONE);
					parentLayout.removeView(mCustomView);
					mCustomView = null;
					if (mCustomViewCallback != null) {
						mCustomViewCallback.onCustomViewHidden();
					}
					childWebView.setVisibility(View.VISIBLE);
					childWebView.bringToFront();
				}
			}
		};

		// In EDC++ mode this client is replaced by the one installed in addJavascriptInterface
		// below, which handles js2ios URLs.
		if (isEDCPlusPlus) {
			childWebView.setWebViewClient(new WebViewClient());
		} else {
			WebViewClient webViewClient = new WebViewClient() {
				// Returning false keeps every link inside this WebView instead of handing it to
				// another app.
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					return false;
				}

				@Override
				public void onLoadResource(WebView view, String url) {

				}
			};
			childWebView.setWebViewClient(webViewClient);
		}
		childWebView.setWebChromeClient(chromeClient);

		// Must come after setWebViewClient above, or the js2ios client would be overwritten.
		if (isEDCPlusPlus) {
			addJavascriptInterface();
		}
		addWebviewSettings();
		dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The dialog's content is parentLayout, so the bar, the WebView and any custom view all
		// live in it.
		dialog.setContentView(parentLayout);

		// Only the plain layout has the buttons; addChildBrowserControls also calls full(), which
		// needs the dialog built above.
		if(!isEDCPlusPlus){
			addChildBrowserControls();
		}

	}

	/**
	 * Adds Settings to the WebView
	 */
	void addWebviewSettings()
	{
		WebSettings settings = childWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setBuiltInZoomControls(false);
		settings.setDomStorageEnabled(true);
		// Cross-origin and file access from file URLs is granted only in EDC++ mode; these setters
		// exist from API 16.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			settings.setAllowUniversalAccessFromFileURLs(isEDCPlusPlus);
			settings.setAllowFileAccessFromFileURLs(isEDCPlusPlus);
		}
	}

	@SuppressWarnings("deprecation")
	public void partial() {
		Display display = activityRef.getWindowManager().getDefaultDisplay();
		int width = 0;
		int height = 0;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			width = size.x;
			height = size.y;
		} else {
			width = display.getWidth();
			height = display.getHeight();
		}
		dialog.getWindow().setLayout(3* width / 4, 3* height / 4);
	}

	@SuppressWarnings("deprecation")
	public void full() {
		Display display = activityRef.getWindowManager().getDefaultDisplay();
		int width = 0;
		int height = 0;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			width = size.x;
			height = size.y;
		} else {
			width = display.getWidth();
			height = display.getHeight();
		}
		dialog.getWindow().setLayout(width, height);
	}

	/**
	 * Use a ChildBrowser object to open an URL within the App
	 * 
	 * @param url
	 *            The url to open
	 */
	public void showWithUrl(final String url)
	{
		mFrontURL = url;
		// Callers may be on any thread; the WebView and the dialog are touched only on the UI
		// thread, and a dialog already showing is reused.
		activityRef.runOnUiThread(new Runnable()
		{
			public void run()
			{
				childWebView.setBackgroundColor(Color.WHITE);
				childWebView.loadUrl(url);
				if (!dialog.isShowing())
				{
					dialog.show();
				}
			}
		});
	}

	/**
	 * Intialize and organize the Controls of the Controller Layout
	 */
	void addChildBrowserControls()
	{
		// Each button is bound to the matching WebView action; close only dismisses the dialog, so
		// the WebView and its history are kept for the next show.
		this.backBtn = (ImageButton) parentLayout
				.findViewById(R.id.childbrowser_arrow_left);
		this.backBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				childWebView.goBack();
			}
		});

		this.forwardBtn = (ImageButton) parentLayout
				.findViewById(R.id.childbrowser_arrow_right);
		this.forwardBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				childWebView.goForward();
			}
		});

		this.refreshBtn = (ImageButton) parentLayout
				.findViewById(R.id.childbrowser_but_refresh);
		this.refreshBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				childWebView.reload();
			}
		});

		this.urlLabel = (TextView) parentLayout
				.findViewById(R.id.childbrowser_textview);
		this.urlLabel.setText(loadingText);
		this.closeBtn = (ImageButton) parentLayout
				.findViewById(R.id.childbrowser_close);
		this.closeBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
        dialog.dismiss();
			}
		});

		this.stopLoadingBtn = (ImageButton) parentLayout
				.findViewById(R.id.childbrowser_stop);
		this.stopLoadingBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				childWebView.stopLoading();
			}
		});
		// The stop button starts hidden.
		this.stopLoadingBtn.setVisibility(View.GONE);
		full();
	}

	/**
	 * Use a ChildBrowser Object to load a local HTML file for EDC++.
	 * 
	 * @param localHTMLFileForEDCPlusPlus
	 *            the url of the local EDC++ file.
	 */
	public void showWithEDCPlusPlusURL(final String localHTMLFileForEDCPlusPlus) {
		// In EDC++ mode the dialog is not shown here but in onPageFinished, so it appears only
		// after the page has loaded; the transparent background lets the page's own layout show
		// through.
		activityRef.runOnUiThread(new Runnable() {
			public void run() {
				childWebView.setBackgroundColor(Color.TRANSPARENT);
				childWebView.loadUrl(localHTMLFileForEDCPlusPlus);
				if (!isEDCPlusPlus && !dialog.isShowing()) {
					dialog.show();
				}
			}
		});
	}

	
	public class WebAppInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		WebAppInterface(Context c) {
			mContext = c;
		}

		/** Show a toast from the web page */
		@JavascriptInterface
		public void showToast(String toast) {
			Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
		}
	}

	void addJavascriptInterface() {
		WebViewClient chromeClient = new WebViewClient()
		{
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				
				if(url.contains("js2ios://")){

					String jsonStr = url.substring(9);
					try
					{
						MuPDFActivity muPDFActivity = (MuPDFActivity)activityRef;
						JSONObject json = new JSONObject(jsonStr);
						
						String functionname = json.getString("functionname");
						
						// The test passes when functionname equals "changePage" and also when it
						// is any part of it, such as "Page".
						if( "changePage".contains(functionname)){
							// A missing args or page throws JSONException, caught below; the page
							// goes to the activity tagged as a page link.
							int page = json.getJSONObject("args").getInt("page");
							Log.v(TAG, "nofityfIndexChanged to : " + page);
							muPDFActivity.notifyIndexChanged(page, MuPDFActivity.NOTIFYINDEXCHANGED_PAGE_LINK);
						}
						else if("closeWindow".contains(functionname)){
							// closeWindow may carry an optional page to jump to before the dialog
							// closes.
							if(json.has("args") && json.getJSONObject("args").has("page"))
							{
								int page = json.getJSONObject("args").getInt("page");
								Log.v(TAG, "nofityfIndexChanged to : " + page);
								muPDFActivity.notifyIndexChanged(page, MuPDFActivity.NOTIFYINDEXCHANGED_PAGE_LINK);
							}
							dialog.dismiss();
						}
					}
					catch(JSONException e)
					{
						// Malformed JSON is only logged; the URL is still consumed by the return
						// below.
						e.printStackTrace();
					}
					// A js2ios URL is a command and is never loaded.
					return true;
				}
				// Other URLs load in the WebView itself.
				return false;
			}
			
			@Override
			public void onPageFinished(WebView view, String url){
				// Shows the dialog once the page has loaded, which completes
				// showWithEDCPlusPlusURL in EDC++ mode.
				if(isEDCPlusPlus){
					if (!dialog.isShowing()) {
						dialog.show();
					}
				}
			} 		
		
		};

		childWebView.setWebViewClient(chromeClient);

	}
}
