/*
 * Maps animation progress through Penner's quintic ease-out with start 0, change 1 and duration 1,
 * giving (input − 1)^5 + 1; for example, 0.5 yields 0.96875, so motion is fast early and then
 * settles.
 */
package com.valdedex.gameon.ui.easing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

import penner.easing.Quint;

/**
 * Return the value for {@link penner.easing.Quint#easeOut(float, float, float, float)}
 */
public class QuintEaseOutInterpolator implements Interpolator {

    public QuintEaseOutInterpolator() {
    }
    public QuintEaseOutInterpolator(Context context, AttributeSet attrs) {
    }

    @Override
    public float getInterpolation(float input) {
        return Quint.easeOut(input, 0, 1, 1);
    }

}
