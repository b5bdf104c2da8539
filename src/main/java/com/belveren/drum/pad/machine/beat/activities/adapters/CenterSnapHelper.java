/*
 * Snaps a horizontally scrolling RecyclerView so that the item nearest the middle settles centred,
 * and reports that item as the selection of a SelectableItemAdapter. findTargetPosition turns a
 * fling into a jump of whole items: it divides the fling distance by an estimated item width and
 * adds the result to the currently centred position. findSnapView picks the item to centre; at the
 * edges this is the first or last child when it sits flush. calculateDistanceToView returns the
 * horizontal offset still needed to centre a view. Every findSnapView call also pushes the found
 * position into the attached adapter's selection when that adapter is selectable.
 */
package com.belveren.drum.pad.machine.beat.activities.adapters;

import android.graphics.PointF;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.belveren.drum.pad.machine.beat.utils.DebugLog;

public class CenterSnapHelper extends SnapScrollHelper {

    private static final String TAG = CenterSnapHelper.class.getSimpleName();

    /**
     * Built for the first layout manager passed in and then reused, so it assumes one layout
     * manager for the helper's lifetime; it is always horizontal.
     */
    private OrientationHelper orientationHelper;

    /**
     * This class's own reference to the attached list, set in attachToRecyclerView and used only
     * to reach the adapter in findSnapView.
     */
    private RecyclerView recyclerView2;

    /**
     * Returns {dx, 0}. A positive dx means the child's centre is right of the container centre;
     * for example, a child at 300 with width 200 has centre 400, and against a centre of 540 this
     * gives -140.
     */
    @Override
    public int[] calculateDistanceToView(RecyclerView.LayoutManager layoutManager, View targetView) {
        int xDistance = 0;
        int yDistance = 0;

        OrientationHelper helper = getOrientationHelper(layoutManager);

        int childCenter = distanceToCenter(layoutManager, targetView, helper);
        xDistance = childCenter;

        final int[] out = new int[]{xDistance, yDistance};
        return out;
    }

