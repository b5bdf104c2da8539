/*
 * Image view clipped to a rounded rectangle on API 21 and up. It installs an outline provider and
 * turns on clipping to the outline. Both the image and the background are cut to rounded corners
 * whose radius comes from the native_main_image_radius dimension. Below API 21 the view draws
 * unrounded.
 */
package com.lorrafen.ads.nativead.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Outline;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.appcompat.widget.AppCompatImageView;

import com.lorrafen.ads.R;

public class RoundedImageView extends AppCompatImageView {

    public RoundedImageView(Context context) {
        super(context);
        applyRoundedOutline();
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyRoundedOutline();
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyRoundedOutline();
    }

    private void applyRoundedOutline() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setOutlineProvider(new RoundedOutlineProvider());
            // The outline alone only shapes shadows; clipping to it is what actually rounds the
            // drawn content.
            setClipToOutline(true);
        }
    }

    /**
     * A non-static inner class, so it can read the radius from the enclosing view's resources. It
     * uses the view's size when the framework asks for the outline, so it follows size changes.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class RoundedOutlineProvider extends
            ViewOutlineProvider {

        @Override
        public void getOutline(View view, Outline outline) {
            outline.setRoundRect(
                    0,
                    0,
                    view.getWidth(),
                    view.getHeight(),
                    getResources().getDimension(R.dimen.native_main_image_radius)
            );
        }
    }
}
