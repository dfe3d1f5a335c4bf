package com.renvorio.mupdf.custom;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import net.londatiga.android.QuickAction;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"NewApi", "DefaultLocale"})
@SuppressWarnings("deprecation")

public class AgfaPDFActivity extends Activity {

	RelativeLayout root;
	public static boolean needAdjust;
	public static int heightActionbar;
	public static int heightAcutal = 0;



	//bookmarks
	public  Map<String,List<Page>> mEditionPageMap = new LinkedHashMap<String,List<Page>>();

	int mThumbnailHeight;
	LinearLayout linearLayoutImagePickers;

	AgfaPDFPagePickerTweaked mAgfaPDFPagePickerTweaked = null;

	// table of contents
	LinearLayout tableOfContentsLL;
	ListView tableOfContents;

	AgfaPDFPageViewerTweaked mAgfaPDFPageViewer;
	boolean hideButtons = false;
	boolean isSoftInputKeyboardOn = false;
	boolean isLandscape = false;
	public boolean reloadSearch = false;
	QuickAction mQuickAction = null;

	AgfaBitmapService mAgfaBitmapService;



	View centeredDummyView;
	ActionBar actionBar;


	// Calls Activity's own back handling and skips any override of onBackPressed in this class.
	public void homeBtnHandler(View v) {
		super.onBackPressed();
	}




	OnOneOffClickListener clickListener;
	boolean setInvisibilityToButtons = false;
	public void toggleThumbnailPicker(View view) {


		// getAnimation() returns null when nothing is running. The catch blocks absorb the
		// resulting exception so the toggle still proceeds.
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
		// Controls are made visible before the slide so the user can see the toggle take effect.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			deprecatedEDCPlusPlusBar.setVisibility(View.VISIBLE);
		} else {
			getActionBar().show();
		}



		linearLayoutImagePickers.setVisibility(View.VISIBLE);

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


    RelativeLayout deprecatedEDCPlusPlusBar;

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

		// When the TOC opens while the page picker is showing, the picker slides away and, on
		// Honeycomb and later, the action bar is hidden.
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



	// Also caches the action bar height in the static field as a side effect. Returns true for
	// size classes below LARGE.
	public boolean isSmartphone() {
		heightActionbar = actionBar.getHeight();
		return (((this.getResources().getConfiguration().screenLayout 
				& Configuration.SCREENLAYOUT_SIZE_MASK) 
				< Configuration.SCREENLAYOUT_SIZE_LARGE));
	}

	// Same as isSmartphone but with XLARGE as the cutoff, so LARGE screens also count.
	public boolean isSmartphoneTenInch() {
		heightActionbar = actionBar.getHeight();
		return (((this.getResources().getConfiguration().screenLayout 
				& Configuration.SCREENLAYOUT_SIZE_MASK) 
				< Configuration.SCREENLAYOUT_SIZE_XLARGE));
	}

