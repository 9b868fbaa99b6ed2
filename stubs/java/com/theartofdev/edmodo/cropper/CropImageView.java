// Stand-in for the edmodo Android Image Cropper (com.theartofdev.edmodo.cropper): shows an image with its
// crop window outlined and crops it. The window is the largest one of the set aspect ratio, centred.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;

public class CropImageView extends ImageView {

    public enum CropShape { RECTANGLE, OVAL }

    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private CropShape cropShape = CropShape.RECTANGLE;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private boolean fixedAspectRatio;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        outline.setColor(Color.WHITE);
    }

    public void setCropShape(CropShape cropShape) {
        this.cropShape = cropShape;
        invalidate();
    }

    /**
     * The real view also turns the fixed aspect ratio on here, while this stub leaves
     * fixedAspectRatio as it is.
     */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        invalidate();
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
        invalidate();
    }

    /** Loads the image; throws IllegalArgumentException when it can't be read or decoded. */
    public void setImageUri(Uri uri) {
        Bitmap decoded;
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            // Decodes the full image with no EXIF rotation or downsampling, whereas the real
            // cropper rotates by EXIF and samples large images down.
            decoded = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read " + uri, e);
        }
        if (decoded == null) {
            throw new IllegalArgumentException("Not an image: " + uri);
        }
        bitmap = decoded;
        setImageBitmap(decoded);
    }

    /** The part of the image inside the crop window, or null when no image is loaded. */
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        Rect crop = cropRect();
        return Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
    }

    private Rect cropRect() {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Without a fixed ratio the window is the whole image, whereas the real view starts it
        // inset from the edges by a padding ratio and lets the user drag and resize it.
        if (fixedAspectRatio) {
            float scale = Math.min((float) width / aspectRatioX, (float) height / aspectRatioY);
            width = Math.max(1, Math.round(aspectRatioX * scale));
            height = Math.max(1, Math.round(aspectRatioY * scale));
        }
        int left = (bitmap.getWidth() - width) / 2;
        int top = (bitmap.getHeight() - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null && getDrawable() != null) {
            // Bitmap pixels to drawable units (the drawable is density-scaled), then to the view.
            float scale = (float) getDrawable().getIntrinsicWidth() / bitmap.getWidth();
            Matrix toView = new Matrix(getImageMatrix());
            toView.preScale(scale, scale);
            RectF window = new RectF(cropRect());
            toView.mapRect(window);
            window.offset(getPaddingLeft(), getPaddingTop());
            if (cropShape == CropShape.OVAL) {
                canvas.drawOval(window, outline);
            } else {
                canvas.drawRect(window, outline);
            }
        }
    }
}
