package com.artifex.mupdflib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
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
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.mupdf.custom.ShareAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one-argument constructor cannot be used when the framework recreates the fragment, so
 * onSaveInstanceState also stores what it sets; ValidFragment silences the lint check on that
 * constructor.
 */
@SuppressLint({ "NewApi", "ValidFragment" })
public class ChildBrowserFragment extends Fragment {

	public static final String TAG = "ChildBrowserFragment";
	// Separate tag and back-stack names for the edcPlusPlus mode, formed by suffixing TAG.
	public static final String TAG_edcPlusPlus = TAG + "_edcPlusPlus";
	public static final String BACK_STACK_TRACE = TAG;
	public static final String BACK_STACK_TRACE_edcPlusPlus = TAG_edcPlusPlus;
	
	// Set in onAttach, so it is available in onCreateView and in the WebView callbacks.
	Activity activityRef;
	MuPDFReaderView mDocView;
	// The last URL given to showWithUrl; if that arrives before the view exists, onCreateView
	// loads it.
	private String mFrontURL = null;
	// The article path found for the latest changePage or closeWindow command, or null;
	// onSaveInstanceState splices it into the saved URL.
	private String articleArgForReload = null;
	private boolean isEDCPlusPlus = false;
	private String edcPlusPlusHTMLUrl;
	
	public ChildBrowserFragment() {
		super();
	}
	
	// Selects the edcPlusPlus mode; onCreateView loads the given page.
	public ChildBrowserFragment(String edcPlusPlusHTMLUrl) {
		super();
		this.edcPlusPlusHTMLUrl = edcPlusPlusHTMLUrl;
		this.isEDCPlusPlus = true;
	}

	@Override 
	public void onAttach (Activity activity) {
		super.onAttach(activity);
		activityRef = activity;
	}
	
	private LinearLayout parentLayout;
	private WebView childWebView;
	
	private TextView urlLabel;
	private ImageButton closeBtn;
	private ImageButton backBtn;
	private ImageButton forwardBtn;
	private ImageButton refreshBtn;
	private ImageButton stopLoadingBtn;
	
	// While a video plays, the black wrapper holding it and the callback the WebView supplied for
	// it.
	private View mCustomView;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	// The child-browser client that plays videos inline; the title client of fullInitialize hands
	// custom views on to it.
	private WebChromeClient inlineVideoChromeClient;
	
	final static String loadingText = "Loading.. ";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Restores the mode and URL written by onSaveInstanceState.
		if (savedInstanceState != null) {
			isEDCPlusPlus = savedInstanceState.getBoolean("isEDCPlusPlus");
			edcPlusPlusHTMLUrl = savedInstanceState.getString("edcPlusPlusHTMLUrl");
		}
		
