/*
 * Shows a web page inside a full-window WebView with a configurable toolbar of back, forward,
 * refresh, stop and close controls, plus an address label, a custom label and a logo. onCreate
 * reads a JSON options string and the target URI from the launching intent and passes them to
 * initView. initView builds the layout, attaches page and fullscreen clients, wires the buttons,
 * restyles the toolbar from the phone or tablet section of the options, and finally loads the URI.
 * During browsing, page callbacks update the label and adjustBackFwdButtonStatus keeps the history
 * buttons in step with the WebView. initView can also build the layout for a host activity, which
 * then reaches it through getLinearLayout and getWebView.
 */
package com.renvorio.eversify.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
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

import com.renvorio.eversify.reader.lib.R;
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

/**
 * This class provides a simple browser view.
 */

@SuppressLint("NewApi")
public class InternalBrowserActivity extends Activity {
    static final String TAG = "InternalBrowser";

    /**
     * Placeholder put in the address label when the layout is built and again at the start of
     * every page load, until a title or URL replaces it.
     */
    static final String loadingText = "Loading...";

    /**
     * Root of the inflated browser layout; every view lookup in initView and the toolbar helpers
     * goes through it, so initView must set it before any of them run.
     */
    LinearLayout internalBrowserViewLayout = null;

    private WebView webView;
    ImageButton closeBtn;
    TextView closeBtnTextView;
    /**
     * Text color for the text-mode back button; starts light gray and is replaced by the color
     * from back_button_font.
     */
    int backBtnTextViewEnabledColor= Color.LTGRAY;
    ImageButton backBtn;
    TextView backBtnTextView;
    ImageButton forwardBtn;
    TextView forwardBtnTextView;
    ImageButton refreshBtn;
    TextView refreshBtnTextView;
    ImageButton stopLoadingBtn;
    TextView stopBtnTextView;
    TextView urlLabel;
    TextView customLabel;
    TextView customLogo;
    Activity activityRef;
    /**
     * Non-null only while the WebView is showing a fullscreen custom view; onShowCustomView
     * refuses a second one while it is set.
     */
    View mCustomView;
    /**
     * Callback that arrived with the current custom view, invoked when that view is removed.
     */
    WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * Set from slideout_enabled; when true, the plain left_margin_width and right_margin_width
     * options are ignored.
     */
    boolean slideOutEnabled= false;
    JSONObject slideOutMap = null;
    /**
     * Width fractions exposed through the getters; they keep these defaults of 0.50 and 0.40
     * unless an enabled slideout_detail supplies values.
     */
    Double slideOutPortraitWidthPct = 0.50;
    Double slideOutLandscapeWidthPct = 0.40;
    /**
     * Slideout side margins in dp, read from slideout_detail and converted to pixels for the
     * WebView margins and toolbar padding.
     */
    Double slideOutLeftMarginWidth= 0.00;
    Double slideOutRightMarginWidth= 0.00;
    /**
     * Icon-font typeface from Settings, applied to the custom label, the logo and every text-mode
     * button; the font name given in the options is not used to choose it.
     */
    Typeface face = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs initView in local mode, so the layout becomes this activity's content and the URI
        // comes from the intent data.
        super.onCreate(savedInstanceState);
        String options=null;

        Log.v(TAG, "starting");
        // Options are optional; without the extra, options stays null and initView keeps the
        // default toolbar and removes the drop shadow.
        if (getIntent().hasExtra("options")) {
            options = getIntent().getExtras().getString("options");
        }

