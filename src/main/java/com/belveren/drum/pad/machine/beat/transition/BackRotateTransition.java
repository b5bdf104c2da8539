/*
 * Animates an AppCompatImageView's rotation between 0 and -180 degrees, reversing direction on
 * each run of the transition for the same view. captureStartValues reads and toggles a marker tag
 * stored on the view under R.id.back_rotation_transition. captureEndValues reads that tag after
 * the toggle, so the start capture must run before the end capture. createAnimator turns the two
 * captured angles into a ValueAnimator whose update listener sets the rotation on each frame.
 */
package com.belveren.drum.pad.machine.beat.transition;

import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import com.belveren.drum.pad.machine.beat.R;

public class BackRotateTransition extends Transition {
    private final static String[] propertyNames = {"drumpadmachine:backRotateTransition:rotation"};

    public BackRotateTransition() {
    }

    public BackRotateTransition(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void captureStartValues(TransitionValues transitionValues) {
        // First run, with no tag: the start is 180 and the tag is set, so the end capture finds
        // the tag and records 0. The next run finds the tag, records 0 and clears it, so the end
        // capture records 180.
        if (transitionValues.view.getTag(R.id.back_rotation_transition) == null) {
            transitionValues.values.put(propertyNames[0], 180f);
            transitionValues.view.setTag(R.id.back_rotation_transition, new Object());
        } else {
            transitionValues.values.put(propertyNames[0], 0f);
            transitionValues.view.setTag(R.id.back_rotation_transition, null);
        }
    }


    @Override
    public void captureEndValues(TransitionValues transitionValues) {
        if (transitionValues.view.getTag(R.id.back_rotation_transition) == null) {
            transitionValues.values.put(propertyNames[0], 180f);
        } else {
            transitionValues.values.put(propertyNames[0], 0f);
        }
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        if (startValues == null || endValues == null) return null;

        final Float startAngle = (Float) startValues.values.get(propertyNames[0]);
        final Float endAngle = (Float) endValues.values.get(propertyNames[0]);
        final View view = endValues.view;

        // Views of any other type get no animator, so only image views rotate.
        if (!(view instanceof AppCompatImageView)) return null;
        final AppCompatImageView imageView = (AppCompatImageView) view;
        if (startAngle == null || endAngle == null || imageView == null) {
            return null;
        }
        final FloatEvaluator floatEvaluator = new FloatEvaluator();
        // Animates a 0..1 fraction rather than the angle itself; applyRotation maps each fraction
        // onto the captured angles.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
        valueAnimator.addUpdateListener(animation -> applyRotation(floatEvaluator, startAngle, endAngle, imageView, animation));
        return valueAnimator;
    }

    private static void applyRotation(FloatEvaluator floatEvaluator, Float startAngle, Float endAngle, AppCompatImageView imageView, ValueAnimator animation) {
        final float rotation = floatEvaluator.evaluate(animation.getAnimatedFraction(), startAngle, endAngle);
        // The angle is negated, so 180 to 0 shows as -180 to 0. At fraction 0.25 the evaluator
        // gives 135, and the view is set to -135.
        imageView.setRotation(rotation * -1);
    }
}
