/*
 * Hosts the Cordova web app inside a root frame and can lay a slide-out browser panel over it.
 * Every view passed to setContentView is wrapped in readerFrameLayout, and optionally in a
 * SmartAdLayout first. showSlideOutBrowserWithOptions builds the overlay on the UI thread and
 * sizes it through adjustSlideOutBrowserForCurrentOrientation, which onConfigurationChanged calls
 * again on rotation. closeSlideOutBrowser fades the overlay out and nulls its fields, so the next
 * show request builds a fresh panel. setContentView must have run before a panel is shown, because
 * the overlay is added to readerFrameLayout.
 */
package com.renvorio.eversify.reader;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvorio.eversify.reader.cordova.smartadserverplugin.SmartAdLayout;
import com.renvorio.eversify.reader.lib.R;
import com.renvorio.mupdf.custom.Settings;

import java.lang.reflect.Method;

import org.apache.cordova.CordovaActivity;

@SuppressLint("NewApi")
public class ReaderActivity extends CordovaActivity 
{
	private static final String TAG = "ReaderActivity";

	/**
	 * Set by onPause and cleared by onResume, so isPaused reports whether the activity is between
	 * those two callbacks.
	 */
	private boolean paused;
	/**
	 * Stays null unless the nativeAdsEnabled resource is true when setContentView runs, so callers
	 * of getNativeAdsLayout must handle null.
	 */
	private SmartAdLayout nativeAdsLayout = null;
	/**
	 * Rebuilt on each setContentView call; it is the parent that the slide-out overlay is added to
	 * and removed from.
	 */
	private FrameLayout readerFrameLayout = null;
	
	/**
	 * Non-null from the moment the overlay is built until its fade-out ends, and the show method
	 * uses that to ignore requests while a panel exists.
	 */
	private FrameLayout slideOutBrowserFrameLayout = null;
	/**
	 * Stored before the UI-thread runnable is posted, because the runnable reads these fields
	 * rather than the arguments; a later call made before it runs overrides them.
	 */
	private String slideOutBrowserOptions = null;
	private String slideOutBrowserURL = null;
	private View slideOutBackgroundView = null;
	/**
	 * Provides the panel's linear layout and its portrait and landscape width fractions.
	 */
	private InternalBrowserActivity slideOutBrowserActivity = null;
	
	public void onBackPressed() 
	{
		// Fragments pushed onto the back stack are popped one per press before the default back
		// handling can close the activity.
		if (getFragmentManager().getBackStackEntryCount() > 0)
			getFragmentManager().popBackStack();
        else
        	super.onBackPressed();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
		// Initialised with this activity before the start page is loaded.
		Settings.init(this);
		
		// Setup debugging
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			// The FLAG_DEBUGGABLE bit is set only for debuggable builds, so release builds skip
			// remote WebView debugging.
			boolean debuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
			
			if (debuggable) 
			{ 
				try
				{ 
					// The method is looked up by reflection and is static, so the receiver passed
					// to invoke is ignored; any failure is swallowed and startup continues without
					// debugging.
					Method setWebContentsDebuggingEnabled = WebView.class.getMethod("setWebContentsDebuggingEnabled", boolean.class); 
					setWebContentsDebuggingEnabled.invoke(WebView.class, true); 
					Log.d(TAG, "WebView remote debugging enabled.");
				}
				catch (Exception ex)
				{
				}
			}
		}