        face = Settings.getIconFontTypeface();
        // Both branches build the same view and differ only in showing the custom label and logo;
        // because this runs after initView, it overrides any custom_label_visible or logo1_visible
        // option.
        if (face != null) {
            initView(options, this, true, null, null);
            customLabel.setVisibility(View.VISIBLE);
            customLogo.setVisibility(View.VISIBLE);
        } else {
            initView(options, this, true, null, null);
            customLabel.setVisibility(View.INVISIBLE);
            customLogo.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Read by code that lays out the slideout; returns 0.50 unless slideout_detail overrode it.
     */
    public Double getSlideOutPortraitWidthPct() {
        return slideOutPortraitWidthPct;
    }

    /**
     * Returns 0.40 unless slideout_detail overrode it.
     */
    public Double getSlideOutLandscapeWidthPct() {
        return slideOutLandscapeWidthPct;
    }

    /**
     * Builds the browser UI and loads a URI. With local true, this activity owns the window and
     * its intent supplies the URI. With local false, the layout is only inflated from context,
     * extActivity supplies the screen-size resource and url is the destination; the caller must
     * attach getLinearLayout itself. Option parsing stops at the first JSONException, keeping
     * whatever was already applied, and the page is still loaded afterwards.
     */
    @SuppressLint("NewApi")
    public void initView(String options, final Context context, boolean local, Activity extActivity, Uri url) {

        // Create internal browser UI at runtime to keep it simple and reduce errors when changing modes
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so the root's own layout parameters are not applied until it
        // is attached.
        internalBrowserViewLayout = (LinearLayout) inflater.inflate(R.layout.internal_browser, null);

        internalBrowserViewLayout.setBackgroundColor(Color.WHITE);
        if (local) {
            // Remove title bar
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            // requestFeature has to come before setContentView, since the window rejects feature
            // requests once content is set.
            setContentView(internalBrowserViewLayout);
        }

        // Initialize the webviewer
        webView = (WebView) internalBrowserViewLayout.findViewById(R.id.webView);

        // Initialize the WebViewClient
        WebViewClient client = new WebViewClient() {
            //load url in current activity
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded inside this WebView instead of being handed to another app;
                // true keeps the WebView from loading it a second time.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each new navigation resets the label to the placeholder until onPageFinished or
                // onReceivedError replaces it.
                urlLabel.setText(InternalBrowserActivity.loadingText);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Shows the page title, or the URL when the page has no title.
                super.onPageFinished(view, url);
                // Update title in icon bar of popup activity
                if (view.getTitle() == null)
                    urlLabel.setText(url);
                else
                    urlLabel.setText(view.getTitle());
                // The back/forward history is up to date once a page finishes, so the button
                // states are recalculated here.
                adjustBackFwdButtonStatus();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // On a load error the label shows the failing URL instead of a title, and the
                // history buttons are refreshed as after a normal finish.
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Update title in icon bar of popup activity
                urlLabel.setText(failingUrl);
                adjustBackFwdButtonStatus();
            }
        };

        // Handles fullscreen custom views, such as video a page asks to show fullscreen, by
        // swapping them in for the WebView inside the same layout.
        WebChromeClient chromeClient = new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one custom view is shown at a time: a request that arrives while one is
                // shown is dismissed at once through its own callback.
                if (mCustomView != null && callback != null) {
                    callback.onCustomViewHidden();
                    return;
                }

                // The view is added to the root layout filling both dimensions, and the WebView is
                // hidden so the custom view gets the space.
                internalBrowserViewLayout.addView(view, new ViewGroup.LayoutParams(android.view.WindowManager.LayoutParams.FILL_PARENT, android.view.WindowManager.LayoutParams.FILL_PARENT));

                mCustomView = view;
                mCustomViewCallback = callback;

                webView.setVisibility(View.GONE);

                mCustomView.setVisibility(View.VISIBLE);
                mCustomView.bringToFront();
            }

