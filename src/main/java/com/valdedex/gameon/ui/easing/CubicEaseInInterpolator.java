/*
 * Maps animation progress through Penner's cubic ease-in with start 0, change 1 and duration 1, so
 * the output is the input cubed; for example, 0.5 yields 0.125.
 */
package com.valdedex.gameon.ui.easing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

import penner.easing.Cubic;

/**
 * Uses {@link penner.easing.Cubic#easeIn(float t, float b, float c, float d)}
 */
public class CubicEaseInInterpolator implements Interpolator {

    public CubicEaseInInterpolator() {
    }
    public CubicEaseInInterpolator(Context context, AttributeSet attrs) {
    }

    @Override
    public float getInterpolation(float input) {
        return Cubic.easeIn(input, 0, 1, 1);
    }

}
