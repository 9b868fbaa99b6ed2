/*
 * Shows a huddle's latest articles in a RecyclerView and pages older ones in as the user scrolls.
 * Resume, regained connectivity and becoming visible go through loadLatestArticles, which asks
 * loadHuddleLatest for the first page with no anchor; the scroll listener asks for the next page
 * using the anchor article's date and id. Each request waits for a connected signal, fetches one
 * article more than it shows, and hands the result to onArticlesLoaded on the main thread, which
 * trims it, records the next anchor and feeds the adapter. The flags mBlockLoadMoreHistory,
 * mLoadError and mRefetchLatest keep requests one at a time and decide when to retry or clear.
 */
package com.valdedex.gameon.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.valdedex.gameon.R;
import com.valdedex.gameon.controller.HuddleController;
import com.valdedex.gameon.model.Article;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.Topic;
import com.valdedex.gameon.ui.activity.HuddleActivity;
import com.valdedex.gameon.ui.adapter.ContentAdapter;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.StringUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.DateTime;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LatestFragment extends HuddleFragment implements ContentAdapter.Listener {
    //region Constants
    private static final String TAG = LatestFragment.class.getSimpleName();

    /**
     * loadLatestArticles starts a fresh fetch only when the adapter holds at most this many items
     * or a refetch is pending, so resuming with content already shown does not reload it.
     */
    private static final int MIN_ADAPTER_SIZE = 2;

    /**
     * The number of articles to load at a time
     */
    private static final int LOAD_LIMIT = 10;
    //endregion

    private List<Article> mContent = Lists.newArrayList();
    /**
     * Snapshot of the huddle's followed topics; setUserVisibleHint compares it with the
     * controller's current list to decide whether the articles must be refetched.
     */
    private List<Topic> mFollows = Lists.newArrayList();

    private String mHuddleId;
    private Huddle mHuddle;

    private HuddleController mHuddleController;

    private ContentAdapter mAdapter;

    private View mNoResults;

    /**
     * Set when a request fails and cleared when one starts or succeeds; it triggers retries on
     * visibility and re-adds the spinner.
     */
    private boolean mLoadError;
    /**
     * Forces loadLatestArticles to fetch whatever the adapter size, and makes onArticlesLoaded
     * clear old content first.
     */
    private boolean mRefetchLatest;
    /**
     * Lets setUserVisibleHint act only on a real change from hidden to visible.
     */
    private boolean mPreviousVisible;

    /**
     * True while a request is in flight; loadHuddleLatest and the scroll listener both check it so
     * only one page is fetched at a time.
     */
    private boolean mBlockLoadMoreHistory;

    /**
     * Starts false and changes only in onConnectionChange, so loadHuddleLatest makes no request
     * until a connected state has been reported.
     */
    private boolean mConnected;

    /**
     * Anchor article for loading more articles, or null if there are no more
     */
    private Article mLoadMoreArticles;

    //region Lifecycle
    public static LatestFragment newInstance(String huddleId, int scrollY) {
        Preconditions.checkNotNull(huddleId, "huddleId == null");

        Bundle args = new Bundle();
        args.putString("huddleId", huddleId);
        args.putInt("scroll_y", scrollY);

        LatestFragment fragment = new LatestFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHuddleId = getArguments().getString("huddleId");

        mHuddleController = mApp.huddles();
        // Copied into a new list so the later equals check compares against this moment's follows,
        // not a list that may change underneath.
        mFollows = Lists.newArrayList(mApp.huddles().getHuddleFollows(mHuddleId));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_latest, container, false);

        mNoResults = view.findViewById(R.id.noresults);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        addRecyclerMargin();

        initAdapter();
    }

    private void initAdapter() {
        // The adapter is built once and reused when the view is recreated; it takes mHuddle as it
        // is now, and setHuddle updates it later.
        if (mAdapter == null) {
            mAdapter = new ContentAdapter((HuddleActivity) mModelActivity, mHuddle, new View(mModelActivity));
        }
        mAdapter.setListener(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addItemDecoration(new LatestDividerDecoration(mModelActivity));
        mRecyclerView.addOnScrollListener(mScrollListener);
    }
    //endregion

    public void setHuddle(Huddle huddle) {
        mHuddle = huddle;
        // Before onViewCreated there is no adapter yet; initAdapter passes mHuddle to it when it
        // is created.
        if (mAdapter != null) {
            mAdapter.setHuddle(huddle);
        }
    }

    //region Lifecycle
    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A wrong parent is only logged here; initAdapter still casts mModelActivity to
        // HuddleActivity.
        if (!(mModelActivity instanceof HuddleActivity)) {
            Log.e(TAG, "Parent Activity of LatestFragment is not HuddleActivity");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (!(mModelActivity instanceof HuddleActivity)) {
            Log.e(TAG, "Parent Activity of LatestFragment is not HuddleActivity");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a huddle id nothing is loaded and no subscriptions are made.
        if (!StringUtil.isEmpty(mHuddleId)) {
            loadLatestArticles();

            subscribeConnectionChange();
            subscribeLogin();
            subscribeLogout();

            startTutorials();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Tutorials keep running if a tutorial activity was launched, since that launch is what
        // paused this fragment.
        if (!mTutorials.didLaunchTutorialActivity()) {
            stopTutorials();
        }
    }
    //endregion

    @Override
    public void onConnectionChange(boolean connected) {
        super.onConnectionChange(connected);

        // don't attempt to load anything if the connection status hasn't actually changed
        if (mConnected != connected) {
            mConnected = connected;

            // Only a change to connected reloads: the spinner returns and the empty view is hidden
            // before fetching.
            if (mConnected) {
                if (mAdapter != null) {
                    mAdapter.addSpinner();
                }

                if (mNoResults != null) {
                    mNoResults.setVisibility(View.GONE);
                }

                loadLatestArticles();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // don't attempt to load anything if the visibility state hasn't actually changed
        if (isVisibleToUser && !mPreviousVisible) {
            mPreviousVisible = true;

            // get current follows
            List<Topic> huddleFollows = Lists.newArrayList(mApp.huddles().getHuddleFollows(mHuddleId));
            // If the followed topics changed while hidden, the shown articles are stale, so a full
            // refetch is flagged.
            if (!mFollows.equals(huddleFollows)) {
                Log.d(TAG, "huddle topics updated refetch articles...");

                mRefetchLatest = true;

                // current topic follows
                mFollows = Lists.newArrayList(huddleFollows);
            }

            // reload after a load error or when the follows have changed
            if (mLoadError || mRefetchLatest) {
                mLoadError = false;
                loadLatestArticles();
            }
        }
        else if (!isVisibleToUser) {
            mPreviousVisible = false;

            // After a failed load the spinner was removed; it is put back while online so a retry
            // shows progress.
            if (mLoadError && mConnected) {
                mAdapter.addSpinner();
            }
        }
    }

    private void loadLatestArticles() {
        if (mAdapter != null) {
            // For example, with 5 adapter items and no refetch pending nothing is fetched; with 2
            // items the first page is requested.
            if (mAdapter.getItemCount() <= MIN_ADAPTER_SIZE || mRefetchLatest) {
                loadHuddleLatest(null, null);
            }
        }
    }

    private void loadHuddleLatest(DateTime before, String lastPostId) {
        Preconditions.checkNotNull(mHuddleId, "huddeId == null");

        // Both conditions must hold; a call while blocked or offline is dropped, not queued.
        if (!mBlockLoadMoreHistory && mConnected) {
            mBlockLoadMoreHistory = true;
            mLoadError = false;
            // Waits for the first true connection value, requests LOAD_LIMIT + 1 = 11 articles,
            // drops a null result and handles the list on the main thread; before == null marks
            // the first page. On error or completion doAfterTerminate releases the block and
            // reports any failure.
            mApp.connectionChangeObs()
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .filter(connected -> connected)
                .first()
                .flatMap(v -> mHuddleController.getHuddleLatestObs(mHuddleId, before, lastPostId, LOAD_LIMIT + 1)) // + 1 so we can tell if there are more articles to show...
                .filter(articles -> articles != null)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(articles -> onArticlesLoaded(articles, before == null))
                .doOnError(throwable -> mLoadError = true)
                .doAfterTerminate(() -> {
                    mBlockLoadMoreHistory = false;
                    if (mLoadError) {
                        Log.d(TAG, "error loading latest articles");
                        onLoadLatestFailure();
                    }
                })
                .subscribe(DefaultObserver.empty());
        }
    }

    //region onComplete load latest articles
    private void onArticlesLoaded(List<Article> articles, boolean firstTime) {
        boolean more = false;
        mLoadError = false;

        // For example, 11 articles returned means more exist; 7 returned means this is the last
        // page.
        if (articles.size() > LOAD_LIMIT) {
            more = true;
        }

        // Keeps at most the first 10, so the extra eleventh article is never shown.
        List<Article> list = articles.subList(0, Math.min(articles.size(), LOAD_LIMIT));

        // Anchor for next fetch more or null if no more available
        mLoadMoreArticles = more ? list.get(list.size()-1) : null;
        Log.d(TAG, "mLoadMoreArticles: " + mLoadMoreArticles);

        // clear the adapter for a clean refetch
        if (firstTime || mRefetchLatest) {
            Log.d(TAG, "clearing articles for refetch or first time");
            mRefetchLatest = false;
            mContent.clear();
            mAdapter.clear();
        }

        mContent.addAll(list);

        // The anchor is set before the data so the adapter knows whether more can be loaded.
        mAdapter.setLoadingAnchorArticle(mLoadMoreArticles);

        // add the articles to the adapter
        mAdapter.replaceData(list);
    }

    private void onLoadLatestFailure() {
        Toast.makeText(mModelActivity, getString(R.string.latest_load_failed), Toast.LENGTH_LONG).show();

        // The spinner is removed so the list does not show endless loading after a failure.
        mAdapter.removeSpinner();

        // if we aren't connected, show the empty view when there are no articles
        if (!mConnected) {
            // The empty view appears only when offline and nothing has been loaded.
            mNoResults.setVisibility(mContent.size() == 0 ? View.VISIBLE : View.GONE);
        }
    }
    //endregion

    /**
     * Infinite loading history. When the user scrolls near the end of the recyclerview,
     * determine if there are more articles to be loaded.
     */
    private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // Paging happens only when scrolling stops, an anchor exists and no request is
            // running.
            if (mLoadMoreArticles != null && !mBlockLoadMoreHistory) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int items = mContent.size();
                    int startPos = mLayoutManager.findFirstVisibleItemPosition();
                    int endPos = mLayoutManager.findLastVisibleItemPosition();
                    // Checks whether the last content index is visible, e.g. 20 articles, index
                    // 19, visible range 12 to 19, loads the page older than the anchor.
                    if (items - 1 >= startPos && items - 1 <= endPos) {
                        Log.d(TAG, "scrolled to bottom loading more articles...");
                        loadHuddleLatest(mLoadMoreArticles.getCreatedAtDate(), mLoadMoreArticles.getId());
                    }
                    else if (items - 1 > 0 && items - 1 > endPos && mLoadError) {
                        Log.d(TAG, "re-adding loading spinner...");
                        mAdapter.addSpinner();
                    }
                }
            }
        }
    };

    private void startTutorials() {

    }

    private void stopTutorials() {

    }

    //region ContentAdapter.Listener
    @Override
    public void onShare(Article article) {
        // A null article throws; the share is forwarded only when a listener is set.
        Preconditions.checkNotNull(article, "article == null");

        if (mListener != null) {
            mListener.onArticleShare(article);
        }
    }
    //endregion

    private class LatestDividerDecoration extends RecyclerView.ItemDecoration {
        private Drawable mDivider;
        private int mLeftMargin;

        /**
         * Loads the divider drawable and the left inset once, not on every draw.
         */
        public LatestDividerDecoration(Context context) {
            mDivider = ContextCompat.getDrawable(context, R.drawable.line_divider);
            mLeftMargin = context.getResources().getDimensionPixelOffset(R.dimen.content_card_margin);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // For example, width 1080, no padding and a 16 px margin give a divider from x = 16 to
            // x = 1080.
            final int right = parent.getWidth() - parent.getPaddingRight();
            final int left = parent.getPaddingLeft() + mLeftMargin;

            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Each divider sits just below its child and its bottom margin and takes the
                // drawable's own height; it is drawn over the children, not in reserved space.
                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + mDivider.getIntrinsicHeight();
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
    }
}
