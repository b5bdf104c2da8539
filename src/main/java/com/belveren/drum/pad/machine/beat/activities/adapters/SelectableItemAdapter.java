/*
 * Holds a selectable flag and one selected position for a list adapter. While selectable, a change
 * of selection re-binds the old and the new row with a "selectionChanged" payload and tells every
 * listener about it. A position set while not selectable is stored but not announced, and
 * getSelectedPosition reports -1 until selection is switched on.
 */
package com.belveren.drum.pad.machine.beat.activities.adapters;

import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.CopyOnWriteArraySet;

public abstract class SelectableItemAdapter<T extends SelectableItemHolder> extends RecyclerView.Adapter<T> {

    public interface OnSelectionChangedListener {
        void onSelectionChanged(int oldPosition, int newPosition);
    }

    CenterSnapHelper snapHelper;

    public void setSnapHelper(CenterSnapHelper snapHelper) {
        this.snapHelper = snapHelper;
    }

    public CenterSnapHelper getSnapHelper() {
        return snapHelper;
    }

    boolean selectable = false;
    /**
     * -1 means nothing is selected.
     */
    int selectedPosition = -1;
    CopyOnWriteArraySet<OnSelectionChangedListener> listeners = new CopyOnWriteArraySet<SelectableItemAdapter.OnSelectionChangedListener>();

    public boolean isSelectable() {
        return selectable;
    }

    /**
     * Refreshes only the currently selected row, so it can redraw for the new flag.
     */
    public void setSelectable(boolean isSelectable) {
        this.selectable = isSelectable;
        refreshItem(selectedPosition);
    }

    public int getSelectedPosition() {
        return selectable ? selectedPosition : -1;
    }

    /**
     * Setting the same position does nothing. Setting a position while not selectable stores it
     * silently, so enabling selection later shows it without notifying listeners.
     */
    public void setSelectedPosition(int position) {
        int oldPosition = selectedPosition;
        if (position != oldPosition) {
            selectedPosition = position;
            if (selectable) {
                refreshItem(oldPosition);
                refreshItem(selectedPosition);
                dispatchSelectionChanged(oldPosition, selectedPosition);
            }
        }
    }

    /**
     * The hook runs for any position, even -1; the notify is limited to valid indexes.
     */
    void refreshItem(int position) {
        onItemSelectionChanged(position);
        if (position >= 0 && position < getItemCount())
            notifyItemChanged(position, "SelectableItemAdapter.selectionChanged");
    }

    /**
     * A listener that throws is ignored so the rest still run; the copy-on-write set lets
     * listeners change during iteration.
     */
    void dispatchSelectionChanged(int from, int to) {
        for (OnSelectionChangedListener l : listeners) {
            try {
                l.onSelectionChanged(from, to);
            } catch (Exception e) {

            }
        }
    }

    protected void onItemSelectionChanged(int position) {

    }
}
