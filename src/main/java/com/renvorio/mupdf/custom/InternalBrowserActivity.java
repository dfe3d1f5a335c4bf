/*
 * Shows a web page in a full-screen activity whose toolbar is configured from JSON options.
 * onCreate reads the page URL and an options string from the intent, then calls initView. initView
 * inflates the layout, wires the WebView client and the image and text buttons, applies the
 * options for phone or tablet, and finally loads the stored URL. The WebView client callbacks keep
 * the address label and the back/forward controls in step with the page history through
 * adjustBackFwdButtonStatus. The remaining methods are helpers for unit conversion, colours,
 * margins, and rewriting a local HTML file.
 */
package com.renvorio.mupdf.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MarginLayoutParamsCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.artifex.mupdfdemo.R;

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
     * Log tag; loadingText is the label text shown while a page is loading.
     */
    static final String TAG = "InternalBrowser";
    static final String loadingText = "Loading...";
	
	private WebView webView;
	ImageButton backBtn;
	ImageButton forwardBtn;
	ImageButton refreshBtn;
	ImageButton closeBtn;
	ImageButton stopLoadingBtn;
	TextView urlLabel;
	TextView customLabel;
	
	TextView backBtnTextView;
	TextView forwardBtnTextView;
	TextView refreshBtnTextView;
	TextView closeBtnTextView;
	TextView stopBtnTextView;
	
	/**
	 * Root view inflated by initView; every findViewById below searches inside it, so it must be
	 * set before any toolbar helper runs.
	 */
	LinearLayout internalBrowserViewLayout = null;
	
	Activity activityRef;
	/**
	 * Colour given to the back text button, taken from back_button_font when that option is
	 * present.
	 */
	int backBtnTextViewEnabledColor = Color.LTGRAY;
	boolean slideOutEnabled = false;
	JSONObject slideOutMap = null;
	String impressumUrl = null;
	/**
	 * Panel width fractions, read through the getters; they stay 0.5 and 0.4 unless
	 * slideout_detail replaces them.
	 */
	Double slideOutPortraitWidthPct = 0.5;
	Double slideOutLandscapeWidthPct = 0.4;
	/**
	 * Side margins in dp from slideout_detail; they are turned into pixels before use.
	 */
	Double slideOutLeftMarginWidth = 0.0;
	Double slideOutRightMarginWidth = 0.0;

	/**
	 * Icon font returned by Settings; every text button and the custom label use it when fonts are
	 * configured.
	 */
	Typeface face = null;
  
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    
    	Log.v(TAG, "starting");
    	String options = null;
    
    	// A null extras bundle leaves impressumUrl null, and initView then passes that to loadUrl.
    	Bundle extras = getIntent().getExtras();
    	if (extras != null){
    		impressumUrl = extras.getString("URL").toString();
    	}
    
    	if (getIntent().hasExtra("options")) {
    		options = getIntent().getExtras().getString("options");
    	}
    
    	// Both branches call initView in the same way. Only the custom label's visibility differs.
    	// Because it is set after initView, it overrides any custom_label_visible option.
    	face = Settings.getIconFontTypeface();
    
    	if (face != null){
    		initView(options, this, true, null, null);
    		customLabel.setVisibility(View.VISIBLE);
    	}
    	else {
    		initView(options, this, true, null, null);
    		customLabel.setVisibility(View.INVISIBLE);
    	}
    }
	
	public Double getSlideOutPortraitWidthPct() {
		return slideOutPortraitWidthPct;
	}

	public Double getSlideOutLandscapeWidthPct() {
		return slideOutLandscapeWidthPct;
	}

	@SuppressLint("NewApi")
	public void initView(String options, Context context, boolean local, Activity extActivity, Uri url) {

		LayoutInflater inflater = LayoutInflater.from(context);
		internalBrowserViewLayout = (LinearLayout) inflater.inflate(R.layout.internal_browser, null);
		internalBrowserViewLayout.setBackgroundColor(Color.WHITE);

		if (local) {
			// The no-title feature has to be requested before setContentView adds content to the
			// window.
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			setContentView(internalBrowserViewLayout);
		}
   
		webView = (WebView) internalBrowserViewLayout.findViewById(R.id.webView);
		// The client keeps every navigation inside this WebView and updates the label and buttons
		// as pages start, finish or fail.
		WebViewClient webViewClient = new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true after loading the URL here means links open in this view instead
				// of being handed to another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				urlLabel.setText(loadingText);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Prefers the page title. A page with no title shows its URL instead.
				if (view.getTitle() == null) {
					urlLabel.setText(url);
				}
				else {
					urlLabel.setText(view.getTitle());
				}
				adjustBackFwdButtonStatus();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				urlLabel.setText(failingUrl);
				adjustBackFwdButtonStatus();
			}
		};

		webView.setWebViewClient(webViewClient);
		// Turns on JavaScript, DOM storage and overview mode before any page loads.
		addWebviewSettings();
      
		// Navigation button setup
		backBtn = (ImageButton) internalBrowserViewLayout.findViewById(R.id.childbrowser_arrow_left);
		backBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				webView.goBack();
			}
		});

		// Text-button counterparts start hidden and disabled. A *_button_font option later enables
		// them, and that enabled flag is what adjustBackFwdButtonStatus checks.
		backBtnTextView = (TextView) internalBrowserViewLayout.findViewById(R.id.childbrowser_back_textview);
		backBtnTextView.setVisibility(View.INVISIBLE);
		backBtnTextView.setEnabled(false);

		forwardBtn = (ImageButton) internalBrowserViewLayout.findViewById(R.id.childbrowser_arrow_right);
		forwardBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				webView.goForward();
			}
		});

		forwardBtnTextView = (TextView) internalBrowserViewLayout.findViewById(R.id.childbrowser_forward_textview);
		forwardBtnTextView.setVisibility(View.INVISIBLE);
		forwardBtnTextView.setEnabled(false);

		refreshBtn = (ImageButton) internalBrowserViewLayout.findViewById(R.id.childbrowser_but_refresh);
		refreshBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				webView.reload();
			}
		});

		refreshBtnTextView = (TextView) internalBrowserViewLayout.findViewById(R.id.childbrowser_refresh_textview);
		refreshBtnTextView.setVisibility(View.INVISIBLE);
		refreshBtnTextView.setEnabled(false);

		urlLabel = (TextView) internalBrowserViewLayout.findViewById(R.id.childbrowser_textview);
		urlLabel.setText(loadingText);

		customLabel = (TextView) internalBrowserViewLayout.findViewById(R.id.childbrowser_customview);
		customLabel.setVisibility(View.INVISIBLE);
		customLabel.setEnabled(false);

		closeBtn = (ImageButton) internalBrowserViewLayout.findViewById(R.id.childbrowser_close);
		closeBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		closeBtnTextView = (TextView) internalBrowserViewLayout.findViewById(R.id.childbrowser_close_textview);
		closeBtnTextView.setVisibility(View.INVISIBLE);
		closeBtnTextView.setEnabled(false);

		stopLoadingBtn = (ImageButton) internalBrowserViewLayout.findViewById(R.id.childbrowser_stop);
		stopLoadingBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				webView.stopLoading();
			}
		});
		// The stop image button starts GONE, so it takes no toolbar space unless
		// stop_button_visible makes it visible again.
		stopLoadingBtn.setVisibility(View.GONE);

		stopBtnTextView = (TextView) internalBrowserViewLayout.findViewById(R.id.childbrowser_stop_textview);
		stopBtnTextView.setVisibility(View.INVISIBLE);
		stopBtnTextView.setEnabled(false);

		// set up UI based on options
		if (options != null && options.length() > 0 && !options.equalsIgnoreCase("null")) {
			System.out.println("options: " + options);
			try {
				JSONTokener tok = new JSONTokener(options);
				// Expects a top-level object holding "tablet" and "phone" objects. If the chosen
				// key is missing, get throws and the catch skips all the options.
				JSONObject optionMaps = (JSONObject) tok.nextValue();

				// access appropriate map
				boolean isLandscape = false;
				if (local) {
					// The large_screen resource flag, not the actual orientation, decides which
					// map is used.
					isLandscape = getResources().getBoolean(R.bool.large_screen);
				}
				else {
					isLandscape = extActivity.getResources().getBoolean(R.bool.large_screen);
				}
				JSONObject optionMap = null;
				if (isLandscape) {
					optionMap = (JSONObject) optionMaps.get("tablet");
				}
				else {
					optionMap = (JSONObject) optionMaps.get("phone");
				}

				// Slide-out margins are applied here. The plain left/right margin keys further
				// down are only read when slide-out is off, so the two never both apply.
				if (optionMap.has("slideout_enabled")) {
					slideOutEnabled = optionMap.getBoolean("slideout_enabled");
					if (slideOutEnabled) {
						if (optionMap.has("slideout_detail")) {
							slideOutMap = optionMap.getJSONObject("slideout_detail");
							// Each of the four keys is required. A missing one throws and abandons
							// the rest of the options.
							slideOutPortraitWidthPct = slideOutMap.getDouble("portrait_width_pct");
							slideOutLandscapeWidthPct = slideOutMap.getDouble("landscape_width_pct");
							slideOutLeftMarginWidth = slideOutMap.getDouble("left_margin_width");
							slideOutRightMarginWidth = slideOutMap.getDouble("right_margin_width");

							// Widths are truncated to whole dp before conversion. For example,
							// 12.9 becomes 12 dp, and with xdpi 320 that is 24 px.
							int leftWidth = dpToPx(slideOutLeftMarginWidth.intValue(), local, context);
							int rightWidth = dpToPx(slideOutRightMarginWidth.intValue(), local, context);
							setWebViewLeftRightMargins(leftWidth, rightWidth);
							setToolbarLeftRightPadding(leftWidth, rightWidth);
							customLabel.setPadding(0, 0, 0, 8);
						}
					}
				}

				// back button visibility
				if (optionMap.has("back_button_visible")) {
					boolean visibility = optionMap.getBoolean("back_button_visible");
					backBtn.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
					// Back and forward start disabled even when visible. adjustBackFwdButtonStatus
					// enables them once a page has finished and history allows it.
					backBtn.setEnabled(false);
				}

				// forward button visibility
				if (optionMap.has("forward_button_visible")) {
					boolean visibility = optionMap.getBoolean("forward_button_visible");
					forwardBtn.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
					forwardBtn.setEnabled(false);
				}

				// refresh button visibility
				if (optionMap.has("refresh_button_visible")) {
					boolean visibility = optionMap.getBoolean("refresh_button_visible");
					refreshBtn.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
					refreshBtn.setEnabled(visibility);
				}

				// stop button visibility
				if (optionMap.has("stop_button_visible")) {
					boolean visibility = optionMap.getBoolean("stop_button_visible");
					stopLoadingBtn.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
					stopLoadingBtn.setEnabled(visibility);
				}

				// address label visibility
				if (optionMap.has("address_label_visible")) {
					boolean visibility = optionMap.getBoolean("address_label_visible");
					urlLabel.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
					urlLabel.setEnabled(visibility);
				}

				// custom label visibility
				if (optionMap.has("custom_label_visible")) {
					boolean visibility = optionMap.getBoolean("custom_label_visible");
					customLabel.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
					customLabel.setEnabled(visibility);
				}

				// close button visibility
				if (optionMap.has("close_button_visible")) {
					boolean visibility = optionMap.getBoolean("close_button_visible");
					closeBtn.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
					closeBtn.setEnabled(visibility);
				}

				// custom label value, color, and font
				if (optionMap.has("custom_label_font")) {
					JSONObject dict = (JSONObject) optionMap.get("custom_label_font");
					String fontName = dict.getString("name");
					int fontColor = getColorInt(dict.getString("color"));
					Double size = dict.getDouble("size");
					// The converted value is discarded, so the size given to setTextSize below is
					// the JSON number truncated to an int, taken as scaled pixels.
					pxToDp(size.intValue(), local, context);
					String text = dict.getString("text");
					// The typeface applied is always the shared icon font face. The "name" value
					// only takes part in this check.
					if (fontName != null && size != null && text != null) {
						customLabel.setTypeface(face);
						customLabel.setTextSize(size.intValue());
						customLabel.setText(text);
						customLabel.setTextColor(fontColor);
					}
				}

				// back button font name, color, size, and text
				if (optionMap.has("back_button_font")) {
					// Replaces the back image button with a text button. The text view stays
					// invisible but enabled, so adjustBackFwdButtonStatus shows it only when the
					// WebView can go back.
					backBtn.setVisibility(View.INVISIBLE);
					backBtn.setEnabled(false);
					backBtnTextView.setVisibility(View.INVISIBLE);
					backBtnTextView.setEnabled(true);
					backBtnTextView.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							webView.goBack();
						}
					});

					JSONObject dict = (JSONObject) optionMap.get("back_button_font");
					String fontName = dict.getString("name");
					int fontColor = getColorInt(dict.getString("color"));
					// Kept in a field, unlike the other font colours.
					backBtnTextViewEnabledColor = fontColor;
					Double size = dict.getDouble("size");
					String text = dict.getString("text");
					if (fontName != null && size != null && text != null) {
						backBtnTextView.setTypeface(face);
						backBtnTextView.setTextSize(size.floatValue());
						backBtnTextView.setText(text);
						backBtnTextView.setTextColor(backBtnTextViewEnabledColor);
					}
				}

				// close button font name, color, size, and text
				if (optionMap.has("close_button_font")) {
					// The close text button is shown at once, because closing never depends on
					// history.
					closeBtn.setVisibility(View.INVISIBLE);
					closeBtn.setEnabled(false);
					closeBtnTextView.setVisibility(View.VISIBLE);
					closeBtnTextView.setEnabled(true);
					closeBtnTextView.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							finish();
						}
					});

					JSONObject dict = (JSONObject) optionMap.get("close_button_font");
					String fontName = dict.getString("name");
					int fontColor = getColorInt(dict.getString("color"));
					Double size = dict.getDouble("size");
					String text = dict.getString("text");
					if (fontName != null && size != null && text != null) {
						closeBtnTextView.setTypeface(face);
						closeBtnTextView.setTextSize(size.floatValue());
						closeBtnTextView.setText(text);
						closeBtnTextView.setTextColor(fontColor);
					}
				}

				// refresh button font name, color, size, and text
				if (optionMap.has("refresh_button_font")) {
					refreshBtn.setVisibility(View.INVISIBLE);
					refreshBtn.setEnabled(false);
					refreshBtnTextView.setVisibility(View.VISIBLE);
					refreshBtnTextView.setEnabled(true);
					refreshBtnTextView.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							webView.reload();
						}
					});

					JSONObject dict = (JSONObject) optionMap.getJSONObject("refresh_button_font");
					String fontName = dict.getString("name");
					int fontColor = getColorInt(dict.getString("color"));
					Double size = dict.getDouble("size");
					String text = dict.getString("text");
					if (fontName != null && size != null && text != null) {
						refreshBtnTextView.setTypeface(face);
						refreshBtnTextView.setTextSize(size.floatValue());
						refreshBtnTextView.setText(text);
						refreshBtnTextView.setTextColor(fontColor);
					}
				}

				// forward button font name, color, size, and text
				if (optionMap.has("forward_button_font")) {
					// Like back, the forward text view stays hidden until
					// adjustBackFwdButtonStatus finds forward history.
					forwardBtn.setVisibility(View.INVISIBLE);
					forwardBtn.setEnabled(false);
					forwardBtnTextView.setVisibility(View.INVISIBLE);
					forwardBtnTextView.setEnabled(true);
					forwardBtnTextView.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							webView.goForward();
						}
					});

					JSONObject dict = (JSONObject) optionMap.getJSONObject("forward_button_font");
					String fontName = dict.getString("name");
					int fontColor = getColorInt(dict.getString("color"));
					Double size = dict.getDouble("size");
					String text = dict.getString("text");
					if (fontName != null && size != null && text != null) {
						forwardBtnTextView.setTypeface(face);
						forwardBtnTextView.setTextSize(size.floatValue());
						forwardBtnTextView.setText(text);
						forwardBtnTextView.setTextColor(fontColor);
					}
				}

				// stop button font name, color, size, and text
				if (optionMap.has("stop_button_font")) {
					stopLoadingBtn.setVisibility(View.INVISIBLE);
					stopLoadingBtn.setEnabled(false);
					stopBtnTextView.setVisibility(View.VISIBLE);
					stopBtnTextView.setEnabled(true);
					stopBtnTextView.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							webView.stopLoading();
						}
					});

					JSONObject dict = (JSONObject) optionMap.getJSONObject("stop_button_font");
					String fontName = dict.getString("name");
					int fontColor = getColorInt(dict.getString("color"));
					Double size = dict.getDouble("size");
					String text = dict.getString("text");
					if (fontName != null && size != null && text != null) {
						stopBtnTextView.setTypeface(face);
						stopBtnTextView.setTextSize(size.floatValue());
						stopBtnTextView.setText(text);
						stopBtnTextView.setTextColor(fontColor);
					}
				}

				// label text color
				if (optionMap.has("address_label_font")) {
					JSONObject dict = (JSONObject) optionMap.getJSONObject("address_label_font");
					int fontColor = getColorInt(dict.getString("color"));
					urlLabel.setTextColor(fontColor);
				}

				// margins
				if (!slideOutEnabled) {
					// Both keys must be present. If only one is present, the margins stay at their
					// layout defaults.
					if (optionMap.has("left_margin_width") && optionMap.has("right_margin_width")) {
						Double leftWidth = optionMap.getDouble("left_margin_width");
						Double rightWidth = optionMap.getDouble("right_margin_width");
						int leftPx = dpToPx(leftWidth.intValue(), local, context);
						int rightPx = dpToPx(rightWidth.intValue(), local, context);

						// set actual margins
						setWebViewLeftRightMargins(leftPx, rightPx);
						// The toolbar gets padding, not margins, so its background still spans the
						// full width while its contents line up with the inset web view.
						setToolbarLeftRightPadding(leftPx, rightPx);
					}					
				}

				// header bar
				if (optionMap.has("toolbar")) {
					JSONObject dict = (JSONObject) optionMap.get("toolbar");
					String colorComps = dict.getString("color");
					Double ht = dict.getDouble("height");

					int color = getColorInt(colorComps);
					RelativeLayout navBarLayout = (RelativeLayout) internalBrowserViewLayout.findViewById(R.id.childbrowser_layout_navbar);
					navBarLayout.setBackgroundColor(color);

					// Height is given in dp. For example, 44 dp at xdpi 240 becomes 66 px; it is
					// written straight into the navbar's existing layout params.
					int htInDP = dpToPx(ht.intValue(), local, context);
					ViewGroup.LayoutParams params = navBarLayout.getLayoutParams();
					params.height = htInDP;

					// set toolbar's bottom edge shadow visibility
					Boolean shadowVisible = dict.getBoolean("bottom_shadow_enabled");
					View dropShadowView = internalBrowserViewLayout.findViewById(R.id.dropShadow);
					if (shadowVisible) {
						dropShadowView.setVisibility(View.VISIBLE);
					}
					else {
						dropShadowView.setVisibility(View.INVISIBLE);
						internalBrowserViewLayout.removeView(dropShadowView);
					}
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else {
			View dropShadowView = internalBrowserViewLayout.findViewById(R.id.dropShadow);
			internalBrowserViewLayout.removeView(dropShadowView);
		}
      
		webView.loadUrl(impressumUrl);
	}
    
    /**
     * Converts dp to pixels using the horizontal physical dpi rather than the density bucket. For
     * example, 10 dp at xdpi 320 gives round(10 × 320/160) = 20 px. When local is true the
     * activity's own resources are used and context is not read.
     */
    public int dpToPx(int dp, boolean local, Context context) {
    	DisplayMetrics displayMetrics = null;
    	if (local) {
    		displayMetrics = getResources().getDisplayMetrics();
    	}
    	else {
    		displayMetrics = context.getResources().getDisplayMetrics();
    	}
    	int px = (int) Math.round(dp * ((float) displayMetrics.xdpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    	return px;
    }
    
    /**
     * Adds a viewport meta tag to a local HTML file that lacks one. It does nothing for a null or
     * empty URL, or when the file cannot be read.
     */
    public void injectViewportMetaTagIntoHTML(String localHrefUrl) {
    	if (localHrefUrl != null && localHrefUrl.length() > 0) {
    		String filePath = localHrefUrl.substring(7);
    		String metaSrc = "<meta name=\"viewport\" content=\"width=device-width\"";
    		String metaTag = "<head><meta name=viewport content=\"width=device-width, initial-scale=1\"></head>";
    		List<String> fileRecs = readFile(filePath);
    		if (fileRecs != null) {
    			boolean foundVPMetaTag = false;
    			Iterator<String> fileLine = fileRecs.iterator();
    			while (fileLine.hasNext()) {
    				String lineString = fileLine.next();
    				// Matches line by line against the quoted-attribute form. A tag split across
    				// lines or written differently is not found.
    				if (lineString.indexOf(metaSrc) >= 0) {
    					foundVPMetaTag = true;
    					break;
    				}
    			}
    			if (!foundVPMetaTag) {
    				// The new head element goes at index 0, before every existing line, and the
    				// whole file is then rewritten.
    				fileRecs.add(0, metaTag);
    				boolean success = writeFile(filePath, fileRecs);
    				if (!success) {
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
     * Returns every line without its line terminator. An empty file gives an empty list, and any
     * exception gives null so that callers skip the rewrite.
     */
    private List<String> readFile(String filename) {
        BufferedReader reader = null;
        List<String> records = new ArrayList<String>();
        String line;

        try {
            reader = new BufferedReader(new FileReader(filename));

            while ((line = reader.readLine()) != null) {
                records.add(line);
            }
            reader.close();
        }
        catch (Exception e) {
            System.err.format("Exception occurred trying to read '%s'.", filename);
            e.printStackTrace();
            records = null;
        }

        return records;
    }
    
    /**
     * FileWriter truncates the file first. Each record is written followed by the platform line
     * separator, and true is returned only after close succeeds.
     */
    private boolean writeFile(String filename, List<String> fileRecs) {
        BufferedWriter writer = null;
        boolean fileWritten = false;
        
        try {
            writer = new BufferedWriter(new FileWriter(filename));
            Iterator<String> fileIter = fileRecs.iterator();
            while (fileIter.hasNext()) {
            	String lineString = fileIter.next();
            	writer.write(lineString);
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
     * Inverse of dpToPx using the same xdpi/160 factor. For example, 30 px at xdpi 240 gives
     * round(30 / 1.5) = 20 dp.
     */
    public int pxToDp(int px, boolean local, Context context) {
    	DisplayMetrics displayMetrics = null;
    	if (local) {
    		displayMetrics = getResources().getDisplayMetrics();
    	}
    	else {
    		displayMetrics = context.getResources().getDisplayMetrics();
    	}
    	int dp = (int) Math.round(px / ((float) displayMetrics.xdpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    	return dp;
    }
    
    /**
     * Gives callers the inflated root so they can host the browser view themselves; it is null
     * until initView runs.
     */
    public LinearLayout getLinearLayout() {
    	return this.internalBrowserViewLayout;
    }

    public WebView getWebView() {
    	return this.webView;
    }

	/**
	 * Sets start/end margins, which fall on the left and right in a left-to-right layout. The cast
	 * assumes the WebView's parent is a LinearLayout.
	 */
	void setWebViewLeftRightMargins(int leftMargin, int rightMargin) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) webView.getLayoutParams();
		// On API 17 and later the platform methods are used; before that the support-library
		// compat calls stand in.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			params.setMarginStart(leftMargin);
			params.setMarginEnd(rightMargin);
		}
		else {
			MarginLayoutParamsCompat.setMarginStart(params, leftMargin);
			MarginLayoutParamsCompat.setMarginEnd(params, rightMargin);
		}
	}

	/**
	 * Same as setWebViewLeftRightMargins but for the toolbar layout, whose params must also be
	 * LinearLayout params.
	 */
	void setToolbarLeftRightMargins(int leftMargin, int rightMargin) {
		RelativeLayout navBarLayout = (RelativeLayout) internalBrowserViewLayout.findViewById(R.id.childbrowser_layout_navbar);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) navBarLayout.getLayoutParams();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			params.setMarginStart(leftMargin);
			params.setMarginEnd(rightMargin);
		}
		else {
			MarginLayoutParamsCompat.setMarginStart(params, leftMargin);
			MarginLayoutParamsCompat.setMarginEnd(params, rightMargin);
		}
	}

	/**
	 * Replaces all four paddings. Top and bottom are set to zero, so any vertical padding from the
	 * layout is cleared.
	 */
	void setToolbarLeftRightPadding(int leftPadding, int rightPadding) {
		RelativeLayout navBarLayout = (RelativeLayout) internalBrowserViewLayout.findViewById(R.id.childbrowser_layout_navbar);
		navBarLayout.setPadding(leftPadding, 0, rightPadding, 0);
	}

	/**
	 * Runs after each page finish or error. An image button is enabled only while it is visible. A
	 * text button is shown only while it is enabled, which means its font option was applied.
	 */
	void adjustBackFwdButtonStatus() {
		boolean backButtonStatus = webView.canGoBack();
		boolean forwardButtonStatus = webView.canGoForward();
		if (backBtn.getVisibility() == View.VISIBLE) {
			backBtn.setEnabled(backButtonStatus);
		}
		if (backBtnTextView.isEnabled()) {
			backBtnTextView.setVisibility(backButtonStatus ? View.VISIBLE : View.INVISIBLE);
		}
		if (forwardBtn.getVisibility() == View.VISIBLE) {
			forwardBtn.setEnabled(forwardButtonStatus);
		}
		if (forwardBtnTextView.isEnabled()) {
			forwardBtnTextView.setVisibility(forwardButtonStatus ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Accepts "#RRGGBB"-style strings through Color.parseColor, or four comma-separated integers.
	 * Only the first three are used as red, green and blue, and the alpha part is ignored. For
	 * example, "255,0,0,1" gives opaque red, while "255, 0, 0, 1" fails to parse " 0" and stays
	 * white. Null or any other part count also gives white.
	 */
	int getColorInt(String colorComps) {
		int colorInt = Color.WHITE;
		if (colorComps != null) {
			if (colorComps.startsWith("#")) {
				colorInt = Color.parseColor(colorComps);
			}
			else {
				String[] rgba = colorComps.split(",");
				if (rgba.length == 4) {
					try {
						int red = Integer.parseInt(rgba[0]);
						int green = Integer.parseInt(rgba[1]);
						int blue = Integer.parseInt(rgba[2]);
						colorInt = Color.rgb(red, green, blue);
					}
					catch (Exception ex) {
						// leave colorInt set to white
						ex.printStackTrace();
					}
				}
			}
		}
		return colorInt;
	}

	/**
	 * Popups requested by JavaScript may open, and the built-in zoom controls are off.
	 */
	void addWebviewSettings() {
		WebSettings ws = webView.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setJavaScriptCanOpenWindowsAutomatically(true);
		ws.setBuiltInZoomControls(false);
		ws.setDomStorageEnabled(true);
		ws.setLoadWithOverviewMode(true);
	}

	/**
	 * Loading a blank page stops the current page's activity. Finishing here means any pause, such
	 * as switching apps, closes the browser instead of leaving it in the background.
	 */
	protected void onPause() {
		webView.loadUrl("about:blank");
		super.onPause();
		finish();
	}

}
