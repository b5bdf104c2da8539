/*
 * Connects the lesson activity's fields to views in the source hierarchy. Clicks on
 * btn_change_scene go to switchScene and clicks on bs_done go to done, each through a debouncing
 * listener that ignores rapid repeat taps. The change-scene view fills a field and also gets a
 * listener, so it is kept separately for unbind. unbind nulls every bound field, detaches both
 * listeners and throws IllegalStateException if the bindings were already cleared.
 */
package com.belveren.drum.pad.machine.beat.activities;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belveren.drum.pad.machine.beat.R;

public class BeatSchoolLessonActivity_ViewBinding implements Unbinder {
  private BeatSchoolLessonActivity target;

  private View changeSceneView;

  private View doneView;

  public BeatSchoolLessonActivity_ViewBinding(final BeatSchoolLessonActivity target, View source) {
    this.target = target;

    View view;
    // Views are bound by id; a missing id or a wrong view type throws with the quoted field name
    // in the message.
    target.mLessonBtn = Utils.findRequiredView(source, R.id.bs_start, "field 'mLessonBtn'");
    target.mFlipper = Utils.findRequiredViewAsType(source, R.id.scenes_container, "field 'mFlipper'", ViewFlipper.class);
    target.mProgress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'mProgress'", ProgressBar.class);
    target.mPreview = Utils.findRequiredView(source, R.id.bs_preview, "field 'mPreview'");
    target.mPreviewLabel = Utils.findRequiredViewAsType(source, R.id.bs_preview_label, "field 'mPreviewLabel'", TextView.class);
    target.mPLayLabel = Utils.findRequiredViewAsType(source, R.id.bs_play_label, "field 'mPLayLabel'", TextView.class);
    // This view serves both as the mChangeScene field and as the click source for switchScene.
    view = Utils.findRequiredView(source, R.id.btn_change_scene, "field 'mChangeScene' and method 'switchScene'");
    target.mChangeScene = view;
    changeSceneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.switchScene();
      }
    });
    target.mPreviewIcon = Utils.findRequiredViewAsType(source, R.id.bs_preview_icon, "field 'mPreviewIcon'", AppCompatImageView.class);
    target.mLessonTitle = Utils.findRequiredViewAsType(source, R.id.bs_lesson_tittle, "field 'mLessonTitle'", TextView.class);
    target.mPackName = Utils.findRequiredViewAsType(source, R.id.bs_pack_name, "field 'mPackName'", TextView.class);
    target.mBanner = Utils.findRequiredViewAsType(source, R.id.bottomPanel, "field 'mBanner'", FrameLayout.class);
    target.root = Utils.findRequiredView(source, R.id.main_content, "field 'root'");
    // bs_done has no field; it is kept only so unbind can remove its listener.
    view = Utils.findRequiredView(source, R.id.bs_done, "method 'done'");
    doneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.done();
      }
    });
  }

  @Override
  public void unbind() {
    // Reading and clearing target at the start means a repeated unbind fails fast.
    BeatSchoolLessonActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLessonBtn = null;
    target.mFlipper = null;
    target.mProgress = null;
    target.mPreview = null;
    target.mPreviewLabel = null;
    target.mPLayLabel = null;
    target.mChangeScene = null;
    target.mPreviewIcon = null;
    target.mLessonTitle = null;
    target.mPackName = null;
    target.mBanner = null;
    target.root = null;

    // Removing the listeners drops the anonymous listeners, which hold a reference to the
    // activity.
    changeSceneView.setOnClickListener(null);
    changeSceneView = null;
    doneView.setOnClickListener(null);
    doneView = null;
  }
}
