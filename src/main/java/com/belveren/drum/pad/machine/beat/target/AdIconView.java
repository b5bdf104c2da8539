package com.belveren.drum.pad.machine.beat.target;

import android.content.Context;
import android.widget.ImageView;

import com.belveren.drum.pad.machine.beat.target.common.models.AdImage;

/**
 * The icon of a native ad. Until the image is there it keeps the aspect ratio of the placeholder
 * size it was given.
 */
public class AdIconView extends ImageView {

    private int placeholderWidth;
    private int placeholderHeight;

    public AdIconView(Context context) {
        super(context);
    }

    public void setPlaceholderWidth(int width) {
        this.placeholderWidth = width;
        requestLayout();
    }

    public void setPlaceholderHeight(int height) {
        this.placeholderHeight = height;
        requestLayout();
    }

    /**
     * Shows the image's bitmap; null clears the view.
     */
    public void setImageData(AdImage image) {
        if (image == null) {
            setImageBitmap(null);
            placeholderWidth = 0;
            placeholderHeight = 0;
            requestLayout();
            return;
        }
        placeholderWidth = image.getWidth();
        placeholderHeight = image.getHeight();
        setImageBitmap(image.getBitmap());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getDrawable() == null && placeholderWidth > 0 && placeholderHeight > 0) {
            int width = getMeasuredWidth();
            setMeasuredDimension(width, width * placeholderHeight / placeholderWidth);
        }
    }
}
