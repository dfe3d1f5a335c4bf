/*
 * Builds an in-app browser inside a Dialog. The constructor inflates the layout, wires a
 * WebViewClient and the toolbar buttons to the embedded WebView, and sizes the dialog to the full
 * display. showWithUrl loads a page and shows the dialog if it is not already visible. partial and
 * full resize the dialog window to three quarters of the display or to all of it. The URL label
 * shows "Loading..." while a page loads, then the page's URL once loading finishes or fails.
 */
package com.renvorio.eversify.reader.cordova;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.eversify.reader.lib.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaWebView;

@SuppressLint("NewApi")
public class ChildBrowserLayout {

	CordovaWebView cordovaWebView;
	Dialog dialog;
	
	WebView childWebView;
	ImageButton closeBtn;
	ImageButton backBtn;
	ImageButton forwardBtn;
	ImageButton refreshBtn;
	ImageButton stopLoadingBtn;
	
	TextView urlLabel;
	static final String loadingText = "Loading...";

	Activity activityRef;
	
	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	public ChildBrowserLayout(Activity activity, LayoutInflater inflater) {
		activityRef = activity;
		
		LinearLayout childBrowserLayout = (LinearLayout)inflater.inflate(R.layout.childbrowser, null);
		childWebView = (WebView)childBrowserLayout.findViewById(R.id.childbrowser_webview);
		// The entries are matched as substrings anywhere in a URL, so query strings or other hosts
		// containing them also match.
		final List<String> disqusLoginLinks = new ArrayList<String>();
		disqusLoginLinks.add("disqus.com/next/login-success");
		disqusLoginLinks.add("disqus.com/_ax/google/complete");
		disqusLoginLinks.add("disqus.com/_ax/twitter/complete");
		disqusLoginLinks.add("disqus.com/_ax/facebook/complete");
		
		WebViewClient webViewClient = new WebViewClient(){
			// Disqus login completion pages are not shown; the browser steps back instead
			public boolean shouldOverrideUrlLoading (WebView view, String url) {
	            for (String disqusLoginLink : disqusLoginLinks) {
	                if (url.contains(disqusLoginLink)) {
	                    // Navigating back and returning true keeps the WebView from loading the
	                    // completion URL.
	                    childWebView.goBack();
	                    return true;
	                }
	            }
	            return false;
	        }

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// urlLabel is assigned later in the constructor, and these callbacks only run once
				// a load starts, which happens in showWithUrl after construction.
				urlLabel.setText(loadingText);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				urlLabel.setText(url);
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				urlLabel.setText(failingUrl);
			}		
		};
		
		childWebView.setWebViewClient(webViewClient);
		
		// Turns on JavaScript, script-opened windows, built-in zoom and DOM storage for the child
		// page.
		addWebviewSettings();
		

		dialog = new Dialog(activity);
		
		// Android requires window features to be requested before setContentView, so this call
		// must stay ahead of it.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(childBrowserLayout);
		
		
		backBtn = (ImageButton)childBrowserLayout.findViewById(R.id.childbrowser_arrow_left);
		backBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				childWebView.goBack();
			}
		});
		forwardBtn = (ImageButton)childBrowserLayout.findViewById(R.id.childbrowser_arrow_right);
		forwardBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				childWebView.goForward();
			}
		});
		refreshBtn = (ImageButton)childBrowserLayout.findViewById(R.id.childbrowser_but_refresh);
		refreshBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				childWebView.reload();
			}
		});
		
		urlLabel = (TextView)childBrowserLayout.findViewById(R.id.childbrowser_textview);
		urlLabel.setText(loadingText);
		
		closeBtn = (ImageButton)childBrowserLayout.findViewById(R.id.childbrowser_close);
		closeBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		stopLoadingBtn = (ImageButton)childBrowserLayout.findViewById(R.id.childbrowser_stop);
		stopLoadingBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				childWebView.stopLoading();
			}
		});
		// The stop button starts hidden while the other toolbar buttons stay visible.
		stopLoadingBtn.setVisibility(View.GONE);
		
		// The dialog therefore opens full-screen unless partial is called.
		full();
	}
	
	@SuppressWarnings("deprecation")
	void addWebviewSettings(){
		WebSettings childWebViewSettings = childWebView.getSettings();
		childWebViewSettings.setJavaScriptEnabled(true);
		childWebViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		childWebViewSettings.setBuiltInZoomControls(true);
		childWebViewSettings.setDomStorageEnabled(true);
	}
	
	@SuppressLint("NewApi")
	public void partial() {
		Display display = activityRef.getWindowManager().getDefaultDisplay();
		int width, height;
		// Display.getSize exists from API 13. Older devices fall back to the deprecated getWidth
		// and getHeight.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			width = size.x;
			height = size.y;
		} else {
			width = display.getWidth();
			height = display.getHeight();
		}
		Window window = dialog.getWindow();
		// Multiplies before dividing, so a 1080x1920 display gives 810x1440, and a width of 1001
		// gives 3003/4 = 750.
		window.setLayout(3*width/4, 3*height/4);
	}
	
	@SuppressLint("NewApi")
	public void full() {
		Display display = activityRef.getWindowManager().getDefaultDisplay();
		int width, height;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			width = size.x;
			height = size.y;
		} else {
			width = display.getWidth();
			height = display.getHeight();
		}
		Window window = dialog.getWindow();
		window.setLayout(width, height);
	}
	
	public void showWithUrl(String loadUrl) {
		// load the url before showing the dialog
		childWebView.loadUrl(loadUrl);
		// Guarding show lets a later call reuse an open dialog, so the call only navigates it to
		// the new URL.
		if(!dialog.isShowing())
			dialog.show();

	}
}
