/*
 * Inflates the tooltip layout into this frame and sets its label from the given string resource
 * id.
 */
package com.belveren.drum.pad.machine.beat.ui.tooltip;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belveren.drum.pad.machine.beat.R;

public class TooltipView extends FrameLayout {

    public TooltipView(Context context, int textId) {
        super(context);
        inflate(context, R.layout.tooltip, this);

        TextView label = findViewById(R.id.label);
        label.setText(textId);
    }
}
