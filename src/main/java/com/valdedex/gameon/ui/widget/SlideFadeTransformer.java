/*
 * Cancels the pager's sliding so pages stay in place and cross-fade: fully opaque at position 0
 * and transparent from one page away.
 */
package com.valdedex.gameon.ui.widget;

import android.support.v4.view.ViewPager;
import android.view.View;

public class SlideFadeTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View view, float position) {
        view.setTranslationX(view.getWidth() * -1 * position);

        if(position < -1.0f) {
            view.setAlpha(0.0f);
        } else if(position <= 0.0f) {
            // At -0.25, alpha is 0.75.
            view.setAlpha(1.0f + position);
        } else if(position <= 1.0f) {
            view.setAlpha(1.0f - position);
        } else {
            view.setAlpha(0.0f);
        }
    }
}
