/*
 * Routes multi-touch input to a set of PadButtons and keeps the layout at a 3:4 width-to-height
 * ratio. Every touch is intercepted from the children. Each pointer id is tracked in
 * activePointers as a PointerTouch that holds the pad under it, and pads are found by comparing
 * screen positions. The listener gets action 0 when a pointer goes down on a pad and 1 when a pad
 * is released. setPadButtons must be called first, since until then no pad is ever hit.
 */
package com.belveren.drum.pad.machine.beat.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.belveren.drum.pad.machine.beat.utils.DebugLog;

import java.util.ArrayList;

public class DrumpadLayout extends LinearLayout {
    static final String logTag = DrumpadLayout.class.getSimpleName();

    public interface PadActionListener {
        void onPadAction(int pad, int action);
    }

    /**
     * One tracked finger; constructing it taps the pad it landed on.
     */
    private class PointerTouch {
        private int pointerId;
        private PadButton pad;

        public PointerTouch(int pointerId, PadButton pad) {
            this.pointerId = pointerId;
            this.pad = pad;

            if (pad != null) {
                pad.handleTap();
            }
        }

        public int getPointerId() {
            return pointerId;
        }

        PadButton getPad() {
            return pad;
        }

        public void releasePad() {
            // A pad still held by another finger stays pressed; only the last finger to leave it
            // calls onTouchUp.
            if (this.pad != null && !isPadHeldByOther(this.pad, this.pointerId)) {
                this.pad.onTouchUp();
            }
        }

        public void moveTo(float x, float y) {
            PadButton newPad = findPadAt(x, y);

            // Only a change of pad counts; moving within one pad, or between spots with no pad,
            // does nothing.
            if (newPad != this.pad) {
                if (this.pad != null && !isPadHeldByOther(this.pad, this.pointerId)) {
                    this.pad.onTouchUp();
                    DrumpadLayout.this.notifyPadAction(this.pad.getPadNum(), 1);
                }

                if (newPad != null) {
                    newPad.handleTap();
                }

                this.pad = newPad;
            }
        }
    }

    /**
     * Keyed by pointer id rather than index, because indices shift as other fingers lift while a
     * finger keeps its id for the whole gesture.
     */
    private androidx.collection.SparseArrayCompat<PointerTouch> activePointers = new androidx.collection.SparseArrayCompat<>(10);
    private PadActionListener padActionListener;
    private ArrayList<PadButton> padButtons;
    private boolean demoMode = false;

    private void notifyPadAction(int pad, int action) {
        if (padActionListener != null) {
            padActionListener.onPadAction(pad, action);
        }
    }

    public DrumpadLayout(Context context) {
        super(context);
    }


    public DrumpadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPadButtons(ArrayList<PadButton> padButtons) {
        this.padButtons = padButtons;
    }

    public void setOnPadActionListener(PadActionListener listener) {
        this.padActionListener = listener;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int startWidth = MeasureSpec.getSize(widthMeasureSpec);
        int startHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Width wanted for a 3:4 shape. With 1080x1920, 1440 exceeds 1080, so the result is
        // 1080x1440; with 1920x1080 the result is 810x1080.
        float preferredHeight = startHeight / 4f * 3;
        int width;
        int height;

        if (preferredHeight > startWidth) {
            // Too narrow, shrink height
            width = startWidth;
            height = (int) (startWidth / 3f * 4);
        } else {
            width = (int) preferredHeight;
            height = startHeight;
        }

        int mode = MeasureSpec.getMode(heightMeasureSpec);
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, mode),
                MeasureSpec.makeMeasureSpec(height, mode)
        );
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Because every event is taken here, pads never receive touches themselves, so findPadAt
        // hit-tests them by hand.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (demoMode) {
            return true;
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                int index = ev.getActionIndex();
                float x = ev.getX(index);
                float y = ev.getY(index);
                PadButton pad = findPadAt(x, y);

                int id = ev.getPointerId(index);

                DebugLog.verbose(logTag, String.format("Pointer down for event with id='%s' and index='%s", id, index));

                activePointers.put(id, new PointerTouch(id, pad));

                if (pad != null) {
                    DebugLog.verbose(logTag, String.format("Notify listener for tap in padId=%s", pad.getPadNum()));
                    notifyPadAction(pad.getPadNum(), 0);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // ACTION_MOVE carries every active pointer, so each one is checked, not just the
                // action index. x, y, index and id are declared in the ACTION_DOWN case, because
                // all cases share one scope.
                for (int i = 0; i < ev.getPointerCount(); i++) {
                    x = ev.getX(i);
                    y = ev.getY(i);
                    int pointerId = ev.getPointerId(i);
                    PointerTouch touch = activePointers.get(pointerId);
                    if (touch != null) {
                        touch.moveTo(x, y);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                index = ev.getActionIndex();
                id = ev.getPointerId(index);
                DebugLog.verbose(logTag, String.format("Pointer up for event with id='%s' and index='%s", id, index));
                PointerTouch touch = activePointers.get(id);
                if (touch != null) {
                    touch.releasePad();
                    // The listener gets action 1 whenever a pointer lifts from a pad, even if
                    // another pointer still holds that pad.
                    activePointers.remove(id);
                    if (touch.getPad() != null) {
                        notifyPadAction(touch.getPad().getPadNum(), 1);
                    }
                }

                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel releases the pads without notifying the listener.
                releaseAllPointers();
                break;
        }

        return true;
    }

    public void releaseAllPointers() {
        // Walks backward so removeAt does not shift entries not yet visited. Each entry is removed
        // before it is released, so a pad shared by two fingers gets onTouchUp once: the first
        // release still sees the other finger, and the second sees none.
        for (int i = activePointers.size() - 1; i >= 0; i--) {
            PointerTouch pointer = activePointers.valueAt(i);
            activePointers.removeAt(i);
            pointer.releasePad();
        }

        activePointers.clear();
    }


    /**
     * Takes coordinates relative to this layout and moves each pad's screen position into the same
     * frame. A layout at screen (0, 200) and a 200 px pad at (300, 500) give the pad x 300..500
     * and y 300..500. Bounds are inclusive, so on a shared edge the earlier pad in the list wins.
     */
    private PadButton findPadAt(float relativeX, float relativeY) {
        if (this.padButtons == null) {
            return null;
        }

        int[] padPos = new int[2];
        int[] layoutPos = new int[2];

        getLocationOnScreen(layoutPos);

        for (PadButton pad : this.padButtons) {
            pad.getLocationOnScreen(padPos);
            padPos[0] -= layoutPos[0];
            padPos[1] -= layoutPos[1];
            if (relativeX >= padPos[0] && relativeY >= padPos[1] &&
                    relativeX <= padPos[0] + pad.getWidth() && relativeY <= padPos[1] + pad.getHeight()) {
                return pad;
            }
        }

        return null;
    }

    public boolean isPadHeldByOther(PadButton pad, int pointerId) {
        for (int i = 0; i < activePointers.size(); i++) {
            PointerTouch touch = activePointers.valueAt(i);
            if (touch.getPad() == pad && touch.getPointerId() != pointerId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turning demo mode on releases any held pads; turning it off only clears the flag.
     */
    public void setDemoMode(boolean b) {
        demoMode = b;
        if (demoMode) {
            releaseAllPointers();
        }
    }
}
