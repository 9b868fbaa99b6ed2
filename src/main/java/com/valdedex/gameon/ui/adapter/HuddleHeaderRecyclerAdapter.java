/*
 * Base for RecyclerView adapters whose rows come from one list of mixed objects. When a header
 * view is given, that same View object sits at the front of the list only as a marker. In its
 * place the subclass shows a placeholder whose height is computed from the screen width, and clear
 * restores that single header entry.
 */
package com.valdedex.gameon.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.valdedex.gameon.R;
import com.valdedex.gameon.ui.viewholder.GameOnViewHolder;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

public abstract class HuddleHeaderRecyclerAdapter extends RecyclerView.Adapter<GameOnViewHolder> {
    private static final String TAG = HuddleHeaderRecyclerAdapter.class.getSimpleName();

    /**
     * Negative, so subclasses can number their own view types from 0 without overlap.
     */
    protected static final int HEADER_VIEWTYPE = -1;

    protected Context mContext;
    protected View mHeaderView;
    /**
     * Holds whatever row objects subclasses add, and the header View when one is set. getItemCount
     * is its size.
     */
    protected List<Object> mList;

    public static class HeaderViewHolder extends GameOnViewHolder {
        public HeaderViewHolder(View view) {
            super(view);
        }
    }

    public HuddleHeaderRecyclerAdapter(Context context, View headerView) {
        // Created before the null check so it exists even when the check throws.
        mList = Lists.newArrayList();

        Preconditions.checkNotNull(context, "context == null");
        mContext = context;

        // The header view is kept in the data set as a marker; a placeholder view is inflated in its place.
        mHeaderView = headerView;
        addHeaderPlaceHolder();
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Leaves only the header marker, or an empty list when there is no header. No notification is
     * sent here.
     */
    public void clear() {
        mList.clear();
        addHeaderPlaceHolder();
    }

    private void addHeaderPlaceHolder() {
        if (mHeaderView != null) {
            mList.add(mHeaderView);
        }
    }

    protected View inflateHeaderPlaceholderView() {
        // Inflated with a null parent, so no layout params come from the XML root. Explicit params
        // are set below.
        View headerView = LayoutInflater.from(mContext).inflate(R.layout.huddle_header_placeholder, null);

        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        float tabHeight = mContext.getResources().getDimensionPixelOffset(R.dimen.tabbar_height);
        float headerHeight = mContext.getResources().getDimensionPixelOffset(R.dimen.gameon_header_height);
        // Height of a 1.77 aspect-ratio area minus the tab bar and header heights
        float totalHeight = dm.widthPixels / 1.77f - tabHeight - headerHeight;
        // For example, with a 1080 px wide screen, 150 px tab bar and 200 px header, 1080 / 1.77 ≈
        // 610.2, minus 350 gives a height of 260 px after truncation. A result below zero passes
        // straight into the params.
        headerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) totalHeight));

        return headerView;
    }
}
