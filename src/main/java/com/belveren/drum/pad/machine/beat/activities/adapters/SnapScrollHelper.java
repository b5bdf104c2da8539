package com.belveren.drum.pad.machine.beat.activities.adapters;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Snaps an attached RecyclerView to a view chosen by the subclass, both after a fling and after an
 * ordinary scroll comes to rest.
 */
public abstract class SnapScrollHelper extends RecyclerView.OnFlingListener {
	RecyclerView recyclerView;
	// Handles the snap on scroll.
	private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		// Set by any real movement and cleared on idle, so an idle state with no movement before
		// it does not snap. The snap's own scroll sets it again, causing one more check that finds
		// zero distance and stops.
		boolean hasScrolled = false;

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
			if (newState == RecyclerView.SCROLL_STATE_IDLE && hasScrolled) {
				hasScrolled = false;
				snapToTargetView();
			}
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			if (dx != 0 || dy != 0) {
				hasScrolled = true;
			}
		}
	};
	/**
	 * Created on attach; calculateFlingTarget must not be called before a non-null attach.
	 */
	private Scroller scroller;

	@Override
	public boolean onFling(int velocityX, int velocityY) {
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		// Returning false leaves the fling to RecyclerView.
		if (layoutManager == null) {
			return false;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			return false;
		}

		int minFlingVelocity = recyclerView.getMinFlingVelocity();
		// The fling is taken only if either axis exceeds the minimum and a snap actually starts.
		return (Math.abs(velocityY) > minFlingVelocity || Math.abs(velocityX) > minFlingVelocity) && startSnapScroll(
			layoutManager, velocityX, velocityY);
	}

	/**
	 * Attaches the {@link SnapScrollHelper} to the provided RecyclerView, by calling
	 * {@link RecyclerView#setOnFlingListener(RecyclerView.OnFlingListener)}.
	 * You can call this method with {@code null} to detach it from the current RecyclerView.
	 *
	 * @param recyclerView The RecyclerView instance to which you want to add this helper or
	 *                     {@code null} if you want to remove from the current one.
	 * @throws IllegalStateException if the provided RecyclerView already has an OnFlingListener set.
	 */
	public void attachToRecyclerView(RecyclerView recyclerView)
		throws IllegalStateException {
		// Re-attaching the same view, or null twice, is a no-op, so listeners are never added
		// twice.
		if (this.recyclerView == recyclerView) {
			return; // nothing to do
		}
		// The old view loses both listeners before the new one is stored.
		if (this.recyclerView != null) {
			removeFlingListener();
		}
		this.recyclerView = recyclerView;
		if (this.recyclerView != null) {
			setupFlingListener();
			scroller = new Scroller(recyclerView.getContext(), new DecelerateInterpolator());
			// Aligns the list right away instead of waiting for the first scroll.
			snapToTargetView();
		}
	}

	/**
	 * Called when an instance of a {@link RecyclerView} is attached.
	 */
	private void setupFlingListener() throws IllegalStateException {
		// The new view must have no fling listener yet.
		if (recyclerView.getOnFlingListener() != null) {
			throw new IllegalStateException(
				"An instance of OnFlingListener already set.");
		}
		recyclerView.addOnScrollListener(scrollListener);
		recyclerView.setOnFlingListener(this);
	}

	/**
	 * Called when the instance of a {@link RecyclerView} is detached.
	 */
	private void removeFlingListener() {
		recyclerView.removeOnScrollListener(scrollListener);
		recyclerView.setOnFlingListener(null);
	}

	/**
	 * Calculates the horizontal and vertical distance a fling with the given velocity would
	 * travel from the starting position to its final position.
	 *
	 * @param velocityX The horizontal fling velocity in pixels per second.
	 * @param velocityY The vertical fling velocity in pixels per second.
	 * @return int[] An array containing the horizontal and vertical fling distance.
	 */
	public int[] calculateFlingTarget(int velocityX, int velocityY) {
		int[] distances = new int[2];
		// Starting at 0,0 with unbounded limits makes the final position the fling's travel in
		// pixels, signed by direction.
		scroller.fling(0, 0, velocityX, velocityY,
					   Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
		distances[0] = scroller.getFinalX();
		distances[1] = scroller.getFinalY();
		return distances;
	}

	/**
	 * Calculates the position of the View to snap to and smoothly scrolls to it.
	 *
	 * @param layoutManager The {@link RecyclerView.LayoutManager} associated with the attached
	 *                      {@link RecyclerView}.
	 * @param velocityX     The fling velocity on the x axis.
	 * @param velocityY     The fling velocity on the y axis.
	 * @return {@code true} if a snap was triggered, {@code false} otherwise
	 */
	private boolean startSnapScroll(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
		// Layout managers that can't report a scroll direction never snap on fling.
		if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) {
			return false;
		}
		RecyclerView.SmoothScroller smoothScroller = createSnapScroller(layoutManager);
		if (smoothScroller == null) {
			return false;
		}

		int targetPosition = findTargetPosition(layoutManager, velocityX, velocityY);
		// NO_POSITION means the subclass declined to snap.
		if (targetPosition == RecyclerView.NO_POSITION) {
			return false;
		}

		smoothScroller.setTargetPosition(targetPosition);
		layoutManager.startSmoothScroll(smoothScroller);
		// The fling is consumed; only the smooth scroll moves the list.
		return true;
	}

	// Snaps to the target view after scrolling stops and on attach.
	void snapToTargetView() {
		// Nothing to snap when detached, without a layout manager, or when the subclass returns no
		// view.
		if (recyclerView == null) {
			return;
		}
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		if (layoutManager == null) {
			return;
		}
		View snapView = findSnapView(layoutManager);
		if (snapView == null) {
			return;
		}

		int[] snapDistance = calculateDistanceToView(layoutManager, snapView);
		// Skipping a zero distance ends the idle, snap, idle cycle.
		if (snapDistance[0] != 0 || snapDistance[1] != 0) {
			recyclerView.smoothScrollBy(snapDistance[0], snapDistance[1]);
		}
	}

	/**
	 * Creates a scroller to be used in the snapping implementation.
	 *
	 * @param layoutManager The {@link RecyclerView.LayoutManager} associated with the attached
	 *                      {@link RecyclerView}.
	 * @return The {@link RecyclerView.SmoothScroller} which performs the snap, or null if the
	 * {@link RecyclerView.LayoutManager} cannot be scrolled.
	 */
	@SuppressWarnings("deprecation")
	protected RecyclerView.SmoothScroller createSnapScroller(RecyclerView.LayoutManager layoutManager) {
		// Subclasses may return another scroller; null hands the fling back to RecyclerView.
		return createLinearSmoothScroller(layoutManager);
	}

	/**
	 * Creates a linear scroller to be used in the snapping implementation.
	 *
	 * @param layoutManager The {@link RecyclerView.LayoutManager} associated with the attached
	 *                      {@link RecyclerView}.
	 * @return The {@link RecyclerView.SmoothScroller} which performs the snap, or null if the
	 * {@link RecyclerView.LayoutManager} cannot be scrolled.
	 */
	@Deprecated
	protected LinearSmoothScroller createLinearSmoothScroller(
		RecyclerView.LayoutManager layoutManager) {
		if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) {
			return null;
		}
		return new LinearSmoothScroller(recyclerView.getContext()) {
			@Override
			protected void onTargetFound(View targetView, RecyclerView.State state, RecyclerView.SmoothScroller.Action action) {
				if (recyclerView == null) {
					// The associated RecyclerView has been removed so there is no action to take.
					return;
				}

				SnapScrollHelper snapHelper = SnapScrollHelper.this;
				// Measured once the target is laid out, not at fling time.
				int[] snapDistances = snapHelper.calculateDistanceToView(recyclerView.getLayoutManager(),
						targetView);
				final int dx = snapDistances[0];
				final int dy = snapDistances[1];
				// The longer axis sets the time, e.g. dx = -300 and dy = 40 use 300 px.
				final int time = calculateTimeForDeceleration(Math.max(Math.abs(dx), Math.abs(dy)));
				// A zero time leaves the action unchanged.
				if (time > 0) {
					action.update(dx, dy, time, mDecelerateInterpolator);
				}
			}

			@Override
			protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
				// 100 ms per inch; on a 400 dpi screen that is 0.25 ms per pixel, so 400 px take
				// 100 ms.
				return 100f / displayMetrics.densityDpi;
			}
		};
	}

	/**
	 * Override this method to provide the target view for snapping.
	 * <p>
	 * This method is called when the {@link SnapScrollHelper} is ready to start snapping and requires
	 * a target view to snap to. It will be explicitly called when the scroll state becomes idle
	 * after a scroll. If this method returns null, SnapScrollHelper will not snap to any view.
	 *
	 * @param layoutManager The {@link RecyclerView.LayoutManager} associated with the attached
	 *                      {@link RecyclerView}.
	 * @return the target view to which to snap at the end of scroll
	 */
	public abstract View findSnapView(RecyclerView.LayoutManager layoutManager);

	/**
	 * Override to provide a particular adapter target position for snapping.
	 *
	 * @param layoutManager the {@link RecyclerView.LayoutManager} associated with the attached {@link RecyclerView}
	 * @param velocityX     fling velocity on the horizontal axis
	 * @param velocityY     fling velocity on the vertical axis
	 * @return the target adapter position to you want to snap or {@link RecyclerView#NO_POSITION}
	 * if no snapping should happen
	 */
	public abstract int findTargetPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY);

	/**
	 * Override this method to snap to a particular point within the target view or the container
	 * view on any axis.
	 * <p>
	 * This method is called when the {@link SnapScrollHelper} is about to snap to the provide view.
	 * It should return the x and y distance by which the {@code RecyclerView} needs to scroll in
	 * order to reach the target snap point, in that order.
	 * <p>
	 * If scrolling is not possible in a particular direction, return 0 for that direction.
	 *
	 * @param layoutManager The {@link RecyclerView.LayoutManager} associated with the attached
	 *                      {@link RecyclerView}.
	 * @param targetView    The View that the {@link RecyclerView} needs to scroll to.
	 * @return The array containing the calculated x and y distances in pixels to snap to the
	 * targetView.
	 */
	public abstract int[] calculateDistanceToView(RecyclerView.LayoutManager layoutManager, View targetView);

}
