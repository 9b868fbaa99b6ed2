/*
 * Provides one shared Ion bitmap transform that returns the centred square of an image, with a
 * fixed key naming the transform to Ion.
 */
package com.valdedex.gameon.util;

import android.graphics.Bitmap;

import com.koushikdutta.ion.bitmap.Transform;

/**
 * Ion transform that crops the centre square of a bitmap.
 */
public class CropSquareTransform implements Transform {
    private static final CropSquareTransform sInstance = new CropSquareTransform();

    public static Transform singleton() {
        return sInstance;
    }

    @Override
    public Bitmap transform(Bitmap b) {
        int size = Math.min(b.getWidth(), b.getHeight());
        // For a 300x200 bitmap, size is 200 and the crop starts at x 50, y 0.
        return Bitmap.createBitmap(b, (b.getWidth() - size) / 2, (b.getHeight() - size) / 2, size, size);
    }

    @Override
    public String key() {
        return "cropSquare";
    }
}
