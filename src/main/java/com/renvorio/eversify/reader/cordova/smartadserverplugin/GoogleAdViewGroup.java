/*
 * Wraps a Google publisher ad view so the shared ad container can size, pause, resume and destroy
 * it, with each call passed straight to the wrapped view. It also adds a manual impression that is
 * sent once: the impressionRecorded flag lives as long as this wrapper, so one wrapper reports at
 * most one impression.
 */
package com.renvorio.eversify.reader.cordova.smartadserverplugin;

import android.content.Context;

import com.renvorio.eversify.reader.util.Logger;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

/**
 * Class for wrapping DFP ad views.
 */
class GoogleAdViewGroup extends AdViewGroup<PublisherAdView> {

    private static final Logger logger = new Logger("GoogleAdView", Logger.Level.INFO);
    private boolean impressionRecorded = false;

    GoogleAdViewGroup(Context context, PublisherAdView adView) {
        super(context, adView);
    }

    @Override
    void setScreenSize(int widthDp, int heightDp) {
        if (logger.isDebugEnabled()) {
            logger.d("Setting ad view size to " + widthDp + "x" + heightDp + " dp.");
        }
        // Width and height are in dp, so a 360x640 screen gives the ad a single 360x640 size.
        adView.setAdSizes(new AdSize(widthDp, heightDp));
    }

    @Override
    void onPause() {
        logger.d("Pausing ad.");
        adView.pause();
    }

    @Override
    void onResume() {
        logger.d("Resuming ad.");
        adView.resume();
    }

    boolean isImpressionRecorded() {
        return impressionRecorded;
    }

    /**
     * Only the first call sends an impression; later calls do nothing, so callers can call this on
     * every showing without double counting.
     */
    void recordImpression() {
        if (!impressionRecorded) {
            if (logger.isDebugEnabled()) {
                logger.d("Recording manual impression for Ad Unit " + adView.getAdUnitId());
            }
            impressionRecorded = true;
            adView.recordManualImpression();
        }
    }

    @Override
    void destroy() {
        adView.destroy();
    }
}
