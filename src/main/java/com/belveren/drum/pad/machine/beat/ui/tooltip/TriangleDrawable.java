/*
 * Fills a triangle of one colour inside its bounds, with a shape code picking the direction. The
 * path is rebuilt on every bounds change, or lazily on the first draw if bounds were never set.
 * Alpha, colour and colour filter are all applied to the single fill paint.
 */
package com.belveren.drum.pad.machine.beat.ui.tooltip;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;

class TriangleDrawable extends ColorDrawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int backgroundColor = Color.TRANSPARENT;
    /**
     * Codes 0 to 3 select left, up, right and down. Any other value leaves the path empty, so
     * nothing is filled.
     */
    private final int shape;
    private Path path;

    TriangleDrawable(int color, int shape) {
        paint.setColor(color);
        this.shape = shape;
    }


    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        buildPath(bounds);
    }

    /**
     * Only shape 1 uses the bounds' own left, top, right and bottom. Shapes 0, 2 and 3 use
     * coordinates from 0,0 with the bounds' size, so they land at the canvas origin unless the
     * canvas is translated. For shape 1, bounds (100,40)-(114,47) put the apex at (107,40).
     */
    private synchronized void buildPath(Rect bounds) {
        path = new Path();
        switch (shape) {
            case 0:
                // pointing left
                path.moveTo(bounds.width(), bounds.height());
                path.lineTo(0, bounds.height() / 2);
                path.lineTo(bounds.width(), 0);
                path.lineTo(bounds.width(), bounds.height());
                break;
            case 1:
                // pointing up
                path.moveTo(bounds.left, bounds.bottom);
                path.lineTo(bounds.left + bounds.width() / 2, bounds.top);
                path.lineTo(bounds.right, bounds.bottom);
                path.lineTo(bounds.left, bounds.bottom);
                break;
            case 2:
                // pointing right
                path.moveTo(0, 0);
                path.lineTo(bounds.width(), bounds.height() / 2);
                path.lineTo(0, bounds.height());
                path.lineTo(0, 0);
                break;
            case 3:
                // pointing down
                path.moveTo(0, 0);
                path.lineTo(bounds.width() / 2, bounds.height());
                path.lineTo(bounds.width(), 0);
                path.lineTo(0, 0);
                break;
        }
        path.close();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawColor(backgroundColor);
        // Covers a draw that comes before any bounds change has built the path.
        if(path == null){
            buildPath(getBounds());
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColor(int color) {
        paint.setColor(color);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    /**
     * The top byte of an ARGB colour is its alpha: 0 reports transparent, 255 opaque, and anything
     * else translucent. A colour filter always reports translucent, because it may change alpha.
     */
    @Override
    public int getOpacity() {
        if (paint.getColorFilter() != null) {
            return PixelFormat.TRANSLUCENT;
        }
        switch (paint.getColor() >>> 24) {
            case 0:
                return PixelFormat.TRANSPARENT;
            case 255:
                return PixelFormat.OPAQUE;
            default:
                return PixelFormat.TRANSLUCENT;
        }
    }
}
