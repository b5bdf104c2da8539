/*
 * Shows a miniature grid of 12 pads with a label, marking which pads are selected in two banks, A
 * and B. Construction inflates the layout and collects pad views by index; updateSelection then
 * sets each pad's background and the label text from the two selection sets.
 */
package com.belveren.drum.pad.machine.beat.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belveren.drum.pad.machine.beat.R;
import com.belveren.drum.pad.machine.beat.utils.AppUtils;

import java.util.HashSet;
import java.util.Locale;

public class MiniPadsPanel extends FrameLayout {

  /**
   * Keys are pad indexes 0 to 11; an index whose view isn't in the layout has no entry.
   */
  SparseArray<View> padViews = new SparseArray<>(12);
  TextView label;

  public MiniPadsPanel(Context context) {
    super(context);
    initViews();
  }

  public MiniPadsPanel(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews();
  }

  public MiniPadsPanel(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews();
  }

  private void initViews() {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    inflater.inflate(R.layout.section_mini_pads, this, true);
    for (int i = 0; i < 12; i++) {
      // Ids come from the names spd0 to spd11 passed to AppUtils.getResourceId.
      View padView = findViewById(AppUtils.getResourceId(getContext(), String.format(Locale.US, "spd%d", i)));
      if (padView != null) {
        padViews.append(i, padView);
      }
    }

    label = (TextView) findViewById(R.id.label);
  }

  public void updateSelection(HashSet<Integer> selectedA, HashSet<Integer> selectedB) {

    for (int i = 0; i < padViews.size(); i++) {
      int padNum = padViews.keyAt(i);
      boolean selA = selectedA.contains(padNum);
      // Bank B numbers pads from 12, so pad 3 counts as selected in B when selectedB holds 15.
      boolean selB = selectedB.contains(padNum + 12);
      // Selected in both banks gets its own drawable; selected in one bank only gets the shared
      // selected drawable.
      if (selA && selB) {
        padViews.get(padNum).setBackgroundResource(R.drawable.small_pads_bg_selected_tw);
      } else if (selA || selB) {
        padViews.get(padNum).setBackgroundResource(R.drawable.small_pads_bg_selected);
      } else {
        padViews.get(padNum).setBackgroundResource(R.drawable.small_pads_bg_normal);
      }
    }

    if (label != null) {
      if (selectedA.size() > 0 && selectedB.size() > 0) {
        label.setText("A/B");
      } else if (selectedB.size() > 0) {
        label.setText("B");
      } else {
        // Also shown when both sets are empty.
        label.setText("A");
      }
    }
  }
}
