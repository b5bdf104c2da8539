package com.belveren.drum.pad.machine.beat;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Links MainActivityDPM's annotated fields to views in the given layout.
 */
public class MainActivityDPM_ViewBinding implements Unbinder {
  private MainActivityDPM target;

  public MainActivityDPM_ViewBinding(MainActivityDPM target, View source) {
    this.target = target;

    target.mNavigationView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.bottom_navigation, "field 'mNavigationView'", BottomNavigationView.class);
    target.mSoundBarPic = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.soundbar_pic, "field 'mSoundBarPic'", ImageView.class);
    target.mSoundBarAuthor = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.sounbar_author, "field 'mSoundBarAuthor'", TextView.class);
    target.mSoundBarTitle = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.sounbar_title, "field 'mSoundBarTitle'", TextView.class);
    // mSoundBarAction and mRoot are declared as View, so no class argument is passed.
    target.mSoundBarAction = butterknife.internal.Utils.findRequiredView(source, R.id.soundbar_action, "field 'mSoundBarAction'");
    target.mBanner = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.bottomPanel, "field 'mBanner'", FrameLayout.class);
    target.mRoot = butterknife.internal.Utils.findRequiredView(source, R.id.root, "field 'mRoot'");
  }

  /**
   * It may run only once: the target is cleared first and a second call throws. Nulling every
   * field stops the activity from holding views after it is destroyed.
   */
  @Override
  public void unbind() {
    MainActivityDPM target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mNavigationView = null;
    target.mSoundBarPic = null;
    target.mSoundBarAuthor = null;
    target.mSoundBarTitle = null;
    target.mSoundBarAction = null;
    target.mBanner = null;
    target.mRoot = null;
  }
}
