// Stand-in for android-gif-drawable (pl.droidsonroids.gif), whose native decoder does not load on a JVM.
// It shows the GIF's first frame as a still. The frame count and frame delays are read from the GIF's
// blocks, so a started animation takes the GIF's own time per loop and tells its listeners at each end.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GifDrawable extends Drawable implements Animatable {

    private static final int DEFAULT_FRAME_DELAY_MS = 100;

    private final Bitmap still;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AnimationListener> listeners = new CopyOnWriteArrayList<>();
    private int frameCount;
    private long loopDurationMs;
    private int loopCount;
    private int loopsDone;
    private boolean running;

    private final Runnable loopEnd = new Runnable() {
        @Override
        public void run() {
            int loop = loopsDone++;
            if (loopCount != 0 && loopsDone >= loopCount) {
                running = false;
            } else {
                handler.postDelayed(this, loopDurationMs);
            }
            for (AnimationListener listener : listeners) {
                listener.onAnimationCompleted(loop);
            }
        }
    };

    /** Throws IOException when the bytes are not a GIF with at least one frame. */
    public GifDrawable(byte[] bytes) throws IOException {
        readBlocks(bytes);
        still = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (still == null) {
            throw new IOException("GIF cannot be decoded");
        }
    }

    /** Walks the GIF's blocks, counting image frames and adding up their delays. */
    private void readBlocks(byte[] b) throws IOException {
        try {
            if (b.length < 13 || b[0] != 'G' || b[1] != 'I' || b[2] != 'F') {
                throw new IOException("Not a GIF");
            }
            int p = 13 + colorTableSize(b[10]);
            int frameDelay = DEFAULT_FRAME_DELAY_MS;
            while (b[p] != 0x3B) {
                if (b[p] == 0x21) {
                    // A graphic control extension gives the next frame's delay in 1/100 s.
                    if ((b[p + 1] & 0xFF) == 0xF9) {
                        int delay = ((b[p + 4] & 0xFF) | (b[p + 5] & 0xFF) << 8) * 10;
                        frameDelay = delay > 0 ? delay : DEFAULT_FRAME_DELAY_MS;
                    }
                    p = skipSubBlocks(b, p + 2);
                } else if (b[p] == 0x2C) {
                    frameCount++;
                    loopDurationMs += frameDelay;
                    frameDelay = DEFAULT_FRAME_DELAY_MS;
                    p = skipSubBlocks(b, p + 10 + colorTableSize(b[p + 9]) + 1);
                } else {
                    throw new IOException("Bad GIF block " + b[p]);
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IOException("Truncated GIF", e);
        }
        if (frameCount == 0) {
            throw new IOException("GIF has no frames");
        }
    }

    private static int colorTableSize(byte packed) {
        return (packed & 0x80) != 0 ? 3 << ((packed & 7) + 1) : 0;
    }

    private static int skipSubBlocks(byte[] b, int p) {
        while (b[p] != 0) {
            p += (b[p] & 0xFF) + 1;
        }
        return p + 1;
    }

    public int getNumberOfFrames() {
        return frameCount;
    }

    /** The still, whichever frame is asked for. */
    public Bitmap seekToFrameAndGet(int frameIndex) {
        return still;
    }

    /** Loops to play before stopping; 0 plays forever. */
    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public void addAnimationListener(AnimationListener listener) {
        listeners.add(listener);
    }

    public boolean removeAnimationListener(AnimationListener listener) {
        return listeners.remove(listener);
    }

    @Override
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loopEnd, loopDurationMs);
        }
    }

    @Override
    public void stop() {
        running = false;
        handler.removeCallbacks(loopEnd);
    }

    /** Back to the first loop. */
    public void reset() {
        loopsDone = 0;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public int getIntrinsicWidth() {
        return still.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return still.getHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(still, null, getBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
