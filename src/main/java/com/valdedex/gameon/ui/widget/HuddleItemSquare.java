/*
 * A square huddle cell that measures itself with its width as both sides, so in a grid each cell's
 * height tracks the column width. inflate builds it from the square layout without attaching it to
 * the parent.
 */
package com.valdedex.gameon.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdedex.gameon.R;

public class HuddleItemSquare extends BaseHuddleItem {
    private final String TAG = HuddleItemSquare.class.getSimpleName();

    /* === Constructors === */

    public HuddleItemSquare(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public HuddleItemSquare(final Context context) {
        this(context, null, 0);
    }

    public HuddleItemSquare(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public static HuddleItemSquare inflate(final Context context, final ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final HuddleItemSquare huddle = (HuddleItemSquare) inflater
                .inflate(R.layout.huddle_item_square, parent, false);
        return huddle;
    }

    /* === Measurement === */

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Only the width spec's size is used: a width of 320 px gives a 320 x 320 view.
        final int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(parentWidth, parentWidth);

        // The layout params are rewritten to the same size, and the width spec is passed to super
        // for both axes so the children are measured against the square.
        getLayoutParams().width = parentWidth;
        getLayoutParams().height = parentWidth;

        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

}
