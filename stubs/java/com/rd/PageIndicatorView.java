/*
 * Stand-in for com.rd.PageIndicatorView (the PageIndicatorView library), which no registry here
 * serves. The project only places it in a layout and shows or hides it; this one is a plain view.
 */
package com.rd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicatorView extends View {

    public PageIndicatorView(Context context) {
        super(context);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
