/*
 * Shows a web page inside an embedded WebView under a toolbar of back, forward, refresh, stop and
 * close controls, styled from a JSON options string. onCreate reads the "URL" and "options" extras
 * and calls initView, which inflates the layout, installs the page and chrome callbacks, applies
 * the options for the tablet or phone section and only then loads the URL. Page callbacks keep the
 * address label up to date and call adjustBackFwdButtonStatus, which enables or shows the
 * navigation controls from the WebView history. With local false, initView only builds the views,
 * and a host reaches them through getLinearLayout and getWebView. onPause blanks the page and
 * finishes, so the browser is never resumed.
 */
package com.artifex.mupdflib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MarginLayoutParamsCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.mupdf.custom.Settings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint("NewApi")
public class InternalBrowserActivity extends Activity {

	/**
	 * Each image button has a matching text view; a "*_font" option hides the button and uses the
	 * text view instead, drawing its text with the icon typeface in face.
	 */
	ImageButton backBtn;
	ImageButton forwardBtn;
	ImageButton refreshBtn;
	ImageButton closeBtn;
	ImageButton stopLoadingBtn;
	TextView	backBtnTextView;
	TextView	forwardBtnTextView;
	TextView	refreshBtnTextView;
	TextView	closeBtnTextView;
	TextView	stopBtnTextView;
	/**
	 * Shows the loading text while a page loads, then the page title, or the URL when there is no
	 * title or the load failed.
	 */
	TextView	urlLabel;
	TextView	customLabel;

	/**
	 * Full-screen view handed over by the WebChromeClient; it is non-null only while one is
	 * attached, and at most one is attached at a time.
	 */
	View mCustomView;

	WebChromeClient.CustomViewCallback mCustomViewCallback;

	/**
	 * Root of the inflated browser layout; the custom full-screen view is added to it and the drop
	 * shadow may be removed from it.
	 */
	LinearLayout internalBrowserViewLayout = null;

	private WebView webView;
	/**
	 * Starts as light gray and is replaced by the color from back_button_font when that option is
	 * given.
	 */
	int backBtnTextViewEnabledColor = Color.LTGRAY;

	/**
	 * Filled from "slideout_detail" only when "slideout_enabled" is true; while it is true, the
	 * plain left and right margin keys are ignored.
	 */
	boolean slideOutEnabled = false;
	JSONObject slideOutMap = null;
	String impressumUrl = null;
	/**
	 * Screen-width fractions with defaults of 0.50 in portrait and 0.40 in landscape; here they
	 * are only read through the two getters.
	 */
	Double slideOutPortraitWidthPct = 0.50;
	Double slideOutLandscapeWidthPct = 0.40;
	Double slideOutLeftMarginWidth = 0.0;
	Double slideOutRightMarginWidth = 0.0;

	/**
	 * Icon typeface from Settings, applied to every label that has a font option; it stays null
	 * when Settings has none.
	 */
	Typeface face = null;

	Activity activityRef;

	static final String loadingText = "Loading...";
	final static String TAG = "InternalBrowser";

	/**
	 * Back walks the WebView history first. Only when there is no earlier page does it pop one
	 * fragment back-stack entry and then let the default handling close the activity.
	 */
	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			if (getFragmentManager().getBackStackEntryCount() > 0) {
				getFragmentManager().popBackStack();
			}

		    super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
    	Log.v(TAG,"starting");

    	// capture the extras
		Bundle extras = getIntent().getExtras();

		// The URL is read only when extras exist; without extras impressumUrl stays null and
		// initView still passes it to loadUrl.
		if(extras != null) {
			impressumUrl = extras.getString("URL").toString();
		}

		String	jsonOptions = null;

		// Options are optional; with no "options" extra the null string makes initView skip all
		// option handling.
		if (getIntent().hasExtra("options"))
			jsonOptions = getIntent().getExtras().getString("options");

