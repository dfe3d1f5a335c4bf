/*
 * Billing stand-in for Amazon's in-app purchasing, which is not available here: every call is answered
 * as a store that is unavailable, and nothing is bought.
 */
package com.renvorio.eversify.reader.cordova.iap;

import android.app.Activity;
import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;

/**
 * Answers each purchase call with the same UNAVAILABLE error through the given Cordova callback,
 * and the constructor and the lifecycle hooks ignore their arguments and do nothing.
 */
public class AmazonInAppPurchaseImpl implements IInAppPurchaseApi {

    static final String UNAVAILABLE = "Amazon in-app purchasing is not available.";

    public AmazonInAppPurchaseImpl(Activity activity, CallbackContext callbackContext) {
    }

    @Override
    public void start(CallbackContext callbackContext, CordovaInterface cordova) {
        callbackContext.error(UNAVAILABLE);
    }

    @Override
    public void getProducts(JSONArray args, CallbackContext callbackContext, CordovaInterface cordova) {
        callbackContext.error(UNAVAILABLE);
    }

    @Override
    public void buy(JSONArray args, CallbackContext callbackContext, CordovaInterface cordova) {
        callbackContext.error(UNAVAILABLE);
    }

    @Override
    public void finishTransaction(JSONArray args, CallbackContext callbackContext, CordovaInterface cordova) {
        callbackContext.error(UNAVAILABLE);
    }

    @Override
    public void getPurchases(CallbackContext callbackContext, CordovaInterface cordova) {
        callbackContext.error(UNAVAILABLE);
    }

    @Override
    public void onDestroy(CordovaInterface cordova) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent, CordovaInterface cordova) {
    }
}
