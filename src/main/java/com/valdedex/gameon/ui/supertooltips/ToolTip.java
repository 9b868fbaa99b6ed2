/*
 * Collects a tooltip's options, which ToolTipView and ToolTipRelativeLayout read straight from its
 * package-private fields. Each with method sets one option and returns this, so calls chain.
 */
package com.valdedex.gameon.ui.supertooltips;

import android.view.View;

/**
 * What a tooltip shows and how: its content view, bubble colour, shadow, pointer and animation.
 */
public class ToolTip {

    public enum AnimationType { FADE }

    View contentView;
    int color;
    boolean shadow;
    /**
     * The pointer shows unless withoutPointer is called. color defaults to 0, which is
     * transparent, and a null animationType shows the tip without a fade.
     */
    boolean pointer = true;
    AnimationType animationType;

    public ToolTip withContentView(View view) {
        contentView = view;
        return this;
    }

    public ToolTip withColor(int color) {
        this.color = color;
        return this;
    }

    public ToolTip withShadow() {
        shadow = true;
        return this;
    }

    public ToolTip withAnimationType(AnimationType type) {
        animationType = type;
        return this;
    }

    public ToolTip withoutPointer() {
        pointer = false;
        return this;
    }
}