    	// Both branches build the same view, so the only difference is the custom label's
    	// visibility. It is set after initView returns, so it overrides any custom_label_visible
    	// option.
    	face = Settings.getIconFontTypeface();
		if (face != null) {
			initView(jsonOptions, this, true, null, null);	// true means its internal, self activity on this.
			customLabel.setVisibility(View.VISIBLE);
		}
		else {
			initView(jsonOptions, this, true, null, null);	// true means its internal, self activity on this.
			customLabel.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Return either the defaults or the values read from slideout_detail in initView.
	 */
	public Double getSlideOutPortraitWidthPct() { return(slideOutPortraitWidthPct); }
	public Double getSlideOutLandscapeWidthPct() { return(slideOutLandscapeWidthPct); }

	/**
	 * Builds the complete browser UI and starts loading impressumUrl. With local true this
	 * activity owns the window. With local false only the view tree is built and the caller hosts
	 * it; that path reads the large_screen flag from activityRef, so activityRef has to be
	 * non-null whenever options are passed.
	 */
	public void initView(String optionsArg, Context context, boolean local, Activity activityRef, Uri uri)
	{
		// inflate the browser layout from the given context; when local, it becomes this activity's content view
		LayoutInflater inflator = LayoutInflater.from(context);
		internalBrowserViewLayout = (LinearLayout)inflator.inflate(R.layout.internal_browser, null);
		internalBrowserViewLayout.setBackgroundColor(Color.WHITE);

		if (local) {
			// Requesting the no-title feature has to happen before setContentView, because Android
			// refuses window features once content has been added.
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			setContentView(internalBrowserViewLayout);
		}

    	// The WebView is looked up first because every callback, listener and setting below uses
    	// it.
    	webView = (WebView)internalBrowserViewLayout.findViewById(R.id.webView);

        final WebViewClient webViewCallback = new WebViewClient()
        {
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url)
        	{
        		boolean result;

        		if (MailTo.isMailTo(url)) {		// mailto: links are handed to an email client
        		    final MailTo mailTo = MailTo.parse(url);
        		    Log.i("Send email to", mailTo.getTo());

	        		final String to = mailTo.getTo();
	        		// The recipient list holds just the parsed "to" part, and the CC list holds
	        		// one empty string.
	        		final String emails[] = {"" + to};
	        		final String CC[] = {""};

	        		final Intent emailIntent = new Intent(Intent.ACTION_SEND);
	        		emailIntent.setData(Uri.parse("mailto:"));
	        		emailIntent.setType("text/plain");
	        		emailIntent.putExtra(Intent.EXTRA_EMAIL, emails);
	        		emailIntent.putExtra(Intent.EXTRA_CC, CC);

	        		// When a mail app is chosen, the browser finishes. When no app can take the
	        		// intent, a toast is shown and the browser stays on the current page.
	        		try {
	        			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	        			finish();
	        		} catch (ActivityNotFoundException ex) {
	        			Toast.makeText(InternalBrowserActivity.this, "There is no email client installed.", Toast.LENGTH_SHORT).show();
	        		}

	        		// True in both cases, so the WebView never tries to load the mailto: URL
	        		// itself.
	        		result = true;
        		} else {
        			// Other links load in this same WebView instead of an external browser. The
        			// load is started here, so true keeps the WebView from loading it again.
        			view.loadUrl(url);
        			result = true;
        		}

        		return(result);
        	}

        	@Override
        	public void onPageStarted(WebView view, String url, Bitmap favicon)
        	{
        		super.onPageStarted(view, url, favicon);
        		// Each page start resets the label; onPageFinished or onReceivedError replaces the
        		// text again.
        		urlLabel.setText(loadingText);
        	}

        	@Override
        	public void onPageFinished(WebView view, String url)
        	{
            	super.onPageFinished(view, url);
            	// The page title is preferred, and the URL is shown when the title is null. The
            	// history may have changed, so the nav controls are refreshed.
            	if (view.getTitle() == null)
            		urlLabel.setText(url);
            	else
            		urlLabel.setText(view.getTitle());
            	adjustBackFwdButtonStatus();
        	}

        	@Override
        	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        	{
        		super.onReceivedError(view, errorCode, description, failingUrl);
        		// On a load error the label shows the failing URL rather than a title, and the nav
        		// controls are still brought in line with the history.
        		urlLabel.setText(failingUrl);
        		adjustBackFwdButtonStatus();
        	}
        };

        // Handles page requests for a full-screen view, such as HTML5 video, by swapping it in for
        // the WebView inside the root layout.
        WebChromeClient webChromeCallback = new WebChromeClient()
        {
        	@Override
        	public void onShowCustomView(View view, CustomViewCallback customViewCallback)
        	{
        		// When a custom view is already shown, the new request is dismissed at once
        		// through its own callback, so a second view is never stacked.
        		if (mCustomView != null && customViewCallback != null) {
        			customViewCallback.onCustomViewHidden();
        			return;
        		}

        		// The view fills the root layout and the WebView is hidden. The callback is stored
        		// so onHideCustomView can tell the page that the view has gone.
        		internalBrowserViewLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        		mCustomView = view;
        		mCustomViewCallback = customViewCallback;
        		webView.setVisibility(View.GONE);
        		mCustomView.setVisibility(View.VISIBLE);
        		mCustomView.bringToFront();
        	}

        	@Override
        	public void onHideCustomView()
        	{
        		// Hide the custom view.
        		if (mCustomView != null) {
                	// The view is removed and the field is cleared before the page is notified, so
                	// a new onShowCustomView coming from that notification is accepted.
                	mCustomView.setVisibility(View.GONE);
                	internalBrowserViewLayout.removeView(mCustomView);
                	mCustomView = null;
                	// Call the custom view callback
                	if (mCustomViewCallback != null)
                		mCustomViewCallback.onCustomViewHidden();

                	webView.setVisibility(View.VISIBLE);
                	webView.bringToFront();
        		}
        	}
        };

        // Both callbacks are installed before any URL loads, so the first page already updates the
        // label and the buttons.
        webView.setWebViewClient(webViewCallback);
        webView.setWebChromeClient(webChromeCallback);

        // JavaScript and DOM storage are switched on here, before the load at the end of initView.
        addWebviewSettings();

        // The back image button starts enabled by the layout; adjustBackFwdButtonStatus later ties
        // its enabled state to the history.
        backBtn = (ImageButton)internalBrowserViewLayout.findViewById(R.id.childbrowser_arrow_left);
        backBtn.setOnClickListener(new View.OnClickListener()
        	{
        		@Override
        		public void onClick(View v)
        		{
        			webView.goBack();
        		}
        	});
        backBtnTextView = (TextView)internalBrowserViewLayout.findViewById(R.id.childbrowser_back_textview);
        // The text view's enabled flag marks that it stands in for the image button;
        // adjustBackFwdButtonStatus reads it, so it stays false unless back_button_font is given.
        backBtnTextView.setVisibility(View.INVISIBLE);
        backBtnTextView.setEnabled(false);

        forwardBtn = (ImageButton)internalBrowserViewLayout.findViewById(R.id.childbrowser_arrow_right);
        forwardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	webView.goForward();
            }
        });
        forwardBtnTextView = (TextView)internalBrowserViewLayout.findViewById(R.id.childbrowser_forward_textview);
        forwardBtnTextView.setVisibility(View.INVISIBLE);
        forwardBtnTextView.setEnabled(false);

        refreshBtn = (ImageButton)internalBrowserViewLayout.findViewById(R.id.childbrowser_but_refresh);
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	webView.reload();
            }
        });
        refreshBtnTextView = (TextView)internalBrowserViewLayout.findViewById(R.id.childbrowser_refresh_textview);
        refreshBtnTextView.setVisibility(View.INVISIBLE);
        refreshBtnTextView.setEnabled(false);

        urlLabel = (TextView)internalBrowserViewLayout.findViewById(R.id.childbrowser_textview);
        // Shown until the first page reports its title.
        urlLabel.setText(loadingText);
        customLabel = (TextView)internalBrowserViewLayout.findViewById(R.id.childbrowser_customview);
        // Hidden here; onCreate sets its final visibility afterwards from whether an icon typeface
        // exists.
        customLabel.setVisibility(View.INVISIBLE);
        customLabel.setEnabled(false);

        closeBtn = (ImageButton)internalBrowserViewLayout.findViewById(R.id.childbrowser_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		// Close finishes the activity; in non-local mode it finishes this instance, not
        		// the hosting activity.
        		finish();
            }
        });
        closeBtnTextView = (TextView)internalBrowserViewLayout.findViewById(R.id.childbrowser_close_textview);
        closeBtnTextView.setVisibility(View.INVISIBLE);
        closeBtnTextView.setEnabled(false);

        stopLoadingBtn = (ImageButton)internalBrowserViewLayout.findViewById(R.id.childbrowser_stop);
        stopLoadingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	webView.stopLoading();
            }
        });
		// Stop starts as GONE and takes no room. stop_button_visible turns it VISIBLE or
		// INVISIBLE, and INVISIBLE still keeps its space.
		stopLoadingBtn.setVisibility(View.GONE);
        stopBtnTextView = (TextView)internalBrowserViewLayout.findViewById(R.id.childbrowser_stop_textview);
        stopBtnTextView.setVisibility(View.INVISIBLE);
        stopBtnTextView.setEnabled(false);

        // process options JSON; font options replace the corresponding image buttons with text views
        if ( (optionsArg != null) && (optionsArg.length() > 0) && (!optionsArg.equalsIgnoreCase("null")) ) {
	        System.out.println("options: " + optionsArg);
			try {
				// The options object must hold "tablet" and "phone" objects. A JSONException, such
				// as a missing required key, ends option handling at that point: settings already
				// applied stay, later ones are skipped, and the page still loads.
				JSONObject map = (JSONObject) new JSONTokener(optionsArg).nextValue();
				boolean isTab = true;
				if (local) {
					// The large_screen boolean resource selects the tablet section; local mode
					// reads this activity's resources, otherwise activityRef's.
					isTab = getResources().getBoolean(R.bool.large_screen);
				}
				else {
					isTab = activityRef.getResources().getBoolean(R.bool.large_screen);
				}
				if (isTab) {
					// From here on, every key is read from the section for this device class.
					map = (JSONObject) map.get("tablet");
				} else {
    				map = (JSONObject) map.get("phone");
				}
      		if (map.has("slideout_enabled"))
      		{
      			slideOutEnabled = (boolean)map.getBoolean("slideout_enabled");
      			if (slideOutEnabled) {
      				if (map.has("slideout_detail")) {
      					slideOutMap = map.getJSONObject("slideout_detail");
      					slideOutPortraitWidthPct = slideOutMap.getDouble("portrait_width_pct");		// if this object is present, these settings are REQUIRED
      					slideOutLandscapeWidthPct = slideOutMap.getDouble("landscape_width_pct");
      					slideOutLeftMarginWidth = slideOutMap.getDouble("left_margin_width");
      					slideOutRightMarginWidth = slideOutMap.getDouble("right_margin_width");
		        		// Margins are given in dp and truncated to whole dp before conversion, so
		        		// 12.7 becomes 12, which is 24 px at 320 xdpi.
		        		int leftInPixels = dpToPx(slideOutLeftMarginWidth.intValue(), local, context);
		        		int rightInPixels = dpToPx(slideOutRightMarginWidth.intValue(), local, context);
		        		// The same pixel values inset the WebView and pad the toolbar, so the
		        		// toolbar content lines up with the page edges.
		        		setWebViewLeftRightMargins(leftInPixels, rightInPixels);
						setToolbarLeftRightPadding(leftInPixels, rightInPixels);
		        		customLabel.setPadding(0, 0 ,0, 8);					// reset padding to reasonable value
      				}
      			}
      		}
        	// Back and forward stay disabled here even when shown; adjustBackFwdButtonStatus
        	// enables them once the history allows, because it acts only on a VISIBLE button.
        	if (map.has("back_button_visible")) {
        		boolean isVisible = map.getBoolean("back_button_visible");
        		backBtn.setVisibility( (isVisible)?(View.VISIBLE):(View.INVISIBLE) );
        		backBtn.setEnabled(false);
        	}
        	if (map.has("forward_button_visible")) {
        		boolean isVisible = map.getBoolean("forward_button_visible");
        		forwardBtn.setVisibility( (isVisible)?(View.VISIBLE):(View.INVISIBLE) );
        		forwardBtn.setEnabled(false);
        	}
			// Refresh, stop and close do not depend on history, so their enabled state simply
			// follows their visibility.
			if (map.has("refresh_button_visible")) {
				boolean isVisible = map.getBoolean("refresh_button_visible");
				refreshBtn.setVisibility((isVisible) ? (View.VISIBLE) : (View.INVISIBLE));
				refreshBtn.setEnabled(isVisible);
			}
        	if (map.has("stop_button_visible"))	{
				boolean isVisible = map.getBoolean("stop_button_visible");
				stopLoadingBtn.setVisibility((isVisible) ? (View.VISIBLE) : (View.INVISIBLE));
				stopLoadingBtn.setEnabled(isVisible);
        	}
        	if (map.has("address_label_visible")) {
        		boolean isVisible = map.getBoolean("address_label_visible");
        		urlLabel.setVisibility( (isVisible)?(View.VISIBLE):(View.INVISIBLE) );
        		urlLabel.setEnabled(isVisible);
        	}
        	if (map.has("custom_label_visible")) {
        		boolean isVisible = map.getBoolean("custom_label_visible");
        		customLabel.setVisibility( (isVisible)?(View.VISIBLE):(View.INVISIBLE) );
        		customLabel.setEnabled(isVisible);
        	}
			if (map.has("close_button_visible")) {
				boolean isVisible = map.getBoolean("close_button_visible");
				closeBtn.setVisibility((isVisible) ? (View.VISIBLE) : (View.INVISIBLE));
				closeBtn.setEnabled(isVisible);
			}
			// name, color, size and text are all required, because getString and getDouble throw
			// when a key is missing. The typeface applied is always the shared face; the name only
			// has to be present.
			if (map.has("custom_label_font"))
			{

				JSONObject dict = (JSONObject) map.get("custom_label_font");
				String fname = dict.getString("name");
				int color = getColorInt(dict.getString("color"));
				Double fsize = dict.getDouble("size");
				pxToDp(fsize.intValue(), local, context);
				String ftext = dict.getString("text");

				if (fname != null && fsize != null && ftext != null)
				{
					customLabel.setTypeface(face);
					// The size is truncated to a whole number before use, so 14.6 is set as 14 sp,
					// while the button fonts below keep the fraction.
					customLabel.setTextSize(fsize.intValue());
					customLabel.setText(ftext);
					customLabel.setTextColor(color);
				}
			}
			// A font option hides the image button and enables the text view in its place. The
			// text view stays invisible until adjustBackFwdButtonStatus finds history. The same
			// applies to the forward text view; the refresh, close and stop text views show at once.
			if (map.has("back_button_font"))	// change back button to custom view
      		{
        		backBtn.setVisibility(View.INVISIBLE);
        		backBtn.setEnabled(false);

        		backBtnTextView.setVisibility(View.INVISIBLE);
        		backBtnTextView.setEnabled(true);
          		backBtnTextView.setOnClickListener(new View.OnClickListener() {
          		    @Override
          		    public void onClick(View v) {
          		    	webView.goBack();
          		    }
          		});

				JSONObject dict = (JSONObject) map.get("back_button_font");
				String fname = dict.getString("name");
				int color = getColorInt(dict.getString("color"));
				// Stored in the field as well as applied to the text view.
				backBtnTextViewEnabledColor = color;
				Double fsize = dict.getDouble("size");
				String ftext = dict.getString("text");

				if (fname != null && fsize != null && ftext != null)
				{
					backBtnTextView.setTypeface(face);
					backBtnTextView.setTextSize(fsize.floatValue());
					backBtnTextView.setText(ftext);
			        backBtnTextView.setTextColor(backBtnTextViewEnabledColor);
				}
        	}
        	// The close text view is visible at once and finishes the activity like the image
        	// button.
        	if (map.has("close_button_font"))
        	{
				closeBtn.setVisibility(View.INVISIBLE);
				closeBtn.setEnabled(false);

				closeBtnTextView.setVisibility(View.VISIBLE);
				closeBtnTextView.setEnabled(true);
				closeBtnTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

				JSONObject dict = (JSONObject) map.get("close_button_font");
				String fname = dict.getString("name");
				int color = getColorInt(dict.getString("color"));
				Double fsize = dict.getDouble("size");
				String ftext = dict.getString("text");

				if (fname != null && fsize != null && ftext != null)
				{
					closeBtnTextView.setTypeface(face);
					closeBtnTextView.setTextSize(fsize.floatValue());
					closeBtnTextView.setText(ftext);
					closeBtnTextView.setTextColor(color);
				}
        	}
        	// The refresh text view is visible at once and reloads the page like the image button.
        	if (map.has("refresh_button_font"))
        	{
        		refreshBtn.setVisibility(View.INVISIBLE);
        		refreshBtn.setEnabled(false);

        		refreshBtnTextView.setVisibility(View.VISIBLE);
        		refreshBtnTextView.setEnabled(true);
          		refreshBtnTextView.setOnClickListener(new View.OnClickListener() {
          		    @Override
          		    public void onClick(View v) {
          		    	webView.reload();
          		    }
          		});

				JSONObject dict = map.getJSONObject("refresh_button_font");
				String fname = dict.getString("name");
				int color = getColorInt(dict.getString("color"));
				Double fsize = dict.getDouble("size");
				String ftext = dict.getString("text");

				if (fname != null && fsize != null && ftext != null)
				{
					refreshBtnTextView.setTypeface(face);
					refreshBtnTextView.setTextSize(fsize.floatValue());
					refreshBtnTextView.setText(ftext);
					refreshBtnTextView.setTextColor(color);
				}
        	}
        	if (map.has("forward_button_font"))
        	{
				forwardBtn.setVisibility(View.INVISIBLE);
				forwardBtn.setEnabled(false);

				forwardBtnTextView.setVisibility(View.INVISIBLE);
				forwardBtnTextView.setEnabled(true);
				forwardBtnTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						webView.goForward();
					}
				});

				JSONObject dict = map.getJSONObject("forward_button_font");
				String fname = dict.getString("name");
				int color = getColorInt(dict.getString("color"));
				Double fsize = dict.getDouble("size");
				String ftext = dict.getString("text");

				if (fname != null && fsize != null && ftext != null) {
					forwardBtnTextView.setTypeface(face);
					forwardBtnTextView.setTextSize(fsize.floatValue());
					forwardBtnTextView.setText(ftext);
					forwardBtnTextView.setTextColor(color);
				}
        	}
      		if (map.has("stop_button_font"))
      		{
				// The stop text view takes the image button's place.
				stopLoadingBtn.setVisibility(View.INVISIBLE);
				stopLoadingBtn.setEnabled(false);
				stopBtnTextView.setVisibility(View.VISIBLE);
				stopBtnTextView.setEnabled(true);
				stopBtnTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						webView.stopLoading();
					}
				});

				JSONObject dict = map.getJSONObject("stop_button_font");
				String fname = dict.getString("name");
				int color = getColorInt(dict.getString("color"));
				Double fsize = dict.getDouble("size");
				String ftext = dict.getString("text");

				if (fname != null && fsize != null && ftext != null) {
					stopBtnTextView.setTypeface(face);
					stopBtnTextView.setTextSize(fsize.floatValue());
					stopBtnTextView.setText(ftext);
					stopBtnTextView.setTextColor(color);
				}
        	}
			// Only the color of the address label is configurable; its text still comes from the
			// page callbacks.
			if (map.has("address_label_font")) {
				JSONObject dict = map.getJSONObject("address_label_font");
				String fcolor = dict.getString("color");

			    int color = getColorInt(fcolor);
				urlLabel.setTextColor(color);
			}
      		if (!slideOutEnabled) {
      			// Both keys must be present; a single one leaves the margins untouched.
      			if (map.has("left_margin_width") && map.has("right_margin_width")) {		// slideOut takes precidence, if true!
          			Double leftMarginWidth = map.getDouble("left_margin_width");
          			Double rightMarginWidth = map.getDouble("right_margin_width");
	        		int leftInPixels = dpToPx(leftMarginWidth.intValue(), local, context);
	        		int rightInPixels = dpToPx(rightMarginWidth.intValue(), local, context);
	        		setWebViewLeftRightMargins(leftInPixels, rightInPixels);
	        		setToolbarLeftRightPadding(leftInPixels, rightInPixels);
          		}
      		}
      		// color, height in dp and bottom_shadow_enabled are all required. The height replaces
      		// the navbar's layout height.
      		if (map.has("toolbar")) {
      			JSONObject tool = (JSONObject) map.get("toolbar");
      			String color = tool.getString("color");
      			Double height = tool.getDouble("height");

      			int colorInt = getColorInt(color);
				RelativeLayout navBar = (RelativeLayout)internalBrowserViewLayout.findViewById(R.id.childbrowser_layout_navbar);
	      		navBar.setBackgroundColor(colorInt);
	      		int pixelHt = dpToPx(height.intValue(), local, context);
        		navBar.getLayoutParams().height = pixelHt;

				Boolean bottomShadowEnabled = tool.getBoolean("bottom_shadow_enabled");

				View dropShadow = internalBrowserViewLayout.findViewById(R.id.dropShadow);

				// The shadow is shown only when this flag is true. When false it is removed so it
				// takes no room; without a toolbar key the layout's own shadow setting stays.
				if (bottomShadowEnabled == true) {
					dropShadow.setVisibility(View.VISIBLE);
				}
				else {
					dropShadow.setVisibility(View.INVISIBLE);
					internalBrowserViewLayout.removeView(dropShadow);
				}

			}
		}
		catch (JSONException e) {
			e.printStackTrace();
			}
		}
        else {
			View dropShadow = internalBrowserViewLayout.findViewById(R.id.dropShadow);
			internalBrowserViewLayout.removeView(dropShadow);
		}

		// The load comes last, after the labels and buttons are set up, so its callbacks update
		// the configured controls.
		webView.loadUrl(impressumUrl);
	}

	/**
	 * Converts dp to pixels with the horizontal physical density: px = round(dp * xdpi / 160). For
	 * example, at xdpi 320, 10 dp gives 20 px. Local mode uses this activity's metrics, otherwise
	 * the given context's.
	 */
	public int dpToPx(int dp, boolean local, Context context) {
    	DisplayMetrics displayMetrics = null;

    	if (local) {
    		displayMetrics = getResources().getDisplayMetrics();
    	}
    	else {
    		displayMetrics = context.getResources().getDisplayMetrics();
    	}
	    int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	    return px;
	}

	public void injectViewportMetaTagIntoHTML(String impressumUrl) {

		if ( (impressumUrl != null) && (impressumUrl.length() > 0)) {
			String appName = "file://";
			String filePath = impressumUrl.substring(appName.length());
			String srchMetaTag = "<meta name=\"viewport\" content=\"width=device-width\"";
			String viewportMetaTag = "<head><meta name=viewport content=\"width=device-width, initial-scale=1\"></head>";

			List<String> fileRecs = readFile(filePath);
			if (fileRecs != null) {

        		boolean hasViewMetaTag = false;
        		Iterator<String> fileLine = fileRecs.iterator();
        		while (fileLine.hasNext()) {
        			String nextLn = fileLine.next();
        			// A plain substring match, so the tag counts as present only when it appears
        			// on one line exactly as written in srchMetaTag.
        			if (nextLn.indexOf(srchMetaTag) >= 0) {
    					hasViewMetaTag = true;
    					break;
        			}
        		}

        		if (hasViewMetaTag == false) {
        			// Inserted as its own line at index 0, before any doctype or html tag the file
        			// already has.
        			fileRecs.add(0,viewportMetaTag);										// insert into the begining of the file

        			boolean writeSuccess = writeFile(filePath, fileRecs);
        			if (writeSuccess == false) {
        				System.out.println("Story Telling HTML_OBJ ERROR Injecting Viewport Meta Tag");
        			}
        			else {
        				System.out.println("Story Telling HTML_OBJ injected viewport meta tag.");
        			}
        		}
        		else {
        				System.out.println("Story Telling HTML_OBJ already contains the viewport meta tag.");
        		}
			}
		}
	}

	/**
	 * Returns the lines without their terminators, or null on any exception, so the caller can
	 * tell a failed read from an empty file.
	 */
	private List<String> readFile(String filename) {
		List<String> records = new ArrayList<String>();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(filename));
			String line;
			while ((line = reader.readLine()) != null) {
				records.add(line);
			}
			reader.close();
			return records;
		} catch (Exception e) {
			System.err.format("Exception occurred trying to read '%s'.", filename);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * FileWriter replaces the file's content. Each record is written followed by the platform line
	 * separator, and true is returned only after close succeeds.
	 */
	private boolean writeFile(String filename, List<String> fileRecs) {
		boolean fileWritten = false;

		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(filename));

    		Iterator<String> fileIter = fileRecs.iterator();
    		while (fileIter.hasNext()) {
    			String nextLn = fileIter.next();
    			writer.write(nextLn);
    			writer.newLine();
    		}

			writer.close();
			fileWritten = true;
		} catch (Exception e) {
			System.err.format("Exception occurred trying to read '%s'.", filename);
			e.printStackTrace();
		}

		return(fileWritten);
}

	/**
	 * The inverse of dpToPx: dp = round(px / (xdpi / 160)), so 20 px at xdpi 320 gives 10 dp.
	 */
	public int pxToDp(int px, boolean local, Context context) {
    	DisplayMetrics displayMetrics = null;

    	if (local) {
    		displayMetrics = getResources().getDisplayMetrics();
    	}
    	else {
    		displayMetrics = context.getResources().getDisplayMetrics();
    	}
		int dp = Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	    return dp;
	}

	/**
	 * Used by a host that called initView with local false to place the inflated layout and drive
	 * the WebView.
	 */
	public LinearLayout getLinearLayout() { return(internalBrowserViewLayout); }

	public WebView getWebView() { return(webView); }

	/**
	 * The cast relies on the WebView being a direct child of a LinearLayout. Start and end margins
	 * follow the layout direction; below API 17 the support compat helper sets them.
	 */
	void setWebViewLeftRightMargins(int left, int right) {
		LinearLayout.LayoutParams mlp = (LinearLayout.LayoutParams)webView.getLayoutParams();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			mlp.setMarginStart(left);
			mlp.setMarginEnd(right);
		}
		else {
			MarginLayoutParamsCompat.setMarginStart(mlp, left);
			MarginLayoutParamsCompat.setMarginEnd(mlp, right);
		}
	}

	/**
	 * Same start and end margin handling as for the WebView, applied to the navbar's LinearLayout
	 * parameters.
	 */
	void setToolbarLeftRightMargins(int left, int right) {
		RelativeLayout navBar = (RelativeLayout)internalBrowserViewLayout.findViewById(R.id.childbrowser_layout_navbar);
      	LinearLayout.LayoutParams mlp = (LinearLayout.LayoutParams)navBar.getLayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
  			mlp.setMarginStart(left);
  			mlp.setMarginEnd(right);
        }
        else {
  			MarginLayoutParamsCompat.setMarginStart(mlp, left);
  			MarginLayoutParamsCompat.setMarginEnd(mlp, right);
        }
	}

	void setToolbarLeftRightPadding(int left, int right) {
		RelativeLayout navBar = (RelativeLayout)internalBrowserViewLayout.findViewById(R.id.childbrowser_layout_navbar);
        // Top and bottom padding are set to zero, replacing any vertical padding from the layout.
        navBar.setPadding(left, 0, right, 0);
	}

	/**
	 * Image buttons only change their enabled state, and only while visible. Text views that stand
	 * in for a button, marked by their enabled flag, are shown only when there is history to move
	 * through.
	 */
	void adjustBackFwdButtonStatus()
	{
		boolean canback = webView.canGoBack();
		boolean canfwd =  webView.canGoForward();

    	if (backBtn.getVisibility() == View.VISIBLE)
    		backBtn.setEnabled(canback);
    	if (backBtnTextView.isEnabled())
    		backBtnTextView.setVisibility( (canback)?(View.VISIBLE):(View.INVISIBLE) );

    	if (forwardBtn.getVisibility() == View.VISIBLE)
    		forwardBtn.setEnabled(canfwd);
    	if (forwardBtnTextView.isEnabled())
    		forwardBtnTextView.setVisibility( (canfwd)?(View.VISIBLE):(View.INVISIBLE) );
	}

	/**
	 * Accepts "#RRGGBB" or "#AARRGGBB", which Color.parseColor handles and throws on when
	 * malformed, or exactly four comma-separated integers. Only the first three become an opaque
	 * color, so "255,128,0,1" gives orange. Null, another count, or a part with spaces such as
	 * "255, 128, 0, 1" falls back to white.
	 */
	int getColorInt(String colorComps)
	{
		int	colorInt = Color.WHITE;

		if (colorComps != null) 
		{
			if (colorComps.startsWith("#")) 
			{
				colorInt = Color.parseColor(colorComps);
			} 
			else 
			{
				// if color value pulled from R/G/B/A INT numbers, convert the R/G/B part into a color value
				String[] colorData = colorComps.split(",");
				if (colorData.length == 4) {
					try {
						int r = Integer.parseInt(colorData[0]);
						int g = Integer.parseInt(colorData[1]);
						int b = Integer.parseInt(colorData[2]);
						colorInt = Color.rgb(r, g, b);
					} catch (java.lang.Exception ex) {
						ex.printStackTrace();
					}
				}
			}

		}	// if (colorComps != null)

		return(colorInt);
	}

	void addWebviewSettings()
	{
        WebSettings webSettings = webView.getSettings();

		// JavaScript may open windows on its own, and DOM storage is on for pages that use local
		// storage.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setBuiltInZoomControls(false);							// turn off the built-in zoom controls

        webSettings.setDomStorageEnabled(true);

        // Overview mode zooms out so the page's full width fits the WebView.
        webSettings.setLoadWithOverviewMode(true);
	}

	// Handle onPause
	@Override
	protected void onPause() {
		// Loading a blank page first replaces the current page, which stops its scripts and media.
		// Finishing then means leaving the activity always closes the browser.
		webView.loadUrl("about:blank");
		super.onPause();
		this.finish();
	}
}
