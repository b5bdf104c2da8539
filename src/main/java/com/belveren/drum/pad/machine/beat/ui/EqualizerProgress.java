/*
 * Draws a horizontal progress bar whose track and filled part are bitmaps made by masking a
 * horizontally tiled drawable, and reports touches as fractions of the width. onSizeChanged sizes
 * the drawing area, onDraw asks the nested cache for a background of that area and a progress
 * bitmap as wide as the filled part, and setMax and setProgress decide that width. The cache holds
 * each bitmap through a soft reference and rebuilds it when the requested size changes or the
 * reference has been cleared. Touch events go to an optional listener; without one the base image
 * view handles them.
 */
package com.belveren.drum.pad.machine.beat.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.belveren.drum.pad.machine.beat.DrumPadMachineApplication;
import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.utils.DebugLog;

import java.lang.ref.SoftReference;

public class EqualizerProgress extends AppCompatImageView {

  /**
   * Drawing area; its height excludes vertical padding, which onDraw applies as a translation,
   * while its width is the full view width.
   */
  Rect bounds = new Rect();
  /**
   * Scratch rect reused on every draw, spanning from the left edge to the progress width.
   */
  Rect progressBounds = new Rect();

  /**
   * Default cache owned by this view; setResourceHandler can swap in one held elsewhere.
   */
  EqualizerBitmapCache bitmapCache = new EqualizerBitmapCache();

  Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * progress may exceed max, since getProgressWidth clamps it; a max of zero or below draws no
   * filled part.
   */
  private long max = 0, progress = 0;

  public EqualizerProgress(Context context) {
    super(context);
  }

