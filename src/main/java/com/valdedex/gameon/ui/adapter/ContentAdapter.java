/*
 * Shows a feed of articles in a RecyclerView, below an optional header placeholder and with a
 * spinner row that marks more loading. It shares one mixed list with its base class: the header
 * View comes first when present, then Article objects, then at most one spinner marker object. The
 * constructor seeds the spinner. replaceData appends articles and decides, from the loading
 * anchor, whether the spinner returns at the end. getItemViewType reads each list entry's class to
 * choose the row layout, and onBindViewHolder reads the holder's class to choose how to bind.
 */
package com.valdedex.gameon.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Article;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.ui.activity.HuddleActivity;
import com.valdedex.gameon.ui.viewholder.ArticleViewHolder;
import com.valdedex.gameon.ui.viewholder.EmptyViewHolder;
import com.valdedex.gameon.ui.viewholder.GameOnViewHolder;
import com.valdedex.gameon.ui.viewholder.SpinnerViewHolder;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.Log;
import com.google.common.base.Preconditions;

import java.util.List;

public class ContentAdapter extends HuddleHeaderRecyclerAdapter {
    private static final String TAG = ContentAdapter.class.getSimpleName();

    /**
     * Subclass view types start at 0 so they never collide with the base class's HEADER_VIEWTYPE
     * of -1.
     */
    private static final int LARGE_NEWS_VIEWTYPE = 0;
    private static final int SMALL_NEWS_VIEWTYPE = 1;
    private static final int SPINNER_VIEWTYPE = 2;

    private Article mLoadingAnchorArticle;
    /**
     * A plain Object kept in the list as the spinner row; identity comparison via indexOf and
     * remove finds it.
     */
    private Object mDummySpinner;
    private Huddle mHuddle;
    private Listener mListener;

    /**
     * Expects each clicked view's tag to hold its Article. A click on a FrameLayout opens the
     * article link in the web activity with the current huddle. A click on any other view goes to
     * the share listener, if one is set.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final Article article = (Article) view.getTag();
            if (view instanceof FrameLayout) {
                Launch.webActivity(view.getContext(), article.getLink(), article.getTitle(), article, mHuddle);
            } else if (mListener != null) {
                mListener.onShare(article);
            }
        }
    };

    public interface Listener {
        void onShare(Article article);
    }

    /**
     * The list then holds the header, when one was given, followed by the spinner, so a fresh feed
     * shows only the loading row.
     */
    public ContentAdapter(HuddleActivity activity, Huddle huddle, View headerView) {
        super(activity, headerView);

        Preconditions.checkNotNull(activity, "activity == null");

        mDummySpinner = new Object();
        mHuddle = huddle;
        mList.add(mDummySpinner);
        notifyDataSetChanged();
    }

    /**
     * Appends to the existing articles rather than clearing them. For example, with [header,
     * spinner] and 10 new articles while an anchor is set, the spinner at index 1 is removed, the
     * articles fill 1..10 and the spinner goes to 11. Insertion of 11 items is then reported from
     * index 1.
     */
    public void replaceData(List<Article> contentList) {
        Preconditions.checkNotNull(contentList, "contentList == null");

        // Reads the index before removal, because it is -1 once the spinner is gone.
        int animateIdx = mList.indexOf(mDummySpinner);

        boolean animate = mList.remove(mDummySpinner);
        if (animate) {
            notifyItemRemoved(animateIdx);
            notifyItemRangeChanged(animateIdx, getItemCount());
        }

        // An empty result leaves the spinner off, which ends further loading rows.
        if (!contentList.isEmpty()) {
            mList.addAll(contentList);
            // The spinner is re-appended only while an anchor article exists, so clearing the
            // anchor ends pagination.
            if (mLoadingAnchorArticle != null) {
                mList.add(mDummySpinner);
            }
        }

        if (animate) {
            notifyChangesWithAnimate(animateIdx, mList.size() - animateIdx);
        } else {
            // With no spinner to anchor the animation, a full refresh is used instead.
            notifyDataSetChanged();
        }
    }