        // launchUrl comes from CordovaActivity and is loaded after the debugging setup.
        loadUrl(launchUrl);
    }

	public SmartAdLayout getNativeAdsLayout() 
	{
		return nativeAdsLayout;
	}
	
	public FrameLayout getReaderFrameLayout() 
	{
		return readerFrameLayout;
	}
	
	public void showSlideOutBrowserWithOptions(final String options, String url)
	{
		slideOutBrowserOptions = options;
		slideOutBrowserURL = url;
		
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// When a panel already exists, the request only replaces the stored options and
				// URL and shows nothing new.
				if (slideOutBrowserFrameLayout == null)
				{
					slideOutBrowserFrameLayout = new FrameLayout(ReaderActivity.this);
					slideOutBrowserFrameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
					
					slideOutBrowserActivity = new InternalBrowserActivity();
					slideOutBrowserActivity.initView(slideOutBrowserOptions, slideOutBrowserFrameLayout.getContext(), false, ReaderActivity.this, Uri.parse(slideOutBrowserURL));
					
					slideOutBackgroundView = new View(slideOutBrowserFrameLayout.getContext());
					slideOutBackgroundView.setBackgroundColor(Color.BLACK);
					// A 70%-opaque black layer dims the reader behind the panel, and tapping it
					// closes the panel.
					slideOutBackgroundView.setAlpha(0.7f);
					slideOutBackgroundView.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v) 
						{
							closeSlideOutBrowser();
						}
					});
					
					LinearLayout slideOutBrowserViewLayout = slideOutBrowserActivity.getLinearLayout();
										
					RelativeLayout navBar = (RelativeLayout)slideOutBrowserViewLayout.findViewById(R.id.childbrowser_layout_navbar);
					// Swallow taps on the nav bar so they don't reach the background view
					navBar.setOnClickListener(new View.OnClickListener() 
					{
						public void onClick(View v) 
						{							
						}
					});
					
					TextView closeButton = (TextView)slideOutBrowserViewLayout.findViewById(R.id.childbrowser_close_textview);
					// The close button's click handler is replaced so that it runs the same
					// fade-out close as a tap on the dimmed background.
					closeButton.setOnClickListener(null);
					closeButton.setOnClickListener(new View.OnClickListener() 
					{
						public void onClick(View v) 
						{							
							closeSlideOutBrowser();
						}
					});
					
					// Sizing must happen before the frame is attached, because this call is what
					// adds the background and panel as children.
					adjustSlideOutBrowserForCurrentOrientation();
					
					readerFrameLayout.addView(slideOutBrowserFrameLayout);
					slideOutBrowserFrameLayout.setVisibility(View.VISIBLE);
					// A 750 ms fade-in; fillAfter keeps the frame at full opacity after the
					// animation ends.
					AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
				    fadeInAnimation.setDuration(750);
				    fadeInAnimation.setFillAfter(true);
				    slideOutBrowserFrameLayout.startAnimation(fadeInAnimation);
				}
			}
		});
	}
	
	/**
	 * Orientation comes from the real display size, and the widths come from the window metrics.
	 * For example, at 1920x1080 with a landscape fraction of 0.4, the panel is 768 px wide at x =
	 * 1152, flush with the right edge.
	 */
	private void adjustSlideOutBrowserForCurrentOrientation() 
	{
		if (slideOutBrowserFrameLayout != null)
		{
			Display display = getWindowManager().getDefaultDisplay();
	        Point size = new Point();
	        
	        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
	        	display.getRealSize(size);
       	 	else        		
       	 		display.getSize(size);
			
	        boolean isLandscape = size.x > size.y;
	        
			DisplayMetrics metrics = new DisplayMetrics();
		    getWindowManager().getDefaultDisplay().getMetrics( metrics );

		    float xpix = metrics.widthPixels;
		    float ypix = metrics.heightPixels;
		    
		    float newViewContentsWidth = 0;
		    
		    if (isLandscape)
		    	newViewContentsWidth = xpix * slideOutBrowserActivity.getSlideOutLandscapeWidthPct().floatValue();
		    else
		    	newViewContentsWidth = xpix * slideOutBrowserActivity.getSlideOutPortraitWidthPct().floatValue();
			
			LinearLayout slideOutBrowserViewLayout = slideOutBrowserActivity.getLinearLayout();
			// Children are removed first so that re-adding them on rotation does not fail because
			// the views already have a parent.
			slideOutBrowserFrameLayout.removeAllViews();
			
			slideOutBrowserFrameLayout.addView(slideOutBackgroundView, (int)xpix, (int)ypix);
			slideOutBrowserFrameLayout.addView(slideOutBrowserViewLayout, (int)newViewContentsWidth, (int)ypix);
			
			slideOutBrowserViewLayout.setX(xpix - newViewContentsWidth);
		}		
	}
	
	@Override
	public void onConfigurationChanged(Configuration myConfig)
	{
	    super.onConfigurationChanged(myConfig);
	    
	    // Re-lays out an open panel for the new orientation; this does nothing when no panel is
	    // showing.
	    adjustSlideOutBrowserForCurrentOrientation();
	}
	
	/**
	 * Expects an open panel. The background's listener is cleared first, so a second tap during
	 * the 750 ms fade does not start another close.
	 */
	private void closeSlideOutBrowser()
	{
		slideOutBackgroundView.setOnClickListener(null);
		AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setDuration(750);
		fadeOutAnimation.setFillAfter(true);
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() 
		{
			@Override
			public void onAnimationStart(Animation animation) 
			{
			}
			@Override
			public void onAnimationRepeat(Animation animation) 
			{
			}
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				// Teardown waits until the fade ends. Nulling the frame, background and browser
				// fields lets the next show request rebuild everything.
				LinearLayout slideOutBrowserViewLayout = slideOutBrowserActivity.getLinearLayout();
				TextView closeButton = (TextView)slideOutBrowserViewLayout.findViewById(R.id.childbrowser_close_textview);
				closeButton.setOnClickListener(null);
				RelativeLayout navBar = (RelativeLayout)slideOutBrowserViewLayout.findViewById(R.id.childbrowser_layout_navbar);
				navBar.setOnClickListener(null);
				
				slideOutBrowserViewLayout.removeAllViews();
				
				slideOutBrowserFrameLayout.removeAllViews();
				readerFrameLayout.removeView(slideOutBrowserFrameLayout);
				slideOutBrowserFrameLayout = null;
				
				slideOutBackgroundView = null;
				slideOutBrowserActivity = null;
			}
		});
	    
		slideOutBrowserFrameLayout.startAnimation(fadeOutAnimation);
	}
	
	/**
	 * Wraps whatever content view is set, so readerFrameLayout always sits between the window and
	 * the app's view.
	 */
	public void setContentView(View view)
	{
		readerFrameLayout = new FrameLayout(this);
		readerFrameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		// The resource flag decides whether the view goes inside an ad layout or directly into the
		// root frame.
		if (getResources().getBoolean(R.bool.nativeAdsEnabled))
		{
			nativeAdsLayout = new SmartAdLayout(this, view);
			readerFrameLayout.addView(nativeAdsLayout);
		}
		else
			readerFrameLayout.addView(view);
			
		super.setContentView(readerFrameLayout);			
	}

	public boolean isPaused() 
	{
		return this.paused;
	}
	
	protected void onPause()
	{
		super.onPause();
		
		this.paused = true;
	}
	
	protected void onResume()
	{
		super.onResume();
		
		this.paused = false;
	}

	public void finish()
	{
		super.finish();
	}
}
