package com.belveren.drum.pad.machine.beat.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A {@link RecyclerView.ItemDecoration} that adds spacing between the items
 * of a grid
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spacingTop;
    private int spacingRight;
    private int spacingBottom;
    private int spacingLeft;
    private int spanCount;
    private boolean includeEdge;

    /**
     * Constructor
     *
     * @param spanCount   Number of columns of the grid
     * @param spacing     Size of the space
     * @param includeEdge Should space also be rendered on edge of the grid.
     */
    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        spacingBottom = spacing;
        spacingRight = spacingTop = spacingRight = spacingLeft = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Assumes every item spans exactly one column; spanCount must not be zero.
        int column = position % spanCount;

        if (includeEdge) {
            // Outer gaps are full spacing and inner ones are split so columns keep equal width:
            // spacing 12, three columns gives left/right 12/4, 8/8, 4/12.
            outRect.left = spacingLeft - column * spacingLeft / spanCount;
            outRect.right = (column + 1) * spacingRight / spanCount;

            // Only the first row gets top space; later rows rely on the bottom space of the row
            // above.
            if (position < spanCount) {
                outRect.top = spacingTop;
            }
            outRect.bottom = spacingBottom;
        } else {
            // No outer gaps here: spacing 12, three columns gives 0/8, 4/4, 8/0.
            outRect.left = column * spacingLeft / spanCount;
            outRect.right = spacingRight - (column + 1) * spacingRight / spanCount;
            if (position >= spanCount) {
                outRect.top = spacingTop;
            }
        }
    }

}
