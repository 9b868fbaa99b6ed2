/*
 * A FrameLayout that lays itself out as a square whose side is the width it is offered. Its
 * content comes only from the huddle_square_placeholder layout that inflate loads without
 * attaching it to the parent.
 */
package com.valdedex.gameon.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valdedex.gameon.R;

public class HuddleSquarePlaceholder extends FrameLayout {

    private final String TAG = HuddleSquarePlaceholder.class.getSimpleName();

    /* === Constructors === */

    public HuddleSquarePlaceholder(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public HuddleSquarePlaceholder(final Context context) {
        this(context, null, 0);
    }

    public HuddleSquarePlaceholder(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public static HuddleSquarePlaceholder inflate(final Context context, final ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final HuddleSquarePlaceholder huddle = (HuddleSquarePlaceholder) inflater
                .inflate(R.layout.huddle_square_placeholder, parent, false);
        return huddle;
    }

    /* === Measurement === */

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The height spec is ignored: a width of 300 px yields a 300 x 300 view.
        final int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(parentWidth, parentWidth);

        // The layout params are set to match, and super receives the width spec for both axes, so
        // children are measured inside the square.
        getLayoutParams().width = parentWidth;
        getLayoutParams().height = parentWidth;

        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

}
