/*
 * Click span that forwards taps to an optional listener and paints its text in the paint's link
 * color without underline.
 */
package com.lorrafen.consent.utils;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Clickable span drawn in link color without underline
 */
public class LinkClickableSpan extends ClickableSpan {
    private final View.OnClickListener clickListener;

    public LinkClickableSpan(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(View view) {
        // A null listener is allowed, and the tap is then ignored.
        if (clickListener != null) {
            this.clickListener.onClick(view);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The base drawing is not applied, so only these two paint properties change, and the
        // color comes from the TextPaint's own linkColor.
        ds.setUnderlineText(false);
        ds.setColor(ds.linkColor);
    }
}
