/*
 * Row holder for a fixed layout. It records which layout resource it was bound with, attaches a
 * click listener, and can hide itself.
 */
package com.valdedex.gameon.ui.viewholder;

import android.view.View;

import com.valdedex.gameon.util.RXUtil;

public class CustomLayoutViewHolder extends GameOnViewHolder {

    private static final String TAG = CustomLayoutViewHolder.class.getSimpleName();

    /**
     * Starts at 0 until bind is called, so isViewBound(0) is true on a new holder.
     */
    private int mLayoutResId;

    public CustomLayoutViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(int layoutResourceId, View.OnClickListener listener) {
        mLayoutResId = layoutResourceId;
        RXUtil.onClick(itemView, listener);
    }

    public void setVisible(boolean visible) {
        itemView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Lets callers check whether this holder already holds the given layout before binding it
     * again.
     */
    public boolean isViewBound(int layoutResourceId) {
        return mLayoutResId == layoutResourceId;
    }
}
