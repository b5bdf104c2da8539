package com.belveren.drum.pad.machine.beat.ui;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * This {@link Scroller} always uses a fixed duration for
 * {@link #startScroll(int, int, int, int)}, ignoring any duration passed in.
 */
public class FixedDurationScroller extends Scroller {

    /**
     * Both overloads use this, so every scroll lasts 1000 ms regardless of distance or the
     * caller's duration.
     */
    private int duration = 1000;

    public FixedDurationScroller(final Context context, final Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, this.duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        // Without this override the four-argument form would use Scroller's default duration.
        super.startScroll(startX, startY, dx, dy, duration);
    }

}
