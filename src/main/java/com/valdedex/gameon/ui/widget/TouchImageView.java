/*
 * Drives the ImageView through one Matrix. fitImage resets it to a centred fit on each new
 * drawable or size change. Pinch and double tap go through zoomBy, which scales about the gesture
 * point, and drags translate the matrix while zoomed. Every change except the fit then passes
 * through applyMatrix, which moves the image back so it covers the view or sits centred on an axis
 * where it is smaller. mZoom tracks the zoom relative to the fitted size and stays between 1 and
 * MAX_ZOOM.
 */
package com.valdedex.gameon.ui.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its image and lets the user zoom it (pinch, or double tap between 1x and
 * 2x) and pan the zoomed image; the image never leaves the view while zoomed.
 */
public class TouchImageView extends ImageView {

    /**
     * Upper bound for mZoom, relative to the fitted image.
     */
    private static final float MAX_ZOOM = 4f;

    private final Matrix mMatrix = new Matrix();
    /**
     * 1 means the image is exactly fitted by fitImage.
     */
    private float mZoom = 1f;
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only in MATRIX mode does setImageMatrix take effect.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // At zoom 1 the image is fitted and applyMatrix would centre it again, so drags
                // are ignored.
                if (mZoom > 1f) {
                    mMatrix.postTranslate(-dx, -dy);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // When zoomed, 1/mZoom returns to 1 (3x gives a factor of 1/3); at 1x the factor
                // is 2.
                zoomBy(mZoom > 1f ? 1f / mZoom : 2f, e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // Always returns true so the detectors receive the rest of each gesture.
        super.onTouchEvent(event);
        return true;
    }

    /** Centres the whole image in the view at zoom 1. */
    private void fitImage() {
        Drawable d = getDrawable();
        // The detectors are null while the ImageView constructor sets its first drawable.
        if (d == null || mGestureDetector == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) {
            return;
        }
        mMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        mZoom = 1f;
        setImageMatrix(mMatrix);
    }

    private void zoomBy(float factor, float x, float y) {
        // Example: mZoom 3 and factor 2 give 6, clamped to 4, so postScale uses 4/3 about the
        // focus point.
        float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * factor));
        mMatrix.postScale(zoom / mZoom, zoom / mZoom, x, y);
        mZoom = zoom;
        applyMatrix();
    }

    /** Keeps the image over the view, or centred along an axis where it is smaller. */
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mMatrix.mapRect(r);
        // Maps the image bounds into view space first, then adds the correction found for each
        // axis.
        mMatrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
        setImageMatrix(mMatrix);
    }

    /**
     * Smaller than size: centre it (span 0..60 in 100 gives 20). Larger: pull back a gap, start 10
     * gives -10, end 50 of 100 gives 50, otherwise 0.
     */
    private static float shift(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        return start > 0 ? -start : (end < size ? size - end : 0);
    }
}
