/*
 * Assigns DownloadingDialogFragment's annotated view fields from the inflated root and wires the
 * cancel view to its cancel method; unbind reverses both. The findRequired calls throw if a view
 * is missing or has the wrong type, naming the field in the message.
 */
package com.belveren.drum.pad.machine.beat.activities.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belveren.drum.pad.machine.beat.R;

public class DownloadingDialogFragment_ViewBinding implements Unbinder {
  private DownloadingDialogFragment target;

  /**
   * Kept so that unbind can remove the click listener installed here.
   */
  private View cancelView;

  public DownloadingDialogFragment_ViewBinding(final DownloadingDialogFragment target, View source) {
    this.target = target;

    View view;
    target.downloadProgressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'downloadProgressBar'", ProgressBar.class);
    target.percent = Utils.findRequiredViewAsType(source, R.id.percentLabel, "field 'percent'", TextView.class);
    target.mContent = Utils.findRequiredViewAsType(source, R.id.content, "field 'mContent'", ViewGroup.class);
    target.mCover = Utils.findRequiredViewAsType(source, R.id.cover, "field 'mCover'", ImageView.class);
    target.progressSection = Utils.findRequiredView(source, R.id.progress_section, "field 'progressSection'");
    target.retrySection = Utils.findRequiredView(source, R.id.retry_section, "field 'retrySection'");
    target.retryBtn = Utils.findRequiredView(source, R.id.retry, "field 'retryBtn'");
    target.retryText = Utils.findRequiredView(source, R.id.retryLabel, "field 'retryText'");
    target.retryProgress = Utils.findRequiredView(source, R.id.retryProgress, "field 'retryProgress'");
    target.errorLabel = Utils.findRequiredViewAsType(source, R.id.failedReason, "field 'errorLabel'", TextView.class);
    view = Utils.findRequiredView(source, R.id.cancel, "method 'cancel'");
    cancelView = view;
    // DebouncingOnClickListener drops a further click that arrives before the current one's frame
    // has passed, so a double tap calls cancel once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.cancel(v);
      }
    });
  }

  @Override
  public void unbind() {
    DownloadingDialogFragment target = this.target;
    // A second unbind throws, so each bind must be matched by exactly one unbind, as onDestroyView
    // does.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Setting the fields to null lets the fragment's listener callbacks detect that the views are
    // gone.
    target.downloadProgressBar = null;
    target.percent = null;
    target.mContent = null;
    target.mCover = null;
    target.progressSection = null;
    target.retrySection = null;
    target.retryBtn = null;
    target.retryText = null;
    target.retryProgress = null;
    target.errorLabel = null;

    cancelView.setOnClickListener(null);
    cancelView = null;
  }
}
