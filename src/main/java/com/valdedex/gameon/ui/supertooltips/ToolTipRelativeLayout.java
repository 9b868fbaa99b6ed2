/*
 * showToolTipForView adds a ToolTipView at zero alpha and waits for its first pre-draw, when it
 * has been measured. A one-shot listener then runs place, which turns the screen positions of this
 * layout and the anchor into coordinates within this layout. The listener then sets the tip's
 * position and pointer, and fades it in or shows it at once.
 */
package com.valdedex.gameon.ui.supertooltips;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

/**
 * Layer over a screen on which tooltips are shown next to the views they explain.
 */
public class ToolTipRelativeLayout extends RelativeLayout {

    public ToolTipRelativeLayout(Context context) {
        super(context);
    }

    public ToolTipRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolTipRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Adds a tooltip below the anchor (above it when there is no room below), centred on it as
     * far as this layout allows.
     */
    public ToolTipView showToolTipForView(ToolTip toolTip, View anchor) {
        ToolTipView view = new ToolTipView(getContext(), toolTip);
        // Hidden until placed, so it never shows at the layout's top-left corner.
        view.setAlpha(0f);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing the listener first makes placement run only once, so later redraws do
                // not move the tip.
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                place(view, anchor);
                if (toolTip.animationType == ToolTip.AnimationType.FADE) {
                    view.animate().alpha(1f);
                } else {
                    view.setAlpha(1f);
                }
                return true;
            }
        });
        return view;
    }

    private void place(ToolTipView view, View anchor) {
        int[] mine = new int[2];
        int[] its = new int[2];
        getLocationOnScreen(mine);
        anchor.getLocationOnScreen(its);
        float anchorX = its[0] - mine[0] + anchor.getWidth() / 2f;
        // Subtracting this layout's own screen location turns the anchor's screen position into
        // this layout's coordinates.
        int anchorTop = its[1] - mine[1];
        // For example, in a layout 1000 high with an anchor top of 800 and height 100, a tip 150
        // high needs 1050 and so goes above, at y 650.
        boolean below = anchorTop + anchor.getHeight() + view.getHeight() <= getHeight();
        // With a layout width of 720, a tip width of 300 and anchorX 100, the centred x of -50
        // clamps to 0. A tip wider than the layout also ends up at 0.
        float x = Math.max(0, Math.min(anchorX - view.getWidth() / 2f, getWidth() - view.getWidth()));
        view.setX(x);
        view.setY(below ? anchorTop + anchor.getHeight() : anchorTop - view.getHeight());
        // The pointer position is relative to the tip: in the example above it is 100 - 0 = 100.
        view.pointTo(anchorX - x, below);
    }
}
