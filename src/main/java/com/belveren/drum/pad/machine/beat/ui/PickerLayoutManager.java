package com.belveren.drum.pad.machine.beat.ui;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Layout manager for a picker list: children fade out with their distance from the
 * center of the list, and once scrolling stops the most opaque child is reported as selected.
 */
public class PickerLayoutManager extends LinearLayoutManager {
    // alpha removed from a child at the largest counted distance from the center
    private float minAlpha = 0.66f;
    // fraction of half the list size over which children fade
    private float falloffFraction = 0.9f;
    private boolean alphaEnabled = true;

    private SelectionListener listener;

    public PickerLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Alphas are recomputed right after the call so children get their fade at once.
        super.onLayoutChildren(recycler, state);
        updateItemAlphas();
    }

    @Override public int scrollHorizontallyBy(final int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Forwards only when getOrientation() equals HORIZONTAL. Otherwise it returns 0 and alphas stay as they
        // were.
        if (getOrientation() == HORIZONTAL) {
            final int result = super.scrollHorizontallyBy(dx, recycler, state);
            updateItemAlphas();
            return result;
        }
        return 0;
    }

    /**
     * Example: midpoint 500, falloffFraction 0.9, minAlpha 0.66 gives a cap of 450. Distance 225
     * gives alpha 1 - 0.33 = 0.67. Distance 450 or more gives 0.34.
     */
    private void updateItemAlphas() {
        float midpoint = getWidth() / 2.f;
        float d0 = 0.f;
        float min = d0 + falloffFraction * midpoint;

        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);

            float childMidpoint = (getDecoratedLeft(child) + getDecoratedRight(child)) / 2.f;
            // Capping the distance keeps alpha at least 1 - minAlpha.
            final float d = Math.min(min, Math.abs(midpoint - childMidpoint));
            final float minFraction = -1.f * minAlpha;
            float deltaFraction = (d - d0) / (min - d0) * minFraction;
            // When disabled, children keep their existing alpha, and the idle selection below
            // reads those values.
            if (alphaEnabled) {
              child.setAlpha(1.f + deltaFraction);
            }

        }
    }


    @Override public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == RecyclerView.SCROLL_STATE_IDLE && listener != null) {
            int selectedView = 0;
            float value = 0;
            for (int i = 0; i < getChildCount(); i++) {
                // Strict comparison means the first of equally opaque children wins. Index 0 is
                // chosen when no alpha is above 0.
                if(value < getChildAt(i).getAlpha()) {
                    value = getChildAt(i).getAlpha();
                    selectedView = i;
                }
            }
            listener.selectedView((getChildAt(selectedView)));
        }
    }

    public void setMinAlpha(float minAlpha) {
        this.minAlpha = minAlpha;
    }

    public void setFalloffFraction(float falloffFraction) {
        this.falloffFraction = falloffFraction;
    }

    public void setAlphaEnabled(boolean alphaEnabled) {
        this.alphaEnabled = alphaEnabled;
    }

    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    public interface SelectionListener {
        void selectedView(View view);
    }
}
