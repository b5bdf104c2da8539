/*
 * A FrameLayout that passes every touch event to a GestureDetector and, on the down event that
 * starts a gesture, calls an optional listener set through setOnDisabledClickListener. The
 * listener fires whether or not the layout is enabled. The detector's result is ignored, so normal
 * FrameLayout touch handling still decides the return value.
 */
package com.belveren.drum.pad.machine.beat.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class ClickLayout
        extends FrameLayout
        implements GestureDetector.OnGestureListener {
    private final GestureDetector gestureDetector;
    private OnClickListener disabledClickListener = null;

    /**
     * The only constructor takes an AttributeSet, so this layout must be built by XML inflation or
     * with explicit attributes.
     */
    public ClickLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, this);
    }

    /**
     * Passing null clears the listener.
     */
    public void setOnDisabledClickListener(OnClickListener listener) {
        if (listener != null) {
            this.disabledClickListener = listener;
            return;
        }
        this.disabledClickListener = null;
    }

    public boolean onDown(MotionEvent e) {
        if (disabledClickListener != null) {
            disabledClickListener.onClick(this);
            return true;
        }
        return false;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    public void onLongPress(MotionEvent e) {
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }
}
