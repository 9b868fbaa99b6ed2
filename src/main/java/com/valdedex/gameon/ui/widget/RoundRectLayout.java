/*
 * Clips everything its children draw to a rounded rectangle. init sets the corner radius from a
 * fixed value scaled by the application's getDP factor, unless the first styled attribute
 * overrides it. dispatchDraw rebuilds the clip path from the clip bounds on each draw. With all
 * four corners rounded it uses a plain rounded rectangle; otherwise setCornerPath traces the
 * outline corner by corner, with square corners where setRoundedCorners turned rounding off.
 */
package com.valdedex.gameon.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.R;

public class RoundRectLayout extends RelativeLayout {

    private static final float CORNER_RADIUS = 25.0f;

    private final Path clipPath = new Path();
    private final Rect rect = new Rect();
    private final RectF rectF = new RectF();

    private float radius = CORNER_RADIUS;

    private boolean bubble = true;
    private boolean roundTopLeft = true;
    private boolean roundTopRight = true;
    private boolean roundBotLeft = true;
    private boolean roundBotRight = true;

    public RoundRectLayout(final Context context) {
        super(context);
        init(context, null, 0);
    }

    public RoundRectLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public RoundRectLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(final Context context, final AttributeSet attrs, final int defStyle) {
        // In the layout editor the radius stays at the raw, unscaled value.
        if (!isInEditMode()) {
            radius = GameOnApplication.getInstance().getDP() * CORNER_RADIUS;

            // Load attributes
            final TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.RoundRectLayout, 0, 0);

            if (a != null) {
                // Index 0 of the styleable is read as a dimension, keeping the scaled default when
                // the attribute is absent.
                radius = a.getDimension(0, radius);

                a.recycle();
            }
        }
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        // The path is reset on each draw so it never accumulates shapes from earlier frames.
        clipPath.rewind();
        canvas.getClipBounds(rect);
        rectF.set(rect.left, rect.top, rect.right, rect.bottom);
        if(bubble){
            clipPath.addRoundRect(rectF, radius, radius, Path.Direction.CW);
            clipPath.close();
        } else {
            setCornerPath();
        }
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
    }

    /**
     * Starts on the right edge one radius below the top and runs counter-clockwise on screen. Each
     * corner is a quadratic curve whose control point is the corner itself, or two straight legs
     * meeting at it. Example: a 100 x 60 rect with radius 10 has straight runs of 80 across and 40
     * down.
     */
    private void setCornerPath() {
        clipPath.rewind();

        float width = rectF.right - rectF.left;
        float height = rectF.bottom - rectF.top;

        float widthMinusCorners = width - (2 * radius);

        float heightMinusCorners = height - (2 * radius);

        clipPath.moveTo(rectF.right, rectF.top + radius);
        if (roundTopRight) {
            clipPath.rQuadTo(0, -radius, -radius, -radius);
        } else {
            clipPath.rLineTo(0, -radius);
            clipPath.rLineTo(-radius, 0);
        }
        clipPath.rLineTo(-widthMinusCorners, 0);
        if (roundTopLeft) {
            clipPath.rQuadTo(-radius, 0, -radius, radius);
        } else {
            clipPath.rLineTo(-radius, 0);
            clipPath.rLineTo(0, radius);
        }
        clipPath.rLineTo(0, heightMinusCorners);

        if (roundBotLeft) {
            clipPath.rQuadTo(0, radius, radius, radius);
        } else {
            clipPath.rLineTo(0, radius);
            clipPath.rLineTo(radius, 0);
        }

        clipPath.rLineTo(widthMinusCorners, 0);
        if (roundBotRight) {
            clipPath.rQuadTo(radius, 0, radius, -radius);
        } else {
            clipPath.rLineTo(radius, 0);
            clipPath.rLineTo(0, -radius);
        }

        clipPath.close();
    }

    /**
     * Only the flags change here; dispatchDraw reads them, so the new shape shows on the next
     * draw. The rounded-rectangle shortcut is kept only when all four flags are true.
     */
    public void setRoundedCorners(boolean topLeft, boolean topRight, boolean botLeft, boolean botRight) {
        roundTopLeft = topLeft;
        roundBotLeft = botLeft;
        roundTopRight = topRight;
        roundBotRight = botRight;
        if (topLeft && topRight && botLeft && botRight) {
            bubble = true;
        } else {
            bubble = false;
        }
    }
}
