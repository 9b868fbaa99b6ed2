package com.valdedex.gameon.ui.easing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

import penner.easing.Cubic;

/**
 * Uses {@link Cubic#easeOut(float t, float b, float c, float d)} as equation
 */
public class CubicEaseOutInterpolator implements Interpolator {

    public CubicEaseOutInterpolator() {
    }
    /**
     * Both arguments are ignored, since the curve has no settings.
     */
    public CubicEaseOutInterpolator(Context context, AttributeSet attrs) {
    }

    @Override
    public float getInterpolation(float input) {
        // Start 0, change 1 and duration 1 give (t-1)³+1, so 0.5 gives 1 - 0.125 = 0.875.
        return Cubic.easeOut(input, 0, 1, 1);
    }

}
