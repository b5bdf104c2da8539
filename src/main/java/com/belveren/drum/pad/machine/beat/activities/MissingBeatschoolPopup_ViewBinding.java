/*
 * Looks up the two buttons of MissingBeatschoolPopup by id and stores them in its fields. It
 * routes their clicks to notInterested and doWant through ButterKnife's debouncing listener, which
 * filters rapid repeat clicks. unbind clears the fields, detaches both listeners and throws if
 * called a second time.
 */
package com.belveren.drum.pad.machine.beat.activities;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belveren.drum.pad.machine.beat.R;

public class MissingBeatschoolPopup_ViewBinding implements Unbinder {
  private MissingBeatschoolPopup target;

  private View notInterestedView;

  private View doWantView;

  public MissingBeatschoolPopup_ViewBinding(MissingBeatschoolPopup target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.bs_btn_not_interested, "field 'notInterestedBtn' and method 'notInterested'");
    target.notInterestedBtn = Utils.castView(view, R.id.bs_btn_not_interested, "field 'notInterestedBtn'", Button.class);
    notInterestedView = view;
    // The listener calls the constructor's target parameter, not the field, so it keeps working
    // until unbind removes it from the view.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.notInterested();
      }
    });
    view = Utils.findRequiredView(source, R.id.bs_btn_do_want, "field 'interestedBtn' and method 'doWant'");
    target.interestedBtn = Utils.castView(view, R.id.bs_btn_do_want, "field 'interestedBtn'", Button.class);
    doWantView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.doWant();
      }
    });
  }

  @Override
  public void unbind() {
    MissingBeatschoolPopup target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.notInterestedBtn = null;
    target.interestedBtn = null;

    // The views are held separately because the popup's button fields are already nulled at this
    // point.
    notInterestedView.setOnClickListener(null);
    notInterestedView = null;
    doWantView.setOnClickListener(null);
    doWantView = null;
  }
}
