/*
 * Provides one shared Ion bitmap transform that paints the source image into a circle on a new
 * transparent square bitmap whose side is the source's shorter side.
 */
package com.valdedex.gameon.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.koushikdutta.ion.bitmap.Transform;

/**
 * Ion transform that cuts a bitmap to the largest circle it holds.
 */
public class RoundAvatarTransform implements Transform {
    private static final RoundAvatarTransform sInstance = new RoundAvatarTransform();

    public static Transform singleton() {
        return sInstance;
    }

    @Override
    public Bitmap transform(Bitmap b) {
        int size = Math.min(b.getWidth(), b.getHeight());
        // ARGB_8888 keeps an alpha channel, so the area outside the circle stays transparent.
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader maps the source from its top-left corner, with CLAMP repeating edge pixels
        // beyond it; for a 300x200 image the circle shows the area from x 0 to 200.
        paint.setShader(new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The centre and radius are both size/2, so the circle touches all four edges.
        new Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return out;
    }

    @Override
    public String key() {
        return "roundAvatar";
    }
}