    /**
     * Each guard returns NO_POSITION, meaning no fling target was chosen. The rest converts the
     * fling into a whole number of items and clamps the result to the list.
     */
    @Override
    public int findTargetPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) {
            DebugLog.verbose(TAG, String.format("layoutManager is ScrollVectorProvider, findTargetSnapPosition: %d", RecyclerView.NO_POSITION));
            return RecyclerView.NO_POSITION;
        }

        final int itemCount = layoutManager.getItemCount();
        if (itemCount == 0) {
            DebugLog.verbose(TAG, String.format("itemCount == 0, findTargetSnapPosition: %d", RecyclerView.NO_POSITION));
            return RecyclerView.NO_POSITION;
        }

        final View currentView = findSnapView(layoutManager);
        if (currentView == null) {
            DebugLog.verbose(TAG, String.format("currentView == null, findTargetSnapPosition: %d", RecyclerView.NO_POSITION));
            return RecyclerView.NO_POSITION;
        }

        final int currentPosition = layoutManager.getPosition(currentView);
        if (currentPosition == RecyclerView.NO_POSITION) {
            DebugLog.verbose(TAG, String.format("currentPosition == RecyclerView.NO_POSITION, findTargetSnapPosition: %d", RecyclerView.NO_POSITION));
            return RecyclerView.NO_POSITION;
        }

        RecyclerView.SmoothScroller.ScrollVectorProvider vectorProvider = (RecyclerView.SmoothScroller.ScrollVectorProvider) layoutManager;

        // The x sign of the vector toward the last item gives the direction positions grow; a
        // negative x, as in a reversed layout, flips the jump.
        PointF vectorForEnd = vectorProvider.computeScrollVectorForPosition(itemCount - 1);
        if (vectorForEnd == null) {
            DebugLog.verbose(TAG, String.format("vectorForEnd == null, findTargetSnapPosition: %d", RecyclerView.NO_POSITION));
            return RecyclerView.NO_POSITION;
        }

        final OrientationHelper helper = getOrientationHelper(layoutManager);

        // only the horizontal velocity is taken into account
        final int deltaJump = computeJump(layoutManager, helper, velocityX, 0);

        final int dx;

        dx = (vectorForEnd.x < 0 ? -deltaJump : deltaJump);

        // A fling too short to round to one item yields no target.
        if (dx == 0) {
            DebugLog.verbose(TAG, String.format("deltaJump == 0, findTargetSnapPosition: %d", RecyclerView.NO_POSITION));
            return RecyclerView.NO_POSITION;
        }

        // For example, from position 5, a fling of 900 px with 300 px per item gives a jump of 3
        // and target 8. This is clamped to 0 or itemCount - 1 when it overshoots.
        int targetPos = currentPosition + dx;

        if (targetPos < 0)
            targetPos = 0;
        if (targetPos >= itemCount)
            targetPos = itemCount - 1;

        DebugLog.verbose(TAG, String.format("findTargetSnapPosition: %d", targetPos));

        return targetPos;

    }

    @Override
    public void attachToRecyclerView(@Nullable RecyclerView recyclerView) throws IllegalStateException {
        super.attachToRecyclerView(recyclerView);
        this.recyclerView2 = recyclerView;
    }

    /**
     * When the position lookup throws, for example when no child is found, the position becomes -1
     * and a selectable adapter's selection is set to -1.
     */
    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        final View child = findCenterView(layoutManager, getOrientationHelper(layoutManager));
        int position = getChildPosition(child, layoutManager);
        DebugLog.verbose(TAG, String.format("findSnapView, position: %d", position));
        if(recyclerView2 != null && recyclerView2.getAdapter() instanceof SelectableItemAdapter){
            SelectableItemAdapter adapter = (SelectableItemAdapter)recyclerView2.getAdapter();
            if(adapter.isSelectable()){
                adapter.setSelectedPosition(position);
            }
        }
        return child;
    }

    /**
     * Smooth-scrolls with the snap scroller so the given position ends up centred. It does nothing
     * when the list has no layout manager or no scroller can be made.
     */
    public void scrollToPosition(int position){
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        final RecyclerView.SmoothScroller smoothScroller = createSnapScroller(layoutManager);
        if (smoothScroller == null) {
            return;
        }
        smoothScroller.setTargetPosition(position);
        layoutManager.startSmoothScroll(smoothScroller);
    }

    private int getChildPosition(View child, RecyclerView.LayoutManager layoutManager){
        int position = -1;
        try{
            position = layoutManager.getPosition(child);
        }catch (Exception e) {
        }
        return position;
    }

    /**
     * With clipToPadding the centre is the middle of the padded area; without it, half of the end
     * coordinate.
     */
    private int distanceToCenter(RecyclerView.LayoutManager layoutManager, View targetView, OrientationHelper helper) {
        final int childCenter = helper.getDecoratedStart(targetView) + (helper.getDecoratedMeasurement(targetView) / 2);
        final int containerCenter;
        if (layoutManager.getClipToPadding()) {
            containerCenter = helper.getStartAfterPadding() + (helper.getTotalSpace() / 2);
        } else {
            containerCenter = helper.getEnd() / 2;
        }
        return childCenter - containerCenter;
    }

    /**
     * Takes whichever fling distance component is larger in magnitude and divides it by the
     * average item width, rounding to whole items. A non-positive width yields 0, which means no
     * jump.
     */
    private int computeJump(RecyclerView.LayoutManager layoutManager, OrientationHelper helper, int velocityX, int velocityY) {
        final int[] distances = calculateFlingTarget(velocityX, velocityY);
        final float scrollPerItem = estimateScrollPerItem(layoutManager, helper);
        if (scrollPerItem <= 0f) {
            return 0;
        }

        return Math.round((Math.abs(distances[0]) > Math.abs(distances[1]) ? distances[0] : distances[1]) / scrollPerItem);
    }

    /**
     * A child whose decorated start is 0, or whose end equals the container end, wins before any
     * centre comparison. Only when neither edge is flush does it search for the child whose centre
     * is closest to the container centre.
     */
    private View findCenterView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        final int childCount = layoutManager.getChildCount();
        if (childCount == 0)
            return null;

        final int containerEnd;

        if (layoutManager.getClipToPadding()) {
            containerEnd = helper.getStartAfterPadding() + helper.getTotalSpace();
        } else {
            containerEnd = helper.getEnd();
        }

        final int containerCenter = layoutManager.getClipToPadding()
                ? helper.getStartAfterPadding() + (helper.getTotalSpace() / 2)
                : containerEnd / 2;

        int absClosest = Integer.MAX_VALUE;
        View closest = null;

        // Algorithm
        // If first child starts at the container start -> return it
        // If last child ends at the container end -> return it
        /// else search for closest center

        {
            // check if first child starts at the container start
            final View firstChild = layoutManager.getChildAt(0);
            int childStart = helper.getDecoratedStart(firstChild);
            if (childStart == 0)
                return firstChild;
        }

        {
            // check if last child ends at the container end
            final View lastChild = layoutManager.getChildAt(childCount - 1);
            int childEnd = helper.getDecoratedEnd(lastChild);
            if (childEnd == containerEnd)
                return lastChild;
        }

        // closest one
        int pos;
        // The strict less-than keeps the earlier child when two are equally close.
        for (pos = 0; pos < childCount; ++pos) {
            final View child = layoutManager.getChildAt(pos);
            final int childCenter = helper.getDecoratedStart(child) + (helper.getDecoratedMeasurement(child) / 2);

            final int absDistances = Math.abs(childCenter - containerCenter);

            if (absDistances < absClosest) {
                absClosest = absDistances;
                closest = child;
            }
        }

        return closest;
    }


    /**
     * Average width per adapter position: the span from the lowest-position to the
     * highest-position child divided by how many positions lie between them. Positions 4 to 7
     * covering 0 to 1200 give 1200 / 4 = 300. It falls back to 1 when there are no children, no
     * positioned children or a zero span.
     */
    private float estimateScrollPerItem(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        final int childCount = layoutManager.getChildCount();
        if (childCount == 0) {
            return 1f;
        }

        View min = null;
        View max = null;
        int minPos = Integer.MAX_VALUE;
        int maxPos = Integer.MIN_VALUE;
        for (int i = 0; i < childCount; ++i) {
            final View child = layoutManager.getChildAt(i);

            int pos = layoutManager.getPosition(child);
            if (pos == RecyclerView.NO_POSITION) {
                continue;
            }

            if (pos < minPos) {
                minPos = pos;
                min = child;
            }
            if (pos > maxPos) {
                maxPos = pos;
                max = child;
            }
        }

        if (min == null || max == null) {
            return 1f;
        }

        final int start = Math.min(helper.getDecoratedStart(min), helper.getDecoratedStart(max));
        final int end = Math.max(helper.getDecoratedEnd(min), helper.getDecoratedEnd(max));
        final int delta = end - start;
        if (delta == 0) {
            return 1f;
        }

        return 1f * delta / (maxPos - minPos + 1);
    }

    /**
     * Lazily creates and caches the horizontal helper.
     */
    private OrientationHelper getOrientationHelper(RecyclerView.LayoutManager layoutManager) {
        if (orientationHelper == null) {
            orientationHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }

        return orientationHelper;
    }


}
