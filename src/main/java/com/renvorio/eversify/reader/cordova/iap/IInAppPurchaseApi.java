/*
 * Declares the calls a store implementation answers. Each call gets the Cordova interface, and
 * every call tied to a JavaScript request also gets the callback context to answer through.
 */
package com.renvorio.eversify.reader.cordova.iap;

import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;

/**
 * A store's in-app purchases, as InAppPurchasePlugin hands the JavaScript calls on to them.
 */
public interface IInAppPurchaseApi {

    /**
     * Takes no arguments array, unlike getProducts, buy and finishTransaction, which receive the
     * JavaScript call's arguments as a JSONArray.
     */
    void start(CallbackContext callbackContext, CordovaInterface cordova);

    void getProducts(JSONArray args, CallbackContext callbackContext, CordovaInterface cordova);

    void buy(JSONArray args, CallbackContext callbackContext, CordovaInterface cordova);

    void finishTransaction(JSONArray args, CallbackContext callbackContext, CordovaInterface cordova);

    void getPurchases(CallbackContext callbackContext, CordovaInterface cordova);

    void onDestroy(CordovaInterface cordova);

    /**
     * Has no callback context, unlike the request calls, so any answer has to go through a context
     * the implementation already holds.
     */
    void onActivityResult(int requestCode, int resultCode, Intent intent, CordovaInterface cordova);
}
