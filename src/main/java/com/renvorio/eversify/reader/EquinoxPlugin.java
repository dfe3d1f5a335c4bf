/*
 * Exposes native device features to the Cordova web layer of the reader. initialize measures the
 * display once and stores a device size class, which execute later returns with other screen data
 * for the getStartupInfo action. execute sends each action string to its own branch, which starts
 * activities, shows dialogs or fragments, controls the soft keyboard or creates files, then
 * answers through the callback. shouldAllowRequest and shouldAllowNavigation share checkUrlAccess,
 * which consults the page blacklist and whitelist. Navigation to http or https pages is diverted
 * to a child browser overlay.
 */
package com.renvorio.eversify.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.renvorio.eversify.reader.cordova.ChildBrowserLayout;
import com.renvorio.eversify.reader.cordova.RSSPageStoragePlugin;
import com.renvorio.eversify.reader.util.Logger;
import com.renvorio.mupdf.custom.ShareAdapter;
import com.facebook.widget.FacebookDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class EquinoxPlugin extends CordovaPlugin {
	
	private static final Logger logger = new Logger("EversifyPlugin", Logger.Level.INFO);
	
	/**
	 * Size class computed in initialize from the diagonal screen size and returned as deviceId by
	 * getStartupInfo; it is set to 2, 5 or 4.
	 */
	private int deviceId;
	
	private static final String ACTION_OPEN_INTERNAL_BROWSER = "openInternalBrowser";
	private static final String ACTION_ADJUST_ORIENTATION = "adjustOrientation";
	private static final String ACTION_OPEN_APP = "openApp";
	private static final String ACTION_PLAY_VIDEO = "playVideo";
	private static final String ACTION_TWEET = "tweet";
	private static final String ACTION_GET_STARTUP_INFO = "getStartupInfo";
	private static final String ACTION_IS_APP_INSTALLED = "isAppInstalled";
	private static final String ACTION_FACEBOOK = "facebook";
	private static final String ACTION_OPEN_SHARE = "openShare";
	private static final String ACTION_SHOW_KEYBOARD = "showKeyboard";
	private static final String ACTION_HIDE_KEYBOARD = "hideKeyboard";
	private static final String ACTION_HIDE_NATIVE_COPY_PASTE_MENU = "hideNativeCopyPasteMenu";
	private static final String ACTION_NOTIFICATION_SERVICES_ENABLED = "notificationServicesEnabled";
	private static final String ACTION_OPEN_APP_DEVICE_SETTINGS = "openAppDeviceSettings";
	private static final String ACTION_CREATE_FILE_AT_PATH = "createFileAtPath";
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		
		Activity activity = cordova.getActivity();
		// The reported dpi values feed the diagonal estimate. For a few model strings they are
		// replaced by fixed values below, and for one of those models only when either axis
		// reports under 250.
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager w = activity.getWindowManager();
        Display d = w.getDefaultDisplay();
        d.getMetrics(metrics);
		float xDensity = metrics.xdpi;
		float yDensity = metrics.ydpi;
		logger.d(String.format(Build.MODEL + " Display Properties: width=%d height=%d xdpi=%.2f ydpi=%.2f", metrics.widthPixels, metrics.heightPixels, xDensity, yDensity));
		if (Build.MODEL.equals("MB860")) { // This is the Motorola Atrix
			xDensity = 275.0f;
			yDensity = 275.0f;
    		logger.d("This is Motorola Atrix. Overriding resolution reported by device with " + xDensity);
		} else if (Build.MODEL.equals("A955") || Build.MODEL.equals("A956")) { // This is the Motorola DROID
			xDensity = 265;
			yDensity = 265;
    		logger.d("This is Motorola Droid 2. Overriding resolution reported by device with " + xDensity);
		} else if (Build.MODEL.equals("SPH-L710")) {
			if (xDensity < 250 || yDensity < 250) {
				xDensity = 306;
				yDensity = 306;
				logger.d("Overriding wrong density reported by device with " + xDensity);
			}
		}
		
		// Example: 1080x1920 pixels at 480 dpi gives 2.25 by 4.0 inches, a diagonal of about 4.59,
		// so the phone code 4. 1600x2560 at 320 dpi gives 5 by 8 inches, about 9.43, so code 2.
		double screenSize = getDiagonalScreenSize(metrics.widthPixels, xDensity, metrics.heightPixels, yDensity);
		logger.d(String.format("Diagonal display size is %.2f inches.", screenSize));
		if (screenSize >= 8.5) {
			deviceId = 2; // large tablet
			logger.d("This device is a large tablet.");
		}
		else if (screenSize > 6.0) {
			deviceId = 5; // medium tablet
			logger.d("This device is a medium tablet.");
		}
		else {
			deviceId = 4; // phone
			logger.d("This device is a phone.");
		}
	}
	
	/**
	 * A model string that already begins with the manufacturer (case-sensitive) is used alone;
	 * otherwise the capitalized manufacturer is prefixed, e.g. manufacturer "abc" and model "X1"
	 * give "Abc X1".
	 */
	public String getDeviceName() {
		  String manufacturer = Build.MANUFACTURER;
		  String model = Build.MODEL;
		  if (model.startsWith(manufacturer)) {
		    return capitalize(model);
		  } else if (manufacturer.equalsIgnoreCase("HTC")) {
		      // make sure "HTC" is fully capitalized.
		    return "HTC " + model;
		  } else {
		    return capitalize(manufacturer) + " " + model;
		  }
		}

		/**
		 * Upper-cases the first letter at the start and the first letter after any whitespace,
		 * leaving all other characters as they are. Non-letters keep the flag set until a letter
		 * arrives, so "abc 2xy" becomes "Abc 2Xy". Empty or null input is returned unchanged.
		 */
		private String capitalize(String s) {
		  if (TextUtils.isEmpty(s)) {
		    return s;
		  }
		  	char[] arr = s.toCharArray();
		  	boolean capitalizeNext = true;
		     String phrase = "";
		     for (char c : arr) {
		        // The upper-cased letter is appended here, and continue skips the plain append
		        // below so the letter is not added twice.
		        if (capitalizeNext && Character.isLetter(c)) {
		           phrase += Character.toUpperCase(c);
		           capitalizeNext = false;
		           continue;
		       } else if (Character.isWhitespace(c)) {
		           capitalizeNext = true;
		       }
		       phrase += c;
		     }
		  	return phrase;
		}
	
	/**
	 * Width and height in inches are pixels divided by dpi, and the diagonal follows from
	 * Pythagoras.
	 */
	private double getDiagonalScreenSize(int horizontalScreenSize, float xDpi, int verticalScreenSize, float yDpi) {
		float horizontalSize = horizontalScreenSize / xDpi;
		float verticalSize = verticalScreenSize / yDpi;
		return Math.sqrt(Math.pow(horizontalSize, 2) + Math.pow(verticalSize, 2));
	}
	
	/**
	 * Answers the callback only later, from the dismiss listener: saved settings are returned as
	 * the success payload, and cancellation as an OK result carrying false.
	 */
	private void showSettingsDialog(JSONObject settings, final CallbackContext callbackContext) {
		FragmentManager fm = ((FragmentActivity) cordova.getActivity()).getSupportFragmentManager();
		SettingsDialog settingsFragment = new SettingsDialog();
		settingsFragment.setSettings(settings);
		settingsFragment.setSettingsDialogDismissedListener(new SettingsDialog.SettingsDialogDismissedListener() {
			@Override
			public void onSettingsSaved(JSONObject settings) {
				callbackContext.success(settings);
			}
			@Override
			public void onCancelled() {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, false));
			}
		});
		boolean bigScreen = cordova.getActivity().getResources().getBoolean(com.renvorio.eversify.reader.lib.R.bool.large_screen);
		if (bigScreen) { // On big screens we show the settings as a dialog; on small ones as a full screen page.
			settingsFragment.show(fm, "fragment_settings");
		}
		else {
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			// The fragment is placed over the activity's root content view and pushed onto the
			// back stack, so the back button removes it.
			transaction.add(android.R.id.content, settingsFragment).addToBackStack(null).commit();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
		// Stays true for every recognized action; only unknown actions return false, which tells
		// Cordova the action was not handled.
		boolean handled = true;
		logger.d(String.format("Executing action \"%s\"", action));
		
		if (ACTION_GET_STARTUP_INFO.equals(action)) {
			Display display = cordova.getActivity().getWindowManager().getDefaultDisplay();

			// Maps the Surface rotation constant to degrees; ROTATION_0 or any other value stays
			// 0.
			int orientationId = display.getRotation();
			int currentOrientation = 0;
			if (orientationId == Surface.ROTATION_90) {
				currentOrientation = 90;
			}
			else if (orientationId == Surface.ROTATION_180) {
				currentOrientation = 180;
			}
			else if (orientationId == Surface.ROTATION_270) {
				currentOrientation = 270;
			}
			
			Point screenSize = new Point();

			// getRealSize exists from API 17 and reports the full display size; older versions
			// fall back to getSize.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				display.getRealSize(screenSize);
			else
				display.getSize(screenSize);

			final boolean landscape = screenSize.x > screenSize.y;
			// A screen that is landscape at rotation 0 or 180, or portrait at 90 or 270, has a
			// landscape natural orientation. E.g. portrait at 0: false XOR true gives true;
			// landscape at 90: true XOR false gives true; landscape at 0 gives false.
			final boolean naturalOrientationIsPortrait = landscape ^ (currentOrientation % 180 == 0);
			
			logger.d("naturalOrientationIsPortrait: " + naturalOrientationIsPortrait);
			logger.d("currentOrientation: " + currentOrientation);

			JSONObject result = new JSONObject();
			result.put("deviceId", deviceId);
			result.put("naturalOrientationIsPortrait", naturalOrientationIsPortrait);
			result.put("currentOrientation", currentOrientation);
			result.put("screenSmallDimension", Math.min(screenSize.x, screenSize.y));
			result.put("screenLargeDimension", Math.max(screenSize.x, screenSize.y));
			result.put("androidSdkVersion", Build.VERSION.SDK_INT);
			result.put("deviceName", getDeviceName());
			callbackContext.success(result);
		}
		else if (ACTION_PLAY_VIDEO.equals(action)) {
			String src = args.getString(0);
			String options = args.optString(1);
			logger.d("Playing video file " + src);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(src), cordova.getActivity(), VideoPlayerActivity.class);
			// The optional options string is forwarded to the player only when it is non-empty and
			// not the literal text "null".
			if (options != null && options.length() > 0 && !options.equalsIgnoreCase("null")) {
				intent.putExtra("options", options);
			}
			cordova.getActivity().startActivity(intent);
			callbackContext.success();
		}
		else if (ACTION_TWEET.equals(action)) {
			String oriText = args.getString(0);
			// Each part is percent-encoded before joining, so spaces, ampersands and hashes cannot
			// break the query string of the tweet intent URL. Empty optional arguments are left
			// out.
			String finalText = Uri.encode(oriText);

			String twitterUrl = "https://twitter.com/intent/tweet?text=" + finalText;

			String url = args.optString(1);
			if (url != null && url.length() > 0) {
				url = Uri.encode(url);
				twitterUrl += "&url=" + url;
			}

			String via = args.optString(2);
			if (via != null && via.length() > 0) {
				via = Uri.encode(via);
				twitterUrl += "&via=" + via;
			}

			String addtlHashTags = args.optString(3);
			if (addtlHashTags != null && addtlHashTags.length() > 0) {
				addtlHashTags = Uri.encode(addtlHashTags);
				twitterUrl += "&hashtags=" + addtlHashTags;
			}

			Uri uri = Uri.parse(twitterUrl);
			cordova.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
			callbackContext.success();
		}
		else if (ACTION_IS_APP_INSTALLED.equals(action)) {
			String pkgName = args.getString(0);	
			boolean found = false;
			// Presence is inferred only from apps that can receive shared plain text, so an
			// installed app without such a handler is reported missing. The match is a substring
			// test, so a partial package name also counts.
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
		    sendIntent.setType("text/plain");

		    List<ResolveInfo> resolveInfo = cordova.getActivity().getPackageManager().queryIntentActivities(sendIntent, 0);
		    for(int k=0; k<resolveInfo.size(); k++){
		    	ResolveInfo ri=resolveInfo.get(k);
		    	String pname = ri.activityInfo.packageName;
		    	
		    	if (pname.contains(pkgName)) {
		    		found = true;
		    	}
		    }
		    JSONObject result = new JSONObject();
			result.put("installed", found);
			callbackContext.success(result);
		}
		else if (ACTION_FACEBOOK.equals(action)) {
			String title = args.getString(0);
			String desc = args.getString(1);
			String hyperlink = args.getString(2);
			
			FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(cordova.getActivity());
			// When the share dialog cannot be presented, nothing is shown, yet success is still
			// reported.
			if (builder.canPresent()) {
				FacebookDialog shareDialog = 
						builder.
						setName(title).
						setDescription(desc).
						setLink(hyperlink).
						build();

				shareDialog.present();
			}
			callbackContext.success();
		}
		else if ("showSettings".equals(action)) {
			// The callback is passed on and answered when the settings UI is dismissed, not here.
			showSettingsDialog(args.getJSONObject(0), callbackContext);
		}
		else if (ACTION_SHOW_KEYBOARD.equals(action)) {
			InputMethodManager mgr = (InputMethodManager) cordova.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			// The request targets the web view, and hiding below uses the same view's window
			// token.
			mgr.showSoftInput(webView.getView(), InputMethodManager.SHOW_IMPLICIT);
			callbackContext.success();
		}
		else if (ACTION_HIDE_KEYBOARD.equals(action)) {
			InputMethodManager mgr = (InputMethodManager) cordova.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(webView.getView().getWindowToken(), 0);
			callbackContext.success();
		}
		else if (ACTION_OPEN_INTERNAL_BROWSER.equals(action)) {			
			String url = args.getString(0);
			String options = args.getString(1);
			boolean mailtoUrl = false;
          
			if (url != null) {
				logger.d("ACTION_OPEN_INTERNAL_BROWSER with url: " + url);
				if (url.toLowerCase(Locale.US).startsWith("mailto:")) {
					mailtoUrl = true;
					String mailTo = url.substring(url.lastIndexOf("mailto:") + 7, url.length()); 
					logger.d("Sending email intent with url: " + mailTo);
					Intent emailIntent = new Intent(Intent.ACTION_SEND);

					emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					emailIntent.setType("vnd.android.cursor.item/email");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {mailTo});
					cordova.getActivity().startActivity(Intent.createChooser(emailIntent, "Send mail using..."));
				}
				else if (url.toLowerCase(Locale.US).endsWith(".pdf")) {
					// PDF links are not opened directly; they are wrapped, fully encoded, into the
					// Google Docs embedded viewer URL.
					String encodedUrl = Uri.encode(url);
					url = "https://docs.google.com/gview?embedded=true&url=" + encodedUrl;
				}
			
				if (!mailtoUrl) {
					
					boolean slideoutEnabled = false;
					// Options is expected to be a JSON object with "tablet" and "phone" entries;
					// the one matching the large_screen resource decides slideout_enabled. Any
					// parse or lookup failure leaves slideout off, so the separate browser
					// activity is used.
					if (options != null && options.length() > 0 && !options.equalsIgnoreCase("null")) {
						JSONObject optionMaps;
						try {
							optionMaps = (JSONObject)new JSONTokener(options).nextValue();
							JSONObject optionMap;
							if (cordova.getActivity().getResources().getBoolean(com.renvorio.eversify.reader.lib.R.bool.large_screen))
								optionMap = (JSONObject)optionMaps.get("tablet");
							else
								optionMap = (JSONObject)optionMaps.get("phone");
							if (optionMap.has("slideout_enabled"))
								slideoutEnabled = optionMap.getBoolean("slideout_enabled");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					if (slideoutEnabled) {
						// The slide-out path requires the host activity to be a ReaderActivity and
						// hands it the raw options string.
						ReaderActivity readerActivity = (ReaderActivity) cordova.getActivity();
						readerActivity.showSlideOutBrowserWithOptions(options, url);
					}
					else {	
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), cordova.getActivity(), InternalBrowserActivity.class);
						if (options != null && !options.equalsIgnoreCase("null")) {
							intent.putExtra("options", options);
						}
						cordova.getActivity().startActivity(intent);
					}
				}
        	}
            // Success is sent for every URL, including mailto links and a null URL.
            callbackContext.success();
		}
		else if (ACTION_OPEN_APP.equals(action)) {
			String appPackage = args.getString(0);
			String url = args.getString(1);
			// Launches the named app if it has a launcher entry; otherwise it views the fallback
			// URL.
			Intent intent = cordova.getActivity().getPackageManager().getLaunchIntentForPackage(appPackage);
			if (intent == null) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			}
			cordova.getActivity().startActivity(intent);
			callbackContext.success();
		}
		else if (ACTION_OPEN_SHARE.equals(action)) {
			String globalShareDataString = args.getString(0);
			String shareDataString = args.getString(1);

			JSONObject globalShareData = null;
			JSONObject shareData = null;
			// Each JSON string is parsed separately; a failed parse only leaves its object null
			// and is logged.
			try {
				globalShareData = (JSONObject) new JSONTokener(globalShareDataString).nextValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				shareData = (JSONObject) new JSONTokener(shareDataString).nextValue();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Forced email apps are enabled only when this value is exactly "1".
			String forceEmail = globalShareData.getString("forceEmailApps");
			boolean forceEmailBool = forceEmail != null && forceEmail.equalsIgnoreCase("1");
			
			String email = shareData.getString("email");
			String twitter = shareData.getString("twitter");
			String facebook = shareData.getString("facebook");
			String whatsApp = shareData.getString("whatsApp");
			String fbMessenger = shareData.getString("fbMessenger");
			String googlePlus = shareData.getString("googlePlus");
			String xing = shareData.getString("xing");
			String defaults = shareData.getString("defaults");

			JSONObject emailObject = null;
			JSONObject twitterObject = null;
			JSONObject facebookObject = null;
			JSONObject whatsAppObject = null;
			JSONObject fbMessengerObject = null;
			JSONObject googlePlusObject = null;
			JSONObject xingObject = null;
			JSONObject defaultsObject = null;

			// Each per-service entry is itself a JSON string parsed on its own; any that fails is
			// passed to ShareAdapter as null.
			try {
				emailObject = (JSONObject)new JSONTokener(email).nextValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				twitterObject = (JSONObject)new JSONTokener(twitter).nextValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				facebookObject = (JSONObject)new JSONTokener(facebook).nextValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				whatsAppObject = (JSONObject)new JSONTokener(whatsApp).nextValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				fbMessengerObject = (JSONObject)new JSONTokener(fbMessenger).nextValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				googlePlusObject = (JSONObject)new JSONTokener(googlePlus).nextValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				xingObject = (JSONObject)new JSONTokener(xing).nextValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				defaultsObject = (JSONObject)new JSONTokener(defaults).nextValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			ShareAdapter.shareNative(cordova.getActivity(), forceEmailBool, emailObject, twitterObject, facebookObject, whatsAppObject, fbMessengerObject, googlePlusObject, xingObject, defaultsObject);
			callbackContext.success();
		}
		else if (ACTION_ADJUST_ORIENTATION.equals(action)) {
			// Not implemented; only reports success.
			callbackContext.success();
		}
		else if (ACTION_OPEN_APP_DEVICE_SETTINGS.equals(action)) {
			String package_name = cordova.getActivity().getPackageName();
			Intent intent = new Intent();
			intent.setAction( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
			// Opens the system details screen for this app's own package, identified by a package:
			// URI.
			Uri uri = Uri.fromParts( "package", package_name, null );
			intent.setData( uri );
			cordova.getActivity().startActivity( intent );
		}
		else if (ACTION_NOTIFICATION_SERVICES_ENABLED.equals(action)) {
			JSONObject settings = new JSONObject();
			// Always reports notifications as disabled; nothing is queried.
			settings.put("enabled", false);
			callbackContext.success(settings);
		}
		else if (ACTION_CREATE_FILE_AT_PATH.equals(action)) {
			String filePath = args.getString(0);
			String fileName = args.getString(1);
			filePath = filePath.replace("file://", "");
			File mediaStorageDir = new File(filePath);
			if (!mediaStorageDir.exists()){
			     mediaStorageDir.mkdirs();
			}
			FileOutputStream fos;
			try {
				File createFile = new File(filePath, fileName);
				// An existing file is left untouched; only a missing one is created empty.
				if(!createFile.exists()){
					fos = new FileOutputStream(createFile);
				    fos.write("".getBytes());
				    fos.close();
				}
			    
			} catch (IOException e) {
			    Log.e("Exception", "File write failed: " + e.toString());
			} 
			// Reported as success even when the file write failed and only the log records it.
			callbackContext.success();
		}
		else  if (ACTION_HIDE_NATIVE_COPY_PASTE_MENU.equals(action)) {
			// No menu is changed; the action only reports success.
			callbackContext.success();
		} 
		else {
			handled = false;
		}
		return handled;
	}
	
	/**
	 * Returns FALSE for blacklisted URLs, TRUE for whitelisted ones and null when neither list
	 * matches. The blacklist is checked first, so a URL on both lists is denied.
	 */
	private Boolean checkUrlAccess(String url) {
		Boolean result = null;
		
		if (RSSPageStoragePlugin.checkPageBlacklistForUrl(url)) {
			logger.d("URL is black-listed: " + url);
			result = Boolean.FALSE;
		}
		else if (RSSPageStoragePlugin.checkPageWhitelistForUrl(url)) {
			logger.d("URL is white-listed: " + url);
			result = Boolean.TRUE;
		}
		
		return result;
	}
	
	@Override
	public Boolean shouldAllowRequest(String url) {   
	   // A null answer lets Cordova fall back to its other plugins and default policy.
	   return checkUrlAccess(url);
	}
    
    @Override
    public Boolean shouldAllowNavigation(String url) {
    	Boolean result = checkUrlAccess(url);
		// checkUrlAccess returns the Boolean.FALSE constant itself, so this identity test excludes
		// only blacklisted URLs; whitelisted and unlisted ones go on.
		if (result != Boolean.FALSE) {
    		// Check if it is an external URL; if so open it in the child browser
    		String schemeUrl = url.toLowerCase(Locale.US);
	    	// Web pages are shown in a ChildBrowserLayout overlay, and returning false refuses the
	    	// web view's own navigation. Other schemes return null and are left to Cordova's
	    	// defaults.
	    	if (schemeUrl.startsWith("http:") || schemeUrl.startsWith("https:")) {
	    		LayoutInflater inflater = LayoutInflater.from(cordova.getActivity());
	    		ChildBrowserLayout childBrowser = new ChildBrowserLayout(cordova.getActivity(), inflater);
	    		if (url.contains("disqus")) { // Fullscreen Disqus!
	    			childBrowser.full();
	    		}
	    		childBrowser.showWithUrl(url);
	    		return false;
	    	}
		}
		return null;
    }
    
}