    public void addSpinner() {
        if (mList.indexOf(mDummySpinner) == -1) {
            mList.add(mDummySpinner);

            int animateIdx = mList.indexOf(mDummySpinner);
            // An insert is reported only when other rows precede the spinner; when it becomes the
            // sole item, no notification is sent.
            if (animateIdx > 0) {
                notifyItemInserted(animateIdx);
            }
        }
    }

    /**
     * A no-op when the spinner is absent. Otherwise, rows after the removed index are also marked
     * changed, because positions shift and position-based view types, like every third article
     * being large, must be recomputed.
     */
    public void removeSpinner() {
        int animateIdx = mList.indexOf(mDummySpinner);

        boolean animate = mList.remove(mDummySpinner);
        if (animate) {
            notifyItemRemoved(animateIdx);
            notifyItemRangeChanged(animateIdx, getItemCount());
        }
    }

    public void setHuddle(Huddle huddle) {
        this.mHuddle = huddle;
    }

    @Override
    public GameOnViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        GameOnViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        int layoutResId = getLayoutForView(viewType);
        View view;
        // The header row is built by the base class at a computed height instead of from the
        // layout resource.
        if (viewType == HEADER_VIEWTYPE) {
            view = inflateHeaderPlaceholderView();
        } else {
            view = inflater.inflate(layoutResId, parent, false);
        }

        switch (viewType) {
            case HEADER_VIEWTYPE:
                holder = new HeaderViewHolder(view);
                break;
            case LARGE_NEWS_VIEWTYPE:
            case SMALL_NEWS_VIEWTYPE:
                holder = new ArticleViewHolder(view);
                break;
            case SPINNER_VIEWTYPE:
                holder = new SpinnerViewHolder(view);
                break;
            // Unknown types fall back to an empty holder and are logged.
            default:
                Log.e(TAG, "Unsupported viewType: " + viewType);
                holder = new EmptyViewHolder(view);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(GameOnViewHolder holder, int position) {
        Object object = mList.get(position);
        if (holder instanceof SpinnerViewHolder) {
            ((SpinnerViewHolder)holder).bind();
        } else if (holder instanceof HeaderViewHolder) {
            // The header placeholder needs no binding.
        } else if (holder instanceof ArticleViewHolder) {
            Article article = (Article)object;
            ((ArticleViewHolder)holder).bind(article, mClickListener);
        } else {
            Log.e(TAG, "Unknown holder type: " + holder);
        }
    }

    /**
     * Ids are just positions, so they shift whenever rows are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    private int getLayoutForView(int viewType) {
        int layoutResId;
        switch (viewType) {
            case LARGE_NEWS_VIEWTYPE:
                layoutResId = R.layout.card_content_latest_large;
                break;
            case SMALL_NEWS_VIEWTYPE:
                layoutResId = R.layout.card_content_latest_small;
                break;
            case SPINNER_VIEWTYPE:
                layoutResId = R.layout.row_chat_spinner;
                break;
            case HEADER_VIEWTYPE:
                layoutResId = R.layout.huddle_header_placeholder;
                break;
            default:
                layoutResId = R.layout.row_noheight;
                break;
        }
        return layoutResId;
    }

    @Override
    public int getItemViewType(int position) {
        Object obj = mList.get(position);
        // The header is recognized by being a View in the list, and only while a header view was
        // supplied.
        if (mHeaderView != null && obj instanceof View) {
            return HEADER_VIEWTYPE;
        } else if (!(obj instanceof Article)) {
            return SPINNER_VIEWTYPE;
        } else {
            // The position counts the header row too, so with a header present the articles at
            // positions 3, 6, 9 use the large card.
            if (position % 3 == 0) {
                return LARGE_NEWS_VIEWTYPE;
            } else {
                return SMALL_NEWS_VIEWTYPE;
            }
        }
    }


    /**
     * Marks the inserted range as changed too, so the view types of those rows are re-evaluated.
     */
    private void notifyChangesWithAnimate(int animateIdx, int numItems) {
        notifyItemRangeInserted(animateIdx, numItems);
        notifyItemRangeChanged(animateIdx, numItems);
    }

    public void setLoadingAnchorArticle(Article article) {
        mLoadingAnchorArticle = article;
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }
}
