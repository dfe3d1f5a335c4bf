/*
 * Pairs a view with the ad it shows, or with null for a view that isn't an ad, which isAd checks.
 */
package com.renvorio.eversify.reader.cordova.smartadserverplugin;

import android.view.View;

class ViewWrapper {

    private SmartAdServerPlugin.Ad ad;
    private View view;

    public ViewWrapper(View view, SmartAdServerPlugin.Ad ad) {
        this.view = view;
        this.ad = ad;
    }

    public boolean isAd() {
        return ad != null;
    }

    public SmartAdServerPlugin.Ad getAd() {
        return ad;
    }

    public View getView() {
        return view;
    }

}
