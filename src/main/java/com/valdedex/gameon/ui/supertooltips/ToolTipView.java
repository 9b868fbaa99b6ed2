/*
 * The constructor sets up the paint, padding and content view. The padding leaves a pointer-sized
 * strip at both top and bottom, because which side gets the pointer is known only after
 * ToolTipRelativeLayout calls pointTo. onDraw paints the rounded body between those strips and a
 * triangle into one of them. A click dismisses the tip once, and mDismissed guards the taps that
 * arrive during a fade.
 */
package com.valdedex.gameon.ui.supertooltips;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A coloured bubble holding a tooltip's content, with a pointer towards its anchor. A tap (or
 * performClick) removes it, fading when the tip asks for it, and tells the listener.
 */
public class ToolTipView extends FrameLayout {

    public interface OnToolTipViewClickedListener {
        void onToolTipViewClicked(ToolTipView toolTipView);
    }

    private final ToolTip mToolTip;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mPointerSize;
    private final float mRadius;
    private float mPointerX;
    private boolean mPointerUp = true;
    private boolean mDismissed;
    private OnToolTipViewClickedListener mListener;

    ToolTipView(Context context, ToolTip toolTip) {
        super(context);
        mToolTip = toolTip;
        // Without this, a FrameLayout skips onDraw and the bubble would not be painted.
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        // Sizes are in dp: at density 2, the pointer is 20 px, the radius 12 px and the padding 16
        // px.
        mPointerSize = Math.round(10 * density);
        mRadius = 6 * density;
        int pad = Math.round(8 * density);
        mPaint.setColor(toolTip.color);
        if (toolTip.shadow) {
            // A blurred shadow needs software drawing.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            mPaint.setShadowLayer(3 * density, 0, density, 0x66000000);
        }
        setPadding(pad, pad + mPointerSize, pad, pad + mPointerSize);
        // addView throws if the content view already has a parent, so each ToolTip's view can back
        // only one tip.
        addView(toolTip.contentView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(v -> dismiss());
    }

    public void setOnToolTipViewClickedListener(OnToolTipViewClickedListener listener) {
        mListener = listener;
    }

    /** x is the anchor's centre in this view; up puts the pointer on top (the tip is below). */
    void pointTo(float x, boolean up) {
        mPointerX = x;
        mPointerUp = up;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = mPointerSize / 2f;
        // The body leaves the top and bottom strips free for the pointer and is inset by half a
        // pointer size on each side.
        canvas.drawRoundRect(new RectF(inset, mPointerSize, getWidth() - inset, getHeight() - mPointerSize), mRadius, mRadius, mPaint);
        if (mToolTip.pointer) {
            // Keeps the triangle's base clear of the rounded corners. At density 2, an anchor x of
            // 5 is moved to 20 + 12 = 32.
            float x = Math.max(mPointerSize + mRadius, Math.min(mPointerX, getWidth() - mPointerSize - mRadius));
            float tipY = mPointerUp ? 0 : getHeight();
            // The base sits one pixel inside the body, so the triangle overlaps it and no gap
            // shows between them.
            float baseY = mPointerUp ? mPointerSize + 1 : getHeight() - mPointerSize - 1;
            Path path = new Path();
            path.moveTo(x - mPointerSize, baseY);
            path.lineTo(x, tipY);
            path.lineTo(x + mPointerSize, baseY);
            path.close();
            canvas.drawPath(path, mPaint);
        }
    }

    private void dismiss() {
        if (mDismissed) {
            return;
        }
        mDismissed = true;
        if (mToolTip.animationType == ToolTip.AnimationType.FADE) {
            // The view is removed only when the fade ends, but the listener below is told at once.
            animate().alpha(0f).withEndAction(this::remove);
        } else {
            remove();
        }
        if (mListener != null) {
            mListener.onToolTipViewClicked(this);
        }
    }

    private void remove() {
        // Checks the parent because the view may already be gone from the layout when removal
        // runs.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