            @Override
            public void onHideCustomView() {
                // Does nothing when no custom view is showing, so repeated hide calls have no
                // effect.
                if (mCustomView == null)
                    return;

                mCustomView.setVisibility(View.GONE);

                // Remove the custom view from its container.
                internalBrowserViewLayout.removeView(mCustomView);
                // Clearing the field lets onShowCustomView accept the next custom view; the stored
                // callback is then told the view is gone, and the WebView is shown again.
                mCustomView = null;
                if (mCustomViewCallback != null) {
                    mCustomViewCallback.onCustomViewHidden();
                }
                webView.setVisibility(View.VISIBLE);
                webView.bringToFront();
            }
        };

        // Attach the clients to the webview
        webView.setWebViewClient(client);
        webView.setWebChromeClient(chromeClient);

        // Set initialize settings for the webview
        addWebviewSettings();

        // Hook up button callbacks

        // Initialize this button
        backBtn = (ImageButton)internalBrowserViewLayout.findViewById(R.id.childbrowser_arrow_left);
        // Image button bound to WebView history; adjustBackFwdButtonStatus updates its enabled
        // state after each page load.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goBack();
            }
        });

        // Text alternative to the back image. It stays hidden and disabled unless back_button_font
        // is set, and adjustBackFwdButtonStatus treats its enabled flag as the sign that text mode
        // is active.
        backBtnTextView = (TextView) internalBrowserViewLayout.findViewById(R.id.childbrowser_back_textview);
        backBtnTextView.setVisibility(View.INVISIBLE);
        backBtnTextView.setEnabled(false);

        // Initialize this button
        forwardBtn = (ImageButton)internalBrowserViewLayout.findViewById(R.id.childbrowser_arrow_right);

        forwardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goForward();
            }
        });

        // Forward text alternative, kept hidden and disabled like the back text view until
        // forward_button_font turns it on.
        forwardBtnTextView = (TextView) internalBrowserViewLayout.findViewById(R.id.childbrowser_forward_textview);
        forwardBtnTextView.setVisibility(View.INVISIBLE);
        forwardBtnTextView.setEnabled(false);

        // Initialize the refresh button
        refreshBtn = (ImageButton)internalBrowserViewLayout.findViewById(R.id.childbrowser_but_refresh);
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            webView.reload();
            }
        });

        // The refresh, close and stop text alternatives start hidden and disabled; their *_font
        // options show them in place of the image buttons.
        refreshBtnTextView = (TextView) internalBrowserViewLayout.findViewById(R.id.childbrowser_refresh_textview);
        refreshBtnTextView.setVisibility(View.INVISIBLE);
        refreshBtnTextView.setEnabled(false);

        // Initialize the URL label
        urlLabel = (TextView)internalBrowserViewLayout.findViewById(R.id.childbrowser_textview);
        urlLabel.setText(loadingText);

        customLabel = (TextView)internalBrowserViewLayout.findViewById(R.id.childbrowser_customview);
        // Custom label and logo start hidden; the options and then onCreate decide whether they
        // appear.
        customLabel.setVisibility(View.INVISIBLE);
        customLabel.setEnabled(false);

        customLogo = (TextView)internalBrowserViewLayout.findViewById(R.id.childbrowser_customLogo);
        customLogo.setVisibility(View.INVISIBLE);
        customLogo.setEnabled(false);

        // Initialize the close button
        closeBtn = (ImageButton)internalBrowserViewLayout.findViewById(R.id.childbrowser_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        closeBtnTextView = (TextView) internalBrowserViewLayout.findViewById(R.id.childbrowser_close_textview);
        closeBtnTextView.setVisibility(View.INVISIBLE);
        closeBtnTextView.setEnabled(false);

        // Initialize the stop button
        stopLoadingBtn = (ImageButton)internalBrowserViewLayout.findViewById(R.id.childbrowser_stop);
        stopLoadingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.stopLoading();
            }
        });

        // Default has stop button hidden
        stopLoadingBtn.setVisibility(View.GONE);

        stopBtnTextView = (TextView) internalBrowserViewLayout.findViewById(R.id.childbrowser_stop_textview);
        stopBtnTextView.setVisibility(View.INVISIBLE);
        stopBtnTextView.setEnabled(false);

        // Manage icon bar elements here
        if (options == null || options.length()== 0 || options.equalsIgnoreCase("null"))
        {
            // With no options at all, including the literal text "null", the drop shadow below the
            // toolbar is removed and every control keeps its layout default.
            View dropShadowView = internalBrowserViewLayout.findViewById(R.id.dropShadow);
            internalBrowserViewLayout.removeView(dropShadowView);
        }
    else
        {
            System.out.println("options: " + options);
            try {
                    // The top-level value must be a JSON object with a "phone" and a "tablet"
                    // section, e.g. {"phone":{...},"tablet":{...}}; only the section matching the
                    // device is read.
                    JSONObject optionMaps = (JSONObject) new JSONTokener(options).nextValue();

                    JSONObject optionMap;

                    boolean largeScreen = false;
                    if (local) {
                        // In embedded mode the screen-size flag comes from the host activity's
                        // resources, so extActivity must be non-null whenever local is false and
                        // options are given.
                        largeScreen = (getResources().getBoolean(R.bool.large_screen));
                    } else {
                        largeScreen = (extActivity.getResources().getBoolean(R.bool.large_screen));
                    }

                    if (largeScreen) {
                        // get throws JSONException when the chosen section is missing, which skips
                        // all the styling below.
                        optionMap = (JSONObject)optionMaps.get("tablet");
                    } else {
                        optionMap = (JSONObject)optionMaps.get("phone");
                    }

  if (optionMap.has("slideout_enabled")) {
            // Every key inside slideout_detail is required: a missing one throws and ends option
            // parsing at that point.
            slideOutEnabled = optionMap.getBoolean("slideout_enabled");
            if (slideOutEnabled)
            {
                if (optionMap.has("slideout_detail")) {
                    slideOutMap = optionMap.getJSONObject("slideout_detail");

                    slideOutPortraitWidthPct = slideOutMap.getDouble("portrait_width_pct");
                    slideOutLandscapeWidthPct = slideOutMap.getDouble("landscape_width_pct");

                    slideOutLeftMarginWidth = slideOutMap.getDouble("left_margin_width");
                    slideOutRightMarginWidth = slideOutMap.getDouble("right_margin_width");

                    // Margins are given in dp and truncated to whole dp before conversion; e.g.
                    // 12.7 becomes 12 dp, which is 24 px on a screen whose xdpi is 320.
                    int leftMargin = dpToPx(slideOutLeftMarginWidth.intValue(), local, context);
                    int rightMargin = dpToPx(slideOutRightMarginWidth.intValue(), local, context);

                    // The same pixel widths narrow the WebView through margins and inset the
                    // toolbar contents through padding, so the two line up.
                    setWebViewLeftRightMargins(leftMargin, rightMargin);
                    setToolbarLeftRightPadding(leftMargin, rightMargin);

                    // Adds 8 px of bottom padding to the custom label, in slideout mode only.
                    customLabel.setPadding(0, 0, 0, 8);

                }
            }
        } // slideout_enabled

  /* back button element */
  if (optionMap.has("back_button_visible")) {
                // A listed back button is disabled here whether shown or not;
                // adjustBackFwdButtonStatus enables it once the WebView has history.
                Boolean isShown = optionMap.getBoolean("back_button_visible");
                backBtn.setVisibility(isShown ? View.VISIBLE : View.INVISIBLE);
                backBtn.setEnabled(false);
            }

/* forward button element */
            if (optionMap.has("forward_button_visible")) {
                // Same as the back button: visibility follows the option, and enabling waits for
                // forward history.
                Boolean isShown = optionMap.getBoolean("forward_button_visible");
                forwardBtn.setVisibility(isShown ? View.VISIBLE : View.INVISIBLE);
                forwardBtn.setEnabled(false);
            }


/* refresh button element */
            if (optionMap.has("refresh_button_visible")) {
                // Refresh, stop, address label, custom label, logo and close all follow one rule:
                // the boolean sets both visibility (VISIBLE or INVISIBLE, which keeps layout
                // space) and the enabled state.
                Boolean isShown = optionMap.getBoolean("refresh_button_visible");
                    refreshBtn.setVisibility(isShown ? View.VISIBLE : View.INVISIBLE);
                    refreshBtn.setEnabled(isShown);
            }


  /* stop loading button element */
    if (optionMap.has("stop_button_visible")) {
                Boolean isShown = optionMap.getBoolean("stop_button_visible");
                    // A true value replaces the GONE default set above with VISIBLE; false makes
                    // it INVISIBLE, so it now takes up space.
                    stopLoadingBtn.setVisibility(isShown ? View.VISIBLE : View.INVISIBLE);
                    stopLoadingBtn.setEnabled(isShown);
            }

/* address label element */
            if (optionMap.has("address_label_visible")) {
                Boolean isShown = optionMap.getBoolean("address_label_visible");
                urlLabel.setVisibility(isShown ? View.VISIBLE : View.INVISIBLE);
                urlLabel.setEnabled(isShown);
            }

/* custom label element */
            if (optionMap.has("custom_label_visible")) {
                Boolean isShown = optionMap.getBoolean("custom_label_visible");
                customLabel.setVisibility(isShown ? View.VISIBLE : View.INVISIBLE);
                customLabel.setEnabled(isShown);
            }

/* logo element */
            if (optionMap.has("logo1_visible")) {
                Boolean isShown = optionMap.getBoolean("logo1_visible");
                customLogo.setVisibility(isShown ? View.VISIBLE : View.INVISIBLE);
                customLogo.setEnabled(isShown);
            }

/* close button element */
            if (optionMap.has("close_button_visible")) {
                Boolean isShown = optionMap.getBoolean("close_button_visible");
                closeBtn.setVisibility(isShown ? View.VISIBLE : View.INVISIBLE);
                closeBtn.setEnabled(isShown);
            }

/* custom label element */

            if (optionMap.has("custom_label_font")) {

                // Font blocks need name, color, size and text keys; getString and getDouble throw
                // on a missing key, which ends option parsing.
                JSONObject dict = (JSONObject)optionMap.get("custom_label_font");

                    String fname = dict.getString("name");
                    String fcolorComps = dict.getString("color");
                    // The color accepts a "#"-prefixed string or four comma-separated numbers; see
                    // getColorInt.
                    int fcolor = getColorInt(fcolorComps);
                    Double fsize = dict.getDouble("size");
                    pxToDp(fsize.intValue(), local, context);

                    String ftext = dict.getString("text");

                    // The name only gates the styling; the typeface applied is face in every case.
                    if (fname != null && fsize != null && ftext != null) {
                    //style the custom label here
                        customLabel.setTypeface(face);
                        // The size is truncated to an integer and applied in the text view's
                        // default unit, scaled pixels; e.g. 14.9 becomes 14 sp.
                        customLabel.setTextSize(fsize.intValue());
                        customLabel.setText(ftext);

                        customLabel.setTextColor(fcolor);
                    }

            }

            /* logo element */

            if (optionMap.has("logo1_font")) {

                JSONObject dict = (JSONObject)optionMap.get("logo1_font");

                String fname = dict.getString("name");
                String fcolorComps = dict.getString("color");
                int fcolor = getColorInt(fcolorComps);
                Double fsize = dict.getDouble("size");
                pxToDp(fsize.intValue(), local, context);

                String ftext = dict.getString("text");

                if (fname != null && fsize != null && ftext != null) {
                //style the logo here
                    customLogo.setTypeface(face);
                    // As with the custom label, the logo size is truncated to whole scaled pixels.
                    customLogo.setTextSize(fsize.intValue());
                    customLogo.setText(ftext);

                    customLogo.setTextColor(fcolor);
                }

}

/* back button font   allow updating the back button shape/def */
            if (optionMap.has("back_button_font")) {

                // use text back button instead of image
                backBtn.setVisibility(View.INVISIBLE);
                // The back control switches to text: the image is hidden and disabled, and the
                // text view is enabled but left invisible, so adjustBackFwdButtonStatus reveals it
                // only when back history exists.
                backBtn.setEnabled(false);
                backBtnTextView.setVisibility(View.INVISIBLE);
                backBtnTextView.setEnabled(true);
                backBtnTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webView.goBack();
                    }
                });

                    JSONObject dict = (JSONObject) optionMap.get("back_button_font");

                    String fname = dict.getString("name");
                    String fcolorComps = dict.getString("color");
                    int fcolor = getColorInt(fcolorComps);
                    // Stored in the field as well as applied, so the activity keeps the enabled
                    // text color.
                    backBtnTextViewEnabledColor=fcolor;
            Double fsize = dict.getDouble("size");

                    String ftext = dict.getString("text");

                    if (fname != null && fsize != null && ftext != null) {
                        backBtnTextView.setTypeface(face);
                        // Button text sizes use the full floating value, unlike the label and
                        // logo, which are truncated.
                        backBtnTextView.setTextSize(fsize.floatValue());
                        backBtnTextView.setText(ftext);

                        backBtnTextView.setTextColor(backBtnTextViewEnabledColor);
                    }

            }

            /* close button font   */

            if (optionMap.has("close_button_font")) {

                // show text close button instead of image
                closeBtn.setVisibility(View.INVISIBLE);
                // Close, refresh and stop text buttons are made visible at once because, unlike
                // back and forward, they do not depend on history.
                closeBtn.setEnabled(false);
                closeBtnTextView.setVisibility(View.VISIBLE);
                closeBtnTextView.setEnabled(true);
                closeBtnTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing ends this activity instance.
                        finish();
                    }
                });

                JSONObject dict = (JSONObject) optionMap.get("close_button_font");

                String fname = dict.getString("name");
                String fcolorComps = dict.getString("color");
                int fcolor = getColorInt(fcolorComps);
                Double fsize = dict.getDouble("size");

                String ftext = dict.getString("text");

                if (fname != null && fsize != null && ftext != null) {
                    closeBtnTextView.setTypeface(face);
                    closeBtnTextView.setTextSize(fsize.floatValue());
                    closeBtnTextView.setText(ftext);

                    closeBtnTextView.setTextColor(fcolor);
                }

            }
            /* refresh button font   */

            if (optionMap.has("refresh_button_font")) {

                // use text refresh button instead of image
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

                JSONObject dict = optionMap.getJSONObject("refresh_button_font");

                String fname = dict.getString("name");
                String fcolorComps = dict.getString("color");
                int fcolor = getColorInt(fcolorComps);
                Double fsize = dict.getDouble("size");

                String ftext = dict.getString("text");

                if (fname != null && fsize != null && ftext != null) {
                    refreshBtnTextView.setTypeface(face);
                    refreshBtnTextView.setTextSize(fsize.floatValue());
                    refreshBtnTextView.setText(ftext);

                    refreshBtnTextView.setTextColor(fcolor);
                }

            }


  /* forward button font   */

            if (optionMap.has("forward_button_font")) {

                // use text forward button instead of image
                forwardBtn.setVisibility(View.INVISIBLE);
                forwardBtn.setEnabled(false);
                // The forward text view follows the back pattern: enabled but invisible until
                // forward history exists.
                forwardBtnTextView.setVisibility(View.INVISIBLE);
                forwardBtnTextView.setEnabled(true);
                forwardBtnTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webView.goForward();
                    }
                });

                JSONObject dict = optionMap.getJSONObject("forward_button_font");

                String fname = dict.getString("name");
                String fcolorComps = dict.getString("color");
                int fcolor = getColorInt(fcolorComps);
                Double fsize = dict.getDouble("size");

                String ftext = dict.getString("text");

                if (fname != null && fsize != null && ftext != null) {
                    forwardBtnTextView.setTypeface(face);
                    forwardBtnTextView.setTextSize(fsize.floatValue());
                    forwardBtnTextView.setText(ftext);

                    forwardBtnTextView.setTextColor(fcolor);
                }

            }


  /* stop button font   */

            if (optionMap.has("stop_button_font")) {

                // use text stop button instead of image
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

                JSONObject dict = optionMap.getJSONObject("stop_button_font");

                String fname = dict.getString("name");
                String fcolorComps = dict.getString("color");
                int fcolor = getColorInt(fcolorComps);
                Double fsize = dict.getDouble("size");

                String ftext = dict.getString("text");

                if (fname != null && fsize != null && ftext != null) {
                    stopBtnTextView.setTypeface(face);
                    stopBtnTextView.setTextSize(fsize.floatValue());
                    stopBtnTextView.setText(ftext);

                    stopBtnTextView.setTextColor(fcolor);
                }

            }

