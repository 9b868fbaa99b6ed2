/*
 * Builds one square ImageView tab per adapter page, inside a horizontally scrolling LinearLayout.
 * setViewPager hooks the pager: adapter changes rebuild the tabs through notifyDataSetChanged, and
 * page selection recentres the current tab and redraws the underline. Each page event is also
 * forwarded to the delegate from setOnPageChangeListener. A tap calls the provider's onTabSelected
 * or onTabReselected and moves the pager only when setPagerPositionOnClick(true) was given.
 * setViewPager must come before any rebuild, because the rebuild reads mPager.
 */
package com.valdedex.gameon.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valdedex.gameon.R;

/**
 * A scrolling row of icon tabs, one per page of a ViewPager whose adapter is an IconTabProvider.
 * The current tab is underlined and kept in view; a tap tells the provider and, when enabled,
 * moves the pager. Page events are passed on to the listener set here.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * The pager's adapter must implement this, since notifyDataSetChanged casts it to this type.
     */
    public interface IconTabProvider {
        Drawable getPageIconDrawable(int position);

        String getContentDescription(int position);

        void onTabSelected(int position);

        void onTabReselected(int position);
    }

    private final LinearLayout mTabs;
    private final Paint mIndicatorPaint = new Paint();
    private final int mTabWidth;
    private final int mIndicatorHeight;
    private ViewPager mPager;
    private ViewPager.OnPageChangeListener mDelegate;
    private boolean mPagerPositionOnClick;

    /**
     * Registered on the adapter, so any change to the data set rebuilds every tab.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
    };

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stretches the tab row to the strip's width when the tabs together are narrower.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // Without this a ViewGroup skips onDraw, and the underline would never be drawn.
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        // Density 2 gives 104 px per tab and a 6 px underline.
        mTabWidth = Math.round(52 * density);
        mIndicatorHeight = Math.round(3 * density);
        mIndicatorPaint.setColor(ContextCompat.getColor(context, R.color.gameon_green));
        mTabs = new LinearLayout(context);
        addView(mTabs, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The pager must already have an adapter. Each call adds one more page listener to the pager.
     */
    public void setViewPager(ViewPager pager) {
        mPager = pager;
        pager.getAdapter().registerDataSetObserver(mObserver);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (mDelegate != null) mDelegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                showCurrentTab();
                if (mDelegate != null) mDelegate.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (mDelegate != null) mDelegate.onPageScrollStateChanged(state);
            }
        });
        // Builds the tabs at once instead of waiting for the first adapter change.
        notifyDataSetChanged();
    }

    /** A tap on a tab also moves the pager to its page. */
    public void setPagerPositionOnClick(boolean positionOnClick) {
        mPagerPositionOnClick = positionOnClick;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mDelegate = listener;
    }

    /** Rebuilds the tabs from the adapter. */
    public void notifyDataSetChanged() {
        mTabs.removeAllViews();
        IconTabProvider provider = (IconTabProvider) mPager.getAdapter();
        // Twice the underline height on every side, e.g. 12 px at density 2.
        int pad = mIndicatorHeight * 2;
        for (int i = 0; i < mPager.getAdapter().getCount(); i++) {
            final int position = i;
            ImageView tab = new ImageView(getContext());
            tab.setImageDrawable(provider.getPageIconDrawable(i));
            tab.setContentDescription(provider.getContentDescription(i));
            tab.setScaleType(ImageView.ScaleType.FIT_CENTER);
            tab.setPadding(pad, pad, pad, pad);
            tab.setOnClickListener(v -> {
                // The current item is read before any setCurrentItem below, so a tap on the shown
                // page counts as a reselect.
                if (position == mPager.getCurrentItem()) {
                    provider.onTabReselected(position);
                } else {
                    provider.onTabSelected(position);
                }
                if (mPagerPositionOnClick) {
                    mPager.setCurrentItem(position);
                }
            });
            mTabs.addView(tab, new LinearLayout.LayoutParams(mTabWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        showCurrentTab();
    }

    /** Scrolls the current tab to the middle and moves the underline to it. */
    private void showCurrentTab() {
        // getChildAt gives null when the index has no tab, e.g. with an empty adapter, so nothing
        // scrolls.
        View tab = mTabs.getChildAt(mPager.getCurrentItem());
        if (tab != null) {
            // Posted so the scroll runs after layout has placed the tab. Example: strip 400 px,
            // tab 104 px at left 520, scroll to 520 - 148 = 372, which centres it.
            post(() -> smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0));
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // mPager is null until setViewPager, so no underline is drawn before then.
        View tab = mPager == null ? null : mTabs.getChildAt(mPager.getCurrentItem());
        if (tab != null) {
            // A band mIndicatorHeight tall along the bottom edge, as wide as the current tab.
            canvas.drawRect(tab.getLeft(), getHeight() - mIndicatorHeight, tab.getRight(), getHeight(), mIndicatorPaint);
        }
    }
}
