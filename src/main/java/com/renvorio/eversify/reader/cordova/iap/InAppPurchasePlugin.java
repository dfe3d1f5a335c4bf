/*
 * Receives JavaScript actions as a Cordova plugin and forwards each one to a single
 * IInAppPurchaseApi implementation, picked on first use by device manufacturer and model. The
 * start action also stores its first argument as the key that purchase checks use. onDestroy and
 * onActivityResult pass activity events on to the same implementation.
 */
package com.renvorio.eversify.reader.cordova.iap;

import android.content.Intent;
import android.os.Build;

import com.renvorio.eversify.reader.cordova.iap.extras.Security;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * This is where calls from javaScript are sent to IInAppPurchaseApi. The impl can be android or amazon.
 */

public class InAppPurchasePlugin extends CordovaPlugin {
    static final String TAG = "InAppPurchasePlugin";
    IInAppPurchaseApi iInAppPurchaseApi = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean isHandled = true;

        // Registering on every call makes activity results, including a finished purchase, come
        // back to this plugin's onActivityResult.
        cordova.setActivityResultCallback(this); //required for all - some usages just don't use it.

        // The implementation is chosen once and reused for all later actions, so its connection
        // and pending-buy state survive between calls.
        if (iInAppPurchaseApi == null) {
            // Kindle Fire devices use the Amazon implementation, all others Google Play
            boolean isKindleFire = false;
            // Matches the manufacturer and model strings tested here, where any model starting
            // with KF counts. A match gets AmazonInAppPurchaseImpl, and every other device gets
            // GooglePlayInAppPurchaseImpl.
            if((Build.MANUFACTURER.equals("Amazon") && (Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF")))) {
                isKindleFire = true;
            }

            if (!isKindleFire) {
                iInAppPurchaseApi = new GooglePlayInAppPurchaseImpl();
            }
            else {
                iInAppPurchaseApi = new AmazonInAppPurchaseImpl(cordova.getActivity(), callbackContext);
            }
        }

        if ("start".equals(action)) {
            String key = args.getString(0);
            // The key is stored in the static Security.base64EncodedPrivateKey before starting.
            // GooglePlayInAppPurchaseImpl refuses to list or confirm purchases while it is null.
            Security.base64EncodedPrivateKey = key;
            iInAppPurchaseApi.start(callbackContext, cordova);
        }
        else if ("getProducts".equals(action))
        {
            iInAppPurchaseApi.getProducts(args, callbackContext, cordova);
        }
        else if ("buy".equals(action)) {
            iInAppPurchaseApi.buy(args, callbackContext, cordova);
        }
        else if ("finishTransaction".equals(action))
        {
            iInAppPurchaseApi.finishTransaction(args, callbackContext, cordova);
        } else if ("getPurchases".equals(action)) {
            iInAppPurchaseApi.getPurchases(callbackContext, cordova);
        }
        else {
            // Returning false tells Cordova that the action is unknown.
            isHandled = false;
        }

        return isHandled;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (iInAppPurchaseApi != null) {
            iInAppPurchaseApi.onDestroy(cordova);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result is forwarded, and GooglePlayInAppPurchaseImpl ignores request codes other
        // than its own two.
        iInAppPurchaseApi.onActivityResult(requestCode, resultCode, intent, cordova);
    }
}
