/*
 * Image view with rounded corners whose width follows its height. The width is the height times a
 * ratio read from the heightToWidthRatio XML attribute, 1 by default.
 */
package com.lorrafen.ads.nativead.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.lorrafen.ads.R;

public class HeightToWidthImageView extends RoundedImageView {

    /**
     * The one-argument constructor reads no attributes, so views built in code keep this 1.0
     * ratio.
     */
    private float heightToWidthRatio = 1.0F;

    public HeightToWidthImageView(Context context) {
        super(context);
    }

    public HeightToWidthImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    public HeightToWidthImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs, defStyleAttr);
    }

    private void readAttributes(AttributeSet attrs, int defStyleAttr) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.HeightToWidthImageView, defStyleAttr, 0);
        heightToWidthRatio = a.getFloat(R.styleable.HeightToWidthImageView_heightToWidthRatio, 1.0F);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Example: ratio 0.5 and height 200 px give a width of 100 px. The cast truncates, so 0.5
        // × 201 gives 100.
        int calculatedWidth = (int) (heightToWidthRatio * heightSize);
        // The width is forced to EXACTLY and the height spec is passed on unchanged. A height spec
        // of size 0, such as an UNSPECIFIED one, gives a width of 0.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(calculatedWidth, MeasureSpec.EXACTLY),
                heightMeasureSpec
        );
    }
}
