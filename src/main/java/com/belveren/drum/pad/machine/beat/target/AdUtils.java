package com.belveren.drum.pad.machine.beat.target;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;

/**
 * Layout helpers of the native-ad views: view ids, dp to px, debug ids and pressed-state
 * backgrounds.
 */
public final class AdUtils {

    private final Context context;

    private AdUtils(Context context) {
        this.context = context;
    }

    public static AdUtils get(Context context) {
        return new AdUtils(context);
    }

    public static int generateViewId() {
        return View.generateViewId();
    }

    public int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Names a view for UI tests and debugging (its content description).
     */
    public static void setDebugId(View view, String debugId) {
        if (view != null) {
            view.setContentDescription(debugId);
        }
    }

    public static void setStateBackground(View view, int color, int pressedColor) {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        background.addState(new int[]{}, new ColorDrawable(color));
        view.setBackground(background);
    }
}
