/*
 * Assigns FragmentStuff's mLabel from the stuff_label view, failing with the field name if the
 * view is missing or not a TextView, and sets it to null on unbind; a second unbind throws
 * IllegalStateException.
 */
package com.belveren.drum.pad.machine.beat.activities.fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belveren.drum.pad.machine.beat.R;

public class FragmentStuff_ViewBinding implements Unbinder {
  private FragmentStuff target;

  public FragmentStuff_ViewBinding(FragmentStuff target, View source) {
    this.target = target;

    target.mLabel = Utils.findRequiredViewAsType(source, R.id.stuff_label, "field 'mLabel'", TextView.class);
  }

  @Override
  public void unbind() {
    FragmentStuff target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLabel = null;
  }
}
