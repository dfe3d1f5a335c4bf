/*
 * Lays out three full-width panes side by side (an optional left ad, the web content and an
 * optional right ad) and slides them horizontally with translationX so that only the middle slot
 * shows at rest. SmartAdLayout feeds it drag offsets through canStartScroll, scroll and
 * finishScroll, and this class calls onScrollEnd back once a drag settles. setActiveViewWrapper
 * decides which wrapper sits in each slot, and onMeasure and onLayout place the slots using
 * lastWidth, the width of one pane. The scrolling flag is set by scroll and cleared when a drag
 * ends, and it stops onMeasure from snapping the translation back mid-drag.
 */
package com.renvorio.eversify.reader.cordova.smartadserverplugin;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.renvorio.eversify.reader.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Class that handles side-by-side ad scroll interaction.
 * This class is used internally by SmartAdLayout to handle scrolling
 * of the panes, and is not to be used directly.
 */
class ScrollableContentLayout extends ViewGroup {

    private static final Logger logger = new Logger("ScrollableContentLayout", Logger.Level.INFO);

    // How much velocity (pixels per second) for a swipe gesture to be counted as a page flip.
    // Otherwise the dragged page will revert to its original state.
    private static final int MIN_VELOCITY_FOR_SWIPE = 300;

    /**
     * Width of one pane in pixels, taken from the last measure; every slot position and resting
     * translation is a multiple of it, e.g. 1080 puts the slots at 0, 1080 and 2160.
     */
    private int lastWidth = 0;

    private final SmartAdLayout smartAdLayout;
    private final ViewWrapper webViewWrapper;
    /**
     * The wrapper in the middle slot; leftView and rightView are the wrappers beside it, and
     * either may be null when there is nothing to reveal on that side.
     */
    private ViewWrapper activeView;
    private ViewWrapper leftView;
    /**
     * The ad wrappers hold what setAds supplied, while leftView and rightView are slots that can
     * also hold the web view when an ad is in the middle.
     */
    private ViewWrapper leftAdWrapper;
    private ViewWrapper rightView;
    private ViewWrapper rightAdWrapper;
    private boolean webViewPanAllowed = false;
    private boolean scrolling = false;

    public ScrollableContentLayout(Context context, View webContentView, SmartAdLayout smartAdLayout) {
        super(context);

        this.smartAdLayout = smartAdLayout;

        webContentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        this.addView(webContentView);
        webViewWrapper = new ViewWrapper(webContentView, null);
        setActiveViewWrapper(webViewWrapper);
    }

    /**
     * Returns null for a missing or preload-only ad, so that side gets no pane. An ad view that is
     * already a child is taken out of oldAdViews so setAds keeps it attached; only views not seen
     * before are added.
     */
    private ViewWrapper getAdViewWrapper(SmartAdServerPlugin.Ad ad, Map<View, ViewWrapper> oldAdViews) {
        ViewWrapper wrapper = null;
        if (ad != null && !ad.isPreloadOnly()) {
            View adView = ad.getView();
            wrapper = new ViewWrapper(adView, ad);
            if (oldAdViews.containsKey(adView)) {
                oldAdViews.remove(adView);
            } else {
                addView(wrapper.getView());
            }
        }
        return wrapper;
    }

    private void addExistingAdView(ViewWrapper wrapper, Map<View, ViewWrapper> existingAdViews) {
        if (wrapper != null) {
            existingAdViews.put(wrapper.getView(), wrapper);
        }
    }

    public void setAds(SmartAdServerPlugin.Ad leftAd, SmartAdServerPlugin.Ad rightAd) {
        logger.d("setAds");

        // Collects the current ad views keyed by view. Whatever is still in this map after both
        // new ads are resolved is no longer used and gets removed below, so passing the same ad
        // again keeps its view attached.
        Map<View, ViewWrapper> existingAdViews = new HashMap<View, ViewWrapper>();
        addExistingAdView(leftAdWrapper, existingAdViews);
        addExistingAdView(rightAdWrapper, existingAdViews);

        this.leftAdWrapper = getAdViewWrapper(leftAd, existingAdViews);
        this.rightAdWrapper = getAdViewWrapper(rightAd, existingAdViews);

        for (ViewWrapper wrapper : existingAdViews.values()) {
            removeView(wrapper.getView());
        }

        // Resets to the web view in the middle, with any new ads on either side.
        setActiveViewWrapper(webViewWrapper);
    }

