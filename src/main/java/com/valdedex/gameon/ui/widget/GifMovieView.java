/*
 * Plays a GIF decoded into an android.graphics.Movie, scaled to fit the space it is measured into
 * and centred in its bounds. The movie comes from a raw resource (including through XML
 * attributes), an asset or a file, and the decode Observables set mMovie when subscribed. Each
 * onDraw advances mCurrentAnimationTime from the uptime clock relative to mMovieStart, draws that
 * frame and schedules the next one. This redraw loop stops while paused or not visible and is
 * restarted by the visibility callbacks. In one-shot mode it pauses once past the end and calls
 * the listener.
 */
package com.valdedex.gameon.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.valdedex.gameon.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;

public class GifMovieView extends View {
    private static final String TAG = GifMovieView.class.getSimpleName();
    /**
     * Cycle length in milliseconds used when the movie reports a duration of 0.
     */
    private static final int DEFAULT_MOVIE_DURATION = 1000;
    /**
     * Milliseconds subtracted from the duration to pick the frame held at the end of a one-shot
     * run.
     */
    private static final int FRAMEONE = 33;

    private Movie mMovie;
    /**
     * Called when a one-shot run passes its end.
     */
    private Action0 mListener;
    private int mMovieResourceId;
    /**
     * The uptime in milliseconds that counts as animation time 0. A value of 0 makes the next
     * update start the run at the current time.
     */
    private long mMovieStart;
    private int mCurrentAnimationTime = 0;

    private float mLeft;
    private float mTop;
    private float mScale;
    private int mMeasuredMovieWidth;
    private int mMeasuredMovieHeight;

    private volatile boolean mPaused = false;
    private volatile boolean mOneShot = false;
    /**
     * Gates invalidateView, so redraws stop while the view, its window or the screen is not
     * showing.
     */
    private boolean mVisible = true;

    public GifMovieView(Context context) {
        this(context, null);
    }

    public GifMovieView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private final Paint mPaint;