		Log.v(TAG, "onCreateView parentLayout: " + parentLayout);
		// The layout is built once and reused on later calls
		if (null == parentLayout) {
			
			if (isEDCPlusPlus) {
				parentLayout = (LinearLayout) inflater.inflate(R.layout.childbrowser_edc_plus_plus, null);
			} else {
				parentLayout = (LinearLayout) inflater.inflate(R.layout.childbrowser_edc, null);
				
				RelativeLayout relativeLayoutBar = (RelativeLayout)parentLayout.findViewById(R.id.childbrowser_bar);
				float heightOfBar;
				// Tablet means the screen size class is large or larger.
				boolean  isTablet = (activityRef.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
				if (isTablet) {
					// The bar is 56dp on tablets and, on phones, 40dp in landscape or 48dp in
					// portrait; applyDimension turns dp into pixels, so 48dp at density 2.0 gives
					// 96px, truncated by the int cast below.
					heightOfBar = TypedValue.applyDimension(
		                      TypedValue.COMPLEX_UNIT_DIP, 56, activityRef.getResources().getDisplayMetrics());
				}
				else {
					if (((MuPDFActivity)activityRef).isLandscape) {
						heightOfBar = TypedValue.applyDimension(
			                      TypedValue.COMPLEX_UNIT_DIP, 40, activityRef.getResources().getDisplayMetrics());
					} else {
						heightOfBar = TypedValue.applyDimension(
			                      TypedValue.COMPLEX_UNIT_DIP, 48, activityRef.getResources().getDisplayMetrics());
					}
				}
				
				LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT,
						(int)heightOfBar
						);
				relativeLayoutBar.setLayoutParams(llParams);
				
			}
			
			parentLayout.setGravity(Gravity.CENTER);
			
			childWebView = (WebView) parentLayout.findViewById(R.id.childbrowser_webview);
			if (isEDCPlusPlus) {
				childWebView.setBackgroundColor(Color.TRANSPARENT);
				childWebView.setWebChromeClient(new WebChromeClient());
			} else {
				childWebView.setBackgroundColor(Color.WHITE);
				// Returning false keeps every link inside this WebView instead of handing it to
				// another app.
				WebViewClient webViewClient = new WebViewClient() {
				     @Override
				    public boolean shouldOverrideUrlLoading(WebView view, String url){
				    // let the WebView load the url itself
				     return false;
				    }
				     @Override
					public void onLoadResource (WebView view, String url 
				     )
				     {
				     }
				};
				childWebView.setWebViewClient(webViewClient);
				
				WebChromeClient webChromeClient = new WebChromeClient() {
					 @Override
					 public void onShowCustomView(View view, CustomViewCallback callback) {
				            super.onShowCustomView(view, callback);
				            playInline(view, callback);
					 }
					 /**
					  * Plays the video inline by wrapping the given view in a new View, adding it to the root view
					  * and hiding the ChildWebView.
					  * 
					  * @param view
					  * @param callback
					  */
					 private void playInline(View view, CustomViewCallback callback){

			            LinearLayout matchParent = new LinearLayout(ChildBrowserFragment.this.getActivity());
			            // The wrapper takes the WebView's layout params so it fills the same slot
			            // in parentLayout.
			            matchParent.setLayoutParams(childWebView.getLayoutParams());
			            matchParent.setBackgroundColor(Color.BLACK);
			            matchParent.addView(view);

			            LinearLayout.LayoutParams ll = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			            ll.gravity = Gravity.CENTER_VERTICAL;
			            view.setLayoutParams(ll);

			            mCustomView = matchParent;
			            mCustomViewCallback = callback;

			            parentLayout.addView(mCustomView);
			            // The WebView is hidden, not removed, so onHideCustomView can show it
			            // again with its page intact.
			            childWebView.setVisibility(View.GONE);

					 }
					 
					 /**
					  * This method hides the custom view and makes the ChildWebView visible
					  */
					 @Override
					 public void onHideCustomView() {
					 	// Reverses playInline: shows the WebView and drops the wrapper.
					 	childWebView.setVisibility(View.VISIBLE);
				        parentLayout.removeView(mCustomView);
				      
					 }
					 
					 @Override
					 public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
						 return super.onJsAlert(view, url, message, result); 
					 }
					 
				};
				
				// Kept in a field because fullInitialize replaces this client and delegates video
				// handling back to it.
				childWebView.setWebChromeClient(inlineVideoChromeClient = webChromeClient);		

			}
			
			// Applied in both modes before any page is loaded.
			addWebviewSettings();
			