    /**
     * When an ad is active, the web view moves to the opposite side of it and the other ad is
     * hidden with GONE, so a drag from an ad can only return to the web content. When the web view
     * is active, both ads sit in their own slots. requestLayout then places the slots.
     */
    private void setActiveViewWrapper(ViewWrapper wrapper) {

        this.activeView = wrapper;
        this.leftView = null;
        this.rightView = null;

        boolean bringLeftToFront = true;
        boolean bringRightToFront = true;

        if (this.activeView == leftAdWrapper) {
            rightView = webViewWrapper;
            bringRightToFront = false;
        } else if (this.activeView == rightAdWrapper) {
            leftView = webViewWrapper;
            bringLeftToFront = false;
        } else {
            leftView = leftAdWrapper;
            rightView = rightAdWrapper;
        }
        if (leftAdWrapper != null) {
            leftAdWrapper.getView().setVisibility(bringLeftToFront ? View.VISIBLE : View.GONE);
        }
        if (rightAdWrapper != null) {
            rightAdWrapper.getView().setVisibility(bringRightToFront ? View.VISIBLE : View.GONE);
        }

        requestLayout();
    }

    boolean isAdActive(SmartAdServerPlugin.Ad ad) {
        // Compares by identity with the ad of the middle pane.
        return this.activeView.getAd() == ad;
    }

    void setWebViewPanAllowed(boolean allowed) {
        this.webViewPanAllowed = allowed;
    }

    /**
     * A drag may start from an ad at any time, but from the web view only when panning is allowed
     * and there is a pane on the side being revealed.
     */
    boolean canStartScroll(float originX) {
        return (activeView.isAd() || webViewPanAllowed) && canScroll(originX);
    }

    private boolean canScroll(float originX) {
        // A positive offset drags right and reveals the left pane, so it needs leftView; a
        // negative one needs rightView. From an ad this is always true because scroll moves its
        // one neighbour to whichever side is being revealed.
        return activeView.isAd() || (originX > 0 ? leftView != null : rightView != null);
    }

    void scroll(float offsetX) {
        scrolling = true;
        // Prevent scrolling if at left or right boundary
        if (!canScroll(offsetX)) {
            offsetX = 0;
        }

        // Only update the translation if something has changed
        if (offsetX - lastWidth != getTranslationX()) {

            // An active ad has only one neighbour, so dragging toward the empty side moves that
            // neighbour across, tells the ad which side is being revealed and relays out.
            if (activeView.isAd()) { // Active view is an ad

                if (offsetX < 0 && rightView == null) {
                    // dragging to the left with no right view, so move the other view to the right side
                    rightView = leftView;
                    leftView = null;
                    activeView.getAd().sendNavMessage(SmartAdServerPlugin.NavType.REVEAL_RIGHT);
                    requestLayout();
                } else if (offsetX > 0 && leftView == null) {
                    // dragging to the right with no left view, so move the other view to the left side
                    leftView = rightView;
                    rightView = null;
                    activeView.getAd().sendNavMessage(SmartAdServerPlugin.NavType.REVEAL_LEFT);
                    requestLayout();
                }
            } else { // Active view is the web view

                // Each side ad is flagged visible only while the drag is revealing its side.
                if (rightView != null) {
                    if (rightView.isAd()) {
                        rightView.getAd().setAdVisibleOnScreen(offsetX < 0);
                    }
                }
                if (leftView != null) {
                    if (leftView.isAd()) {
                        leftView.getAd().setAdVisibleOnScreen(offsetX > 0);
                    }
                }
            }

            setTranslationX(offsetX - lastWidth);
        }
    }

