/*
 * Bridges Cordova purchase calls to the Play billing service through its bound
 * IInAppBillingService interface. start binds the service on a worker thread. onServiceConnected
 * then stores the binder in mService and reports whether subscriptions are supported. Every later
 * call needs mService; when it is null, the call runs startOnSameThread and retries itself.
 * getProducts, getPurchases and finishTransaction each run on a new thread and reply through their
 * own CallbackContext. buy launches the store's purchase screen and parks its callback in
 * buyCallbackContext until onActivityResult delivers the signed result. Security.verifyPurchase
 * checks the purchase data, and createPurchaseData reshapes it before it reaches JavaScript.
 */
package com.renvorio.eversify.reader.cordova.iap;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.renvorio.eversify.reader.cordova.iap.extras.Security;
import com.android.vending.billing.IInAppBillingService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayInAppPurchaseImpl implements IInAppPurchaseApi {
    /**
     * Holds the callback of the latest buy until onActivityResult answers it. A second buy made
     * before the first result arrives replaces it, and only that later callback is answered.
     */
    private CallbackContext buyCallbackContext; //store for async call.
    private ServiceConnection mServiceConn;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. Every billing call tests it
     * for null before using the service.
     */
    private IInAppBillingService mService;
    /**
     * Counts connection attempts made by startOnSameThread. Starting at -1 lets the first attempt
     * bring it to 0. Nothing in this class lowers it, so once it reaches the maximum every later
     * start fails at once.
     */
    private int iapServiceConnectionRetries = -1;
    /**
     * Attempts are allowed while the count is -1, 0, 1 or 2, so from a fresh start four binds can
     * be tried before ERROR_NO_SERVICE_STR is reported.
     */
    private static int GOOGLE_IAP_SERVICE_CONNECT_MAX_RETRIES = 3;

    static final String TAG = "GooglePlayIAB";

    // Billing response codes
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * These are the numeric codes the billing service returns under RESPONSE_CODE.
     * getStringErrorFromResponseError turns them into messages, and a code not listed here, such
     * as 2, maps to "Unknown error".
     */
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Request codes passed to startIntentSenderForResult. onActivityResult uses them to pick out
     * purchase results and to tell a subscription (2) from a one-time item (1).
     */
    private static final int REQUEST_CODE_BUY_MANAGED = 1;
    private static final int REQUEST_CODE_BUY_SUBSCRIPTION = 2;

    /**
     * Error texts sent to JavaScript. ERROR_NO_SERVICE_STR is used whenever startOnSameThread
     * gives up on binding.
     */
    private static final String ERROR_NO_SERVICE_STR = "Android service not connected";
    private static final String ERROR_NULL_ARG_STR = "Null arg Error";
    private static final String ERROR_NULL_PVT_KEY = "Pvt Key Null";
    /**
     * Passed as an int to CallbackContext.error when signature checking rejects a purchase
     * returned to onActivityResult.
     */
    private static final int SECURITY_ERROR_INCORRECT_SIGNATURE = -1;

    /* The response codes for a purchase request are packaged in a Bundle that is returned to the
     * caller. The key for the request response code in the Bundle is always RESPONSE_CODE. */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    /**
     * Item type strings the billing service expects. Products are looked up as one-time items
     * first and as subscriptions second.
     */
    private static final String ITEM_TYPE_ONE_TIME = "inapp";
    private static final String ITEM_TYPE_SUBSCRIPTION = "subs";

    /**
     * Bundle keys for the purchase PendingIntent returned by getBuyIntent and for the JSON detail
     * strings returned by getSkuDetails.
     */
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";

    private static final int API_VERSION = 3;

    /**
     * Formats purchase times for createPurchaseData, and this one instance is shared by every
     * caller. Locale.US keeps digits and separators fixed whatever the device language.
     */
    private static final DateFormat JSON_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);

    @Override
    public void start(final CallbackContext callbackContext, final CordovaInterface cordova) {
        // Binding runs off the calling thread, and the result reaches callbackContext later, from
        // the connection callbacks.
        new Thread(new Runnable() {
            public void run() {
                startOnSameThread(callbackContext, cordova);
            }
        }).start();
    }

    /**
     * Returns true once a bind has been requested, which does not mean mService is ready; mService
     * is set only later, when onServiceConnected runs.
     */
    public boolean startOnSameThread(final CallbackContext callbackContext, final CordovaInterface cordova) {
        boolean isStartedOk = false;

        // When the attempt budget is used up, the failure is reported only if a callback was
        // supplied. Internal restarts pass null and just get false back.
        if (iapServiceConnectionRetries >= GOOGLE_IAP_SERVICE_CONNECT_MAX_RETRIES) {
            if (callbackContext != null) {
                callbackContext.error(ERROR_NO_SERVICE_STR);
            }
        }
        else {
            iapServiceConnectionRetries++;

            Log.v(GooglePlayInAppPurchaseImpl.TAG, "start threadName: " + Thread.currentThread().getName());
            // A new connection object is made for each attempt, and onDestroy unbinds whichever
            // one was stored last.
            mServiceConn = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Losing the service clears the binder and rebinds with no callback. The
                    // reconnect's outcome is therefore not reported to JavaScript, and it uses up
                    // one more attempt.
                    mService = null;
                    start(null, cordova);
                }

                @Override
                public void onServiceConnected(ComponentName name,
                                               IBinder service) {
                    // Connection callbacks arrive on the main thread. The support check then
                    // answers the callback that started this attempt.
                    mService = IInAppBillingService.Stub.asInterface(service);
                    GooglePlayInAppPurchaseImpl.this.isBillingSupported(callbackContext, cordova);
                }
            };

            Intent serviceIntent =
                    new Intent("com.android.vending.billing.InAppBillingService.BIND");
            // Restricting the intent to the store package sends the bind only to that app's
            // billing service. queryIntentServices checks that such a service exists before
            // binding.
            serviceIntent.setPackage("com.android.vending");
            List<ResolveInfo> intentServices = cordova.getActivity().getPackageManager().queryIntentServices(serviceIntent, 0);
            if (intentServices != null && !intentServices.isEmpty()) {
                cordova.getActivity().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
            }
            else {
                if (callbackContext != null) {
                    // Without a matching service, a caller that has a callback retries straight
                    // away, and each pass raises the counter. From a fresh count of -1, the fourth
                    // failing pass hits the limit, reports ERROR_NO_SERVICE_STR and returns false.
                    // With no callback, nothing is bound and the method still returns true.
                    return startOnSameThread(callbackContext, cordova); //try again
                }
            }
            isStartedOk = true;
        }

        return isStartedOk;
    }

    /**
     * Asks whether subscriptions are supported for this app at API_VERSION and maps the answer to
     * success or an error message. When mService is missing, it only starts another bind with no
     * callback, so callbackContext gets no reply on that path.
     */
    private void isBillingSupported(final CallbackContext callbackContext, final CordovaInterface cordova) {
        Log.v(GooglePlayInAppPurchaseImpl.TAG, "start isBillingSupported: " + Thread.currentThread().getName());
        //android service is bound to google play store. test if in-app billing is supported. if not. abort.
        if (mService != null) {
            String packageName = cordova.getActivity().getPackageName();
            // Starts at OK and is overwritten by the service's answer.
            int response = BILLING_RESPONSE_RESULT_OK;
            try {
                response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBSCRIPTION);
            } catch (RemoteException e) {
                if (callbackContext != null) {
                    callbackContext.error("remote exception: " + e);
                }
            }

            if(response == BILLING_RESPONSE_RESULT_OK) {
                if (callbackContext != null) {
                    callbackContext.success();
                }
            } else {
                if (callbackContext != null) {
                    String errorStr = getStringErrorFromResponseError(response);
                    callbackContext.error("isBillingSupported error: " + errorStr);
                }
            }
        } else {
            start(null, cordova); //try to restart service.
        }
    }

    @Override
    public void onDestroy(CordovaInterface cordova) {
        if (mService != null) {
            // Unbinds only while a binder is held. After a disconnect mService is null, so nothing
            // is unbound here.
            cordova.getActivity().unbindService(mServiceConn);
        }
    }

    @Override
    public void getProducts(final JSONArray args, final CallbackContext callbackContext, final CordovaInterface cordova) {
        // Product lookup makes blocking remote calls, so it runs on its own thread. args[0] must
        // be a JSON array of product ids; otherwise the reply is a JSONException error.
        new Thread(new Runnable() {
            public void run() {
                final CallbackContext _callbackContext = callbackContext;

                try {
                    JSONArray productIds = args.getJSONArray(0);
                    getProducts(_callbackContext, productIds, cordova);
                } catch (JSONException e)
                {
                    _callbackContext.error("JSONException: " + e);
                }
            }
        }).start();
    }

    /**
     * Looks up requestedProductIds as itemType in chunks and appends each found item to
     * productsDataJson, with productId renamed to id. Ids the service did not return go into
     * invalidRequestProductIds. After the first non-OK response it reports the error on
     * callbackContext and returns false; items from earlier chunks stay in productsDataJson but
     * are not sent.
     */
    private boolean getSkuDetailsForProductType(CallbackContext callbackContext, String packageName, List<String> requestedProductIds, List<String> invalidRequestProductIds, JSONArray productsDataJson, String itemType) throws JSONException,  RemoteException {
        boolean success = true;
        // Request products in chunks of at most 20
        final int maxProductsPerRequest = 20;

        // indexFrom is advanced inside the body. For example, 45 ids give the chunks [0,20),
        // [20,40) and [40,45), which means three service calls.
        for (int indexFrom = 0; indexFrom < requestedProductIds.size();) {
            int indexTo = Math.min(indexFrom + maxProductsPerRequest, requestedProductIds.size());
            // Within one chunk the set drops duplicate ids. Removing each returned id then leaves
            // exactly the ids the service did not know.
            Set<String> productIds = new HashSet<String>(requestedProductIds.subList(indexFrom, indexTo));
            indexFrom = indexTo;

            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(productIds));
            Bundle skuDetails = mService.getSkuDetails(API_VERSION, packageName, itemType, querySkus);

            int response = getResponseCode(skuDetails);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                String errorStr = getStringErrorFromResponseError(response);
                callbackContext.error("getProducts: " + errorStr);
                success = false;
                break;
            } else {
                // Each entry is a JSON string describing one product.
                ArrayList<String> productInfoList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
                for (String productInfo : productInfoList) {
                    JSONObject productInfoJson = new JSONObject(productInfo);

                    // productId -> id
                    String productId = productInfoJson.getString("productId");
                    // JavaScript receives the id under the key id instead of productId.
                    productInfoJson.put("id", productId);
                    productInfoJson.remove("productId");

                    productsDataJson.put(productInfoJson);
                    productIds.remove(productId);
                }
                // set invalid product ids
                invalidRequestProductIds.addAll(productIds);
            }
        }

        return success;
    }


    /**
     * Tries every id as a one-time item, then looks up only the leftovers as subscriptions, and
     * replies with an object holding productList and invalidProductIds. Example: for [a, b, c]
     * where a is one-time, b is a subscription and c is unknown, the first pass finds a and leaves
     * [b, c]. The second pass finds b and leaves [c] as invalid.
     */
    private void getProducts(CallbackContext callbackContext, JSONArray requestedProductIds, CordovaInterface cordova) {
        Log.v(GooglePlayInAppPurchaseImpl.TAG, "Getting product details.");

        if (mService != null) {
            try {
                // Get the product IDs from the JSON args into a list
                ArrayList<String> productIds = new ArrayList<String>();
                for (int i = 0; i < requestedProductIds.length(); i++) {
                    String productId = requestedProductIds.getString(i);
                    productIds.add(productId);
                }

                String packageName = cordova.getActivity().getPackageName();

                JSONArray productsDataJson = new JSONArray();

                List<String> stillLookingForProductIds = new ArrayList<String>();

                // Ids not found as one-time items are collected here for the subscription pass.
                boolean notError = getSkuDetailsForProductType(callbackContext, packageName, productIds, stillLookingForProductIds, productsDataJson, ITEM_TYPE_ONE_TIME);
                if (notError) {
                    List<String> invalidProductIds = new ArrayList<String>();
                    notError = getSkuDetailsForProductType(callbackContext, packageName, stillLookingForProductIds, invalidProductIds, productsDataJson, ITEM_TYPE_SUBSCRIPTION);
                    if (notError) {
                        // Success. productsDataJson contains a list of product objects. Pack them into a single object
                        JSONObject productsDataObject = new JSONObject();
                        productsDataObject.put("productList", productsDataJson);

                        productsDataObject.put("invalidProductIds", new JSONArray(invalidProductIds));
                        // No reply is sent on a false result, because getSkuDetailsForProductType
                        // has already reported the error.
                        callbackContext.success(productsDataObject);
                    }
                }
            } catch (JSONException e) {
                callbackContext.error("JSONException:" + e);
            } catch (RemoteException e) {
                callbackContext.error("remote exception: " + e);
            }
        } else {
            // The restart only requests a bind, so the repeated call may find mService still null
            // and start again. Once the attempt budget is spent, startOnSameThread returns false
            // and the error is reported.
            boolean result = startOnSameThread(null, cordova); //try to restart service.
            if (result) {
                getProducts(callbackContext, requestedProductIds, cordova);
            }
            else {
                callbackContext.error(ERROR_NO_SERVICE_STR);
            }
        }
    }

    @Override
    public void getPurchases(final CallbackContext callbackContext, final CordovaInterface cordova) {
        new Thread(new Runnable() {
            public void run() {
                final CallbackContext _callbackContext = callbackContext;

                Log.v(GooglePlayInAppPurchaseImpl.TAG, "Getting purchases for current account.");

                if (mService != null) {
                    JSONArray purchasedProductsArray = new JSONArray();

                    String packageName = cordova.getActivity().getPackageName();
                    // Subscriptions are listed first and one-time items after them, into the same
                    // array. The one-time lookup is skipped if the first lookup already failed.
                    String errorStr = getPurchases(packageName, ITEM_TYPE_SUBSCRIPTION, purchasedProductsArray);
                    if (errorStr == null) {
                        errorStr = getPurchases(packageName, ITEM_TYPE_ONE_TIME, purchasedProductsArray);
                    }

                    if (errorStr != null) {
                        _callbackContext.error(errorStr);
                    } else {
                        _callbackContext.success(purchasedProductsArray);
                    }
                } else {
                    boolean result = startOnSameThread(null, cordova); //try to restart service.
                    if (result) {
                        getPurchases(callbackContext, cordova);
                    }
                    else {
                        callbackContext.error(ERROR_NO_SERVICE_STR);
                    }
                }
            }
        }).start();
    }

    /**
     * Appends the verified, purchased items of productType to purchasedProductsArray and returns
     * null, or returns an error message. Items added before an error stay in the array, but the
     * caller then replies with the error.
     */
    private String getPurchases(String packageName, String productType,JSONArray purchasedProductsArray) {
        String error = null;

        try {
            // A null continuation token requests the first page of results.
            Bundle purchases = mService.getPurchases(API_VERSION, packageName, productType, null);
            int response = (Integer) purchases.get(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                ArrayList<String> purchaseDataList = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                //check if public key has been assigned for security.
                if (Security.base64EncodedPrivateKey != null) {
                    boolean isSubscription = productType.equals(ITEM_TYPE_SUBSCRIPTION);
                    // purchaseDataList and signatureList are parallel: entry i of one belongs to
                    // entry i of the other.
                    for (int i = 0; i < purchaseDataList.size(); i++) {
                        String purchaseData = purchaseDataList.get(i);
                        String signature = signatureList.get(i);

                        if ((purchaseData == null) || (signature == null)) {
                            error = ERROR_NULL_ARG_STR;
                            break;
                        }

                        JSONObject jsonPurchaseData;
                        try {
                            jsonPurchaseData = new JSONObject(purchaseData);
                            // Only items with purchaseState 0 whose signature passes
                            // Security.verifyPurchase are returned. Any other item is skipped
                            // silently rather than reported.
                            if(jsonPurchaseData.getInt("purchaseState") == 0
                                    && Security.verifyPurchase(Security.base64EncodedPrivateKey, purchaseData,
                                    signature)) {
                                JSONObject result = createPurchaseData(jsonPurchaseData, isSubscription);
                                purchasedProductsArray.put(result);
                            }
                        } catch (JSONException e) {
                            error = "JSONException: " + e;
                            break; //skip rest of items. exit the for loop.
                        }
                    }
                } else {
                    error = ERROR_NULL_PVT_KEY;
                }
            } else {
                String errorStr = getStringErrorFromResponseError(response);
                error = "getPurchases: " + errorStr;
            }
        } catch (RemoteException e) {
            error = "Remote exception: " + e;
        }

        return error;
    }

    /**
     * Reduces the service's purchase JSON to productId plus the purchase time formatted with
     * JSON_DATE_FORMAT. Subscriptions get the time as ranges[0].startDate and one-time items get
     * it as purchaseDate. A missing productId or purchaseTime throws JSONException to the caller.
     */
    private JSONObject createPurchaseData(JSONObject googlePlayPurchaseData, boolean isSubscription) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("productId", googlePlayPurchaseData.getString("productId"));

        // purchaseTime is in milliseconds since the epoch, which is what Date expects.
        Long milliSecsMarkedMoment = googlePlayPurchaseData.getLong("purchaseTime");
        String purchaseDateStr = JSON_DATE_FORMAT.format(new Date(milliSecsMarkedMoment));

        if (isSubscription) {
            JSONArray rangesArray = new JSONArray();

            JSONObject rangeObject = new JSONObject();
            rangeObject.put("startDate", purchaseDateStr);

            rangesArray.put(rangeObject);

            result.put("ranges", rangesArray);
        }
        else {
            result.put("purchaseDate", purchaseDateStr);
        }

        return result;
    }


    @Override
    public void buy(final JSONArray jsonArray, final CallbackContext callbackContext, final CordovaInterface cordova) {
        // args holds the product id at index 0 and a subscription flag at index 1; if either is
        // missing, the reply is a JSONException error. Unlike the other actions, this runs on the
        // caller's thread.
        try {
            String productId = jsonArray.getString(0);
            boolean isSubscription = jsonArray.getBoolean(1);
            buy(callbackContext, productId, cordova, isSubscription ? ITEM_TYPE_SUBSCRIPTION : ITEM_TYPE_ONE_TIME );
        } catch (JSONException e) {
            callbackContext.error("JSONException: " + e);
        }
    }

    /**
     * Asks the service for a purchase intent and launches it. The final result does not come back
     * here; it arrives through onActivityResult, which answers buyCallbackContext.
     */
    private void buy(CallbackContext callbackContext, String productId, CordovaInterface cordova, String productType) {

        Log.v(GooglePlayInAppPurchaseImpl.TAG, "Buying product " + productId);
        if (mService != null) {
            String packageName = cordova.getActivity().getPackageName();
            final String developerPayload = null;
            try {
                Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, packageName, productId, productType, developerPayload);
                int response = getResponseCode(buyIntentBundle);
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                    try {
                        // Stored before launching, so the callback is already in place whenever
                        // the result arrives.
                        buyCallbackContext = callbackContext;
                        int requestCode;
                        // The request code records the item type, so onActivityResult can shape
                        // the result for a subscription or for a one-time item.
                        if (productType.equals(ITEM_TYPE_SUBSCRIPTION)) {
                            requestCode = REQUEST_CODE_BUY_SUBSCRIPTION;
                        }
                        else {
                            requestCode = REQUEST_CODE_BUY_MANAGED;
                        }
                        //NB: this is calling CordovaActivity's startIntentSenderForResult - effectively same as Cordova Activity calling this method.
                        cordova.getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    } catch (IntentSender.SendIntentException e) {
                        callbackContext.error("SendIntentException: " + e);
                    }
                } else {
                    String errorStr = getStringErrorFromResponseError(response);
                    callbackContext.error("" + errorStr);
                }
            } catch (RemoteException e) {
                callbackContext.error("remote exception: " + e);
            }
        } else {
            boolean result = startOnSameThread(null, cordova); //try to restart service.
            if (result) {
                buy(callbackContext, productId, cordova, productType);
            }
            else {
                callbackContext.error(ERROR_NO_SERVICE_STR);
            }
        }
    }

    @Override
    public void finishTransaction(final JSONArray jsonArray, final CallbackContext callbackContext, final CordovaInterface cordova) {
        // Consumes an owned one-time item so that it can be bought again; args[0] is its product
        // id. It runs on its own thread because the service calls block.
        new Thread(new Runnable() {
            public void run() {
                final CallbackContext _callbackContext = callbackContext;

                if (mService != null) {
                    try {
                        String productId = jsonArray.getString(0);
                        consumeProduct(_callbackContext, productId, cordova);
                    } catch (JSONException e) {
                        _callbackContext.error("JSONException: " + e);
                    }
                } else {
                    boolean result = startOnSameThread(null, cordova); //try to restart service.
                    if (result) {
                        finishTransaction(jsonArray, callbackContext, cordova);
                    }
                    else {
                        _callbackContext.error(ERROR_NO_SERVICE_STR);
                    }
                }
            }
        }).start();
    }

    /**
     * Lists the owned one-time items, finds the first whose id equals productId and consumes it
     * using its purchaseToken. If no owned item matches, response keeps the OK from the listing
     * and the reply is still the success value "OK".
     */
    private void consumeProduct(CallbackContext callbackContext, String productId, CordovaInterface cordova) {
        if (mService != null) {
            String error = null;
            try {
                ArrayList<String> skuList = new ArrayList<String>();
                skuList.add(productId);
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

                String packageName = cordova.getActivity().getPackageName();
                Bundle purchases = mService.getPurchases(API_VERSION, packageName, "inapp", null);
                int response = getResponseCode(purchases);
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    // INAPP_PURCHASE_ITEM_LIST and INAPP_PURCHASE_DATA_LIST are parallel, so index
                    // i links an id to its purchase data.
                    ArrayList<String> productIdList = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    for (int i = 0; i < productIdList.size(); i++) {
                        String productIdObtained = productIdList.get(i);
                        if (productIdObtained.equals(productId)) {
                            String purchaseData = purchaseDataList.get(i);

                            JSONObject purchaseDataJson = new JSONObject(purchaseData);
                            String purchaseToken = purchaseDataJson.getString("purchaseToken");
                            response = mService.consumePurchase(API_VERSION, packageName, purchaseToken);
                            break;
                        }
                    }
                }

                // response now holds either the listing's failure or the consume result, and
                // either non-OK value becomes the error message.
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    error = getStringErrorFromResponseError(response);
                }
            } catch (JSONException e) {
                error = "JSONException: " + e;
            } catch (RemoteException e) {
                error = "RemoteException: " + e;
            }

            if (error != null) {
                callbackContext.error(error);
            } else {
                callbackContext.success("OK");
            }
        } else {
            boolean result = startOnSameThread(null, cordova); //try to restart service.
            if (result) {
                consumeProduct(callbackContext, productId, cordova);
            }
            else {
                callbackContext.error(ERROR_NO_SERVICE_STR);
            }
        }
    }

    /**
     * Answers the pending buy. Only request codes 1 and 2 are handled, and resultCode is not read;
     * the outcome comes from RESPONSE_CODE in the returned extras. A verified purchase is sent as
     * createPurchaseData output, in the subscription shape when the request code is 2.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent, CordovaInterface cordova) {
        //ONLY DO CALLBACK TO buyCallbackContext - buy() is the only call that can start an intent.
        if (requestCode==REQUEST_CODE_BUY_MANAGED || requestCode==REQUEST_CODE_BUY_SUBSCRIPTION) {
            if (intent == null) {
                buyCallbackContext.error("No intent provided for activity result.");
            } else {
                // getResponseCode treats a missing code as OK, so success then depends on the
                // purchase data and signature extras being present.
                int response = getResponseCode(intent.getExtras());
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    String errorStr = getStringErrorFromResponseError(response);
                    buyCallbackContext.error(errorStr);
                } else {
                    String purchaseData = intent.getStringExtra("INAPP_PURCHASE_DATA");
                    String signature = intent.getStringExtra("INAPP_DATA_SIGNATURE");
                    if ((purchaseData == null) || (signature == null)) {//validate that no null args are returned.
                        buyCallbackContext.error(ERROR_NULL_ARG_STR);
                    } else {
                        try {
                            if(Security.base64EncodedPrivateKey == null) {
                                buyCallbackContext.error(ERROR_NULL_PVT_KEY);
                            }
                            else {
                                boolean isSignatureVerified = Security.verifyPurchase(Security.base64EncodedPrivateKey, purchaseData, signature); //validate signature.
                                if (isSignatureVerified) {
                                    JSONObject productInfo = new JSONObject(purchaseData);
                                    boolean isSubscription = requestCode == REQUEST_CODE_BUY_SUBSCRIPTION;
                                    JSONObject result = createPurchaseData(productInfo, isSubscription);
                                    buyCallbackContext.success(result);
                                }
                                else {
                                    // A rejected signature is reported as the int
                                    // SECURITY_ERROR_INCORRECT_SIGNATURE, not as a message string.
                                    buyCallbackContext.error(SECURITY_ERROR_INCORRECT_SIGNATURE);
                                }
                            }
                        } catch (JSONException e) {
                            buyCallbackContext.error("JSONException: " + e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads RESPONSE_CODE from a bundle. An absent code counts as 0 (OK), any Number is narrowed
     * with intValue, and any other type throws a RuntimeException naming that type.
     */
    private int getResponseCode(Bundle bundle) {
        Object responseCode = bundle.get(RESPONSE_CODE);
        if (responseCode == null) {
            return 0;
        }
        else if (responseCode instanceof Number) {
            return ((Number) responseCode).intValue();
        }
        else {
            throw new RuntimeException("Unexpected type for response code: " + responseCode.getClass().getName());
        }
    }

    /**
     * Maps a billing response code to the text sent to JavaScript. For example, 7 gives "Item
     * already owned", while codes not listed, such as 2 or -1, give "Unknown error".
     */
    private String getStringErrorFromResponseError(int responseErrorNum) {
        String responseError;
        switch(responseErrorNum) {
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                responseError = "Billing currently unavailable error";
                break;
            case BILLING_RESPONSE_RESULT_USER_CANCELED:
                responseError = "User cancelled purchase";
                break;
            case BILLING_RESPONSE_RESULT_ERROR:
                responseError = "Result error";
                break;
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
                responseError = "Developer error";
                break;
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                responseError = "Item currently unavailable error";
                break;
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                responseError = "Item already owned";
                break;
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
                responseError = "Item not owned";
                break;
            case BILLING_RESPONSE_RESULT_OK:
                responseError = "Billing Response OK";
                break;
            default:
                responseError = "Unknown error";
                break;
        }

        return responseError;
    }
}
