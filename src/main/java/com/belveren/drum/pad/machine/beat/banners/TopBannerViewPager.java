/*
 * A ViewPager that turns its own pages every six seconds, bouncing between the first and last
 * page, with a fixed-duration scroller swapped in by reflection. setAdapter keeps every page
 * alive, tracks user drags and starts a Timer whose thread picks the next page and posts the
 * change to the UI thread. A touch event or detaching from the window cancels the timer, and only
 * a later setAdapter starts it again.
 */
package com.belveren.drum.pad.machine.beat.banners;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belveren.drum.pad.machine.beat.ui.FixedDurationScroller;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

public class TopBannerViewPager extends ViewPager {

    /**
     * Both the initial delay and the period of the auto-scroll timer, in milliseconds.
     */
    final int intervalMs = 6000;
    private boolean userDragging = false;
    Timer autoScrollTimer = null;
    /**
     * +1 moves forward and -1 back; it is flipped at either end, so its starting value only
     * matters mid-list.
     */
    int scrollDirection = -1;

    public TopBannerViewPager(Context context) {
        super(context);
        setupScroller();
    }

    public TopBannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupScroller();
    }

    private void stopAutoScroll() {
        if (autoScrollTimer != null) {
            autoScrollTimer.purge();
            autoScrollTimer.cancel();
        }
    }

    private void startAutoScroll() {
        // A cancelled Timer cannot be rescheduled, so any earlier one is stopped and a fresh one
        // created below.
        stopAutoScroll();

        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (getAdapter() != null && !userDragging && getAdapter().getCount() > 1) {
                    int currentItem = getCurrentItem();
                    // With three pages the sequence is 0, 1, 2, 1, 0, 1: direction turns to +1 at
                    // the first page and to -1 at the last.
                    if (currentItem == 0) {
                        scrollDirection = 1;
                    } else if (currentItem == getAdapter().getCount() - 1) {
                        scrollDirection = -1;
                    }
                    int nextPosition = currentItem + scrollDirection;
                    if (nextPosition < 0) {
                        nextPosition = 0;
                    } else if (currentItem >= getAdapter().getCount()) {
                        nextPosition = getAdapter().getCount() - 1;
                    }
                    final int pagePosition = nextPosition;
                    // run executes on the Timer's thread, so the page change is posted to the
                    // view's UI thread.
                    TopBannerViewPager.this.post(() -> scrollToPage(pagePosition));
                }
            }

            private void scrollToPage(int pagePosition) {
                TopBannerViewPager.this.setCurrentItem(pagePosition, true);
            }
        };


        autoScrollTimer = new Timer();
        autoScrollTimer.schedule(task, intervalMs, intervalMs);
    }

    /**
     * Replaces the scroller in field "mScroller" with a FixedDurationScroller that reuses the interpolator
     * from field "sInterpolator". If either field is not found, the pager keeps its own scroller.
     */
    private void setupScroller() {
        try {
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);

            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);

            FixedDurationScroller scroller = new FixedDurationScroller(getContext(), (Interpolator) interpolator.get(this));
            mScroller.set(this, scroller);
        } catch (NoSuchFieldException ignored) {
        } catch (IllegalAccessException ignored) {
        }
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // Keeping as many offscreen pages as there are items means no page is destroyed while
        // scrolling; the adapter must be non-null here.
        setOffscreenPageLimit(adapter.getCount());
        super.setAdapter(adapter);
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {
                switch (i) {
                    case ViewPager.SCROLL_STATE_DRAGGING: {
                        // Drag sets the flag until the pager is idle again; settling leaves it
                        // unchanged, so ticks are skipped for a whole drag.
                        userDragging = true;
                        break;
                    }
                    case ViewPager.SCROLL_STATE_IDLE: {
                        userDragging = false;
                        break;
                    }
                }
            }
        });

        if (adapter.getCount() > 1) {
            startAutoScroll();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch, including the one that begins a drag, stops auto-scrolling until setAdapter
        // runs again.
        stopAutoScroll();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAutoScroll();
        super.onDetachedFromWindow();
    }
}