    private void measureView(ViewWrapper wrapper, int widthMeasureSpec, int heightMeasureSpec) {
        if (wrapper != null) {
            wrapper.getView().measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        logger.d("Measure");
        // super.onMeasure sizes the group from the specs, which gives one pane width. Every pane
        // is then measured to that same size, and the group reports three times that width.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        lastWidth = getMeasuredWidth();
        measureView(leftAdWrapper, widthMeasureSpec, heightMeasureSpec);
        measureView(webViewWrapper, widthMeasureSpec, heightMeasureSpec);
        measureView(rightAdWrapper, widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(lastWidth * 3, getMeasuredHeight());
        // At rest the group is shifted one pane to the left so the middle slot fills the screen;
        // during a drag, scroll owns the translation.
        if (!scrolling) {
            setTranslationX(-lastWidth);
        }
    }

    void finishScroll(final float offsetX, float velocity, float dragThreshold) {
        logger.d("finishScroll");
        // A drag toward a side that has no pane counts as no drag at all.
        final float fOffsetX = canScroll(offsetX) ? offsetX : 0.0f;
        if (fOffsetX != 0.0f) {
            ViewWrapper newActiveView = activeView;
            // If the release velocity points against the drag, the current pane is kept. Otherwise
            // the drag commits when it is fast enough in its own direction or long enough: with a
            // threshold of 270, an offset of 300 switches panes at any speed in that direction,
            // while an offset of 100 needs at least 300 pixels per second.
            if (!(fOffsetX > 0 && velocity < 0) && !(fOffsetX < 0 && velocity > 0)) {
                boolean dragEnough = Math.abs(fOffsetX) >= dragThreshold;
                if (fOffsetX > 0) {
                    if (velocity >= MIN_VELOCITY_FOR_SWIPE || dragEnough) {
                        newActiveView = leftView;
                    }
                } else {
                    if (velocity <= -MIN_VELOCITY_FOR_SWIPE || dragEnough) {
                        newActiveView = rightView;
                    }
                }
            }

            final ViewWrapper newActiveView_ = newActiveView;
            // Slides the group so the chosen pane's x position lands at the screen's left edge:
            // the left pane at x 0 gives translation 0, while keeping the current pane at x 1080
            // gives -1080 and springs back.
            animate()
                    .translationX(-newActiveView_.getView().getX())
                    .setInterpolator(new DecelerateInterpolator())
                    .setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {

                                     @Override
                                     public void onAnimationStart(Animator animator) {
                                     }

                                     @Override
                                     public void onAnimationEnd(Animator endAnimation) {

                                         logger.d("onAnimationEnd");

                                         SmartAdServerPlugin.Ad navigatedAwayFrom = null;
                                         // setActiveViewWrapper reassigns the slots and requests a
                                         // layout, and the following measure resets the
                                         // translation to minus one width with the new pane now in
                                         // the middle.
                                         if (newActiveView_ != activeView) {
                                             navigatedAwayFrom = activeView.getAd();
                                             setActiveViewWrapper(newActiveView_);
                                             if (navigatedAwayFrom != null) {
                                                 // Only a move away from an ad is reported; a
                                                 // positive offset means the move went to the left
                                                 // pane.
                                                 navigatedAwayFrom.sendNavMessage(fOffsetX > 0 ? SmartAdServerPlugin.NavType.COMMIT_LEFT : SmartAdServerPlugin.NavType.COMMIT_RIGHT);
                                             }
                                         }

                                         scrolling = false;
                                         // Tells the outer layout whether an ad was navigated away
                                         // from, which decides whether a deferred refresh is
                                         // applied.
                                         smartAdLayout.onScrollEnd(navigatedAwayFrom != null);

                                         // make sure only the active ad is set to visible
                                         if (leftAdWrapper != null && leftAdWrapper.isAd()) {
                                             leftAdWrapper.getAd().setAdVisibleOnScreen(leftAdWrapper.getAd() == activeView.getAd());
                                         }
                                         if (rightAdWrapper != null && rightAdWrapper.isAd()) {
                                             rightAdWrapper.getAd().setAdVisibleOnScreen(rightAdWrapper.getAd() == activeView.getAd());
                                         }
                                     }

                                     @Override
                                     public void onAnimationCancel(Animator animator) {
                                     }

                                     @Override
                                     public void onAnimationRepeat(Animator animator) {
                                     }
                                 }
                    );
        } else {
            // A drag that never moved or was blocked ends without an animation.
            scrolling = false;
            smartAdLayout.onScrollEnd(false);
        }
    }

    private void layoutView(ViewWrapper wrapper, int l, int t, int b) {
        if (wrapper != null) {
            // Each pane gets exactly one pane width, whatever right bound the caller passes.
            wrapper.getView().layout(l, t, l + lastWidth, b);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        logger.d("Layout");
        layoutView(leftView, l, t, b);
        // Slots sit at zero, one and two pane widths from l; a null slot is simply not placed.
        layoutView(activeView, l + lastWidth, t, b);
        layoutView(rightView, l + (lastWidth * 2), t, b);
    }
}
