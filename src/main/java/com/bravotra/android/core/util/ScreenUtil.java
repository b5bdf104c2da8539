package com.bravotra.android.core.util;

import android.content.Context;

public class ScreenUtil {

    /** Density-independent pixels to pixels, rounded to the nearest pixel. */
    public static int dpToPx(int dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
