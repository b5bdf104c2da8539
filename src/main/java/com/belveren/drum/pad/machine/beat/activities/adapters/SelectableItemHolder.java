/*
 * A base row holder that redraws its selection state when the adapter's "selectionChanged" payload
 * arrives, by passing applySelectionChanged whether its position equals the adapter's selected
 * position.
 */
package com.belveren.drum.pad.machine.beat.activities.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class SelectableItemHolder<I> extends RecyclerView.ViewHolder {

    SelectableItemAdapter mAdapter;

    public SelectableItemHolder(View itemView, SelectableItemAdapter adapter) {
        super(itemView);
        mAdapter = adapter;
    }

    /**
     * Payloads other than the selection change do nothing here.
     */
    public void bindItem(I item, int position, List<Object> payload) {
        if (isSelectionChangedNotification(payload)) {
            applySelectionChanged(position == mAdapter.getSelectedPosition());
        }
    }

    /**
     * Matches the exact payload string that SelectableItemAdapter.refreshItem sends.
     */
    boolean isSelectionChangedNotification(List<Object> payload) {
        if (payload != null) {
            for (Object p : payload) {
                if ("SelectableItemAdapter.selectionChanged".equals(p)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected void applySelectionChanged(boolean isSelected) {

    }
}