	// Matches only displays exactly 1024 px on one side and at most 600 px on the other, in either
	// orientation.
	public boolean isSmartphoneBig() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight();
		return ((width == 1024 && height <= 600) || (width <= 600 && height == 1024));
	}

	// Matches 1280 wide and under 805 tall, or over 1230 tall and under 805 wide.
	public boolean is1200X800Tablet() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight();
		return ((width == 1280 && height < 805) || (height > 1230 && width< 805));
	}





	// Slides `simon` in if it is INVISIBLE on entry, otherwise out, over 650 ms. `dolly`, if
	// given, moves along with it. Visibility is read before `simon` is forced VISIBLE so the
	// direction is known.
	void slideUpDownFromToBottom(final View simon, final View dolly, final boolean canClose) {

		// Snapshot taken before the animation starts, because the field can change before
		// onAnimationEnd runs.
		final boolean shutoffButtonFadeOut = setInvisibilityToButtons;

		LinearInterpolator linearInterpolator = new LinearInterpolator();

		simon.clearAnimation();

		int sY = 0;
		int dY = 0;

		final int heightLayoutParams;

		int tocHeight = simon.getHeight();

		if (mAgfaPDFPagePickerTweaked == simon) {
			heightLayoutParams=mThumbnailHeight;
		} else {
			Display display = getWindowManager().getDefaultDisplay();
			// A height of 0 means the action bar has not been measured yet, so it is measured here
			// on first use.
			if (heightActionbar == 0) { // not measured yet
				heightActionbar = actionBar.getHeight();
			}

			// One-shot trim. For example, display 800, action bar 56 and TOC 780: since 780 > 744,
			// the height becomes 724 and needAdjust is cleared.
			if (needAdjust && (tocHeight > (display.getHeight() - heightActionbar))) {
				heightLayoutParams = simon.getHeight()- heightActionbar;
				needAdjust = false;
			} else {
				heightLayoutParams = simon.getHeight();
			}
		}

		final int visibility = simon.getVisibility();
		simon.setVisibility(View.VISIBLE);

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) simon.getLayoutParams();
		lp.height = heightLayoutParams;
		lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
		simon.setLayoutParams(lp);

		// Sliding in runs from an offset of the full height down to 0. Sliding out runs from 0 to
		// the full height, off the bottom.
		if (View.INVISIBLE == visibility) {
			sY = heightLayoutParams;
		} else {
			dY = heightLayoutParams;
		}
		TranslateAnimation slide = new TranslateAnimation(0.0f, 0.0f, sY, dY);
		slide.setInterpolator(linearInterpolator);
		slide.initialize(simon.getWidth(), simon.getHeight(), root.getWidth(), root.getHeight());
		slide.setDuration(650);




		// height applied once the slide-in has finished
		final int finalHeight = heightAcutal != 0 ? heightAcutal : heightLayoutParams;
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
				if (View.INVISIBLE == visibility) {
					simon.setVisibility(View.VISIBLE);
					if (simon == mAgfaPDFPagePickerTweaked) {
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT, finalHeight);
						lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);

						simon.setLayoutParams(lp);
					} else if (simon == tableOfContentsLL) {
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT, finalHeight);
						lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
						lp.addRule(RelativeLayout.LEFT_OF, centeredDummyView.getId());
						simon.setLayoutParams(lp);
					}

					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						getActionBar().show();
					}
				} else {
					simon.setVisibility(View.INVISIBLE);

					if(!shutoffButtonFadeOut){
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							if (simon == mAgfaPDFPagePickerTweaked) {
								if (dolly == null) {
									buttonControlsFadeOutIfNeeded(true, false);
								} else {
									buttonControlsFadeOutIfNeeded(true, false, true, false);
								}

							}

						}  else {

							// Before Lollipop, a picker that slides out returns here. The
							// setInvisibilityToButtons handling below is skipped.
							if (simon == mAgfaPDFPagePickerTweaked) {
								if (dolly == null) {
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

				// Set by callers to hide every control at once when the slide ends, instead of
				// fading them.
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
						if (dolly == null) {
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

		// When sliding in, `dolly` moves from 0 up by the panel height so it rides on top of it.
		// When sliding out, it reuses the 0-to-height offsets of `simon`.
		if (dolly != null) {
			if (View.INVISIBLE == visibility) {
				sY = 0;
				dY = -heightLayoutParams;
			}
			TranslateAnimation right = new TranslateAnimation(0.0f, 0.0f, sY, dY);
			right.setInterpolator(linearInterpolator);
			right.initialize(dolly.getWidth(), dolly.getHeight(), root.getWidth(),root.getHeight());
			right.setDuration(650);
			// Keeps `dolly` at its end offset until onAnimationEnd replaces its layout params.
			right.setFillAfter(true);
			dolly.clearAnimation();
			dolly.setVisibility(View.INVISIBLE);



			Animation.AnimationListener animationListenerRight = new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
					Log.v("AgfaPDFActivity", "onAnimationRepeat");
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					animation.setAnimationListener(null);
					dolly.setVisibility(View.VISIBLE);
					dolly.clearAnimation();
					// After sliding in, `dolly` is anchored above `simon`. After sliding out, it
					// returns to the parent bottom.
					if (View.INVISIBLE == visibility) {
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						lp.addRule(RelativeLayout.ABOVE, simon.getId());
						lp.addRule(RelativeLayout.CENTER_IN_PARENT, 1);

						dolly.setLayoutParams(lp);
					} else {
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
						lp.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
						dolly.setLayoutParams(lp);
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
					} else if(!shutoffButtonFadeOut){
						buttonControlsFadeOutIfNeeded(false, true, false, false);
					}
				}
			};
			right.setAnimationListener(animationListenerRight);
			dolly.setAnimation(right);
		}
		simon.setAnimation(slide);


	}


	// Short form, where both the bar and the pickers fade.
	public void buttonControlsFadeOutIfNeeded(boolean autoPagePickerInvisible, boolean autoTOCInvisible) {
		buttonControlsFadeOutIfNeeded(true, true, autoPagePickerInvisible, autoTOCInvisible);
	}

	public void buttonControlsFadeOutIfNeeded(final boolean imgBtnFadeOut, final boolean imgPickersFadeOut, final boolean autoPagePickerInvisible, final boolean autoTOCInvisible) {

		// Fades only when the page picker is hidden or about to be, and the TOC is hidden or about
		// to be. Portrait checks the list; landscape checks its container.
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

			// Before Honeycomb with the soft keyboard up, the whole call is retried after 5 s.
			// Each retry creates a new Timer, and the Handler posts the retry back to the thread
			// that created it.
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
				// One animation instance is shared by the bar and the pickers, so a single
				// listener handles the end for both.
				final Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
				fadeOut.setInterpolator(new AccelerateInterpolator());
				// Normally the controls wait 5 s and then fade over 2 s. With hideButtons they
				// vanish at once.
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



	// A hideActionbar of true shows the action bar and false hides it. The pickers and the old bar
	// are always hidden.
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
		// Bookmarks are written only when at least one edition has entries.
		super.onDestroy();
		// persist bookmarks
		if(!mEditionPageMap.isEmpty()){
			writeBookMarkJson();
		}	
		heightAcutal = 0;
		this.unbindService(mConnection);
		// Pending callbacks are dropped from the service's handlers so none of them runs against
		// this destroyed activity.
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

	// Returns opaque black if any of the four keys is missing. An `alpha` value such as "0.5" is
	// scaled as a fraction: 0.5 × 255 = 127.5, truncated to 127. An unparseable `alpha` keeps 255.
	int decodeColor(JSONObject jo) throws JSONException {
		int alpha = 255;
		int newColor = Color.argb(alpha, 0, 0, 0);
		try {
			int red =  jo.getInt("red");
			int green =  jo.getInt("green");
			int blue =  jo.getInt("blue");	
			String alphaString = jo.getString("alpha");
			if (isDouble(alphaString)) {
				Double alphaDouble = Double.parseDouble(alphaString);
				alpha = (int)(alphaDouble.floatValue()*255.0f);
			} else if (isInteger(alphaString)) {
				alpha = Integer.parseInt(alphaString);
			}
			newColor = Color.argb(alpha, red, green, blue);		
		} catch (JSONException e) {
			return newColor;
		}
		return newColor;
	}

}
