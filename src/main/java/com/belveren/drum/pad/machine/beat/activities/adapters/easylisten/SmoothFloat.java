/*
 * Moves a float toward a target by a fixed step on each step() call, landing exactly on the target
 * and then marking itself finished. The constructor leaves target at 0, so stepping before
 * setTarget moves current toward 0. Example: current 0, target 10, speed 4 steps through 4, 8,
 * then 10 and finishes.
 */
package com.belveren.drum.pad.machine.beat.activities.adapters.easylisten;

///Float value that imitates animation on values change with custom animation speed (step).
public class SmoothFloat {

    private int speed;
    private float current;
    private float target;
    private boolean finished;

    public SmoothFloat(int speed, float current) {
        this.speed = speed;
        this.current = current;
        this.finished = false;
    }

    public void setTarget(float target) {
        this.target = target;
        finished = false;
    }

    /**
     * The target is kept, so setFinished(false) afterwards resumes stepping toward it.
     */
    public void jumpTo(float value) {
        current = value;
        finished = true;
    }

    ///Performs animation step to change currect value.
    public void step() {
        if (finished) {
            return;
        }

        // A target equal to current falls into the else branch and finishes on the first step.
        if (target > current) {
            current += speed;
            if (current >= target) {
                current = target;
                finished = true;
            }
        } else {
            current -= speed;
            if (current <= target) {
                current = target;
                finished = true;
            }
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public float getCurrent() {
        return current;
    }
}
