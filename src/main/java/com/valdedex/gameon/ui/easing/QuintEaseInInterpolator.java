/*
 * Maps animation progress through Penner's quintic ease-in with start 0, change 1 and duration 1,
 * giving the input to the fifth power; for example, 0.5 yields 0.03125.
 */
package com.valdedex.gameon.ui.easing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

import penner.easing.Quint;

/**
 * Uses {@link Quint#easeIn(float t, float b, float c, float d)}
 */
public class QuintEaseInInterpolator implements Interpolator {

    public QuintEaseInInterpolator() {
    }
    public QuintEaseInInterpolator(Context context, AttributeSet attrs) {
    }

    @Override
    public float getInterpolation(float input) {
        return Quint.easeIn(input, 0, 1, 1);
    }

}
