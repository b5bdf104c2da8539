/*
 * Layout that takes every touch from its children and turns a press or drag over nested
 * SequencerCellButton views into listener calls, one for each cell the finger enters. onTouchEvent
 * finds the cell under the finger with findCellButton and compares it with pressedButton to avoid
 * repeats. dispatchCellClick then hands each new cell to the listener set through
 * setOnSequencerButtonClickListener.
 */
package com.belveren.drum.pad.machine.beat.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SequencerContainer extends LinearLayout{

    /**
     * CONSTRUCTORS
     */

    public SequencerContainer(Context context) {
        super(context);
    }

    public SequencerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SequencerContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SequencerContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    /**
     * TOUCH HANDLER
     */

    SequencerCellButton pressedButton;

    /**
     * Because everything is intercepted, child buttons never receive touches, so their own click
     * and toggle never run; only the listener reacts.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_DOWN:
                SequencerCellButton cell = findCellButton(this, (int) event.getX(), (int) event.getY());
                if (cell != null) {
                    // Moving within the same cell fires nothing, and dragging across three cells
                    // fires three calls. Leaving to a gap resets pressedButton, so re-entering the
                    // same cell fires again.
                    if (!cell.equals(pressedButton)) {
                        pressedButton = cell;
                        dispatchCellClick(cell);
                    }
                } else {
                    pressedButton = null;
                }
                return true;
            case MotionEvent.ACTION_OUTSIDE:
                pressedButton = null;
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                pressedButton = null;
                return true;
        }
        return false;
    }

    /**
     * x and y are relative to v, and each child's hit rect is in v's coordinates, so the recursion
     * shifts the point by the child's left and top. The first child in index order that contains
     * the point decides the result, even when its subtree holds no cell.
     */
    SequencerCellButton findCellButton(View v, int x, int y) {
        SequencerCellButton result = null;
        Rect hitRect = new Rect();

        if (v instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) v;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                child.getHitRect(hitRect);
                if (hitRect.contains(x, y)) {
                    if (child instanceof SequencerCellButton) {
                        result = (SequencerCellButton) child;
                    } else {
                        result = findCellButton(child, x - child.getLeft(), y - child.getTop());
                    }
                    break;
                }
            }
        }
        return result;
    }

    private void dispatchCellClick(final SequencerCellButton cellButton) {
        if (sequencerButtonClickListener != null)
            sequencerButtonClickListener.onClick(cellButton);
    }




    private OnClickListener sequencerButtonClickListener;

    public void setOnSequencerButtonClickListener(OnClickListener onSequencerButtonClickListener) {
        this.sequencerButtonClickListener = onSequencerButtonClickListener;
    }

}
