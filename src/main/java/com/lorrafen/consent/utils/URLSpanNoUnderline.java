/*
 * URL span that keeps the base link drawing minus the underline, and on tap hands its URL to an
 * optional listener through the view's tag.
 */
package com.lorrafen.consent.utils;

import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

/**
 * Removes underline from the URL span
 */
public class URLSpanNoUnderline extends URLSpan {
    private View.OnClickListener clickListener;

    public URLSpanNoUnderline(final String url, final View.OnClickListener listener) {
        super(url);
        this.clickListener = listener;
    }

    @Override
    public void onClick(final View view) {
        // The URL is stored as the view's tag before the listener runs, so the listener can read
        // it with getTag(); the base onClick is not called here.
        view.setTag(getURL());
        if (clickListener != null) {
            this.clickListener.onClick(view);
        }
    }

    @Override
    public void updateDrawState(final TextPaint ds) {
        // Base styling runs first, so the underline setting after it is the one that sticks.
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }
}
