/*
 * An AppCompatImageView that forwards all three standard constructors and adds setPosition, whose
 * body is empty, so it draws and behaves like its parent.
 */
package com.belveren.drum.pad.machine.beat.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class AsyncImageView extends AppCompatImageView {
    public AsyncImageView(Context context) {
        super(context);
    }

    public AsyncImageView(Context context, AttributeSet set) {
        super(context, set);
    }

    public AsyncImageView(Context context, AttributeSet set, int i) {
        super(context, set, i);
    }

    public void setPosition(int position) {
    }
}