			if (isEDCPlusPlus) {
				addJavascriptInterface();
				if (edcPlusPlusHTMLUrl != null) {
					showWithEDCPlusPlusURL(edcPlusPlusHTMLUrl);
				}
			} else {
				// The controls must be wired before any title arrives, because the title client
				// writes to urlLabel.
				addChildBrowserControls();
				if (null != mFrontURL) {
					childWebView.loadUrl(mFrontURL);
				}
			}
			
		}

		return parentLayout;
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
		// Runs after onCreateView, so parentLayout, childWebView and urlLabel exist here.
		fullInitialize();
    }
	
	
	void addWebviewSettings() {
		// Configure the webview
		WebSettings s = childWebView.getSettings();
		s.setJavaScriptEnabled(true);
		s.setJavaScriptCanOpenWindowsAutomatically(true);
		s.setBuiltInZoomControls(false);
		s.setDomStorageEnabled(true);
		// Only the packaged edition pages need cross-file access; the child browser shows web pages
		s.setAllowUniversalAccessFromFileURLs(isEDCPlusPlus);
        s.setAllowFileAccessFromFileURLs(isEDCPlusPlus);
	}
	
	
	private void fullInitialize() {
		
		MuPDFActivity act = ((MuPDFActivity)getActivity());
		int w;
		int h;
		
		// The layout takes the host's parent width and height in pixels.
		w = act.mParentWidth;
		h = act.mParentHeight;
		
		mDocView = act.mDocView;
		
    	LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
    			w,
    			h
    			);
    	parentLayout.setLayoutParams(llParams);
    	parentLayout.setGravity(Gravity.CENTER);
    	parentLayout.requestLayout();
    	
    	// The edcPlusPlus WebView has no urlLabel, so only browser mode gets the title client.
    	if (!isEDCPlusPlus) {
	    	childWebView.setWebChromeClient(new WebChromeClient() {
				 @Override
				public void onReceivedTitle(WebView view, String title) {
					 
			            super.onReceivedTitle(view, title);
			            
			            // Titles arrive after a load finishes, replacing the loading text or the
			            // title set by showWithUrl.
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
	}
	
	// Scales parentLayout to fill the host's parent area: a 600x400 layout in a 1200x800 parent
	// gets scale 2.0 on both axes.
	private void full() {
		
		MuPDFActivity act = ((MuPDFActivity)getActivity());
		float w = act.mParentWidth;
		float h = act.mParentHeight;
		float pw = parentLayout.getWidth();
		float ph = parentLayout.getHeight();
		float sx = w / pw;
		float sy = h / ph;
    	
    	parentLayout.animate().scaleX(sx);
    	parentLayout.animate().scaleY(sy);
    	parentLayout.animate().start();
	}
	
	// Animates parentLayout to three quarters of its size on both axes.
	private void partial() {
		
		MuPDFActivity act = ((MuPDFActivity)getActivity());
		int w = (int)(act.mParentWidth * 0.75);
    	
    	parentLayout.animate().scaleX(0.75f);
    	parentLayout.animate().scaleY(0.75f);
    	parentLayout.animate().start();
	}
	
	@Override 
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		Log.v(TAG, "onSaveInstanceState: "+outState);
		
		outState.putBoolean("isEDCPlusPlus", isEDCPlusPlus);
		if (isEDCPlusPlus) {
			// Logged only; the saved value is rebuilt from edcPlusPlusHTMLUrl below.
			String edcPlusPlusUrl = childWebView.getUrl();
			Log.v(TAG, "edcPlusPlusUrl: "+edcPlusPlusUrl);
			// Replaces everything after the last '=' with the article path, so "x.html?a=old" with
			// path "new" becomes "x.html?a=new"; with no '=' in the URL, lastIndexOf gives -1 and
			// the result is the path alone. The field itself is changed too.
			if (articleArgForReload != null) {
				int lastIndexOfEqual = edcPlusPlusHTMLUrl.lastIndexOf("=");
				edcPlusPlusHTMLUrl = edcPlusPlusHTMLUrl.substring(0, lastIndexOfEqual + 1);
				edcPlusPlusHTMLUrl = edcPlusPlusHTMLUrl + articleArgForReload;
			}
			outState.putString("edcPlusPlusHTMLUrl", edcPlusPlusHTMLUrl);
		}

	}
	
	
	// If the view is not built yet, only the URL is stored and onCreateView loads it.
	public void showWithUrl(String url)  {
		
		mFrontURL = url;
		
    	if (null != childWebView) {
    		childWebView.loadUrl(url);
    		// loadUrl is asynchronous, so this reads the title of the page still shown;
    		// onReceivedTitle later sets the new one.
    		String title = childWebView.getTitle();
    		
    		urlLabel.setText(title);
    	}
	}
	
	// Shows the stored URL rather than a page title.
	public void updateText() {
		
		urlLabel.setText(mFrontURL);
	}
	
	void addChildBrowserControls() {
        backBtn = (ImageButton) parentLayout.findViewById(R.id.childbrowser_arrow_left);
        backBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) { 
				
				childWebView.goBack(); 
			}
		});
        
        forwardBtn = (ImageButton) parentLayout.findViewById(R.id.childbrowser_arrow_right);
        forwardBtn.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) { childWebView.goForward(); }
        });
        
        refreshBtn = (ImageButton) parentLayout.findViewById(R.id.childbrowser_but_refresh);
        refreshBtn.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) { childWebView.reload(); }
        });
        
        urlLabel = (TextView) parentLayout.findViewById(R.id.childbrowser_textview);
        // The label shows this text until the first title arrives.
        urlLabel.setText(loadingText);
        
        closeBtn = (ImageButton) parentLayout.findViewById(R.id.childbrowser_close);
        closeBtn.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) { 
        		// Pausing the WebView before the back press stops its media and scripts while the
        		// fragment leaves.
        		childWebView.onPause();
        		getActivity().onBackPressed();
				
        	}
        });
        
        stopLoadingBtn = (ImageButton) parentLayout.findViewById(R.id.childbrowser_stop);
        stopLoadingBtn.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) { childWebView.stopLoading(); }
        });
        // The stop button starts hidden.
        stopLoadingBtn.setVisibility(View.GONE);
	}
	
	public void showWithEDCPlusPlusURL(final String htmlUrl) {
		// WebView calls must run on the UI thread, so this method can be called from any thread.
		activityRef.runOnUiThread(new Runnable() {
			public void run() {
				childWebView.loadUrl(htmlUrl);
			}
		});
	}
	
	void addJavascriptInterface() {
		WebViewClient webViewClient = new WebViewClient() {
		     @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url){
		    	MuPDFActivity activityMuPDFActivityRef = ((MuPDFActivity)activityRef);
				
				// Commands from the page arrive as js2ios://<json>
				if (url.contains("js2ios://")) {
					
					try {
						// The text after the prefix is parsed as JSON, such as
						// {"functionname":"changePage","args":{"page":3}}.
						String jsonStr = url.substring("js2ios://".length());
						JSONObject jsonObject = new JSONObject(jsonStr);
						Log.v(TAG, "jsonObject: " + jsonObject);
						
						String functionname = jsonObject.getString("functionname");
						if ("changePage".contains(functionname)) {
							JSONObject args = jsonObject.getJSONObject("args");
							
							int pageId;
							// "page" is 1-based and converted to a 0-based index; "pageIndex" is
							// already 0-based and wins when present and non-negative. page 3 alone
							// gives 2, page 3 with pageIndex 5 gives 5, and a missing page or page
							// 0 gives 0.
							if (args.has("page"))
								pageId = args.getInt("page");
							else
								pageId = 0;
							
							// convert to a 0-based index
							if (pageId >= 1)
								pageId = pageId - 1;
							else
								pageId = 0;
							
							int pageIndex;
							if (args.has("pageIndex"))
								pageIndex = args.getInt("pageIndex");
							else
								pageIndex = -1;
							
							int usePage = pageIndex >= 0 ? pageIndex : pageId;
							// changePage only records the article path for state saving; it does
							// not move the viewer.
							articleArgForReload = getArticleString(usePage);
							Log.v(TAG, "nofityfIndexChanged to : " + usePage);

							return true;
						} else if ("shareArticle".contains(functionname)) {
							if (jsonObject.has("args")) {
								JSONObject args = jsonObject.getJSONObject("args");
								
								// url, subject, content and mail_only are required and a missing
								// one throws JSONException, caught below; subjectencoded is
								// optional.
								String article_url = args.getString("url");									
								String subject = args.getString("subject");
								
								String subjectEncoded = null;
								if (args.has("subjectencoded"))
									subjectEncoded = args.getString("subjectencoded");
								
								String content64 = args.getString("content");

								boolean mail_only = args.getBoolean("mail_only");
								
								ShareAdapter.shareArticle(activityMuPDFActivityRef, article_url, subject, content64, null, mail_only, subjectEncoded);
							}
							return true;
						}
						else if ("closeWindow".contains(functionname)) {
							if (jsonObject.has("args")) {
								
								JSONObject args = jsonObject.getJSONObject("args");
								int pageId;
								if (args.has("page"))
									pageId = args.getInt("page");
								else
									pageId = 0;
								
								if (pageId >= 1)
									pageId = pageId - 1;
								else
									pageId = 0;
								
								int pageIndex;
								if (args.has("pageIndex"))
									pageIndex = args.getInt("pageIndex");
								else
									pageIndex = -1;
								
								int usePage = pageIndex >= 0 ? pageIndex : pageId;
								articleArgForReload = getArticleString(usePage);
								Log.v(TAG, "nofityfIndexChanged to : " + usePage);
								
								// The flag is set before notifyIndexChanged so the activity sees
								// it while handling the page change.
								MuPDFActivity.isComeFromChildFragment = true;
								activityMuPDFActivityRef.notifyIndexChanged(usePage, MuPDFActivity.NOTIFYINDEXCHANGED_PAGE_LINK);
							}

							// The viewer goes back only while the fragment is visible.
							if (ChildBrowserFragment.this.isVisible()) {
								activityMuPDFActivityRef.onBackPressed();
								return true;
							}
							
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Every js2ios URL is a command, malformed or not, and is never loaded.
					return true;
					
				} else if (url.startsWith("http")) {
					
					Log.v(TAG, "webViewClient shouldOverrideUrlLoading open in childBrowser: "+url);
					
					// Video links reopen in the child browser; all other web links go to the
					// internal browser.
					String youTubeCode = activityMuPDFActivityRef.canPlayOnYouTubePlayer(url);
					String genericVideoURL = activityMuPDFActivityRef.canPlayOnGenericVideoPlayer(url);
					if (youTubeCode != null || genericVideoURL != null) {
						
						activityMuPDFActivityRef.invokeChildBrowser(url);
						
					} else {
						
						// Flags for the host activity that the next internal-browser opening comes
						// from an article link.
						activityMuPDFActivityRef.setChildBrowserForArticleLinkHandler(true);
						
						String newUrl = constructUrl(url);
						activityMuPDFActivityRef.invokeInternalBrowser(newUrl);
					}

					return true; 
					
				} else if (MailTo.isMailTo(url)) {
					
					// Only the To address is passed on, with an empty CC; the chooser lets the
					// user pick a mail app, and a toast appears if none can handle it.
					MailTo mailto = MailTo.parse(url);
					
			        Log.i("Send email to", mailto.getTo());

			        String[] TO = { "" + mailto.getTo() };
			        String[] CC = { "" };
			        Intent emailIntent = new Intent(Intent.ACTION_SEND);

			        emailIntent.setData(Uri.parse("mailto:"));
			        emailIntent.setType("text/plain");


			        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
			        emailIntent.putExtra(Intent.EXTRA_CC, CC);

			        try {
			        	activityMuPDFActivityRef.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			        }
			        catch (ActivityNotFoundException ex) {
			            Toast.makeText(ChildBrowserFragment.this.getContext(), "There is no email client installed.", Toast.LENGTH_SHORT).show();
			        }
					
					return true;
				}

		    // URLs that are not commands, web links or mailto, such as local files, load in this
		    // WebView.
		    return false;
		    }
		    
		    private String constructUrl(String url) {
		    	if (url != null && url.length() > 0) {
		    		url.lastIndexOf("/");
		    	}
		    	return url;
		    }
		    
		    // Reads the edition_json intent extra and returns the path of the first article whose
		    // pageDisplayOrder equals pageNum. It returns null when no article matches or the JSON
		    // cannot be parsed.
		    private String getArticleString(int pageNum) {
		    	String editionJSON = activityRef.getIntent().getStringExtra("edition_json");
		    	try {
					JSONObject jsonObject = new JSONObject(editionJSON);
					JSONArray articles = jsonObject.getJSONArray("articles");
					for (int i = 0; i < articles.length(); i++) {
						JSONObject anotherObject = articles.getJSONObject(i);
						int pageNumber = anotherObject.getInt("pageDisplayOrder");
						if (pageNumber == pageNum) {
							return anotherObject.getString("path");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    	return null;
		    }};
		    
		    // Replaces the default client, so every navigation in edcPlusPlus mode passes through
		    // the handler above.
		    childWebView.setWebViewClient(webViewClient);
	}
}
