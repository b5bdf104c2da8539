/*
 * Extends the platform ViewSwitcher with index-based control of which child shows. setVisibleChild
 * makes one child VISIBLE and the rest GONE, optionally running the switcher's own in and out
 * animations, while the two lookup methods scan children in order and return the first VISIBLE or
 * GONE index, or -1 when none matches.
 */
package com.lorrafen.ads.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ViewSwitcher;

/**
 * Container for banner's {@link android.view.View}
 * It swaps current visible child using animation.
 */

public class BannerSwitcher extends ViewSwitcher {
    public BannerSwitcher(Context context) {
        super(context);
    }

    public BannerSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVisibleChild(int index, boolean animate) {
        Animation inAnimation = getInAnimation();
        Animation outAnimation = getOutAnimation();

        final int childCount = getChildCount();
        // Out-of-range indexes wrap: with two children, 2 becomes 0 and -1 becomes 1.
        if (index >= getChildCount()) {
            index = 0;
        } else if (index < 0) {
            index = getChildCount() - 1;
        }
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            if (i == index) {
                if (animate && inAnimation != null) {
                    child.startAnimation(inAnimation);
                }
                child.setVisibility(View.VISIBLE);
            } else {
                // Only a child that was visible plays the out animation; otherwise any leftover in
                // animation is cleared before the child is hidden.
                if (animate && outAnimation != null && child.getVisibility() == View.VISIBLE) {
                    child.startAnimation(outAnimation);
                } else if (child.getAnimation() == inAnimation) {
                    child.clearAnimation();
                }
                child.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A result of -1 means no child is VISIBLE, which callers must check before indexing.
     */
    public int getVisibleChildIndex() {
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only GONE children count; an INVISIBLE child is skipped.
     */
    public int getInvisibleChildIndex() {
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                return i;
            }
        }
        return -1;
    }
}
