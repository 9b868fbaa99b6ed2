/*
 * Shows a set of selected topics and a second list of recommended or searched topics as pill
 * buttons in two RecyclerViews, and lets the user toggle topics between them while in edit mode.
 * mSelection is the shared state: addSelection, removeSelection and clearSelection change it, then
 * updateSectionViews pushes it to the favorites adapter, tells the listener and rebinds the
 * recommended pills so their selected look follows. A baseline, mOriginalSelection, comes from the
 * huddle's follows or from the server's followed topics. isChanged compares against that baseline,
 * cancel restores it, and save or saveHuddle replace it with the server's reply. While a search is
 * active, the recommended list holds search results and the favorites sections are hidden until
 * stopSearch restores them.
 */
package com.valdedex.gameon.ui.fragment;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.Topic;
import com.valdedex.gameon.section.Section;
import com.valdedex.gameon.ui.layout.SimpleFlowLayoutManager;
import com.valdedex.gameon.ui.viewholder.TopicViewHolder;
import com.valdedex.gameon.ui.widget.SearchView;
import com.valdedex.gameon.ui.widget.SectionView;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.SortUtil;
import com.valdedex.gameon.util.Utils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class TopicsFragment extends ModelFragment implements TopicsInterface
{
    /**
     * Callback for selection changes; it receives the fragment's own mSelection list rather than a
     * snapshot, so later changes show through it.
     */
    public interface Listener
    {
        void onSelectionChanged(List<Topic> selection);
    }

    /* Constants */
    final String TAG = TopicsFragment.class.getSimpleName();
    private static final Topic[] sFavoriteTopics = new Topic[] { };
    /**
     * True only when this instance is a TopicsFragmentInverted; it selects the inverted layouts,
     * section colours and pill styles.
     */
    private boolean mInverted;

    /**
     * Packs the huddle, the is_new flag and the favorites title resource into the arguments; the
     * huddle must be non-null, and a favTitle of 0 keeps the default favorites title.
     */
    public static TopicsFragment newInstance(Huddle huddle, boolean isNew, @StringRes int favTitle)
    {
        Preconditions.checkNotNull(huddle, "huddle == null");
        Bundle bundle = new Bundle();
        bundle.putParcelable("huddle", huddle);
        bundle.putBoolean("is_new", isNew);
        bundle.putInt("favtitle", favTitle);
        TopicsFragment fragment = new TopicsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /* Views */

    private SectionView mFavoritesSectionView, mRecommendedSectionView;
    private SearchView mSearchView;
    private RecyclerView mFavoritesView, mRecommendedView;
    private View mHelp;

    /* Members */

    private Optional<Huddle> mHuddle = Optional.absent();
    private Listener mListener;
    private TopicAdapter mFavoritesAdapter;
    TopicAdapter mRecommendedAdapter;
    /**
     * Baseline selection used by isChanged and cancel; save and saveHuddle replace it with the
     * topics returned by the server.
     */
    private List<Topic> mOriginalSelection = Collections.emptyList();
    /**
     * Last fetched recommendations, cached so stopSearch can put them back without fetching again.
     */
    private List<Topic> mRecommendedTopics = Collections.emptyList();
    /**
     * Current selection, kept free of duplicates and sorted alphabetically by addSelection; both
     * adapters test membership against it when binding.
     */
    private final List<Topic> mSelection = Lists.newArrayList();
    private int mFavsSectionTitle = R.string.topics_favorites;
    /** TRUE if the fragment is in edit mode. */
    private boolean mEditMode;
    /** TRUE once the huddle baseline has been copied into the selection. */
    private boolean mBaselineMerged;

    /**
     * Inflates the normal or inverted layout, wires both adapters, reads the arguments and starts
     * loading the baseline, then applies the stored edit mode and hooks up search.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mInverted = this instanceof TopicsFragmentInverted;

        final int layoutId = mInverted
                ? R.layout.fragment_topics_invert
                : R.layout.fragment_topics;
        final View view = inflater.inflate(layoutId, container, false);

        // Find the section views
        mFavoritesSectionView = (SectionView)view.findViewById(R.id.favorite_section);
        mRecommendedSectionView = (SectionView)view.findViewById(R.id.recommended_section);

        mSearchView = (SearchView)view.findViewById(R.id.search);

        if (mInverted)
        {
            mFavoritesSectionView.setBackgroundColor(ContextCompat.getColor(mModelActivity, R.color.topic_section_inverted));
            mRecommendedSectionView.setBackgroundColor(ContextCompat.getColor(mModelActivity, R.color.topic_section_inverted));
        }

        // Favorites section
        mFavoritesSectionView.hideActionButton();
        mFavoritesSectionView.hideActionText();
        mFavoritesSectionView.showDivider(true, true);

        mHelp = view.findViewById(R.id.help);

        // Setup the view to contain the selections
        mFavoritesView = (RecyclerView)view.findViewById(R.id.favorite_topics);
        mFavoritesAdapter = new TopicAdapter();
        mFavoritesView.setAdapter(mFavoritesAdapter);
        SimpleFlowLayoutManager layoutManager = (SimpleFlowLayoutManager)mFavoritesView.getLayoutManager();

        // Recommended section
        mRecommendedSectionView.setTitle(R.string.topics_recommended);
        mRecommendedSectionView.hideActionButton();
        mRecommendedSectionView.hideActionText();
        mRecommendedSectionView.showDivider(true, true);

        // Setup the view to contain the recommended topics
        mRecommendedView = (RecyclerView)view.findViewById(R.id.recommended_topics);
        mRecommendedAdapter = new TopicAdapter();
        mRecommendedView.setAdapter(mRecommendedAdapter);

        // Parse arguments
        if (getArguments() != null)
        {
            // fromNullable leaves mHuddle absent when the parcelable is missing, rather than
            // failing.
            mHuddle = Optional.fromNullable(
                    (Huddle)getArguments().getParcelable("huddle"));
            int favTitle = getArguments().getInt("favtitle");
            // A missing key reads as 0, so the default favorites title stays in place.
            if (favTitle != 0)
            {
                mFavsSectionTitle = favTitle;
            }
        }
        mFavoritesSectionView.setTitle(mFavsSectionTitle);
        mFavoritesSectionView.setSection(new Section(mModelActivity, mFavsSectionTitle).setAction(Section.Action.NONE));

        // For a huddle, the baseline is read at once but only merged into the selection in
        // onResume; otherwise any default topics are added, and the server's follow list is
        // fetched when the account has a token.
        if (mHuddle.isPresent())
        {
            mOriginalSelection =  mApp.huddles().getHuddleFollows(mHuddle.get().getId());
        }
        else
        {
            // Add the default topics to the selection
            addSelection(Arrays.asList(sFavoriteTopics));

            // Add topics to the user's selection from the server
            if (mApp.account().hasAuthToken())
            {
                showSpinner();
                // Bound to the lifecycle and observed on the main thread; each emission becomes
                // the baseline and is merged into the selection, and the spinner is hidden whether
                // the stream completes or fails.
                mApp.sports().getFollowedTopicsObs()
                        .compose(TopicsFragment.this.bindToLifecycle())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(topics -> {
                            mOriginalSelection = topics;
                            addSelection(topics);
                        })
                        .doOnTerminate(() -> TopicsFragment.this.hideSpinner())
                        .subscribe(DefaultObserver.empty());
            }
        }

        // Applies the mode that may have been recorded before the views existed.
        setEditMode(mEditMode);

        mSearchView.setHint(getString(R.string.topics_search_hint));
        mSearchView.setListener(mSearchListener);

        return view;
    }

    public void setListener(Listener listener)
    {
        mListener = listener;
    }

    /** Sets whether the user is able to change the selection of topics set. */
    @Override
    public void setEditMode(boolean edit)
    {
        // The flag is stored even when the fragment is not added; the adapters and the pill click
        // listener read it later.
        mEditMode = edit;
        if (isAdded())
        {
            mHelp.setVisibility(mEditMode ? View.GONE : View.VISIBLE);
            mFavoritesSectionView.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
            mRecommendedSectionView.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
            mRecommendedView.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
            // Leaving edit mode expands the favorites section.
            if (!mEditMode)
            {
                mFavoritesSectionView.setExpanded(true);
            }
            // Setting the adapter again makes the list rebind its pills, so they pick up the
            // layout and state for the new mode.
            mFavoritesView.setAdapter(mFavoritesAdapter);
        }
    }

    @Override public void onResume()
    {
        super.onResume();
        // While a search is active, resuming only refocuses the search box and reopens the
        // keyboard; no baseline merge or recommendation fetch happens.
        if (mSearch)
        {
            this.mSearchView.requestFocus();
            Utils.openKeyboard(getContext());
        }
        else
        {
            // Merges the huddle baseline in once, without removing topics the user has added.
            if (mHuddle.isPresent() && !mBaselineMerged && !mOriginalSelection.isEmpty()){
                mBaselineMerged = true;
                addSelection(mOriginalSelection);
            }

            // Update the view with recommended topics
            mApp.sports().getRecommendedTopicsObs()
                    .compose(TopicsFragment.this.bindToLifecycle())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(topics -> {
                        mRecommendedTopics = topics;
                        Log.i(TAG, "Fetched mRecommendedTopics: %s", mRecommendedTopics);
                        mRecommendedAdapter.replaceData(topics);
                    })
                    .subscribe(DefaultObserver.empty());
        }
    }

    @Override public void onStop()
    {
        super.onStop();
        // The search subscription is not bound to the lifecycle, so it is cancelled here.
        if (mSearchSub != null)
        {
            mSearchSub.unsubscribe();
        }
    }

    /**
     * Appends each topic not already present (by equals), then re-sorts and refreshes; for
     * example, a selection [B] plus [A, B] becomes [A, B].
     */
    private void addSelection(List<Topic> topics)
    {
        Preconditions.checkNotNull(topics, "topics == null");

        for (Topic topic : topics)
        {
            if (!mSelection.contains(topic))
            {
                mSelection.add(topic);
            }
        }

        SortUtil.sortTopicsByAlpha(mSelection);
        updateSectionViews();
    }

    private void removeSelection(List<Topic> topics)
    {
        Preconditions.checkNotNull(topics, "topics == null");
        // removeAll drops every element equal to any given topic.
        mSelection.removeAll(topics);
        updateSectionViews();
    }

    private void clearSelection(){
        mSelection.clear();
        updateSectionViews();
    }

    /**
     * Copies the selection into the favorites adapter, relays it to the listener and notifies the
     * recommended adapter, so its pills rebind with the new isSelected result.
     */
    private void updateSectionViews()
    {
        mFavoritesAdapter.replaceData(mSelection);
        Utils.observeViewTree(mFavoritesView, view -> {
            RecyclerView.LayoutManager lm = mFavoritesView.getLayoutManager();
            if (lm instanceof SimpleFlowLayoutManager)
            {
                SimpleFlowLayoutManager slm = (SimpleFlowLayoutManager)lm;
                int rows = slm.getRows();
                if (rows <= 1)
                {
                }
            }
        });
        mFavoritesView.requestLayout();
        // Send selection changes to listener
        if (mListener != null)
        {
            // The listener receives the live list, which is mutated again by the next add, remove
            // or clear.
            mListener.onSelectionChanged(mSelection);
        }
        mRecommendedAdapter.notifyDataSetChanged();
    }

    /** @return TRUE if the given {@code topic} is a member of the current selection. */
    private boolean isSelected(Topic topic)
    {
        Preconditions.checkNotNull(topic, "topic == null");
        return mSelection.contains(topic);
    }

    /**
     * Sends the selection to the server on the io scheduler with no spinner and no baseline
     * update.
     */
    public void create()
    {
        mApp.sports().putFollowedTopicsObs(mSelection)
                .subscribeOn(Schedulers.io())
                .subscribe(DefaultObserver.empty());
    }

    /* Search */
    boolean mSearch;
    Subscription mSearchSub;
    private SearchView.Listener mSearchListener = new SearchView.Listener()
    {
        @Override
        public void onQuery(String query)
        {
            // Blank or whitespace-only queries are ignored, and the previous results stay on
            // screen.
            if (!query.trim().isEmpty())
            {
                // The earlier query is cancelled so its late results cannot overwrite those of the
                // newer query.
                if (mSearchSub != null)
                {
                    mSearchSub.unsubscribe();
                }
                mSearchSub = mApp.sports().searchTopicsObs(query)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(topics ->
                        {
                            Log.i(TAG, "Search topics found: %s", topics);
                            mRecommendedAdapter.replaceData(topics);
                        })
                        .subscribe(DefaultObserver.empty());
            }
        }

        @Override
        public void onEnable(SearchView view)
        {
            // Repeated enable events while already searching do not reset the view.
            if (!mSearch)
            {
                startSearch();
                mSearch = true;
            }
        }

        @Override
        public void onDisable(SearchView view)
        {
            // Do nothing
        }

        @Override
        public void onCancel(SearchView view)
        {
            if (mSearchSub != null)
            {
                mSearchSub.unsubscribe();
            }
            mSearch = false;
            stopSearch();
        }
    };

    /**
     * Results are shown in a single column; the empty list makes the adapter show its dashed
     * placeholder pill until results arrive.
     */
    final void startSearch()
    {
        setMaxRecommendedColumns(1);
        mRecommendedAdapter.replaceData(Collections.emptyList());
        mRecommendedSectionView.setVisibility(View.GONE);
        mFavoritesSectionView.setVisibility(View.GONE);
        mFavoritesView.setVisibility(View.GONE);
    }

    final void stopSearch()
    {
        // Undoes startSearch and restores both lists from mSelection and the cached
        // recommendations.
        setMaxRecommendedColumns(-1);
        mRecommendedSectionView.setVisibility(View.VISIBLE);
        mFavoritesSectionView.setVisibility(View.VISIBLE);
        mFavoritesView.setVisibility(View.VISIBLE);
        mFavoritesAdapter.replaceData(mSelection);
        Log.i(TAG, "mRecommendedTopics: %s", mRecommendedTopics);
        mRecommendedAdapter.replaceData(mRecommendedTopics);
    }

    private PillClickListener mPillClickListener = new PillClickListener();

    private class PillClickListener implements View.OnClickListener
    {
        @Override public void onClick(View v)
        {
            // Outside edit mode, taps do nothing.
            if (mEditMode)
            {
                Topic topic = (Topic)v.getTag();

                // Looks the topic up in both adapters, and both branches can run; for a topic
                // shown in favorites and in recommended, the second removal or addition changes
                // nothing, because removeAll has already dropped it or addSelection skips
                // duplicates. It still refreshes the views again.
                if (isSelected(topic))
                {
                    int sIndex = mFavoritesAdapter.mTopics.indexOf(topic);
                    if (sIndex != -1){
                        removeSelection(Collections.singletonList(mFavoritesAdapter.mTopics.get(sIndex)));
                    }
                    int rIndex = mRecommendedAdapter.mTopics.indexOf(topic);
                    if (rIndex != -1) {
                        removeSelection(Collections.singletonList(mRecommendedAdapter.mTopics.get(rIndex)));
                    }
                }
                else
                {
                    int fIndex = mFavoritesAdapter.mTopics.indexOf(topic);
                    if (fIndex != -1) {
                        addSelection(Collections.singletonList(mFavoritesAdapter.mTopics.get(fIndex)));
                    }
                    int rIndex = mRecommendedAdapter.mTopics.indexOf(topic);
                    if (rIndex != -1) {
                        addSelection(Collections.singletonList(mRecommendedAdapter.mTopics.get(rIndex)));
                    }
                }
            }
        }
    }

    // Local Classes

    class TopicAdapter extends RecyclerView.Adapter<TopicViewHolder>
    {
        /**
         * VIEWTYPE_EMPTY is the placeholder pill shown when the list is empty; VIEWTYPE_TOPIC is a
         * real topic.
         */
        private static final int VIEWTYPE_EMPTY = 0, VIEWTYPE_TOPIC = 1;

        /**
         * Read directly by PillClickListener to find the clicked topic.
         */
        private List<Topic> mTopics = Collections.emptyList();

        @Override
        public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            final View v;
            if (viewType == VIEWTYPE_EMPTY)
            {
                final int emptyLayout = mInverted
                        ? R.layout.pill_button_inverted_dashed_border
                        : R.layout.pill_button_dashed_border;
                v = getActivity().getLayoutInflater().inflate(emptyLayout, parent, false);
            }
            else
            {
                final int pillLayout;
                // The pill style is fixed when the holder is created, from the edit mode at that
                // moment.
                if (mEditMode)
                {
                    pillLayout = mInverted
                            ? R.layout.pill_button_inverted_border
                            : R.layout.pill_button_border;
                }
                else
                {
                    pillLayout = mInverted
                            ? R.layout.pill_button_inverted_border
                            : R.layout.pill_gray_button_border;
                }
                v = getActivity().getLayoutInflater().inflate(pillLayout, parent, false);
            }
            return new TopicViewHolder(v);
        }

        @Override
        public void onBindViewHolder(TopicViewHolder holder, int position)
        {
            if (holder.getItemViewType() == VIEWTYPE_EMPTY)
            {
                // The placeholder is bound with no topic and no click listener.
                holder.bind(null, null, false, mEditMode);
            }
            else
            {
                final Topic topic = mTopics.get(position);
                holder.bind(topic, mPillClickListener, isSelected(topic), mEditMode);
            }
        }

        @Override
        public long getItemId(int position)
        {
            // Ids are positions, so they do not follow a topic when the list changes.
            return position;
        }

        @Override
        public int getItemCount()
        {
            // There is always at least one item: an empty list yields the single placeholder.
            return Math.max(1, mTopics.size());
        }

        @Override
        public int getItemViewType(int position)
        {
            // Every position gets the same type, decided only by whether the list is empty.
            return mTopics.isEmpty() ? VIEWTYPE_EMPTY : VIEWTYPE_TOPIC;
        }

        public void replaceData(List<Topic> topics)
        {
            // A copy is kept, so later changes to the caller's list, such as mSelection, do not
            // reach the adapter until the next replaceData.
            mTopics = Lists.newArrayList(topics);
            notifyDataSetChanged();
        }
    }

    /**
     * The current selection is dropped, then the baseline is re-added, sorted and pushed to the
     * views and the listener.
     */
    @Override
    public void cancel()
    {
        // Reset any changes to the favorites
        mSelection.clear();
        addSelection(mOriginalSelection);
    }

    @Override public void clear()
    {
        clearSelection();
    }

    @Override public List<Topic> getSelection()
    {
        // Returns an immutable snapshot, unlike the live list given to Listener.
        return ImmutableList.copyOf(mSelection);
    }

    /**
     * Compares as sets, so order and duplicates are ignored; for example, {A,B} vs {B,A} gives an
     * empty difference and false, while {A} vs {A,C} gives {C} and true.
     */
    @Override public boolean isChanged()
    {
        final Set<Topic> original = ImmutableSet.copyOf(mOriginalSelection);
        final Set<Topic> selection = ImmutableSet.copyOf(mSelection);
        final Set<Topic> intersection = Sets.symmetricDifference(original, selection);
        return !intersection.isEmpty();
    }

    /**
     * The spinner is shown as soon as this is called, not on subscribe; without a token, an error
     * Observable is returned. On success, the server's reply becomes the new baseline.
     */
    @Override public Observable<List<Topic>> save()
    {
        if (mAccount.hasAuthToken())
        {
            showSpinner();
            return mApp.sports().putFollowedTopicsObs(mSelection)
                    .doOnNext(topics -> mOriginalSelection = topics)
                    .doOnTerminate(() -> hideSpinner());
        }
        else
        {
            return Observable.error(new Exception());
        }
    }

    // TopicsInterface

    @Override public Observable<List<Topic>> saveHuddle(Huddle huddle)
    {
        Preconditions.checkNotNull(huddle, "huddle == null");
        return mAccount.hasAuthToken()
                ? mApp.huddles().putHuddleFollowsObs(huddle, mSelection).doOnNext(topics -> mOriginalSelection = topics)
                : Observable.error(new Exception());
    }

    /**
     * Assumes the recommended list uses SimpleFlowLayoutManager; requestLayout makes the new
     * column limit take effect.
     */
    @Override
    public void setMaxRecommendedColumns(int max)
    {
        final SimpleFlowLayoutManager flow = (SimpleFlowLayoutManager)mRecommendedView.getLayoutManager();
        flow.setMaxColumns(max);
        mRecommendedView.requestLayout();
    }

    @Override
    public void setMaxFavoritesColumns(int max)
    {
        // Same as setMaxRecommendedColumns, applied to the favorites list.
        final SimpleFlowLayoutManager flow = (SimpleFlowLayoutManager)mFavoritesView.getLayoutManager();
        flow.setMaxColumns(max);
        mFavoritesView.requestLayout();
    }
}
