/*
 * Connects BeatSchoolActivity's annotated view fields and its back-button handler to the views of
 * an inflated layout, and undoes that on unbind. The constructor fills each field by id and
 * attaches a debouncing click listener that forwards to backPressed. unbind nulls the same fields
 * and detaches the listener, and may run only once.
 */
package com.belveren.drum.pad.machine.beat.activities;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belveren.drum.pad.machine.beat.R;

public class BeatSchoolActivity_ViewBinding implements Unbinder {
  private BeatSchoolActivity target;

  private View backView;

  public BeatSchoolActivity_ViewBinding(BeatSchoolActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is missing or the view has another type; the
    // quoted text names the field in that error.
    target.mLessonsCount = Utils.findRequiredViewAsType(source, R.id.bs_lessons_count, "field 'mLessonsCount'", TextView.class);
    target.mRewardsCount = Utils.findRequiredViewAsType(source, R.id.bs_rewards_count, "field 'mRewardsCount'", TextView.class);
    target.mRoot = Utils.findRequiredView(source, R.id.root, "field 'mRoot'");
    target.mList = Utils.findRequiredViewAsType(source, R.id.list, "field 'mList'", RecyclerView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.bs_lesson_tittle, "field 'mTitle'", TextView.class);
    target.mLesson = Utils.findRequiredViewAsType(source, R.id.bs_pack_name, "field 'mLesson'", TextView.class);
    target.done = Utils.findRequiredView(source, R.id.bs_done, "field 'done'");
    target.mBanner = Utils.findRequiredViewAsType(source, R.id.bottomPanel, "field 'mBanner'", FrameLayout.class);
    View view;
    view = Utils.findRequiredView(source, R.id.bs_back, "method 'backPressed'");
    backView = view;
    // DebouncingOnClickListener drops clicks that follow too closely, so a double tap calls finish
    // only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.backPressed(p0);
      }
    });
  }

  @Override
  public void unbind() {
    BeatSchoolActivity target = this.target;
    // Clearing target first makes a second unbind throw instead of nulling fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLessonsCount = null;
    target.mRewardsCount = null;
    target.mRoot = null;
    target.mList = null;
    target.mTitle = null;
    target.mLesson = null;
    target.done = null;
    target.mBanner = null;

    // Removing the listener stops the view from keeping the activity reachable through the
    // anonymous class.
    backView.setOnClickListener(null);
    backView = null;
  }
}
