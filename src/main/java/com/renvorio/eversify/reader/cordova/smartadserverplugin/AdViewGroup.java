package com.renvorio.eversify.reader.cordova.smartadserverplugin;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Base class to represent an ad view loaded from an ad network, wrapped in a FrameLayout.
 * Each supported ad network is implemented in a subclass.
 */
abstract class AdViewGroup<AdViewType extends View> extends FrameLayout {

    protected final AdViewType adView;

    /**
     * The ad view becomes the only child, so subclasses reach it through adView rather than
     * getChildAt.
     */
    protected AdViewGroup(Context context, AdViewType adView) {
        super(context);
        this.adView = adView;
        this.addView(adView);
    }

    /**
     * Implemented by subclasses to resize the ad, if supported by the ad network.
     *
     * @param screenWidthDp width of screen in DPI pixels.
     * @param screenHeightDp height of screen in DPI pixels.
     */
    void setScreenSize(int screenWidthDp, int screenHeightDp) {}

    /**
     * Implemented by subclasses to show/hide any spinners in the ad.
     */
    void setProgressViewVisible(Activity activity, boolean visible) {}

    /**
     * Implemented by subclasses to pause the ad.
     */
    void onPause() {}

    /**
     * Implemented by subclasses to resume the ad.
     */
    void onResume() {}

    /**
     * Implemented by subclasses.
     * This method will be called whenever the ad is no longer needed.
     */
    abstract void destroy();

    /**
     * The left and top passed in are ignored. The ad view always fills this group's measured size
     * at 0,0, because child coordinates are relative to this group.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        adView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }
}
