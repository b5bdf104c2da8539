/*
 * Part of the MoPub stand-in (com.mopub:mopub-sdk is served by no registry here): how the
 * stand-in renderers inflate a binder's layout and fill its text views.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

final class RendererViews {

    static View inflate(Context context, ViewGroup parent, int layoutId) {
        return LayoutInflater.from(context).inflate(layoutId, parent, false);
    }

    static void setText(View adView, int viewId, String text) {
        if (viewId == 0) {
            return;
        }
        View view = adView.findViewById(viewId);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }
}
