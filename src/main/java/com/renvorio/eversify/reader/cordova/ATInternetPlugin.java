/*
 * Bridges JavaScript calls to the AT Internet tracker. "init" creates a Tracker for the Cordova
 * activity, registers this plugin as its listener, and copies every key of the first argument's
 * JSON object into the tracker configuration. "sendView" and "sendGesture" use the tracker field
 * that init sets, so they need init to have run first. The listener callbacks only write to the
 * debug log.
 */
package com.renvorio.eversify.reader.cordova;

import android.util.Log;

import com.atinternet.tracker.Gesture;
import com.atinternet.tracker.Tracker;
import com.atinternet.tracker.TrackerListener;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class ATInternetPlugin extends CordovaPlugin implements TrackerListener {

    private static final boolean ENABLE_TRACE = false;
    private static final String TAG = "ATInternet";
    /**
     * Set only by "init" and replaced on each later "init" call.
     */
    private Tracker tracker;

    @Override
    public boolean execute(final String action, CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
    	// Returning false tells Cordova that the action name is not handled by this plugin.
    	boolean result = true;
        if ("init".equals(action)) {
        	tracker = new Tracker(cordova.getActivity());
        	tracker.setListener(this);
        	HashMap<String, Object> configMap = new HashMap<String, Object>();
        	JSONObject config = args.getJSONObject(0);
            Iterator<String> keys = config.keys();
	        while(keys.hasNext()) {
	            String key = keys.next();
	            // Values go into the map as org.json returns them, so a nested object stays a
	            // JSONObject and a number keeps its boxed type.
	            Object value = config.get(key);
	            configMap.put(key, value);
	        }
	        tracker.setConfig(configMap,false,null);
            callbackContext.success();
        } else if("sendView".equals(action)){
        	// The first argument string is added as a custom object before the screen hit is built
        	// and sent.
        	tracker.CustomObjects().add(args.getString(0));
        	tracker.Screens().add().sendView();
        	callbackContext.success();
        } else if("sendGesture".equals(action)){
        	JSONObject data = args.getJSONObject(0);
        	// getString throws JSONException when any of the four keys is absent, and that
        	// exception leaves execute without calling the callback.
        	Gesture gesture = tracker.Gestures().add(data.getString("name"), data.getString("chapter1"), data.getString("chapter2"), data.getString("chapter3"));
        	// "level2" must hold an integer, or a value that org.json can convert to one.
        	gesture.setLevel2(data.getInt("level2"));
        	gesture.sendTouch();
        	callbackContext.success();
        }else {
        	result = false;
        }

        return result;
    }

	@Override
	public void buildDidEnd(HitStatus status, String hitDescription) {
		Log.d(TAG, String.format("buildDidEnd: Status: %s", status));
	}

	@Override
	public void didCallPartner(String url) {
		Log.d(TAG, "didCallPartner");
	}

	@Override
	public void errorDidOccur(String errorDescription) {
		Log.d(TAG, "errorDidOccur");
	}

	@Override
	public void saveDidEnd(String name) {
		Log.d(TAG, "saveDidEnd");
	}

	@Override
	public void sendDidEnd(HitStatus status, String hitDescription) {
		Log.d(TAG, String.format("sendDidEnd: Status: %s", status));
	}

	@Override
	public void trackerNeedsFirstLaunchApproval(String mainDomain) {
		Log.d(TAG, "trackerNeedsFirstLaunchApproval");
		
	}

	@Override
	public void warningDidOccur(String warningDescription) {
		Log.d(TAG, "warningDidOccur");
		
	}

}
