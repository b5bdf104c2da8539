/*
 * A FrameLayout subclass that adds no behavior of its own: both constructors pass their arguments
 * straight to FrameLayout.
 */
package com.belveren.drum.pad.machine.beat.target.nativeads.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NativeAdContainer extends FrameLayout {

    public NativeAdContainer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public NativeAdContainer(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }
}
