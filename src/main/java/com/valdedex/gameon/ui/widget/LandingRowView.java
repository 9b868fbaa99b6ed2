/*
 * Draws one titled row of the landing screen: a pager whose pages each hold a grid of up to
 * columns huddles, with dots marking the current page and a rule under every row but the last.
 * init runs once after inflation to wire the pager, its adapter and a listener that mirrors the
 * current page into the dots. bind then sets the pager height, swaps in the section's huddles and
 * sizes the dots from the new page count. Each page builds its own grid and adapter over a slice
 * of the huddle list, and a tap on a cell opens that huddle.
 */
package com.valdedex.gameon.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.section.LandingSection;
import com.valdedex.gameon.ui.adapter.LandingHuddlesAdapter;
import com.valdedex.gameon.util.Launch;
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightGridView;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

public class LandingRowView extends LinearLayout {

    public View hrule;
    public DotsView dotsView;
    private NoSwipeViewPager viewPager;
    public SectionPageAdapter adapter;
    private int columns = 1;
    private Activity activity;

    public LandingRowView(final Context context) {
        super(context);
    }

    public LandingRowView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public LandingRowView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * init runs only after the XML children exist and never in the layout editor; bind depends on
     * the views it finds, so this view has to come from a layout.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (!isInEditMode()) {
            init();
        }
    }

    private void init() {
        viewPager = (NoSwipeViewPager) findViewById(R.id.hlist);
        dotsView = (DotsView) findViewById(R.id.dots);
        hrule = findViewById(R.id.hrule);

        adapter = new SectionPageAdapter();
        viewPager.setAdapter(adapter);
        // Keeps the dot selection in step with the page the user lands on; only selection matters
        // here.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {
                dotsView.setSelection(position);
            }

            @Override
            public void onPageScrollStateChanged(final int state) {

            }
        });
    }

    /**
     * columns is stored before replaceData, because the page count and every page slice divide the
     * list by it.
     */
    public void bind(Activity activity, LandingSection landing, int columns, final int viewPagerHeight, final boolean last) {
        this.activity = activity;
        this.columns = columns;
        final ViewGroup.LayoutParams params = viewPager.getLayoutParams();
        params.height = viewPagerHeight;
        viewPager.setLayoutParams(params);

        // replaceData calls notifyDataSetChanged, and because getItemPosition answers
        // POSITION_NONE, existing pages are dropped and rebuilt with the new slices.
        adapter.replaceData(landing.huddleType.getHuddles());

        dotsView.setVisibility(VISIBLE);
        dotsView.setHideOnOneDot(true);
        // Sized after replaceData so the count matches the new number of pages.
        dotsView.setCount(adapter.getCount());

        final TextView sectionTitle = (TextView) findViewById(R.id.title);
        sectionTitle.setText(landing.label);

        // Every row but the last draws its divider rule.
        hrule.setVisibility(last ? GONE : VISIBLE);

        invalidate();
    }


    class SectionPageAdapter extends PagerAdapter {

        private final String TAG = SectionPageAdapter.class.getSimpleName();
        private List<Huddle> huddles = Collections.emptyList();

        private SectionPageAdapter() {

        }

        /**
         * Copies the input into a new list, so later changes to the caller's list do not reach the
         * pages; slices already handed out stay on the list they came from.
         */
        public void replaceData(final List<Huddle> huddles) {
            Preconditions.checkNotNull(huddles, "huddles == null");
            this.huddles = Lists.newArrayList(huddles);
            notifyDataSetChanged();
        }

        /**
         * Example: 7 huddles in 3 columns give ceil(7 / 3.0) = 3 pages, and an empty list gives 0.
         */
        @Override
        public int getCount() {
            // One page per started group of columns
            return (int) Math.ceil((float) huddles.size() / columns);
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(final Object object) {
            return POSITION_NONE;
        }

        /**
         * Page p shows huddles from p*columns up to, but not including, min(size, p*columns +
         * columns); with 7 huddles and 3 columns, page 2 covers index 6 only.
         */
        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            final ExpandableHeightGridView pagerItem = (ExpandableHeightGridView) inflater
                    .inflate(R.layout.landing_pager_item, container, false);

            pagerItem.setExpanded(true);
            pagerItem.setFocusable(false);

            // The cast requires the grid's adapter to supply HuddleItemSquare cells; the huddle to
            // open is read from the tapped cell.
            pagerItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView parent, final View v, final int pos, final long id) {
                    final HuddleItemSquare item = (HuddleItemSquare) v;
                    Launch.huddleActivity(activity, item.getHuddle());
                }
            });

            final LandingHuddlesAdapter adapter = new LandingHuddlesAdapter(activity);
            final int start = position * columns;
            final int end = Math.min(huddles.size(), start + columns);
            final List<Huddle> subList = huddles.subList(start, end);

            adapter.replaceData(subList);

            pagerItem.setAdapter(adapter);

            // The page is added to the container and also returned as its key, which
            // isViewFromObject compares by identity and destroyItem removes.
            container.addView(pagerItem, 0);

            return pagerItem;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            container.removeView((View) object);
        }
    }

}
