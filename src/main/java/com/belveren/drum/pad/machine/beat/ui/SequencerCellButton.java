/*
 * Toggle button whose checked state is not overwritten when the view hierarchy restores saved
 * state.
 */
package com.belveren.drum.pad.machine.beat.ui;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class SequencerCellButton extends ToggleButton {

    public SequencerCellButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public SequencerCellButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SequencerCellButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SequencerCellButton(Context context) {
        super(context);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The state held before the restore wins. A cell set to checked by code before the restore
        // stays checked even if the saved state said unchecked.
        boolean checked = this.isChecked();
        super.onRestoreInstanceState(state);
        this.setChecked(checked);
    }
}
