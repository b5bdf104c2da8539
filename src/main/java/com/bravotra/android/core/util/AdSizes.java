package com.bravotra.android.core.util;

import android.graphics.Point;

/**
 * Standard ad sizes in dp. An ad space is sent to the ad server as the largest standard size that
 * fits in the space asked for.
 */
public class AdSizes {
    private static final Point[] BANNER_SIZES = {
            new Point(728, 90), new Point(468, 60), new Point(320, 50), new Point(300, 50)
    };
    private static final Point[] INTERSTITIAL_SIZES = {
            new Point(1024, 768), new Point(768, 1024), new Point(480, 320), new Point(320, 480)
    };

    /**
     * The largest standard banner (or interstitial) size whose width and height both fit in the
     * given size; the given size itself when none fits.
     */
    public static Point getBestSize(Point size, boolean interstitial) {
        Point best = null;
        for (Point p : interstitial ? INTERSTITIAL_SIZES : BANNER_SIZES) {
            if (p.x <= size.x && p.y <= size.y && (best == null || p.x * p.y > best.x * best.y)) {
                best = p;
            }
        }
        return best != null ? new Point(best.x, best.y) : new Point(size.x, size.y);
    }
}
