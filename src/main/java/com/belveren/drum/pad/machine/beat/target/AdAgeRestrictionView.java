package com.belveren.drum.pad.machine.beat.target;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

/**
 * The age-restriction label ("18+") of a native ad: a text in a thin rectangular border.
 */
public class AdAgeRestrictionView extends TextView {

    public AdAgeRestrictionView(Context context) {
        super(context);
    }

    public void setBorder(int width, int color) {
        GradientDrawable border = new GradientDrawable();
        border.setColor(Color.TRANSPARENT);
        border.setStroke(width, color);
        setBackground(border);
    }
}
