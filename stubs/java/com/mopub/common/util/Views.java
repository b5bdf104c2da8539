/*
 * Stand-in for MoPub (com.mopub.common.util.Views of com.mopub:mopub-sdk), which no registry here
 * serves.
 */
package com.mopub.common.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class Views {

    public static void removeFromParent(View view) {
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }
}
