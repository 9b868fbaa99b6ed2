package com.valdedex.gameon.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

/**
 * Progress bar that appears only after a delay and, once shown, stays at least a minimum time, so
 * short operations cause no flicker.
 */
public class DelaySmoothProgressBar extends SmoothProgressBar {

    private static final String TAG = DelaySmoothProgressBar.class.getSimpleName();
    private static final int MIN_SHOW_TIME = 750;
    private static final int MIN_DELAY = 500;
    private static final int SHOW_DURATION = 250;
    private static final int HIDE_DURATION = 500;

    private int mMinShowTime = MIN_SHOW_TIME;
    private int mMinDelay = MIN_DELAY;
    /**
     * -1 means not shown yet: either never shown, or a show is still pending.
     */
    private long mStartTime = -1;

    private boolean show;

    public DelaySmoothProgressBar(Context context) {
        this(context, null);
    }

    public DelaySmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!isInEditMode()) {
            // Drops pending show and hide runnables so none fires while the view is detached.
            removeCallbacks();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (!isInEditMode()) {
            removeCallbacks();
        }

    }

    public void setMinDelay(int minDelay) {
        mMinDelay = minDelay;
    }

    public void setMinShowTime(int minShowTime) {
        mMinShowTime = minShowTime;
    }

    private void removeCallbacks() {
        //Clear pending show and hide runnables
        removeCallbacks(mDelayedHide);
        removeCallbacks(mDelayedShow);
    }

    /**
     * Hides the progress view immediately, without animation and without
     * waiting for the minimum show time.
     */
    public void hideNow()
    {
        // Pending runnables are not cancelled here, so a queued show or hide can still run
        // afterwards.
        setAlpha(0.0f);
        setVisibility(View.GONE);
    }

    /**
     * Hide the progress view if it is visible. The progress view will not be
     * hidden until it has been shown for at least a minimum show time. If the
     * progress view was not yet visible, cancels showing the progress view.
     * Does not receive callback.
     */
    public void hide() {
        show = false;
        removeCallbacks();
        final long diff = System.currentTimeMillis() - mStartTime;

        // Example with the 750 ms minimum: shown 300 ms ago, the hide is posted 450 ms later. If
        // the show never ran, the fade starts at once.
        if (diff < mMinShowTime && mStartTime != -1) {
            postDelayed(mDelayedHide, mMinShowTime - diff);
        } else {
            animate().alpha(0.0f).setDuration(HIDE_DURATION).withEndAction(() -> setVisibility(GONE)).start();
        }
    }

    /**
     * Show the progress view after waiting for a minimum delay. If
     * during that time, hide() is called, the view is never made visible.
     * No callback is received once this completes.
     */
    public void show()
    {
        show  = true;
        // Reset so that a hide arriving before the delayed show runs fades out at once instead of
        // waiting.
        mStartTime = -1;
        removeCallbacks();
        postDelayed(mDelayedShow, mMinDelay);
    }

    private final Runnable mDelayedShow = () -> {
        // Skips the show if hide() was called between posting and running.
        if(show)
        {
            mStartTime = System.currentTimeMillis();
            setVisibility(View.VISIBLE);
            // Alpha starts at zero so the view fades in over 250 ms instead of appearing at full
            // opacity.
            setAlpha(0.0f);
            animate().alpha(1.0f).setDuration(SHOW_DURATION).start();
        }
    };

    private final Runnable mDelayedHide = () -> {
        mStartTime = -1;
        animate().alpha(0.0f).setDuration(HIDE_DURATION).withEndAction(() -> setVisibility(View.GONE)).start();
    };
}