    public GifMovieView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setDither(true);
        setViewAttributes(context, attrs, defStyle);
    }

    @SuppressLint("NewApi")
    private void setViewAttributes(Context context, AttributeSet attrs, int defStyle) {
        // setLayerType exists from API 11, and on those versions the view draws in a software
        // layer.
        if (Build.VERSION.SDK_INT >= 11) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        TypedArray array = context.obtainStyledAttributes(
                attrs, R.styleable.GifMoviewView, defStyle,
                R.style.Widget_GifMoviewView);
        // Index 0 of the styleable is the movie resource and index 1 the initial paused flag. -1
        // means no resource, which leaves mMovie null until one is set in code.
        mMovieResourceId = array.getResourceId(0, -1);
        mPaused = array.getBoolean(1, false);
        array.recycle();
        if (mMovieResourceId != -1) {
            InputStream is = getResources().openRawResource(mMovieResourceId);
            mMovie = Movie.decodeStream(is);
            IOUtils.closeQuietly(is);
        }
    }

    public void setListener(Action0 stopListener) {
        mListener = stopListener;
    }

    /**
     * requestLayout makes onMeasure recompute the scale for the new movie's size.
     */
    public void setMovieResource(int movieResId) {
        this.mMovieResourceId = movieResId;
        InputStream is = getResources().openRawResource(mMovieResourceId);
        mMovie = Movie.decodeStream(is);
        IOUtils.closeQuietly(is);
        requestLayout();
    }

    /**
     * Returns the decoded movie, or null when the asset cannot be opened.
     */
    public Movie setMovieAsset(String path) {
        try {
            InputStream is = getContext().getAssets().open(path);
            mMovie = Movie.decodeStream(is);
            IOUtils.closeQuietly(is);
            requestLayout();
            return mMovie;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    // returns Observable that will emit one GIF Movie as an onNext call
    public Observable<Movie> getDecodeFileObs(String file) {
        // Nothing runs until subscription, and each subscription opens and decodes the file again
        // on the subscribing thread, overwriting mMovie. Unlike setMovie it does not request a
        // layout. closeQuietly runs on every outcome and accepts the null stream left when opening
        // fails.
        return Observable.create(subscriber -> {
            FileInputStream is = null;
            try {
                is = new FileInputStream(file);
                mMovie = Movie.decodeStream(is);
                if (mMovie != null) {
                    subscriber.onNext(mMovie);
                    subscriber.onCompleted();
                } else {
                    subscriber.onError(new Exception("Cannot decode GIF"));
                }
            } catch (IOException e) {
                subscriber.onError(e);
            }
            IOUtils.closeQuietly(is);
        });
    }

    // Returns Observable that will emit one GIF Movie as an onNext call.
    // mMovie is set to the result of the decode.
    // Decoding runs on the subscribing thread.
    public Observable<Movie> getDecodeAssetObs(String path) {
        return Observable.create(subscriber -> {
            try {
                InputStream is = getContext().getAssets().open(path);
                mMovie = Movie.decodeStream(is);
                IOUtils.closeQuietly(is);
                if (mMovie != null) {
                    subscriber.onNext(mMovie);
                    subscriber.onCompleted();
                } else {
                    subscriber.onError(new Exception("Cannot decode GIF"));
                }
            } catch (IOException e) {
                subscriber.onError(e);
            }
        });
    }

    public void setMovie(Movie movie) {
        this.mMovie = movie;
        requestLayout();
    }

    public Movie getMovie() {
        return mMovie;
    }

    /**
     * While the movie is not paused, the next onDraw replaces this value from the clock, so it
     * mainly positions a paused movie.
     */
    public void setMovieTime(int time) {
        mCurrentAnimationTime = time;
        invalidate();
    }

    /**
     * Sets whether or not the movie will animate only once.
     */
    public void setOneShot(boolean oneShot) {
        mOneShot = oneShot;
    }

    /**
     * The duration in milliseconds of the animation.
     */
    public int getDuration() {
        return mMovie.duration();
    }

    public void seekToEnd() {
        // Needs a movie to be set. The final frame appears on the next draw.
        mCurrentAnimationTime = mMovie.duration();
        invalidate();
    }

    public void setPaused(boolean paused) {
        this.mPaused = paused;
        if (!paused) {
            // Rebases the start so the elapsed time equals the held position. Paused at 400 and
            // resumed at uptime 10000, mMovieStart becomes 9600, and a draw at 10016 shows time
            // 416.
            mMovieStart = SystemClock.uptimeMillis() - mCurrentAnimationTime;
        }
        invalidate();
    }

    public boolean isPaused() {
        return this.mPaused;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMovie != null) {
            int movieWidth = mMovie.width();
            int movieHeight = mMovie.height();

            /*
             * calculate horizontal scale
             */
            float scaleH = 1f;
            int measureModeWidth = MeasureSpec.getMode(widthMeasureSpec);

            if (measureModeWidth != MeasureSpec.UNSPECIFIED) {
                int maximumWidth = MeasureSpec.getSize(widthMeasureSpec);
                scaleH = (float) movieWidth / (float) maximumWidth;
            }

            /*
             * calculate vertical scale
             */
            float scaleW = 1f;
            int measureModeHeight = MeasureSpec.getMode(heightMeasureSpec);

            if (measureModeHeight != MeasureSpec.UNSPECIFIED) {
                int maximumHeight = MeasureSpec.getSize(heightMeasureSpec);
                scaleW = (float) movieHeight / (float) maximumHeight;
            }

            /*
             * calculate overall scale
             */
            mScale = 1f / Math.max(scaleH, scaleW);

            mMeasuredMovieWidth = (int) (movieWidth * mScale);
            mMeasuredMovieHeight = (int) (movieHeight * mScale);
            setMeasuredDimension(mMeasuredMovieWidth, mMeasuredMovieHeight);
        } else {
            /*
             * No movie set, just set minimum available size.
             */
            setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        /*
         * Calculate left / top for drawing in center
         */
        mLeft = (getWidth() - mMeasuredMovieWidth) / 2f;
        mTop = (getHeight() - mMeasuredMovieHeight) / 2f;
        // Refreshes mVisible here so invalidateView follows the visibility in effect at layout.
        mVisible = getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMovie != null) {
            // Time advances only while running, but a paused movie still redraws its held frame.
            if (!mPaused) {
                updateAnimationTime();
            }
            drawMovieFrame(canvas);
        }
    }

    @SuppressLint("NewApi")
    private void invalidateView() {
        // postInvalidateOnAnimation, available from Jelly Bean, schedules the redraw for the next
        // display frame.
        if (mVisible) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                postInvalidateOnAnimation();
            } else {
                invalidate();
            }
        }
    }

    public void restart() {
        // Acts only on a paused movie. Zeroing mMovieStart makes the next update restart from
        // frame 0.
        if (mPaused == true) {
            mPaused = false;
            mMovieStart = 0;
            invalidateView();
        }


    }

    private void updateAnimationTime() {
        long now = SystemClock.uptimeMillis();
        // If the movie is ones being run, mMovieStart needs to be reset.
        if (mMovieStart == 0) {
            mMovieStart = now;
        }

        int dur = mMovie.duration();
        if (dur == 0) {
            dur = DEFAULT_MOVIE_DURATION;
        }

        // Elapsed time is wrapped into one cycle when looping. With a duration of 1000 and 2350 ms
        // elapsed, frame 350 is drawn.
        mCurrentAnimationTime = (int) ((now - mMovieStart));

        if (mCurrentAnimationTime > dur) {
            // A value exactly equal to dur does not count as past the end. For dur 1000 and 1010
            // elapsed, the movie pauses on frame 967 and the listener fires once, because being
            // paused stops further updates.
            if (mOneShot) {
                mPaused = true;
                // hold one frame before the end
                mCurrentAnimationTime = dur - FRAMEONE;
                if (mListener != null) {
                    mListener.call();
                }
            } else {
                mCurrentAnimationTime = mCurrentAnimationTime % dur;
            }
        }
        // The loop continues by requesting the next frame. Once paused, no further draws are
        // scheduled from here.
        if (!mPaused) {
            invalidateView();
        }
    }

    private void drawMovieFrame(Canvas canvas) {
        mMovie.setTime(mCurrentAnimationTime);

        // Offsets are divided by mScale because the canvas is scaled. mLeft 10 at scale 2 becomes
        // 5 movie units, which lands at 10 pixels. save and restore undo the scaling for anything
        // drawn afterwards.
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.scale(mScale, mScale);
        mMovie.draw(canvas, mLeft / mScale, mTop / mScale, mPaint);
        canvas.restore();
    }

    @SuppressLint("NewApi")
    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        // Turning the screen off stops the redraw loop, and turning it on restarts it through
        // invalidateView.
        mVisible = screenState == SCREEN_STATE_ON;
        invalidateView();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // visibility belongs to changedView, which may be this view or one of its ancestors.
        mVisible = visibility == View.VISIBLE;
        invalidateView();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // A hidden window also stops the loop, and showing it again restarts drawing.
        mVisible = visibility == View.VISIBLE;
        invalidateView();
    }
}
