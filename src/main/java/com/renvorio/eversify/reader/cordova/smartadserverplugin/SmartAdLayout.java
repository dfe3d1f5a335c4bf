/*
 * Hosts the side-by-side pane group and turns raw touch events into horizontal drags for it.
 * onInterceptTouchEvent watches each gesture until it passes the touch slop, and it claims the
 * gesture only when the move is mostly horizontal and the pane group agrees. onTouchEvent then
 * feeds offsets to scroll, and on release it passes the offset, the velocity and a quarter-width
 * threshold to finishScroll. Ad status changes that arrive mid-drag are held until onScrollEnd,
 * which the pane group calls when the drag settles.
 */
package com.renvorio.eversify.reader.cordova.smartadserverplugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public final class SmartAdLayout extends FrameLayout {

    private ScrollableContentLayout contentLayout;
    /**
     * True while a drag is claimed; returning it from both touch handlers keeps the gesture's
     * events coming to this layout.
     */
    private boolean scrolling = false;
    private float downX;
    private float downY;
    private float startX;
    private int touchSlop;
    private VelocityTracker velocityTracker = null;
    /**
     * Only the latest ad whose status changed during a drag is kept; earlier ones in the same drag
     * are replaced.
     */
    private SmartAdServerPlugin.Ad lastAdWithChangedStatus;
    /**
     * Set once a gesture is judged vertical or not scrollable, so the rest of that gesture is not
     * tested again.
     */
    private boolean scrollCancelled = false;

    public SmartAdLayout(Context context, View webContentView) {
        super(context);

        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        contentLayout = new ScrollableContentLayout(context, webContentView, this);
        contentLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        this.addView(contentLayout);
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setWebViewPanAllowed(boolean allowed) {
        contentLayout.setWebViewPanAllowed(allowed);
    }

    void adStatusChanged(SmartAdServerPlugin.Ad ad) {
        if (scrolling) {
            // Don't update ad view state until scrolling has finished.
            lastAdWithChangedStatus = ad;
        } else {
            // The ad refreshes knowing whether it is the pane now in view.
            ad.refreshAds(contentLayout.isAdActive(ad));
        }
    }

    void onScrollEnd(boolean navigated) {
        scrolling = false;
        scrollCancelled = false;
        if (lastAdWithChangedStatus != null) {
            // After a navigation away from an ad, the deferred refresh is dropped instead of
            // applied.
            if (!navigated) {
                lastAdWithChangedStatus.refreshAds(contentLayout.isAdActive(lastAdWithChangedStatus));
            }
            lastAdWithChangedStatus = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        final int action = MotionEventCompat.getActionMasked(event);

        switch (action) {

            case MotionEvent.ACTION_DOWN: {
                // Each new gesture starts clean and discards any refresh deferred from an earlier
                // one.
                scrolling = false;
                lastAdWithChangedStatus = null;
                scrollCancelled = false;

                // Raw screen coordinates keep the offsets independent of where the views have been
                // moved.
                downX = event.getRawX();
                downY = event.getRawY();

                break;
            }

            case MotionEvent.ACTION_MOVE: {

                if (!scrolling && !scrollCancelled) {

                    float offsetX = event.getRawX() - this.downX;
                    float absX = Math.abs(offsetX);
                    float absY = Math.abs(event.getRawY() - downY);

                    // Nothing is decided until the finger passes the slop on either axis; with a
                    // slop of 16, a move of 10 across and 12 down stays undecided.
                    if (absX >= touchSlop || absY >= touchSlop) {
                        // A mostly horizontal move that the pane group accepts starts the drag.
                        // startX is reset here so the panes start moving from zero instead of
                        // jumping by the slop distance.
                        if (absX > absY) {
                            if (contentLayout.canStartScroll(offsetX)) {
                                scrolling = true;
                                velocityTracker = VelocityTracker.obtain();
                                startX = event.getRawX();
                                break;
                            }
                        }

                        // Any other decided move cancels scrolling for the rest of the gesture.
                        scrollCancelled = true;
                    }
                }

                break;
            }

            case MotionEvent.ACTION_UP: {
                scrollCancelled = false;

                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                scrolling = false;
                scrollCancelled = false;
            }
        }

        // Returning true takes over the gesture, so later events go to onTouchEvent.
        return scrolling;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (scrolling) {

            if (velocityTracker != null) {
                velocityTracker.addMovement(event);
            }
            final int action = MotionEventCompat.getActionMasked(event);

            switch (action) {

                case MotionEvent.ACTION_MOVE:
                    contentLayout.scroll(event.getRawX() - startX);
                    break;

                // A cancelled drag ends as a release does.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    float velocity = 0.0f;
                    if (velocityTracker != null) {
                        // Units of 1000 give pixels per second, the unit that finishScroll
                        // compares against its swipe minimum.
                        velocityTracker.computeCurrentVelocity(1000);
                        velocity = velocityTracker.getXVelocity();
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    // A quarter of the width is the drag distance that commits a page turn without
                    // a fast swipe, e.g. 270 pixels on a 1080-wide layout.
                    contentLayout.finishScroll(event.getRawX() - startX, velocity, this.getMeasuredWidth() * 0.25f);
                    break;
            }
        }

        return scrolling;
    }

    void setAds(SmartAdServerPlugin.Ad left, SmartAdServerPlugin.Ad right) {
        contentLayout.setAds(left, right);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The content group is placed at the origin at its full measured width of three panes, and
        // its own translation brings the middle pane into view.
        contentLayout.layout(0, 0, contentLayout.getMeasuredWidth(), bottom - top);
    }
}
