/*
 * Shows a landing section's huddles (passed in the "landing" intent extra, without CreateHuddle
 * entries) and lets the user search them, with the search bar turned on at once when no landing is
 * given. Turning search on shows the featured huddles as recommendations until a query is typed. A
 * query starts two paged searches, by name and by topic, whose results fill mResults and appear
 * under collapsible section headers with load-more rows. The inner LandingAdapter renders one
 * mixed list of Huddle, Section, LoadMore and marker View objects, and toggleSection keeps its row
 * notifications in step with that list's layout.
 */
package com.valdedex.gameon.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.CreateHuddle;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.net.huddle.HuddlesRequest;
import com.valdedex.gameon.net.huddle.SearchHuddlesRequest;
import com.valdedex.gameon.section.LandingSection;
import com.valdedex.gameon.section.Section;
import com.valdedex.gameon.ui.viewholder.CustomLayoutViewHolder;
import com.valdedex.gameon.ui.viewholder.GameOnViewHolder;
import com.valdedex.gameon.ui.viewholder.HuddleViewHolder;
import com.valdedex.gameon.ui.viewholder.LoadMoreViewHolder;
import com.valdedex.gameon.ui.viewholder.SectionViewHolder;
import com.valdedex.gameon.ui.viewholder.SpinnerViewHolder;
import com.valdedex.gameon.ui.widget.GameOnHeader;
import com.valdedex.gameon.ui.widget.HuddleItemTile;
import com.valdedex.gameon.ui.widget.SearchView;
import com.valdedex.gameon.ui.widget.SectionView;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.PagingWrapper;
import com.valdedex.gameon.util.StringUtil;
import com.valdedex.gameon.util.Utils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class LandingSectionActivity extends ModelActivity {
	private static final String TAG = LandingSectionActivity.class.getSimpleName();

	/**
	 * Ordinals double as indexes into mResults and mSubs and as the group tag on load-more rows:
	 * NAMES is 0 and TOPICS is 1.
	 */
	public enum SearchGroup {
		NAMES, TOPICS
	}

	private SearchView mSearchView;
	private RecyclerView mRecyclerView;
	private GameOnHeader mHeader;

	private LandingSection mLanding;
	private Collection<Huddle> mOriginalHuddles;
	private Section mSectionNames = new Section().setAction(Section.Action.EXPANDED);
	private Section mSectionTopics = new Section().setAction(Section.Action.EXPANDED);
	/**
	 * Header for the recommended list; its NONE action makes the adapter bind it without a click
	 * listener.
	 */
	private Section mSection = new Section().setAction(Section.Action.NONE);
	private View mNoResultsView;
	private View mCreateHuddleView;
	private List<Huddle> mRecommendedHuddles = Collections.emptyList();
	private boolean mSearch;
	/**
	 * Index 0 holds name results and index 1 topic results, the same order as
	 * SearchHuddlesRequest.QueryBy values used in loadMoreSection.
	 */
	private final List<PagingWrapper<Huddle>> mResults = Lists.newArrayList();
	private LandingAdapter mAdapter;
	/**
	 * In-flight search per group, using the same 0/1 indexes as mResults, so a new search or
	 * startSearch can cancel the older one.
	 */
	private Subscription[] mSubs = new Subscription[2];
	private String mQuery;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both wrappers must exist before any search, since doQuery and loadMoreSection fetch them
		// by index 0 and 1.
		mResults.add(PagingWrapper.<Huddle> create());
		mResults.add(PagingWrapper.<Huddle> create());
		setContentView(R.layout.activity_landing_section);
		mSearchView = (SearchView) findViewById(R.id.search);
		mHeader = (GameOnHeader) findViewById(R.id.header);
		mRecyclerView = (RecyclerView) findViewById(R.id.list1);
		// These two plain Views are never displayed; they serve only as identity markers in the
		// adapter's list, which inflates the real layouts for them.
		mNoResultsView = new View(this);
		mCreateHuddleView = new View(this);


		mSearchView.setHint(getString(R.string.huddle_search_hint));

		mLanding = getIntent().getParcelableExtra("landing");
		if (mLanding != null) {
			// Collections2.filter returns a live filtered view of the landing's huddle collection
			// rather than a copy.
			mOriginalHuddles = Collections2.filter(mLanding.huddleType.getHuddles(),
				input -> !(input instanceof CreateHuddle));

			mHeader.setTitle(mLanding.label)
				.showButton(GameOnHeader.Position.R1, GameOnHeader.Type.DUMMY)
				.showBackButton()
				.setListener((header, position) -> finish());
		}
		else {
			mOriginalHuddles = Collections.emptyList();
			mHeader.setVisibility(View.GONE);
		}
		mAdapter = new LandingAdapter(this);
		mRecyclerView.setAdapter(mAdapter);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

		mAdapter.replaceData(mOriginalHuddles);

		// Recommended huddles are fetched even before search is turned on, so they are ready when
		// startSearch shows them.
		subscribeHuddleType(HuddlesRequest.Type.FEATURED);

		mSearchView.setListener(mSearchListener);
		// With no landing to browse, the screen opens straight into search mode.
		if (mLanding == null)
			mSearchView.onEnable();
	}

	@Override
	protected void onDestroy() {
		// Only the two search subscriptions are held here; the featured fetch is composed with
		// bindToLifecycle instead.
		for (Subscription sub : mSubs)
			if (sub != null)
				sub.unsubscribe();
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
		// The slide animation runs only when the screen was opened for a landing section.
		if (mLanding != null)
			animateActivityRight();
	}

	private void subscribeHuddleType(HuddlesRequest.Type type) {
		mApp.huddles()
			.fetchHuddlesObs(type)
			.compose(bindToLifecycle())
			.observeOn(AndroidSchedulers.mainThread())
			.doOnNext(huddles -> {
				// The recommended huddles replace the list on screen only while searching with no
				// query typed yet; a query's results stay.
				mRecommendedHuddles = huddles;
				if (mSearch && StringUtil.isEmpty(mQuery))
					startSearch();
			})
			.subscribe(DefaultObserver.<List<Huddle>> empty());
	}

	/**
	 * Cancels both searches so a late result cannot replace the recommendations via
	 * updateSearchResults, then shows the recommended list with its own header.
	 */
	private void startSearch() {
		if (mSubs[0] != null)
			mSubs[0].unsubscribe();
		if (mSubs[1] != null)
			mSubs[1].unsubscribe();
		mSearch = false;
		mRecyclerView.setVisibility(View.VISIBLE);
		mAdapter.replaceData(mRecommendedHuddles);
	}

	/**
	 * Clears both groups' paging state before fetching, so a new query starts from the first page
	 * in each group.
	 */
	private void doQuery(String query) {
		if (!mSearch)
			mSearch = true;
		mQuery = query;
		mResults.get(0).reset();
		mResults.get(1).reset();
		loadMoreSection(0);
		loadMoreSection(1);
	}


	private void loadMoreSection(int section) {
		// Only 0 (names) and 1 (topics) are valid; anything else throws IndexOutOfBoundsException.
		Preconditions.checkElementIndex(section, 2, "section not [0,1]");
		if (mSubs[section] != null)
			mSubs[section].unsubscribe();

		final PagingWrapper<Huddle> searchResult = mResults.get(section);
		// The group index selects the QueryBy constant by ordinal, so index 0 searches by the
		// first constant and index 1 by the second.
		final SearchHuddlesRequest.QueryBy by = SearchHuddlesRequest.QueryBy.values()[section];
		// Asks for one item more than the wrapper's limit, starting at its current offset; a
		// load-more click reuses this path to fetch the next page.
		mSubs[section] = mApp.huddles()
			.searchHuddlesObs(mQuery, by, searchResult.getOffset(), searchResult.getLimit() + 1)
			.observeOn(AndroidSchedulers.mainThread())
			.doOnNext(huddles -> {
				// Results are appended to the group's wrapper, and the whole list is then rebuilt
				// from both groups.
				searchResult.addAll(huddles);
				updateSearchResults();
			})
			.subscribe(DefaultObserver.<List<Huddle>> empty());
	}

	/**
	 * Does nothing once search has been left, so a result that arrives after cancel does not
	 * replace the original list.
	 */
	private void updateSearchResults() {
		if (mSearch) {
			mAdapter.replaceData(mResults.get(0), mResults.get(1));
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Rows a group fills below its header: 0 when empty, else its items plus one load-more row.
	 * Example: 3 items with more available gives 4.
	 */
	private int rowCount(PagingWrapper<Huddle> group) {
		return group.getList().isEmpty() ? 0 : group.getList().size() + (group.isMore() ? 1 : 0);
	}

	/**
	 * Branches on the section's current expanded state and sends fine-grained insert/remove
	 * notifications instead of a full refresh. toggleData has already rebuilt the list by then.
	 */
	private void toggleSection(Section section) {
		if (section.isExpanded()) {
			int count;
			// Names header is always at 0 when present, so its rows start at 1. Example: 3 names
			// plus load-more inserts 4 rows at 1.
			if (section.equals(mSectionNames)) {
				Log.d(TAG, "expanding names");
				count = rowCount(mResults.get(0));
				mAdapter.toggleData(mResults.get(0), mSectionTopics.isExpanded() ? mResults.get(1) : PagingWrapper.<Huddle> createEmpty());
				mAdapter.notifyItemChanged(0);
				mAdapter.notifyItemRangeInserted(1, count);
			}
			else {
				Log.d(TAG, "expanding topics");
				// The topics header sits at 0 with no names, at 1 when names are collapsed, or at
				// namesStart + 1 when expanded. Example: names with 4 rows puts it at 5 and
				// inserts its rows from 6.
				int pos = 1;
				int namesStart = rowCount(mResults.get(0));
				int namesIdx = mResults.get(0).getList().size() > 0 ? 0 : -1;
				count = rowCount(mResults.get(1));
				mAdapter.toggleData(mSectionNames.isExpanded() ? mResults.get(0) : PagingWrapper.<Huddle> createEmpty(), mResults.get(1));
				mAdapter.notifyItemChanged(namesIdx > -1 ?
					(mSectionNames.isExpanded()) ? namesStart + 1 : 1 : 0);
				mAdapter.notifyItemRangeInserted(
					namesIdx > -1 ? mSectionNames.isExpanded() ? namesStart + 2 : 2 : pos, count);
			}
		}
		else {
			int count;
			if (section.equals(mSectionNames)) {
				Log.d(TAG, "collapsing names");
				count = rowCount(mResults.get(0));
				mAdapter.toggleData(PagingWrapper.<Huddle> createEmpty(), mSectionTopics.isExpanded() ? mResults.get(1) : PagingWrapper.<Huddle> createEmpty());
				mAdapter.notifyItemChanged(0);
				mAdapter.notifyItemRangeRemoved(1, count);

			}
			else {
				Log.d(TAG, "collapsing topics");
				// pos is 1 when a names header precedes topics, else 0; namesStart adds the names
				// rows when they are shown.
				int pos = mResults.get(0).getList().isEmpty() ? 0 : 1;
				int namesStart = rowCount(mResults.get(0));
				count = rowCount(mResults.get(1));
				mAdapter.toggleData(mSectionNames.isExpanded() ? mResults.get(0) : PagingWrapper.<Huddle> createEmpty(), PagingWrapper.<Huddle> createEmpty());
				mAdapter.notifyItemChanged(mSectionNames.isExpanded() ? namesStart + pos : pos);
				mAdapter.notifyItemRangeRemoved(mSectionNames.isExpanded() ? namesStart + pos + 1 : pos + 1, count);

			}
		}
	}

	/**
	 * Builds a list whose layout toggleSection's position arithmetic depends on: headers come
	 * before their rows, and each load-more row comes after its group.
	 */
	class LandingAdapter extends RecyclerView.Adapter<GameOnViewHolder> {
		private final int HUDDLE_VIEWTYPE = 0;
		private final int SECTION_VIEWTYPE = 1;
		private final int NORESULTS_VIEWTYPE = 2;
		private final int CREATEHUDDLE_VIEWTYPE = 3;
		private final int LOADMORE_VIEWTYPE = 4;
		/**
		 * Mixed row objects; getItemViewType picks each row's layout from the object's runtime
		 * type.
		 */
		private List<Object> mData = Collections.emptyList();
		private Activity mActivity;

		LandingAdapter(Activity activity) {
			mActivity = activity;
		}

		/**
		 * Recommended layout: create-huddle row first, then the NONE header, then the huddles;
		 * unlike the search builders it notifies the RecyclerView itself.
		 */
		public void replaceData(Collection<Huddle> data) {
			mData = Lists.newArrayList();
			mData.add(mCreateHuddleView);
			mSection.label = getString(R.string.huddles_recommended);
			mData.add(mSection);
			mData.addAll(data);
			notifyDataSetChanged();
		}

		// Rebuilds the list keeping the section headers that were present before the toggle
		public void toggleData(PagingWrapper<Huddle> names, PagingWrapper<Huddle> topics) {
			// pos stays 0, so the names header, when it was present before, goes first.
			int pos = 0;
			int namesIdx = mData.indexOf(mSectionNames);
			int topicsIdx = mData.indexOf(mSectionTopics);
			mData = Lists.newArrayList();
			if (!names.getList().isEmpty()) {
				mData.addAll(names.getList());
				if (names.isMore())
					mData.add(new LoadMoreViewHolder.LoadMore(SearchGroup.NAMES.ordinal()));
			}
			if (!topics.getList().isEmpty()) {
				mData.addAll(topics.getList());
				if (topics.isMore())
					mData.add(new LoadMoreViewHolder.LoadMore(SearchGroup.TOPICS.ordinal()));
			}
			if (namesIdx > -1)
				mData.add(pos, mSectionNames);
			if (topicsIdx > -1) {
				int idx = pos;
				int size = rowCount(names);
				// With a names header, the topics header follows it and its rows. A collapsed
				// group arrives as an empty wrapper with rowCount 0, putting topics at 1. With no
				// names header, topics goes to 0.
				mData.add(namesIdx > -1 ? (size + idx) + 1 : 0, mSectionTopics);
			}
			mData.add(mCreateHuddleView);
		}


		/**
		 * Resets both headers to expanded, then lists each non-empty group as header, items and an
		 * optional load-more row. A single no-results row appears when both are empty. The caller
		 * must notify.
		 */
		public void replaceData(PagingWrapper<Huddle> names, PagingWrapper<Huddle> topics) {
			initializeSections();
			mData = Lists.newArrayList();
			if (names.getList().isEmpty() && topics.getList().isEmpty()) {
				mData.add(mNoResultsView);
			}
			else {
				if (!names.getList().isEmpty()) {
					mData.add(mSectionNames);
					mData.addAll(names.getList());
					if (names.isMore())
						mData.add(new LoadMoreViewHolder.LoadMore(SearchGroup.NAMES.ordinal()));
				}
				if (!topics.getList().isEmpty()) {
					mData.add(mSectionTopics);
					mData.addAll(topics.getList());
					if (topics.isMore())
						mData.add(new LoadMoreViewHolder.LoadMore(SearchGroup.TOPICS.ordinal()));
				}
			}
			mData.add(mCreateHuddleView);
		}


		private void initializeSections() {
			mSectionNames.label = getString(R.string.based_on_huddle_name);
			mSectionNames.labelId = R.string.based_on_huddle_name;
			mSectionNames.setAction(Section.Action.EXPANDED);
			mSectionTopics.label = getString(R.string.based_on_huddle_topic);
			mSectionTopics.labelId = R.string.based_on_huddle_topic;
			mSectionTopics.setAction(Section.Action.EXPANDED);
		}

		@Override
		public GameOnViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			GameOnViewHolder holder;
			switch (viewType) {
				case HUDDLE_VIEWTYPE:
					holder = new HuddleViewHolder(mActivity, HuddleItemTile.inflate(mActivity, parent));
					break;
				case SECTION_VIEWTYPE:
					SectionView sectionView =
						(SectionView) LayoutInflater.from(mActivity).inflate(R.layout.section_view, parent, false);
					sectionView.setAllCaps(true);
					sectionView.showDivider(true, true);
					holder = new SectionViewHolder(sectionView);
					break;
				case NORESULTS_VIEWTYPE:
					holder = new CustomLayoutViewHolder(LayoutInflater.from(mActivity).
						inflate(R.layout.noresults, parent, false));
					break;
				case CREATEHUDDLE_VIEWTYPE:
					holder = new CustomLayoutViewHolder(LayoutInflater.from(mActivity).
						inflate(R.layout.createhuddle, parent, false));
					break;
				case LOADMORE_VIEWTYPE:
					holder = new LoadMoreViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.load_more, parent, false));
					break;
				default:
					holder = new SpinnerViewHolder(LayoutInflater.from(mActivity).
						inflate(R.layout.row_chat_spinner, parent, false));
			}
			return holder;
		}

		@Override
		public void onBindViewHolder(GameOnViewHolder holder, int position) {
			// Holders are dispatched by class, and each row object is cast to the type
			// getItemViewType paired with that holder.
			Object object = mData.get(position);
			if (holder instanceof HuddleViewHolder) {
				Huddle huddle = (Huddle) object;
				((HuddleViewHolder) holder).bind(huddle, position != mData.size() - 1);

			}
			else if (holder instanceof SectionViewHolder) {
				Section section = (Section) object;
				// NONE headers keep the all-caps style set at creation and take no listener.
				// Clickable headers are switched out of all caps and get mActionListener.
				if (Section.Action.NONE.equals(section.action)) {
					((SectionViewHolder) holder).bind(section, false, null);
					return;
				}
				else {
					SectionView view = (SectionView) ((SectionViewHolder) holder).itemView;
					view.setAllCaps(false);
				}
				((SectionViewHolder) holder).bind(section, true, mActionListener);
			}
			else if (holder instanceof CustomLayoutViewHolder) {
				View view = (View) object;
				// Both marker Views use CustomLayoutViewHolder; identity with mCreateHuddleView
				// chooses the create-huddle click, otherwise the no-results layout is bound.
				if (view.equals(mCreateHuddleView))
					((CustomLayoutViewHolder) holder).bind(R.layout.createhuddle, v -> Launch.createHuddleActivity(mActivity));
				else
					((CustomLayoutViewHolder) holder).bind(R.layout.noresults, null);
			}
			else if (holder instanceof LoadMoreViewHolder) {
				LoadMoreViewHolder.LoadMore loadMore = (LoadMoreViewHolder.LoadMore) object;
				((LoadMoreViewHolder) holder).bind(loadMore, mLoadMoreListener);
			}
			else {
				Log.e(TAG, "Unknown holder type: " + holder);

			}
		}

		@Override
		public int getItemCount() {
			return mData.size();
		}

		@Override
		public int getItemViewType(int position) {
			Object object = mData.get(position);
			// Objects of any other type get -1, which onCreateViewHolder's default case turns into
			// a spinner row.
			return object instanceof Huddle ? HUDDLE_VIEWTYPE :
				object instanceof Section ? SECTION_VIEWTYPE :
					object instanceof View ? ((View) object).equals(mCreateHuddleView) ? CREATEHUDDLE_VIEWTYPE : NORESULTS_VIEWTYPE :
						object instanceof LoadMoreViewHolder.LoadMore ? LOADMORE_VIEWTYPE : -1;
		}

	}

	private SearchView.Listener mSearchListener = new SearchView.Listener() {

		@Override
		public void onQuery(String query) {
			// Clearing the query returns to the recommended list rather than showing empty
			// results.
			if (StringUtil.isEmpty(query))
				startSearch();
			else
				doQuery(query);
		}

		@Override
		public void onEnable(SearchView view) {
			// startSearch clears mSearch, so the flag is set only after it returns; a repeated
			// enable while searching changes nothing.
			if (!mSearch) {
				startSearch();
				mSearch = true;
			}
		}

		@Override
		public void onDisable(SearchView view) {
			Utils.closeKeyboard(LandingSectionActivity.this);
		}

		@Override
		public void onCancel(SearchView view) {
			Utils.closeKeyboard(LandingSectionActivity.this);
			// finish() does not stop this method; the flag is still reset and the original list
			// re-shown.
			if (mOriginalHuddles.isEmpty())
				finish();
			mSearch = false;
			mAdapter.replaceData(mOriginalHuddles);
		}
	};

	private SectionView.OnClickActionListener mActionListener = (view, section) -> {
		if (section != null)
			toggleSection(section);
	};

	private View.OnClickListener mLoadMoreListener = v -> {
		// The tag is read as a group ordinal; any value other than NAMES' ordinal loads the topics
		// group.
		int section = (int) v.getTag();
		loadMoreSection(section == SearchGroup.NAMES.ordinal() ? SearchGroup.NAMES.ordinal() : SearchGroup.TOPICS.ordinal());
		View button = v.findViewById(R.id.loadmore_button);
		View spinner = v.findViewById(R.id.loadmore_spinner);
		// Swaps the button for a spinner on the clicked row while the next page loads.
		spinner.setVisibility(View.VISIBLE);
		button.setVisibility(View.INVISIBLE);
	};
}