/* address label element */

            if (optionMap.has("address_label_font")) {

                // Only the address label's color can be configured; its font and size stay as laid
                // out.
                JSONObject dict = optionMap.getJSONObject("address_label_font");

                String fcolorComps = dict.getString("color");
                int fcolor = getColorInt(fcolorComps);

                urlLabel.setTextColor(fcolor);
            }

            // margins only apply when not in slideout mode
            if (!slideOutEnabled && optionMap.has("left_margin_width") && optionMap.has("right_margin_width")) {

                // Both widths must be present; they are converted like the slideout margins and
                // applied to the WebView margins and the toolbar padding.
                Double rLeftMargin = optionMap.getDouble("left_margin_width");
                Double rRightMargin = optionMap.getDouble("right_margin_width");

                //set margins for webview and nav toolbar
                int rLeftMarginPx = dpToPx(rLeftMargin.intValue(), local, context);
                int rRightMarginPx = dpToPx(rRightMargin.intValue(), local, context);
                setWebViewLeftRightMargins(rLeftMarginPx, rRightMarginPx);

                setToolbarLeftRightPadding(rLeftMarginPx, rRightMarginPx);

            }

            if (optionMap.has("toolbar")) {

                // The toolbar block requires color, height and bottom_shadow_enabled; a missing
                // key throws and leaves any earlier toolbar changes applied.
                JSONObject dict = (JSONObject)optionMap.get("toolbar");

                String toolbarColorComps = dict.getString("color");
                Double toolbarHeight = dict.getDouble("height");
                int toolbarColorInt = getColorInt(toolbarColorComps);

                RelativeLayout navbar = (RelativeLayout)internalBrowserViewLayout.findViewById(R.id.childbrowser_layout_navbar);
                navbar.setBackgroundColor(toolbarColorInt);

                // Height number given in dp; convert dp to px using current screen density
                int height = dpToPx(toolbarHeight.intValue(), local, context);

                // The height is written straight into the navbar's existing layout params.
                navbar.getLayoutParams().height = height;

                Boolean bottomShadow = dict.getBoolean("bottom_shadow_enabled");
                View dropShadowView = internalBrowserViewLayout.findViewById(R.id.dropShadow);
                if (bottomShadow)
                    dropShadowView.setVisibility(View.VISIBLE);
                else {
                    dropShadowView.setVisibility(View.INVISIBLE);
                    // A disabled shadow is hidden and also removed from the layout, so it takes no
                    // space.
                    internalBrowserViewLayout.removeView(dropShadowView);
                }
            }


                } catch (JSONException e) {
                    // A parse error stops styling at the failing key but does not stop the page
                    // from loading below.
                    e.printStackTrace();
                }
            }// end of JSON opts parse and UI update

        // Lastly, navigate to the url specified in the intent

        Uri urlDest;
        // Local mode takes the destination from the launching intent's data, and embedded mode
        // uses the url argument. Either one must be non-null and carry a scheme, because
        // getScheme() is called on it directly.
        if (local)
            urlDest = getIntent().getData();
        else
            urlDest = url;

        if (urlDest.getScheme().equalsIgnoreCase("file")) {

        }


    // Loading starts only after all options are applied, so the first onPageStarted sees the
    // configured label.
    webView.loadUrl(urlDest.toString());
    }


    /**
     * Converts dp to pixels using the horizontal physical dpi over the 160 dpi baseline, then
     * rounds; e.g. 48 dp at xdpi 240 gives 48 × 1.5 = 72 px. With local false, the density comes
     * from the supplied context.
     */
    public int dpToPx(int dp, boolean local, Context context) {
        DisplayMetrics displayMetrics;

        if (local)
            displayMetrics = getResources().getDisplayMetrics();
        else
            displayMetrics = context.getResources().getDisplayMetrics();

        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    public void injectViewportMetaTagIntoHTML(String file) {
        if ((file != null) && (file.length() > 0)) {
            String filePath = file.substring(7);
            String metaSrc  = "<meta name=\"viewport\" content=\"width=device-width\"";
            String metaTag  = "<head><meta name=viewport content=\"width=device-width, initial-scale=1\"></head>";

            List<String> fileRecs = readFile(filePath);
            if (null != fileRecs) {
                boolean hasMeta = false;
                for (String fileLine : fileRecs) {
                    // A match anywhere in any line counts, but only the exact metaSrc text is
                    // recognised.
                    if (fileLine.indexOf(metaSrc) >= 0) {
                        hasMeta = true;
                        break;
                    }
                }
                if (!hasMeta) {
                    // The tag is inserted as a new first line, ahead of any existing content.
                    fileRecs.add(0, metaTag);
                    if (!writeFile(filePath, fileRecs)) {
                        System.out.println("Story Telling HTML_OBJ ERROR Injecting Viewport Meta Tag");

                    } else {
                        System.out.println("Story Telling HTML_OBJ injected viewport meta tag.");
                    }

                } else {
                    System.out.println("Story Telling HTML_OBJ already contains the viewport meta tag.");
                }
            }
        }
    }

    /**
     * Returns all lines without their terminators, or null when any exception occurs, which the
     * caller treats as nothing to do.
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
        }
        catch (Exception e) {
            System.err.format("Exception occurred trying to read '%s'.", filename);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Overwrites the file with each record followed by the platform line separator; returns true
     * only when every line was written and the writer closed without error.
     */
    private boolean writeFile(String filename, List<String> fileRecs) {
        boolean fileWritten = false;
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(filename));

            for (Iterator<String> fileIter = fileRecs.iterator(); fileIter.hasNext(); ) {
                writer.write(fileIter.next());
                writer.newLine();
            }

            writer.close();
            fileWritten = true;
        }
        catch (Exception e) {
            System.err.format("Exception occurred trying to read '%s'.", filename);
            e.printStackTrace();
        }
        return fileWritten;
    }

    /**
     * Inverse of dpToPx, with the same xdpi-based density and rounding; e.g. 72 px at xdpi 240
     * gives 48 dp.
     */
    public int pxToDp(int px, boolean local, Context context) {
        DisplayMetrics displayMetrics;

        if (local)
            displayMetrics = getResources().getDisplayMetrics();
        else
            displayMetrics = context.getResources().getDisplayMetrics();

        int dp = Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return dp;
    }



    /**
     * Lets a host activity attach the layout that initView built in embedded mode; null before
     * initView runs.
     */
    public LinearLayout getLinearLayout() {
        return internalBrowserViewLayout;
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Casts to LinearLayout params, so the WebView must sit directly in a LinearLayout. The left
     * value becomes the start margin and the right value the end margin, so in a right-to-left
     * layout they swap sides.
     */
    void setWebViewLeftRightMargins(int leftMarginPx, int rightMarginPx)
    {
        // set margins on webview to control width as slideout or not
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) webView.getLayoutParams();

        // setMarginStart and setMarginEnd exist on the framework class from API 17; older devices
        // go through the support-library compat helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            lp.setMarginStart(leftMarginPx);
            lp.setMarginEnd(rightMarginPx);
        }
        else {
            MarginLayoutParamsCompat.setMarginStart(lp, leftMarginPx);
            MarginLayoutParamsCompat.setMarginEnd(lp, rightMarginPx);
        }
    }

    /**
     * Same margin rule as setWebViewLeftRightMargins, applied to the navbar, whose parent must
     * also be a LinearLayout.
     */
    void setToolbarLeftRightMargins(int leftMarginPx, int rightMarginPx)
    {
        // set margins on toolbar to control width as slideout or not

        RelativeLayout navbar = (RelativeLayout)internalBrowserViewLayout.findViewById(R.id.childbrowser_layout_navbar);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) navbar.getLayoutParams();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            lp.setMarginStart(leftMarginPx);
            lp.setMarginEnd(rightMarginPx);
        }
        else {
          MarginLayoutParamsCompat.setMarginStart(lp, leftMarginPx);
            MarginLayoutParamsCompat.setMarginEnd(lp, rightMarginPx);
        }
    }

    // apply left/right margin widths as horizontal padding of the toolbar
    void setToolbarLeftRightPadding(int leftMarginPx, int rightMarginPx) {
        RelativeLayout navbar = (RelativeLayout) internalBrowserViewLayout.findViewById(R.id.childbrowser_layout_navbar);

        // Padding keeps the toolbar background full width while its buttons move inward; top and
        // bottom padding are reset to 0.
        navbar.setPadding(leftMarginPx, 0, rightMarginPx, 0);
    }

    /**
     * Called after each page finish or error. Image buttons are toggled only when visible, so
     * hidden ones stay disabled. Text views are handled only when enabled, which marks text mode,
     * and for them availability is shown through visibility rather than the enabled state.
     */
    void adjustBackFwdButtonStatus() {

        boolean canGoBack = webView.canGoBack();
        boolean canGoForward = webView.canGoForward();

        if (backBtn.getVisibility() ==  View.VISIBLE) {
            backBtn.setEnabled(canGoBack);
        }

        if (backBtnTextView.isEnabled()) {

            backBtnTextView.setVisibility(canGoBack ? View.VISIBLE : View.INVISIBLE);
        }

        if (forwardBtn.getVisibility() ==  View.VISIBLE) {
            forwardBtn.setEnabled(canGoForward);
        }
        if (forwardBtnTextView.isEnabled()) {
            forwardBtnTextView.setVisibility(canGoForward ?  View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Accepts either a "#"-prefixed string, passed to Color.parseColor, which throws
     * IllegalArgumentException on an unknown format, or exactly four comma-separated integers. In
     * the second case the first three give an opaque RGB color, e.g. "255,128,0,1" gives
     * Color.rgb(255,128,0). Null, a wrong part count or a non-numeric part yields white.
     */
    int getColorInt(String colorComps) {
        int colorInt=Color.WHITE;

        if (colorComps != null)
        {
            if (colorComps.startsWith("#")) {

                    colorInt = Color.parseColor(colorComps);
            }
            else
            {
                String rgba[] = colorComps.split(",");

                if (rgba != null &&  rgba.length==4)
                {
                    try {
                        // Parts are parsed without trimming, so "255, 128, 0, 1" fails on the
                        // spaces and falls back to white.
                        colorInt = Color.rgb(Integer.parseInt(rgba[0]),
                                Integer.parseInt(rgba[1]),
                                Integer.parseInt(rgba[2]));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        return colorInt;
    }


    @SuppressLint("SetJavaScriptEnabled")
    void addWebviewSettings() {
        // JavaScript, script-opened windows and DOM storage are all on, so pages run as in a full
        // browser; overview mode zooms out so the page's full width fits the view.
        WebSettings webViewSettings = webView.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Disable zoom controls in web view
        webViewSettings.setBuiltInZoomControls(false);

        // Enable local storage (for offline app). Required for HTML5 mode
        webViewSettings.setDomStorageEnabled(true);

        // Settings to make the pages fully visible
        webViewSettings.setLoadWithOverviewMode(true);
    }

    /**
     * Pausing blanks the page to stop running scripts and then finishes the activity, so leaving
     * the screen for any reason closes the browser instead of keeping it for return.
     */
    @Override
    protected void onPause() {

        // stop the javascript from running
        webView.loadUrl("about:blank");

        super.onPause();

        finish();
    }

}
