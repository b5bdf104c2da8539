/*
 * Fades a view in or out, switching between the two on each run for the same view.
 * captureStartValues toggles a marker tag under R.id.fade_transition and records whether this run
 * is an enter. createAnimator reads that flag and picks either alpha 0 to 1 with the decelerate
 * interpolator or alpha 1 to 0 with the accelerate one.
 */
package com.belveren.drum.pad.machine.beat.transition;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.belveren.drum.pad.machine.beat.R;

public class FadeTransition
        extends Transition {
    /**
     * Set only by the three-argument constructor; they otherwise default to 0, which makes them
     * equal.
     */
    private float startAlpha;
    private float endAlpha;

    /**
     * Both defaults use factor 4; a non-null interpolator passed to the three-argument constructor
     * replaces both, and null keeps these.
     */
    private TimeInterpolator accelerateInterpolator = new AccelerateInterpolator(4f);
    private TimeInterpolator decelerateInterpolator = new DecelerateInterpolator(4f);


    public FadeTransition() {
    }

    public FadeTransition(float startAlpha, float endAlpha, TimeInterpolator interpolator) {
        super();
        this.startAlpha = startAlpha;
        this.endAlpha = endAlpha;
        if (interpolator != null) {
            this.accelerateInterpolator = interpolator;
            this.decelerateInterpolator = interpolator;
        }
    }

    public FadeTransition(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stores the background, the alpha and, for TextViews only, the current text colour; runs for
     * both the start and the end capture.
     */
    private void captureValues(TransitionValues transitionValues) {
        View view = transitionValues.view;
        transitionValues.values.put("drumpadmachine:fadeTransition:background", view.getBackground());
        transitionValues.values.put("drumpadmachine:fadeTransition:alpha", view.getAlpha());
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            transitionValues.values.put("drumpadmachine:fadeTransition:textColor", tv.getCurrentTextColor());
        }
    }

    @Override
    public void captureStartValues(TransitionValues startValues) {
        // No tag means enter: the tag is set so the next run for this view is an exit, and that
        // exit clears the tag again.
        if (startValues.view.getTag(R.id.fade_transition) == null) {
            startValues.values.put("drumpadmachine:fadeTransition:enter", true);
            startValues.view.setTag(R.id.fade_transition, new Object());
        } else {
            startValues.values.put("drumpadmachine:fadeTransition:enter", false);
            startValues.view.setTag(R.id.fade_transition,  null);
        }
        captureValues(startValues);
    }

    @Override
    public void captureEndValues(TransitionValues endValues) {
        captureValues(endValues);
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        if (startValues == null || endValues == null) {
            return null;
        }
        // When the constructor's alpha pair differs, the view is set to the end alpha before the
        // animator is built; the animator below still uses its own 0/1 range.
        if (startAlpha != endAlpha) {
            endValues.view.setAlpha(endAlpha);
        }

        // This unboxing has no null check, but captureStartValues always stores this key.
        final boolean isEnter = (Boolean) startValues.values.get("drumpadmachine:fadeTransition:enter");
        // These locals shadow the fields, which count only for the setAlpha call above.
        float startAlpha = isEnter ? 0f : 1f;
        float endAlpha = isEnter ? 1f : 0f;

        ObjectAnimator animator = ObjectAnimator.ofFloat(endValues.view, View.ALPHA, startAlpha, endAlpha);

        animator.setInterpolator(isEnter ? decelerateInterpolator : accelerateInterpolator);
        return animator;
    }
}
