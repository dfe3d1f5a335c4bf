/*
 * Wraps a Smart banner view together with a centred indeterminate progress bar that shows while
 * the ad loads, and hands destruction to the banner.
 */
package com.renvorio.eversify.reader.cordova.smartadserverplugin;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;

import com.renvorio.eversify.reader.lib.R;
import com.smartadserver.android.library.SASBannerView;

class SmartAdViewGroup extends AdViewGroup<SASBannerView> {

    private final ProgressBar progressView;
    /**
     * Side of the square progress view in pixels, 50dp converted with the screen density; at
     * density 2.0 that is 100px.
     */
    private final int progressViewSize;

    SmartAdViewGroup(Context context, SASBannerView adView) {
        super(context, adView);
        progressView = new ProgressBar(context);
        progressView.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.sas_loader));
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        progressViewSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, dm));
        addView(progressView);
    }

    @Override
    void setProgressViewVisible(Activity activity, boolean visible) {
        final int progressVisibility = visible ? View.VISIBLE : View.INVISIBLE;
        // The change is checked on the UI thread, against the visibility that earlier requests
        // have already set.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressVisibility != progressView.getVisibility()) {
                    progressView.setVisibility(progressVisibility);
                }
            }
        });
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Only a visible progress view is placed, centred in the group. In a 320x250 group with a
        // 100px view it sits at x 110, y 75.
        if (progressView.getVisibility() == View.VISIBLE) {
            final int x = (getMeasuredWidth() - progressViewSize) / 2;
            final int y = (getMeasuredHeight() - progressViewSize) / 2;
            progressView.layout(x, y, x + progressViewSize, y + progressViewSize);
        }
    }

    @Override
    void destroy() {
        // Destruction goes to the banner's own onDestroy; the progress view is left as it is.
        adView.onDestroy();
    }

}
