package com.belveren.drum.pad.machine.beat.ui;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

public class BoundsTransitionDrawable extends TransitionDrawable {
    /**
     * Create a new transition drawable with the specified list
     * of layers. At least 2 layers are required for this
     * drawable to work properly.
     *
     * @param layers The layers that this drawable will draw, in
     *               bottom-to-top order.
     */
    public BoundsTransitionDrawable(Drawable[] layers) {
        super(layers);
    }

    /**
     * Runs after the superclass update so layer 1 ends with exactly the new bounds. Fewer than two
     * layers makes getDrawable(1) fail.
     */
    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        Drawable gradientDrawable = getDrawable(1);
        gradientDrawable.setBounds(bounds);
    }
}