  public EqualizerProgress(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public EqualizerProgress(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * Replaces this view's cache; passing one cache to several views lets them reuse the same
   * bitmaps while their sizes match.
   */
  public void setResourceHandler(EqualizerBitmapCache handler) {
    bitmapCache = handler;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Top and bottom padding are taken off the height here and put back as a translation in
    // onDraw, so the bitmaps are built exactly as tall as the drawable area.
    bounds.set(0, 0, w, h - (getPaddingTop() + getPaddingBottom()));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Fetched on every draw; the cache builds a new bitmap only when the size differs from the
    // cached one or the soft reference was cleared.
    Bitmap background = bitmapCache.getBackgroundBitmap(bounds.width(), bounds.height());

    canvas.save();
    canvas.translate(0, getPaddingTop());
    // The same rect is source and destination, so the bitmap is copied 1:1 with no scaling.
    canvas.drawBitmap(background, bounds, bounds, paint);

    int fgPart = getProgressWidth();
    if (fgPart > 0) {
      progressBounds.set(bounds);
      progressBounds.right = fgPart;
      Bitmap part;
      // Built at the filled width rather than the full width, so the masked tiles end exactly at
      // the progress edge; each width change rebuilds it.
      part = bitmapCache.getProgressBitmap(progressBounds.width(), progressBounds.height());
      canvas.drawBitmap(part, progressBounds, progressBounds, paint);
    }
    canvas.restore();
  }

  /**
   * Stored without invalidating; the new maximum shows on the next redraw, such as the one
   * setProgress triggers.
   */
  public void setMax(long max) {
    this.max = max;
  }

  public void setProgress(long value) {
    // Redraws only when the value changes, so repeated updates with the same value cost nothing.
    if (progress != value) {
      progress = value;
      invalidate();
    }
  }

  private int getProgressWidth() {
    if (max <= 0) {
      return 0;
    }
    // Example: width 300, progress 50, max 200 gives 300*50/200 = 75 px; progress 250 is clamped
    // to 200 and fills all 300 px. The product is computed as long, so it cannot overflow int.
    return (int) ((bounds.width() * Math.min(progress, max)) / max);
  }

  EqualizerListener listener;

  public interface EqualizerListener {

    void onPress(float pos);

    void onRelease();

    void onMove(float pos);

  }

  public void setRemoteListener(EqualizerListener listener) {
    this.listener = listener;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Without a listener every event falls through to the image view's default handling.
    if (listener != null) {
      int eventAction = event.getAction();
      if (eventAction == MotionEvent.ACTION_DOWN) {
        dispatchPress(fractionFromX(event.getX()));
        return true;
      } else if (eventAction == MotionEvent.ACTION_UP) {
        dispatchRelease();
        return true;
      } else if (eventAction == MotionEvent.ACTION_MOVE) {
        dispatchMove(fractionFromX(event.getX()));
        return true;
      } else if (eventAction == MotionEvent.ACTION_CANCEL) {
        dispatchRelease();
        return true;
      }
    }

    return super.onTouchEvent(event);
  }

  /**
   * Maps x to the 0..1 range: x 150 on a 300 px view gives 0.5; a drag past either edge is clamped
   * to 0 or 1, and a view of zero width yields 0.
   */
  private float fractionFromX(float x) {
    float fraction = 0;
    if (getWidth() > 0) {
      fraction = x / getWidth();
    }
    fraction = (fraction < 0) ? 0 : fraction;
    fraction = (fraction > 1) ? 1 : fraction;
    return fraction;
  }

  private void dispatchPress(float fraction) {
    if (listener != null) {
      listener.onPress(fraction);
    }
  }

  private void dispatchRelease() {
    if (listener != null) {
      listener.onRelease();
    }
  }

  private void dispatchMove(float fraction) {
    if (listener != null) {
      listener.onMove(fraction);
    }
  }

  /**
   * Builds and caches three bitmaps: a mask, and background and progress bitmaps that each paint a
   * tiled drawable through that mask.
   */
  public static class EqualizerBitmapCache {

    private static final String logTag = EqualizerBitmapCache.class.getSimpleName();

    Rect bounds = new Rect();

    /**
     * Soft references let the system reclaim these bitmaps under memory pressure, after which each
     * getter rebuilds.
     */
    SoftReference<Bitmap> maskCache = null;
    SoftReference<Bitmap> backgroundCache = null;
    SoftReference<Bitmap> progressCache = null;
    Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint xferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public EqualizerBitmapCache() {
      // SRC_IN keeps source pixels only where the destination already has alpha, which lets the
      // mask shape the tiled drawable.
      xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    /**
     * Shared by background and progress; a request for a size different from the cached mask
     * recycles the old mask and builds a new one.
     */
    public Bitmap getMaskBitmap(int width, int height) {
      Bitmap cached = getCachedBitmap(maskCache, width, height);
      if (cached != null) {
        return cached;
      }
      Bitmap maskBitmap = createTiledBitmap(R.drawable.bg_equalizer_mask, width, height);
      maskCache = new SoftReference<>(maskBitmap);
      return maskBitmap;
    }

    public Bitmap getBackgroundBitmap(int width, int height) {
      DebugLog.debug(logTag, String.format("Requested background bitmap with w=%s h=%s", width, height));
      Bitmap cached = getCachedBitmap(backgroundCache, width, height);
      // getCachedBitmap already filters by size; the recycled check also discards a bitmap
      // recycled elsewhere.
      if (cached != null && !cached.isRecycled()) {
        DebugLog.debug(logTag, String.format("Requested background bitmap with w=%s h=%s already cached, reused it", width, height));
        return cached;
      } else {
        DebugLog.debug(logTag, String.format("No background bitmap with w=%s h=%s in cache, create new", width, height));
      }
      Bitmap bgBitmap = createBackgroundBitmap(R.drawable.bg_equalizer, width, height);
      backgroundCache = new SoftReference<>(bgBitmap);
      return bgBitmap;
    }

    public Bitmap getProgressBitmap(int width, int height) {
      DebugLog.debug(logTag, String.format("Requested progress bitmap with w=%s h=%s", width, height));
      Bitmap cached = getCachedBitmap(progressCache, width, height);
      if (cached != null && !cached.isRecycled()) {
        DebugLog.debug(logTag, String.format("Requested progress bitmap with w=%s h=%s already cached, reused it", width, height));
        return cached;
      } else {
        DebugLog.debug(logTag, String.format("No progress bitmap with w=%s h=%s in cache, create new", width, height));
      }
      Bitmap progressBitmap = createBackgroundBitmap(R.drawable.bg_equalizer_progress, width, height);
      progressCache = new SoftReference<>(progressBitmap);
      return progressBitmap;
    }

    private Bitmap createTiledBitmap(int drawableRes, int width, int height) {
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);

      Drawable newDrawable = com.belveren.drum.pad.machine.beat.AppUtils.getDrawableCompat(drawableRes);
      // Create a bitmap drawable
      BitmapDrawable bmpDrawable = new BitmapDrawable(DrumPadMachineApplication.getInstance().getResources(), drawableToBitmap(newDrawable));
      // Tile horizontally
      bmpDrawable.setTileModeX(Shader.TileMode.REPEAT);

      // The bounds field is shared with createBackgroundBitmap; both set it to the same width and
      // height, so calling this from inside that method leaves bounds unchanged for its next
      // drawBitmap.
      bounds.set(0, 0, width, height);
      bmpDrawable.setBounds(bounds);
      bmpDrawable.draw(canvas);
      return bitmap;
    }

    private Bitmap createBackgroundBitmap(int drawableRes, int width, int height) {
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);

      bounds.set(0, 0, width, height);

      // Order matters: the mask is drawn first as the destination, then the tiled drawable with
      // SRC_IN fills only the mask's opaque areas.
      Bitmap mask = getMaskBitmap(width, height);
      canvas.drawBitmap(mask, bounds, bounds, bitmapPaint);
      Bitmap tiled = createTiledBitmap(drawableRes, width, height);
      canvas.drawBitmap(tiled, bounds, bounds, xferPaint);

      return bitmap;
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
      if (drawable instanceof BitmapDrawable) {
        return ((BitmapDrawable) drawable).getBitmap();
      }

      // Drawables that are not bitmap drawables are rendered at their intrinsic size into a new
      // bitmap.
      Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
      drawable.draw(canvas);
      return bitmap;
    }

    /**
     * Returns the cached bitmap only when its size matches exactly; a bitmap of another size is
     * recycled and null returned so the caller builds a new one, and an absent or cleared
     * reference also yields null.
     */
    private Bitmap getCachedBitmap(SoftReference<Bitmap> ref, int width, int height) {
      Bitmap cached = null;
      if (ref != null) {
        cached = ref.get();
      }
      if (cached != null) {
        if (cached.getWidth() == width && cached.getHeight() == height) {
          return cached;
        }
        cached.recycle();
        cached = null;
      }
      return cached;
    }
  }
}
