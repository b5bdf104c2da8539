package com.belveren.drum.pad.machine.beat.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A {@link RecyclerView.ItemDecoration} that adds spacing between the items
 * of a vertical or horizontal list
 */
public class LinearSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int top;
    private final int bottom;
    private final int left;
    private final int right;

    /**
     * Compared with LinearLayoutManager.VERTICAL and HORIZONTAL; any other value leaves only right
     * and bottom applied.
     */
    private int orientation = 1;

    /**
     * Constructor
     *
     * @param spacing     Size of the space
     * @param orientation The orientation of the layout manager
     */
    public LinearSpacingItemDecoration(int spacing, int orientation) {
        right = left = bottom = top = spacing;

        this.orientation = orientation;
    }

    public LinearSpacingItemDecoration(int top, int bottom, int left, int right, int orientation) {
        this.top = top;
        this.bottom = bottom;
        this.left = left;
        this.right = right;

        this.orientation = orientation;
    }

    /**
     * Defaults to vertical orientation.
     */
    public LinearSpacingItemDecoration(int spacing) {
        this(spacing, LinearLayoutManager.VERTICAL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        //If the orientation is vertical make space at the top of the first item
        if (orientation == LinearLayoutManager.VERTICAL) {
            // Top space goes only where parent.getChildAdapterPosition(view) is 0; later items are separated by the
            // previous item's bottom, so gaps never double.
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top = top;
            }

            outRect.left = left;
        }

        //If the orientation is horizontal make space on the left of the first item
        if (orientation == LinearLayoutManager.HORIZONTAL) {
            // Mirrors the vertical case: left only for the first item, while right is applied to
            // every item below.
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.left = left;
            }

            outRect.top = top;
        }

        //Make space on the right and bottom of all elements
        outRect.right = right;
        outRect.bottom = bottom;
    }
}
