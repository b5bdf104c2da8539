package com.belveren.drum.pad.machine.beat.activities.adapters.easylisten;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Equalizer of a playing preview: a row of bars that move towards random heights. Each bar is a
 * SmoothFloat stepping by the speed (in pixels) every frame; a bar that reaches its target gets a
 * new one. Paused bars stop where they are, or drop to the bottom when the pause is not smooth.
 */
public class VuMeterView extends View {

    private static final int BAR_COUNT = 3;
    private static final int FRAME_DELAY_MS = 16;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    private final SmoothFloat[] bars = new SmoothFloat[BAR_COUNT];
    private int speed = 10;
    private boolean playing;

    public VuMeterView(Context context) {
        this(context, null);
    }

    public VuMeterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VuMeterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(Color.WHITE);
        for (int i = 0; i < BAR_COUNT; i++) {
            bars[i] = new SmoothFloat(speed, 0);
            bars[i].jumpTo(0);
        }
    }

    public void setSpeed(int speed) {
        this.speed = Math.max(1, speed);
        for (int i = 0; i < BAR_COUNT; i++) {
            SmoothFloat old = bars[i];
            bars[i] = new SmoothFloat(this.speed, old.getCurrent());
            bars[i].jumpTo(old.getCurrent());
        }
    }

    /**
     * @param smooth true starts from the current heights, false from empty bars
     */
    public void resume(boolean smooth) {
        if (!smooth) {
            for (SmoothFloat bar : bars) {
                bar.jumpTo(0);
            }
        }
        playing = true;
        invalidate();
    }

    /**
     * @param smooth true freezes the bars where they are, false drops them to the bottom
     */
    public void pause(boolean smooth) {
        playing = false;
        if (!smooth) {
            for (SmoothFloat bar : bars) {
                bar.jumpTo(0);
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        final int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        final float slot = width / (float) BAR_COUNT;
        final float gap = slot / 4f;
        for (int i = 0; i < BAR_COUNT; i++) {
            SmoothFloat bar = bars[i];
            if (playing) {
                if (bar.isFinished()) {
                    bar.setTarget(random.nextInt(height + 1));
                }
                bar.step();
            }
            float left = getPaddingLeft() + i * slot + gap / 2f;
            float bottom = getPaddingTop() + height;
            canvas.drawRect(left, bottom - Math.min(height, bar.getCurrent()), left + slot - gap, bottom, paint);
        }
        if (playing) {
            postInvalidateDelayed(FRAME_DELAY_MS);
        }
    }
}
