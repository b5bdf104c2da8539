/*
 * Rounded image view that always scales its image with FIT_CENTER and fills the leftover area with
 * a blurred copy of the image as background. Every image setter funnels into updateBackground. It
 * skips null or recycled bitmaps and waits for the first layout if the view has no size yet. It
 * then downscales the bitmap to one eighth of the view, blurs it and sets it as the background.
 * Detaching from the window clears both background and image.
 */
package com.lorrafen.ads.nativead.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import com.lorrafen.ads.AdsLog;
import com.lorrafen.ads.LogCategory;
import com.lorrafen.ads.util.ImageBlur;

public class NativeAdImageView extends RoundedImageView {

    public NativeAdImageView(Context context) {
        super(context);
    }

    public NativeAdImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAdImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // Any requested scale type is replaced, including any the superclass sets from XML, so the
        // image always scales with FIT_CENTER.
        super.setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Reads back the drawable the view now holds, which is what the background is derived
        // from.
        updateBackground(getDrawable());
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        updateBackground(getDrawable());
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateBackground(getDrawable());
    }

    private void updateBackground(Drawable drawable) {
        // A null drawable counts as recycled, so clearing the image only logs and leaves the
        // background as it is.
        if (isDrawableRecycled(drawable)) {
            AdsLog.logDebug(LogCategory.NATIVE, "NativeAdiv. Bitmap is recycled. Ignore " + this);
        } else if (!hasMeasuredSize()) {
            // Before the first layout the measured size is 0, and the one-eighth target size would
            // be empty. The work is deferred until a layout has happened.
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    AdsLog.logDebug(LogCategory.NATIVE, "NativeAdiv. OnGlobalLayout. " + this);
                    // Removed before retrying, so each deferral runs once. The retry uses whatever
                    // drawable is current by then.
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    updateBackground(getDrawable());
                }
            });
        } else {
            AdsLog.logDebug(LogCategory.NATIVE, "NativeAdiv. Preparing bg. " + this);
            // Drawables that are not bitmaps, and failed blurs, leave the existing background in
            // place.
            if (drawable instanceof BitmapDrawable) {
                Bitmap bmp = blurBitmap(((BitmapDrawable) drawable).getBitmap());
                if (bmp != null) {
                    setBackground(new BitmapDrawable(getResources(), bmp));
                }
            }
        }
    }

    private boolean isDrawableRecycled(Drawable drawable) {
        if (drawable == null) {
            return true;
        } else if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            return bitmap == null || bitmap.isRecycled();
        }
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // setImageDrawable(null) inside clearResources re-enters updateBackground with null, which
        // only logs.
        clearResources();
    }

    private void clearResources() {
        AdsLog.logDebug(LogCategory.NATIVE, "NativeAdiv. Resource cleared");
        setBackground(null);
        setImageDrawable(null);
    }

    private boolean hasMeasuredSize() {
        return getMeasuredWidth() != 0 && getMeasuredHeight() != 0;
    }

    private Bitmap blurBitmap(Bitmap origBitmap) {
        final long startTime = SystemClock.elapsedRealtime();
        // Example: a view measured at 400×300 px scales the bitmap to 50×37, since 300/8 = 37.5
        // truncates. The image is scaled to the view's proportions, not its own.
        Bitmap scaledBmp = Bitmap.createScaledBitmap(
                origBitmap,
                (int) (getMeasuredWidth() / 8f),
                (int) (getMeasuredHeight() / 8f),
                true
        );

        Bitmap bmp;
        try {
            bmp = ImageBlur.blur(scaledBmp, 25, false);
        } catch (Exception e) {
            AdsLog.logError(LogCategory.NATIVE, "Error on blurring Bitmap", e);
            bmp = null;
        }

        // The scaled copy, when distinct from the source, is recycled whether or not the blur succeeded.
        if (scaledBmp != origBitmap) {
            scaledBmp.recycle();
        }
        AdsLog.logInfo(LogCategory.NATIVE, "Blur time " + (SystemClock.elapsedRealtime() - startTime));
        return bmp;
    }
}
