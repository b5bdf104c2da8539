/*
 * Connects each view field of BeatSchoolResultPopup to the view with the matching id under the
 * given root, and clears the fields again on unbind. The constructor fails through ButterKnife's
 * Utils when a required id is absent or the view has another type, and the message names the
 * field.
 */
package com.belveren.drum.pad.machine.beat.activities;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belveren.drum.pad.machine.beat.R;

public class BeatSchoolResultPopup_ViewBinding implements Unbinder {
  private BeatSchoolResultPopup target;

  public BeatSchoolResultPopup_ViewBinding(BeatSchoolResultPopup target, View source) {
    this.target = target;

    target.mLast = Utils.findRequiredViewAsType(source, R.id.bs_last, "field 'mLast'", TextView.class);
    target.mBest = Utils.findRequiredViewAsType(source, R.id.bs_best, "field 'mBest'", TextView.class);
    target.mStar1 = Utils.findRequiredViewAsType(source, R.id.bs_star1, "field 'mStar1'", ImageView.class);
    target.mStar2 = Utils.findRequiredViewAsType(source, R.id.bs_star2, "field 'mStar2'", ImageView.class);
    target.mStar3 = Utils.findRequiredViewAsType(source, R.id.bs_star3, "field 'mStar3'", ImageView.class);
    target.mBtnRestart = Utils.findRequiredViewAsType(source, R.id.bs_btn_restart, "field 'mBtnRestart'", Button.class);
    target.mBtnNext = Utils.findRequiredViewAsType(source, R.id.bs_btn_next, "field 'mBtnNext'", Button.class);
    target.mTip = Utils.findRequiredViewAsType(source, R.id.bs_tip, "field 'mTip'", TextView.class);
  }

  @Override
  public void unbind() {
    BeatSchoolResultPopup target = this.target;
    // The target reference doubles as the bound flag, so a second unbind throws instead of
    // clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this the popup holds no references to its views.
    target.mLast = null;
    target.mBest = null;
    target.mStar1 = null;
    target.mStar2 = null;
    target.mStar3 = null;
    target.mBtnRestart = null;
    target.mBtnNext = null;
    target.mTip = null;
  }
}
