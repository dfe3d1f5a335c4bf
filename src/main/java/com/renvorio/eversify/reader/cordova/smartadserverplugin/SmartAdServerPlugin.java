/*
 * Cordova plugin that lets the page's script show up to two native ads, one per side, in the
 * activity's ad layout, either as Smart banners or as Google publisher banners. The script calls
 * enable first, then loadAds with left and right ad descriptions. loadAds keeps ads whose ids
 * recur, creates new ones from their models, destroys the rest and hands both sides to the layout
 * on the UI thread. Each ad reports status, navigation and refresh messages through the loadAds
 * callback, which is held open. That callback receives DONE when a later loadAds replaces it or on
 * disable, and screen size, pause and resume are forwarded to whichever ads exist.
 */
package com.renvorio.eversify.reader.cordova.smartadserverplugin;

import android.content.res.Configuration;
import android.view.View;

import com.renvorio.eversify.reader.ReaderActivity;
import com.renvorio.eversify.reader.util.Logger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartAdServerPlugin extends CordovaPlugin {

    private static final Logger logger = new Logger("NativeAdsPlugin", Logger.Level.INFO);

    /**
     * Callback of the latest loadAds call, held open so releaseSavedCallback can later finish it
     * with a DONE message; null before any load and after disable.
     */
    private CallbackContext callbackContext;
    /**
     * Set only by enable, from the hosting activity; disable, loadAds and setWebViewPanAllowed all
     * use it.
     */
    private SmartAdLayout nativeAdsLayout;

    /**
     * Smart site id read by enable and used by every Smart ad load; stays 0 if enable never read
     * one.
     */
    private int siteId;
    /**
     * Current screen size in dp, taken at initialize and kept current by onConfigurationChanged so
     * ads can size themselves.
     */
    private int screenWidthDp;
    private int screenHeightDp;

    /**
     * Ads currently assigned to each side, or null when that side has none.
     */
    private Ad leftAd;
    private Ad rightAd;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        final Configuration configuration = cordova.getActivity().getResources().getConfiguration();
        screenWidthDp = configuration.screenWidthDp;
        screenHeightDp = configuration.screenHeightDp;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a real change in dp size triggers a resize, so configuration changes that keep the
        // size leave the ads alone.
        if (newConfig.screenWidthDp != screenWidthDp ||
                newConfig.screenHeightDp != screenHeightDp) {
            screenWidthDp = newConfig.screenWidthDp;
            screenHeightDp = newConfig.screenHeightDp;
            if (leftAd != null) {
                leftAd.onResize();
            }
            if (rightAd != null) {
                rightAd.onResize();
            }
        }
    }

    @Override
    public void onPause(boolean multitasking) {
        // Ads are paused before the plugin itself, and onResume resumes them after it.
        if (leftAd != null) {
            leftAd.onPause();
        }
        if (rightAd != null) {
            rightAd.onPause();
        }
        super.onPause(multitasking);
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        if (leftAd != null) {
            leftAd.onResume();
        }
        if (rightAd != null) {
            rightAd.onResume();
        }
    }

    @SuppressWarnings("rawtypes")
    private Ad getAd(JSONObject adData, Map<String, Ad> reusableAds, CallbackContext callbackContext, boolean visible, boolean isLeftAd) {
        Ad ad = null;
        final String adId = AdModel.getAdId(adData);
        if (adId != null) {
            ad = reusableAds.remove(adId);
            if (ad == null) {
                logger.d("Creating new ad for id " + adId);
                if (adData.has("pageId")) {
                    final SmartAdModel adModel = new SmartAdModel(adData);
                    if (!adModel.isInvalid()) {
                        ad = new SmartAd(adModel);
                    }
                } else {
                    final GoogleAdModel adModel = new GoogleAdModel(adData);
                    if (!adModel.isInvalid()) {
                        ad = new GoogleAd(adModel);
                    }
                }
                if (ad == null) {
                    logger.w("Could not create ad model because ad data is incomplete.");
                }
            } else {
                logger.d("Reusing existing " + ad);
            }
            if (ad != null) {
                // Reused ads are configured again too, since a kept ad may change side, visibility
                // or callback.
                ad.configure(callbackContext, !visible, isLeftAd);
            }
        }
        return ad;
    }

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        switch (action) {
            case "enable": {
                // The layout comes from the hosting activity; without one the action fails and no
                // site id or base url is read.
                nativeAdsLayout = ((ReaderActivity) cordova.getActivity()).getNativeAdsLayout();
                if (nativeAdsLayout == null) {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Native ads are not enabled for this app."));
                } else {
                    // When both arguments can be read, Smart ads are used and the base url is set
                    // on SASAdView for all of them. If either read throws, the exception is
                    // treated as Google-only mode and OK is still sent.
                    try {
                        siteId = args.getInt(0);
                        final String baseUrl = args.getString(1);
                        SASAdView.setBaseUrl(baseUrl);
                        if (logger.isDebugEnabled()) {
                            logger.d("Ready to display Smart Ads. Site ID: " + siteId + ". Base URL: " + baseUrl);
                        }
                    } catch (JSONException e) {
                        logger.d("Ready to display Google Ads.");
                    }
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                }
                return true;
            }

            case "disable": {
                // Destroys both ads, empties the layout and finishes the saved loadAds callback
                // with DONE before acknowledging this call.
                if (leftAd != null) {
                    leftAd.destroy();
                    leftAd = null;
                }
                if (rightAd != null) {
                    rightAd.destroy();
                    rightAd = null;
                }
                updateNativeAdsLayout();
                releaseSavedCallback();
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                return true;
            }

            case "loadAds": {
                logger.d("Load ads action.");
                final JSONObject adsInfo = args.getJSONObject(0);
                // Ids of the current ads map to ads that may be reused. Example: with left a and
                // right b showing, a request for left b and right c reuses b on the left, creates
                // c, and destroys a, the one entry still in the map.
                final Map<String, Ad> reusableAds = new HashMap<>();
                if (leftAd != null) {
                    reusableAds.put(leftAd.model.adId, leftAd);
                }
                if (rightAd != null) {
                    // Both sides may share an id; the left ad it replaces here is destroyed.
                    final Ad replaced = reusableAds.put(rightAd.model.adId, rightAd);
                    if (replaced != null) {
                        replaced.destroy();
                    }
                }
                // A missing show flag counts as hidden, so that side's ad only preloads.
                leftAd = getAd(adsInfo.optJSONObject("leftAd"), reusableAds, callbackContext, adsInfo.optBoolean("showLeft", false), true);
                rightAd = getAd(adsInfo.optJSONObject("rightAd"), reusableAds, callbackContext, adsInfo.optBoolean("showRight", false), false);
                // Whatever getAd did not claim is no longer assigned to a side and is destroyed.
                for (Ad ad : reusableAds.values()) {
                    ad.destroy();
                }
                // The earlier callback is finished with DONE before this one is saved. This call
                // gets no immediate result and stays open for ad messages.
                releaseSavedCallback();
                this.callbackContext = callbackContext;
                updateNativeAdsLayout();
                return true;
            }

            case "setWebViewPanAllowed": {
                // Passes the flag straight to the layout, which enable must already have set.
                nativeAdsLayout.setWebViewPanAllowed(args.getBoolean(0));
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                return true;
            }

            default:
                // Returning false tells Cordova the action is unknown.
                return false;
        }
    }

    /**
     * Sends DONE without keep-callback, which closes the script's callback from the last loadAds;
     * does nothing when none is saved.
     */
    private void releaseSavedCallback() {
        if (callbackContext != null) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, messageWithType(MessageType.DONE)));
            callbackContext = null;
        }
    }

    /**
     * The runnable reads leftAd and rightAd when it runs on the UI thread, not when it is posted.
     */
    private void updateNativeAdsLayout() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nativeAdsLayout.setAds(leftAd, rightAd);
            }
        });
    }


    /**
     * Builds the shared message body. The type is sent as the enum ordinal, so reordering
     * MessageType changes the numbers the script receives; for example, DONE is sent as 3.
     */
    private JSONObject messageWithType(MessageType type) {
        JSONObject message = new JSONObject();
        try {
            message.put("type", type.ordinal());
        } catch (JSONException e) {
            // Ignore
        }
        return message;
    }

    private enum MessageType {
        STATUS_CHANGE, NAV_CHANGE, REFRESH_ADS, DONE
    }

    /**
     * Ordinals reach the script as status values, from NOT_LOADED as 0 through ERROR as 3.
     */
    private enum AdStatus {
        NOT_LOADED, LOADING, LOADED, ERROR
    }

    /**
     * Ordinals are sent as navType in NAV_CHANGE messages.
     */
    enum NavType {
        REVEAL_LEFT, REVEAL_RIGHT, COMMIT_LEFT, COMMIT_RIGHT
    }

    /**
     * Ad description parsed from the script's JSON; an ad is valid only with an id, which also
     * keys reuse in loadAds.
     */
    private static abstract class AdModel {
        protected final String adId;

        private AdModel(JSONObject adData) {
            this.adId = getAdId(adData);
        }

        private static String getAdId(JSONObject adData) {
            // Null data and a missing id both give null, which getAd treats as no ad for that
            // side.
            return adData != null ? adData.optString("id", null) : null;
        }

        protected boolean isInvalid() {
            return this.adId == null;
        }

        protected Integer getIntegerProperty(JSONObject adData, String propertyName) {
            // Separates absent, which gives null, from present; a present value that isn't numeric
            // comes back from optInt as 0.
            return adData.has(propertyName) ? adData.optInt(propertyName) : null;
        }

    }

    /**
     * Smart ad description, valid only with id, pageId and formatId all present.
     */
    private static class SmartAdModel extends AdModel {
        private final String pageId;
        private final Integer formatId;

        private SmartAdModel(JSONObject adData) {
            super(adData);
            pageId = adData.optString("pageId", null);
            formatId = getIntegerProperty(adData, "formatId");
            if (logger.isDebugEnabled()) {
                logger.d(String.format(Locale.US, "SmartAdModel %s created: pageId=%s formatId=%d", adId, pageId, formatId));
            }
        }

        @Override
        protected boolean isInvalid() {
            return super.isInvalid() || pageId == null || formatId == null;
        }

        @Override
        public String toString() {
            return String.format("SmartAdModel %s", adId);
        }

    }

    /**
     * Google ad description holding a unit id, two banner dimensions and optional key/value
     * targeting.
     */
    private static class GoogleAdModel extends AdModel {
        private final String adUnitId;
        private final Integer smallDim;
        private final Integer largeDim;
        private final Map<String, String> customTargeting = new HashMap<>();

        private GoogleAdModel(JSONObject adData) {
            super(adData);
            adUnitId = adData.optString("adUnitId", null);
            smallDim = getIntegerProperty(adData, "smallDim");
            largeDim = getIntegerProperty(adData, "largeDim");
            if (logger.isDebugEnabled()) {
                logger.d(String.format(Locale.US, "GoogleAdModel %s created: size=%dx%d", adId, smallDim, largeDim));
            }
            // Targeting is optional; without the object the map stays empty and the request
            // carries no targeting.
            final JSONObject customTargetingData = adData.optJSONObject("customTargeting");
            if (customTargetingData != null) {
                final Iterator<String> i = customTargetingData.keys();
                String key, value;
                while (i.hasNext()) {
                    key = i.next();
                    value = customTargetingData.optString(key, null);
                    if (value != null) {
                        customTargeting.put(key, value);
                    }
                }
            }
            if (logger.isDebugEnabled() && !customTargeting.isEmpty()) {
                logger.d("Custom targeting:");
                for (Map.Entry<String, String> entry : customTargeting.entrySet()) {
                    logger.d("  " + entry.getKey() + ": " + entry.getValue());
                }
            }
        }

        @Override
        protected boolean isInvalid() {
            return super.isInvalid() || adUnitId == null || smallDim == null || largeDim == null;
        }

        @Override
        public String toString() {
            return String.format("GoogleAdModel %s", adId);
        }

    }

    /**
     * One ad on a side. It owns its view, tracks its load status and reports to the script through
     * the callback given by configure. The constructor posts view creation and the start of
     * loading to the UI thread, so view stays null until that runnable runs. Subclasses only
     * supply createAdView.
     */
    abstract class Ad<ModelType extends AdModel, ViewType extends AdViewGroup> {
        abstract protected ViewType createAdView();

        protected final ModelType model;
        private final Logger logger;
        private CallbackContext callbackContext;
        /**
         * True when the ad was requested for a hidden side and is only being loaded ahead of
         * display.
         */
        private boolean preloadOnly;
        protected ViewType view;
        protected AdStatus status;
        /**
         * Side from the last configure call; refreshAds uses it to pick COMMIT_LEFT or
         * COMMIT_RIGHT.
         */
        private boolean left;

        private Ad(ModelType model) {
            this.model = model;
            logger = new Logger("Ad" + model.adId, Logger.Level.INFO);
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view = createAdView();
                    setStatus(AdStatus.LOADING);
                }
            });
        }

        private void onResize() {
            view.setScreenSize(screenWidthDp, screenHeightDp);
        }

        private void onPause() {
            view.onPause();
        }

        private void onResume() {
            view.onResume();
        }

        /**
         * Acts only on a real change. It sends STATUS_CHANGE with the status ordinal, notifies the
         * layout, and shows the progress view only while LOADING.
         */
        protected final void setStatus(AdStatus status) {
            if (this.status != status) {
                this.status = status;
                logger.d(String.format("Status changed to %s.", status));
                final JSONObject message = messageWithType(MessageType.STATUS_CHANGE);
                try {
                    message.put("status", status.ordinal());
                    sendAdMessage(message);
                } catch (JSONException e) {
                    // Ignore
                }
                nativeAdsLayout.adStatusChanged(this);
                // An ad destroyed before its view was created has no progress view yet.
                if (view != null) {
                    view.setProgressViewVisible(cordova.getActivity(), status == AdStatus.LOADING);
                }
            }
        }

        public View getView() {
            return view;
        }

        /**
         * Marks the ad NOT_LOADED at once, which notifies the script and the layout, then destroys
         * the view on the UI thread.
         */
        private void destroy() {
            logger.d("Destroying ad view.");
            setStatus(AdStatus.NOT_LOADED);
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.destroy();
                }
            });
        }

        private void configure(CallbackContext callbackContext, boolean preloadOnly, boolean left) {
            this.callbackContext = callbackContext;
            this.preloadOnly = preloadOnly;
            this.left = left;
        }

        public boolean isPreloadOnly() {
            return preloadOnly;
        }

        /**
         * Every ad message carries the ad id and keeps the callback open so later messages can
         * still be delivered.
         */
        private void sendAdMessage(JSONObject message) throws JSONException {
            message.put("adId", model.adId);
            final PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, message);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        }

        public void sendNavMessage(NavType value) {
            final JSONObject message = messageWithType(MessageType.NAV_CHANGE);
            try {
                message.put("navType", value.ordinal());
                sendAdMessage(message);
            } catch (JSONException e) {
                // Ignore
            }
        }

        void setAdVisibleOnScreen(boolean visible) {
            // Overridden by sub-classes that track on-screen visibility
        }

        /**
         * Only an ad in ERROR reacts. With toCurrentOpenAd it sends the commit navigation for its
         * own side; otherwise it sends REFRESH_ADS.
         */
        void refreshAds(boolean toCurrentOpenAd) {
            if (status == AdStatus.ERROR) {
                if (toCurrentOpenAd) {
                    if (left) {
                        sendNavMessage(NavType.COMMIT_LEFT);
                    } else {
                        sendNavMessage(NavType.COMMIT_RIGHT);
                    }
                } else {
                    try {
                        sendAdMessage(messageWithType(MessageType.REFRESH_ADS));
                    } catch (JSONException e) {
                        // Ignore
                    }
                }

            }
        }

        @Override
        public String toString() {
            return String.format("Ad %s", model.adId);
        }

    }

    /**
     * Smart banner ad, loaded with the site id from enable and the model's page and format ids.
     */
    private class SmartAd extends Ad<SmartAdModel, SmartAdViewGroup> {

        private SmartAd(SmartAdModel model) {
            super(model);
        }

        @Override
        protected SmartAdViewGroup createAdView() {
            logger.d("Loading Smart Ad.");
            final SASBannerView adView = new SASBannerView(cordova.getActivity());
            adView.loadAd(siteId, model.pageId, model.formatId, true, null, new SASAdView.AdResponseHandler() {
                // The load result only moves the status; LOADED or ERROR reaches the script
                // through setStatus.
                @Override
                public void adLoadingCompleted(SASAdElement adElement) {
                    setStatus(AdStatus.LOADED);
                }

                @Override
                public void adLoadingFailed(Exception e) {
                    logger.d("Smart Ad failed to load.", e);
                    setStatus(AdStatus.ERROR);
                }
            });
            return new SmartAdViewGroup(cordova.getActivity(), adView);
        }

    }

    /**
     * Google publisher banner with manual impressions: an impression is recorded only once the ad
     * is both loaded and marked visible on screen.
     */
    private class GoogleAd extends Ad<GoogleAdModel, GoogleAdViewGroup> {

        private boolean visibleOnScreen = false;

        private GoogleAd(GoogleAdModel model) {
            super(model);
        }

        @Override
        protected GoogleAdViewGroup createAdView() {
            logger.d("Loading Google Ad.");
            final PublisherAdView adView = new PublisherAdView(cordova.getActivity());
            // Dimensions swap with orientation. Example: smallDim 300 and largeDim 600 give
            // 300x600 in portrait and 600x300 otherwise.
            if (cordova.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                logger.d("Using PORTRAIT Ad Size.");
                adView.setAdSizes(new AdSize(model.smallDim, model.largeDim));
            } else {
                logger.d("Using LANDSCAPE Ad Size.");
                adView.setAdSizes(new AdSize(model.largeDim, model.smallDim));
            }
            adView.setAdUnitId(model.adUnitId);
            // With manual impressions, nothing counts until recordImpression calls the view.
            adView.setManualImpressionsEnabled(true);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    logger.d("Google ad loaded.");
                    setStatus(AdStatus.LOADED);
                    // The resize and the impression check come after the status is set, because
                    // recordImpression needs LOADED.
                    view.setScreenSize(screenWidthDp, screenHeightDp);
                    recordImpression();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    logger.i("Google ad failed to load. Error code: " + errorCode);
                    setStatus(AdStatus.ERROR);
                }
            });
            final PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
            if (!model.customTargeting.isEmpty()) {
                for (Map.Entry<String, String> entry : model.customTargeting.entrySet()) {
                    builder.addCustomTargeting(entry.getKey(), entry.getValue());
                }
            }
            adView.loadAd(builder.build());
            return new GoogleAdViewGroup(cordova.getActivity(), adView);
        }

        @Override
        void setAdVisibleOnScreen(boolean visibleOnScreen) {
            if (this.visibleOnScreen != visibleOnScreen) {
                this.visibleOnScreen = visibleOnScreen;
                if (logger.isDebugEnabled()) {
                    logger.d(this + " visibility on screen changed to " + (visibleOnScreen ? "VISIBLE" : "NOT VISIBLE"));
                }
                recordImpression();
            }
        }

        /**
         * Records at most once per view: the ad must be visible on screen, not yet recorded, and
         * LOADED. A visible ad that is still loading gets another attempt from onAdLoaded.
         */
        private void recordImpression() {
            if (visibleOnScreen && !view.isImpressionRecorded()) {
                if (status == AdStatus.LOADED) {
                    view.recordImpression();
                } else {
                    logger.d("Not recording impression because ad is not loaded.");
                }
            }
        }

    }

}
