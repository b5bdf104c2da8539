/*
 * A button that can respond to taps while it is disabled. Each touch event goes to a
 * GestureDetector, and onDown calls the listener set through setOnDisabledClickListener only when
 * the button is disabled and a listener is set. When the button is enabled, onDown returns false
 * and super.onTouchEvent handles clicks as usual.
 */
package com.belveren.drum.pad.machine.beat.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatButton;

public class DPMButton extends AppCompatButton
        implements GestureDetector.OnGestureListener {
    private final GestureDetector gestureDetector;
    private OnClickListener disabledClickListener = null;


    public DPMButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, this);
    }

    public DPMButton(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, this);
    }

    public DPMButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gestureDetector = new GestureDetector(context, this);
    }

    public void setOnDisabledClickListener(OnClickListener listener) {
        if (listener != null) {
            this.disabledClickListener = listener;
            return;
        }
        this.disabledClickListener = null;
    }

    /**
     * A disabled View does not run its ordinary OnClickListener, so this is the way to react to a
     * press on it; it fires on the down event, not on release.
     */
    public boolean onDown(MotionEvent e) {
        if (!isEnabled() && disabledClickListener != null) {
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

    /**
     * The detector's result is ignored; the button's normal handling decides whether the event is
     * consumed.
     */
    public boolean onTouchEvent(MotionEvent event) {
        this.gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }
}
