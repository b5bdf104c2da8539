package com.belveren.drum.pad.machine.beat.target.common.models;

import android.graphics.Bitmap;

/**
 * An image of a native ad: its bitmap once loaded (null before) and its declared size.
 */
public class AdImage {

    private final Bitmap bitmap;
    private final int width;
    private final int height;

    public AdImage(Bitmap bitmap, int width, int height) {
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
