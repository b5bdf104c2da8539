/*
 * Connects the congratulations activity's annotated fields to views in the given source hierarchy,
 * and wires the go_to_lib_action view to goToLibrary through a debouncing listener. unbind clears
 * those fields and the click listener, and throws if it is called a second time.
 */
package com.belveren.drum.pad.machine.beat.activities;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belveren.drum.pad.machine.beat.R;

public class BeatSchoolCongratsActivity_ViewBinding implements Unbinder {
  private BeatSchoolCongratsActivity target;

  private View goToLibraryView;

  public BeatSchoolCongratsActivity_ViewBinding(final BeatSchoolCongratsActivity target,
      View source) {
    this.target = target;

    View view;
    // Each lookup throws, naming the field, if the view is missing or is of another type.
    target.mList = Utils.findRequiredViewAsType(source, R.id.list, "field 'mList'", RecyclerView.class);
    target.mProgress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'mProgress'", ProgressBar.class);
    target.mBtnNext = Utils.findRequiredViewAsType(source, R.id.bs_btn_next, "field 'mBtnNext'", Button.class);
    target.mLabel = Utils.findRequiredViewAsType(source, R.id.congratsText, "field 'mLabel'", AppCompatTextView.class);
    target.mRoot = Utils.findRequiredView(source, R.id.root, "field 'mRoot'");
    target.mListLabel = Utils.findRequiredView(source, R.id.listLabel, "field 'mListLabel'");
    view = Utils.findRequiredView(source, R.id.go_to_lib_action, "method 'goToLibrary'");
    goToLibraryView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.goToLibrary();
      }
    });
  }

  @Override
  public void unbind() {
    BeatSchoolCongratsActivity target = this.target;
    // Clearing target first makes a second unbind throw instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mList = null;
    target.mProgress = null;
    target.mBtnNext = null;
    target.mLabel = null;
    target.mRoot = null;
    target.mListLabel = null;

    goToLibraryView.setOnClickListener(null);
    goToLibraryView = null;
  }
}
