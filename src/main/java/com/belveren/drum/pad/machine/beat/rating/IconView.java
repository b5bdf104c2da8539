package com.belveren.drum.pad.machine.beat.rating;

import android.content.Context;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The app icon at the top of the rating dialog, scaled to fit its square.
 */
public class IconView extends AppCompatImageView {

    public IconView(Context context) {
        super(context);
        setScaleType(ImageView.ScaleType.FIT_CENTER);
    }
}
