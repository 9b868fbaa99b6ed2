package com.valdedex.gameon.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * ViewPager that runs a slideshow, moving to the next page every few seconds between
 * continueSlideShow and pauseSlideShow, and reports a tap on a page with the pager position.
 */
public class SlideViewPager extends ViewPager {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private static final long SLIDE_DELAY_MS = 5000;

    private OnItemClickListener mListener;
    private boolean mRunning;
    private final GestureDetector mTapDetector;

    private final Runnable mNextSlide = new Runnable() {
        @Override
        public void run() {
            if (getAdapter() != null && getAdapter().getCount() > 1) {
                setCurrentItem(getCurrentItem() + 1, true);
            }
            postDelayed(this, SLIDE_DELAY_MS);
        }
    };

    public SlideViewPager(Context context) {
        this(context, null);
    }

    public SlideViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mListener != null) {
                    mListener.onItemClick(getCurrentItem());
                }
                return true;
            }
        });
    }

    /** A full-width pager in a 16:9 box for a list row; it gets its own id for its fragments. */
    public static SlideViewPager inflate(Context context, ViewGroup parent) {
        SlideViewPager pager = new SlideViewPager(context);
        pager.setId(View.generateViewId());
        int width = context.getResources().getDisplayMetrics().widthPixels;
        pager.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, width * 9 / 16));
        return pager;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public void continueSlideShow() {
        removeCallbacks(mNextSlide);
        mRunning = true;
        postDelayed(mNextSlide, SLIDE_DELAY_MS);
    }

    public void pauseSlideShow() {
        mRunning = false;
        removeCallbacks(mNextSlide);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mRunning) {
            continueSlideShow();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mNextSlide);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Reached only for touches that no page view handled itself.
        mTapDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }
}
