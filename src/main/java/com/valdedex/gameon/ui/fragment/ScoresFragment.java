/*
 * Shows game schedules and scores in a RecyclerView for one of several levels (scores, overview,
 * huddle, sport, competition) and also runs an in-place game search. onCreate reads the arguments,
 * onViewCreated sets the list margin and adapter, and onResume subscribes to updates and calls
 * refresh. refresh picks a data observable for the current level; when it ends it calls update,
 * which sends control to browse (one adapter call per level) or to search. Search batches build up
 * in mSearchResults, and onLoadMore sets group load flags before running the query again. onPause
 * stores a timestamp in preferences, and onResume uses it to discard the schedule after 30
 * minutes.
 */
package com.valdedex.gameon.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Announcement;
import com.valdedex.gameon.model.CategorizedSchedule;
import com.valdedex.gameon.model.Competition;
import com.valdedex.gameon.model.Event;
import com.valdedex.gameon.model.Game;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.Schedule;
import com.valdedex.gameon.model.Sport;
import com.valdedex.gameon.model.Topic;
import com.valdedex.gameon.ui.activity.HuddleActivity;
import com.valdedex.gameon.ui.activity.ScheduleActivity;
import com.valdedex.gameon.ui.adapter.HuddleHeaderRecyclerAdapter;
import com.valdedex.gameon.ui.adapter.ScoresAdapter;
import com.valdedex.gameon.ui.viewholder.ScoreViewHolder;
import com.valdedex.gameon.ui.viewholder.SearchViewHolder;
import com.valdedex.gameon.ui.widget.SearchView;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.StringUtil;
import com.valdedex.gameon.util.Utils;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

public class ScoresFragment extends HuddleFragment implements ScoresAdapter.Listener {

  /**
   * Argument keys; onSeeMore reuses them as Intent extras.
   */
  public static final String LEVEL = "level";
  public static final String ID = "id";
  public static final String SETTITLE = "settitle";

  /**
   * checkRefreshScheduleTimer compares the elapsed background time against this with a strict
   * greater-than.
   */
  private static final long SCHEDULE_BACKGROUND_LIMIT = 1800000; // 30 min

  private static final String TAG = ScoresFragment.class.getSimpleName();

  /**
   * Selects which observable refresh fetches and which adapter call browse makes; SEARCH fetches
   * nothing.
   */
  public enum Level {
    SCORES, SEARCH, OVERVIEW, HUDDLE, SPORT, COMPETITION
  }

  /**
   * Stays absent until huddle events arrive or setEvents is called; browse reads it with get() at
   * the SCORES level, so it must be present by then.
   */
  private Optional<List<Event>> mEvents = Optional.absent();
  private List<Schedule> mSchedules = Collections.emptyList();
  private CategorizedSchedule mCatSchedule = CategorizedSchedule.create();
  /**
   * Reused across queries; search clears it only when the query text changes, so a load-more for
   * the same query adds to it.
   */
  private final CategorizedSchedule mSearchResults = CategorizedSchedule.create();
  private ScoresAdapter mAdapter;
  /**
   * Blocks overlapping refreshes; doOnTerminate resets it.
   */
  private boolean mRefreshing;
  /**
   * Shows the spinner only before the first finished refresh.
   */
  private boolean mRefreshedOnce;
  /**
   * True while the search view is enabled; update uses it to choose between search and browse.
   */
  private boolean mSearch;
  private List<Announcement> mAnnouncements;
  private String mHuddleId;
  private Level mLevel;
  private String mLevelId;
  private String mTitle;
  private Sport mSport;
  private SearchView mSearchView;
  private View mNoResults;
  private SharedPreferences mPrefs;

  /**
   * Keeps the search-level enter animation and focus from running twice if the view-tree callback
   * fires again.
   */
  private boolean mFragmentOpen;
  private View mRoot;
  /**
   * The running search, if any; search's doOnTerminate sets it to null.
   */
  private Subscription mSearchSub;
  private String mLastQuery;

  /**
   * Always creates the SCORES level; other levels get their arguments under LEVEL, ID and
   * SETTITLE.
   */
  public static ScoresFragment newInstance(String huddleId, int scrollY) {
    Bundle bundle = new Bundle();
    bundle.putString("huddleId", huddleId);
    bundle.putSerializable(LEVEL, Level.SCORES);
    bundle.putInt("scroll_y", scrollY);
    ScoresFragment f = new ScoresFragment();
    f.setArguments(bundle);
    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mHuddleId = getArguments().getString("huddleId");
    mLevel = (Level) getArguments().getSerializable(LEVEL);
    mLevelId = getArguments().getString(ID);
    mTitle = getArguments().getString(SETTITLE);
    // This preferences file holds the "schedule_background" timestamp written in onPause.
    mPrefs = mModelActivity.getSharedPreferences("gameon_prefs", Context.MODE_PRIVATE);
    // onSeeMore passes the huddle id under ID, not "huddleId", so a HUDDLE level started that way
    // takes it from mLevelId.
    if (mLevel == Level.HUDDLE && mHuddleId == null) {
      mHuddleId = mLevelId;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View view = inflater.inflate(R.layout.fragment_scores, container, false);
    mRoot = view.findViewById(R.id.root);
    mNoResults = view.findViewById(R.id.noresults);
    mSearchView = (SearchView) view.findViewById(R.id.search);
    // Only the search level animates in; the animation and focus are deferred to
    // Utils.observeViewTree's callback.
    if (mLevel == Level.SEARCH) {
      Utils.observeViewTree(mRoot, v -> {
        if (!mFragmentOpen) {
          enterFragmentAnimation();
          mSearchView.setFocused();
        }
      });
    }
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Runs after onCreateView, because it needs mSearchView.
    addRecyclerMargin();
    initAdapter();
  }

  /**
   * Inside HuddleActivity the adapter is built only once and kept when the view is rebuilt;
   * elsewhere a new one is built each time. The last argument is a new empty View for non-search
   * huddle levels and null otherwise.
   */
  private void initAdapter() {
    if (mModelActivity instanceof HuddleActivity) {
      if (mAdapter == null) {
        if (mLevel == Level.SEARCH) {
          mAdapter = new ScoresAdapter(mModelActivity, Optional.absent(),
              mSearchListener, mHuddleId, null);
        } else {
          mAdapter = new ScoresAdapter(mModelActivity, Optional.absent(),
          mSearchListener, mHuddleId, new View(mModelActivity));
        }
      }
    } else {
      mAdapter = new ScoresAdapter(mModelActivity, Optional.absent(), mSearchListener,
          mHuddleId, null);
    }
    mAdapter.setListener(this);
    mRecyclerView.setLayoutManager(mLayoutManager);
    mRecyclerView.setHasFixedSize(true);
    mRecyclerView.setAdapter(mAdapter);
    mRecyclerView.addItemDecoration(new ScoresDividerDecoration(mModelActivity));
  }

  /**
   * Inside HuddleActivity (non-search) the search view is hidden and the list sits below the
   * header plus the tab bar; otherwise it sits below the visible search view.
   */
  @Override protected void addRecyclerMargin() {
    int recyclerMargin;
    if (mModelActivity instanceof HuddleActivity && mLevel != Level.SEARCH) {
      recyclerMargin = mModelActivity.getResources().
          getDimensionPixelOffset(R.dimen.gameon_header_height) +
          mModelActivity.getResources().getDimensionPixelOffset(R.dimen.tabbar_height);
      mSearchView.setVisibility(View.GONE);
    } else {
      mSearchView.setVisibility(View.VISIBLE);
      mSearchView.setListener(mSearchListener);
      recyclerMargin = mModelActivity.getResources().
          getDimensionPixelOffset(R.dimen.searchview_height);
      if (mLevel == Level.SEARCH) {
        mSearchView.showDivider(false, true);
      } else {
        mSearchView.showDivider(true, true);
      }
    }

    // Casts to FrameLayout.LayoutParams, so the RecyclerView's parent must be a FrameLayout.
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mRecyclerView.getLayoutParams();
    params.topMargin = recyclerMargin;
    mRecyclerView.setLayoutParams(params);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Subscribes to connection, login, logout and metro updates on every resume.
    subscribeConnectionChange();
    subscribeLogin();
    subscribeLogout();
    subscribeMetro();
    Log.d(TAG, "mLevel: " + mLevel + ", mSearch: " + mSearch + ", mLastQuery: " + mLastQuery);
    if (mLevel != Level.SEARCH) {
      subscribeHuddleEvents();
    }
    // No huddle id outside search means the fragment is showing a plain schedule.
    if (StringUtil.isEmpty(mHuddleId) && mLevel != Level.SEARCH) {
      Log.d(TAG, "ScoresFragment used in Schedule");
      // checkRefreshScheduleTimer runs first and clears the stored timestamp even at the OVERVIEW
      // level, which always starts with an empty categorized schedule.
      if (checkRefreshScheduleTimer() || mLevel == Level.OVERVIEW) {
        mCatSchedule = CategorizedSchedule.create();
      }
      refresh();
    } else if (mLevel == Level.SEARCH && mSearch && !StringUtil.isEmpty(mLastQuery)) {
      Log.d(TAG, "ScoresFragment resumed in search mode...");
      mAdapter.setCategorizedSchedule(mSearchResults, true);
    } else {
      refresh();
    }
  }

  @Override public void onPause() {
    super.onPause();
    setRefreshScheduleTimer();
  }

  @Override public void onDestroyView() {
    // Stops the search so its terminate callback doesn't touch views after they are destroyed.
    if (mSearchSub != null) {
      mSearchSub.unsubscribe();
    }
    super.onDestroyView();
  }

  /**
   * Only HuddleActivity supplies events; each emission replaces mEvents and redraws through
   * update(null).
   */
  private void subscribeHuddleEvents() {
    if (mModelActivity instanceof HuddleActivity) {
      ((HuddleActivity) mModelActivity).huddleEventsObs()
          .compose(bindToLifecycle())
          .doOnNext(es -> {
            Log.d(TAG, "received %d huddleEvents", es.size());
            mEvents = Optional.of(es);
            update(null);
          })
          .subscribe(DefaultObserver.empty());
    }
  }

  /**
   * Stores the events without redrawing; the next update shows them.
   */
  public void setEvents(List<Event> es) {
    Preconditions.checkNotNull(es, "events == null");
    mEvents = Optional.of(es);
  }

  @Override public void onMetroNext(List<Game> games) {
    // Metro updates can arrive before onViewCreated has built the adapter.
    if (mAdapter != null) {
      mAdapter.onMetroUpdate(games);
    }
  }

  private void refresh() {
    if (!mRefreshing) {
      mRefreshing = true;
      if (!mRefreshedOnce) {
        showSpinner();
      }
      // The default lets SEARCH still reach doOnTerminate at once, which clears mRefreshing and
      // hides the spinner.
      Observable<?> obs = Observable.just(null);

      switch (mLevel) {
        case SCORES:
        case OVERVIEW:
          Log.i(TAG, "getSchedulesObs fetching");
          obs = mApp.sports().getSchedulesObs()
              .doOnNext(schedules -> {
                Log.i(TAG, "getSchedulesObs got %s", schedules);
                mDataLoaded = true;
                mSchedules = schedules;
              });
          break;
        case HUDDLE:
          Log.i(TAG, "getHuddleSchedulesObs fetching");
          // Passes mCatSchedule, the object browse later hands to the adapter for HUDDLE.
          obs = mApp.sports().getHuddleScheduleObs(mHuddleId, mCatSchedule);
          break;
        case SPORT:
          Log.i(TAG, "getSportObs fetching");
          obs = mApp.sports().getSportObs(mLevelId)
              .doOnNext(sport -> mSport = sport);
          break;
        case COMPETITION:
          Log.i(TAG, "getCompetitionGamesObs fetching");
          Observable<Competition> compObs = mApp.sports().getCompetitionObs(mLevelId)
              .doOnNext(competition -> {
                Log.i(TAG, "getCompetitionObs got %s", competition);
                mAnnouncements = competition.getAnnouncements();
              });
          Observable<Object> gameObs = mApp.sports().getCompetitionGamesObs(mLevelId, mCatSchedule);
          // merge completes only after both the games and the competition streams complete, so
          // doOnTerminate sees the announcements and the games together.
          obs = Observable.merge(gameObs, compObs);
          break;
        case SEARCH:
          // The search level starts with an empty schedule until a query arrives.
          CategorizedSchedule cs = new CategorizedSchedule();
          mAdapter.setCategorizedSchedule(cs, true);
          break;
      }

      // Work runs on the computation scheduler and results come back on the main thread, so
      // doOnTerminate can touch views.
      obs.compose(bindToLifecycle())
          .subscribeOn(Schedulers.computation())
          .observeOn(AndroidSchedulers.mainThread())
          .doOnTerminate(() -> {
            Log.i(TAG, "refresh done");
            mRefreshedOnce = true;
            mRefreshing = false;
            // In search mode a finished refresh leaves the shown search results in place.
            if (!mSearch) {
              update(null);
            }
            hideSpinner();
          })
          .subscribe(DefaultObserver.empty());
    }
  }

  @Override public void onGameClicked(Game game) {
    // Pass huddleId if ScoresFragment starts from Huddle
    if (mHuddleId != null) {
      Optional<Huddle> huddle = mApp.huddles().getHuddle(mHuddleId);
      List<Topic> huddleFollows = mApp.huddles().getHuddleFollows(mHuddleId);
      Topic gameTopic = Topic.create(game);
      Log.d(TAG, "Game Topic: " + gameTopic + ", huddleFollows: " + huddleFollows);
      Log.d(TAG, "game in huddle: " + huddleFollows.contains(gameTopic));
      Launch.gameInfoActivity(getActivity(), game, huddle.orNull(), huddleFollows.contains(gameTopic));
    } else {
      Launch.gameInfoActivity(getActivity(), game, null, true);
    }
  }

  @Override
  public void onSeeMore(final Level level, final String id, final String title) {
    // Opens ScheduleActivity with the level, id and title under the same keys this fragment reads
    // its arguments from.
    final Intent intent = new Intent(mModelActivity, ScheduleActivity.class);
    intent.putExtra(LEVEL, level);
    intent.putExtra(ID, id);
    intent.putExtra(SETTITLE, title);
    // No back button inside a huddle; the activity slides up there and left elsewhere.
    intent.putExtra("show_back_button", !(mModelActivity instanceof HuddleActivity));
    startActivity(intent);
    if (mModelActivity instanceof HuddleActivity) {
      mModelActivity.animateActivityUp();
    } else {
      mModelActivity.animateActivityLeft();
    }
  }

  /**
   * Each group sets load flags on the search results or on the browse schedule, then searches or
   * refreshes again. SCHEDULED also flags teams; SEARCH just repeats the last query.
   */
  @Override public void onLoadMore(ScoresAdapter.ScheduleGroup group) {
    switch (group) {
      case LIVE:
        if (mSearch) {
          mSearchResults.getLive().setLoad();
          search(mLastQuery);
        } else {
          mCatSchedule.getLive().setLoad();
          refresh();
        }
        break;

      case SCHEDULED:
        if (mSearch) {
          mSearchResults.getScheduled().setLoad();
          mSearchResults.getTeams().setLoad();
          search(mLastQuery);
        } else {
          mCatSchedule.getScheduled().setLoad();
          mCatSchedule.getTeams().setLoad();
          refresh();
        }
        break;

      case RESULTS:
        if (mSearch) {
          mSearchResults.getClosed().setLoad();
          search(mLastQuery);
        } else {
          mCatSchedule.getClosed().setLoad();
          refresh();
        }
        break;

      case SEARCH:
        search(mLastQuery);
        break;
    }
  }

  /**
   * A new query resets the results and asks for all three groups; repeating mLastQuery keeps them,
   * so new batches are added.
   */
  private void search(String query) {
    if (!Objects.equal(query, mLastQuery)) {
      mSearchResults.clearAll();
      mSearchResults.getLive().setLoad(true);
      mSearchResults.getScheduled().setLoad(true);
      mSearchResults.getClosed().setLoad(true);
    }
    mLastQuery = query;
    // Callers that must cancel a running search (onQuery, update) unsubscribe before calling this.
    mSearchSub = mApp.sports().searchCategorizedGamesObs(query, mSearchResults)
        .subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnNext(games -> {
          // The first game's status files the whole batch. For example, a batch starting with a
          // "paused" game goes to live; statuses outside the six listed, and empty batches, are
          // dropped.
          if (!games.isEmpty()) {
            Game g = games.get(0);
            if ("started".equals(g.getStatus()) || "paused".equals(g.getStatus())) {
              mSearchResults.getLive().addAll(games);
              mSearchResults.getLive().clearLoad();
            } else if ("scheduled".equals(g.getStatus()) || "postponed".equals(g.getStatus())) {
              mSearchResults.getScheduled().addAll(games);
              mSearchResults.getScheduled().clearLoad();
            } else if ("closed".equals(g.getStatus()) || "canceled".equals(g.getStatus())) {
              mSearchResults.getClosed().addAll(games);
              mSearchResults.getClosed().clearLoad();
            }
          }
        })
        .doOnTerminate(() -> {
          // The results are shown only if search mode is still on, since the user may have
          // cancelled while the query ran.
          mSearchSub = null;
          if (mSearch) {
            boolean noResults = mSearchResults.isEmpty();
            mNoResults.setVisibility(noResults ? View.VISIBLE : View.GONE);
            mAdapter.setCategorizedSchedule(mSearchResults, true);
          }
        })
        .subscribe(DefaultObserver.empty());
  }

  /**
   * Hides the no-results view first. In search mode an empty query cancels the running search,
   * stores the empty query so the next real query resets results, and shows an empty schedule.
   */
  private void update(String query) {
    mNoResults.setVisibility(View.GONE);
    if (mSearch) {
      if (StringUtil.isEmpty(query)) {
        if (mSearchSub != null) {
          mSearchSub.unsubscribe();
        }
        mLastQuery = query;
        CategorizedSchedule cs = new CategorizedSchedule();
        mAdapter.setCategorizedSchedule(cs, true);
      } else {
        search(query);
      }
    } else {
      browse();
    }
  }

  /**
   * The SEARCH level has no case, so browsing there changes nothing; SCORES passes events along
   * with the schedules, OVERVIEW doesn't.
   */
  private void browse() {
    switch (mLevel) {
      case SCORES:
        mAdapter.setSchedules(mSchedules, mEvents.get());
        break;
      case OVERVIEW:
        mAdapter.setSchedules(mSchedules);
        break;
      case HUDDLE:
        mAdapter.setCategorizedSchedule(mCatSchedule, false);
        break;
      case SPORT:
        mAdapter.setSport(mSport);
        break;
      case COMPETITION:
        mAdapter.setCategorizedSchedule(mCatSchedule, mTitle, mAnnouncements, false);
        break;
    }
  }

  /**
   * Records when the fragment went to the background.
   */
  private void setRefreshScheduleTimer() {
    long time = System.currentTimeMillis();
    mPrefs.edit().putLong("schedule_background", time).apply();
  }

  /**
   * Reads and clears the timestamp. For example, stamped at t and resumed at t + 1,900,000 ms
   * gives 1,900,000 > 1,800,000, so true; a stored 0 gives false, as does a second resume without
   * a pause between.
   */
  private boolean checkRefreshScheduleTimer() {
    long backgroundTime = mPrefs.getLong("schedule_background", 0);
    long time = System.currentTimeMillis();
    if (backgroundTime != 0) {
      mPrefs.edit().putLong("schedule_background", 0).apply();
    }
    return backgroundTime != 0 && time - backgroundTime > SCHEDULE_BACKGROUND_LIMIT;
  }

  /**
   * Draws a divider below each list row except search and huddle header rows.
   */
  private class ScoresDividerDecoration extends RecyclerView.ItemDecoration {

    private Drawable mDivider;
    private int mLeftMargin;

    public ScoresDividerDecoration(Context context) {
      mDivider = ContextCompat.getDrawable(context, R.drawable.line_divider);
      mLeftMargin = context.getResources().getDimensionPixelOffset(R.dimen.gameteam_margin);
    }

    /**
     * left is set again for each row: indented by mLeftMargin when this row and the next are both
     * score rows, full width otherwise and for the last visible row.
     */
    @Override public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
      int left = parent.getPaddingLeft();
      int right = parent.getWidth() - parent.getPaddingRight();

      int childCount = parent.getChildCount();
      for (int i = 0; i < childCount; i++) {
        View child = parent.getChildAt(i);
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(child);
        if (viewHolder instanceof SearchViewHolder
            || viewHolder instanceof HuddleHeaderRecyclerAdapter.HeaderViewHolder) {
          continue;
        }

        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

        // The divider starts at the row's bottom edge plus its bottom margin and is as tall as the
        // drawable's intrinsic height.
        int top = child.getBottom() + params.bottomMargin;
        int bottom = top + mDivider.getIntrinsicHeight();

        if (i == childCount - 1) {
          left = parent.getPaddingLeft();
        } else {
          View otherChild = parent.getChildAt(i + 1);
          RecyclerView.ViewHolder holderChild = parent.getChildViewHolder(child);
          RecyclerView.ViewHolder holderOtherChild = parent.getChildViewHolder(otherChild);
          if (holderChild instanceof ScoreViewHolder &&
              holderOtherChild instanceof ScoreViewHolder) {
            left = parent.getPaddingLeft() + mLeftMargin;
          } else {
            left = parent.getPaddingLeft();
          }
        }
        mDivider.setBounds(left, top, right, bottom);
        mDivider.draw(c);
      }
    }
  }

  /**
   * Pops the back stack after the exit animation; isAdded and getActivity are checked again
   * because the fragment can be detached during the 250 ms delay. Outside HuddleActivity
   * exitFragmentAnimations never calls the callback.
   */
  public void closeFragment() {
    if (isAdded()) {
      exitFragmentAnimations(() -> {
        if (getActivity() != null && isAdded()) {
          FragmentManager fm = getActivity().getSupportFragmentManager();
          if (fm != null) {
            fm.popBackStackImmediate();
          }
        }
      });
    }
  }

  /**
   * Starts the root transparent and shifted down by the activity's flexible space, then fades it
   * in while sliding it up by that amount over 250 ms, back to its resting place.
   */
  private void enterFragmentAnimation() {
    mFragmentOpen = true;
    if (mModelActivity instanceof HuddleActivity) {
      mRoot.setY(((HuddleActivity) mModelActivity).getFlexibleSpace());
      mRoot.setVisibility(View.VISIBLE);
      mRoot.setAlpha(0.0f);
      mRoot.animate()
          .setDuration(250)
          .alpha(1.0f)
          .translationYBy(-((HuddleActivity) mModelActivity).getFlexibleSpace());
    }
  }

  /**
   * Fades out and moves to the absolute flexible-space offset; the callback is posted after the
   * same 250 ms as the animation.
   */
  private void exitFragmentAnimations(Action0 callback) {
    if (mModelActivity instanceof HuddleActivity) {
      mRoot.animate()
          .setDuration(250)
          .setStartDelay(0)
          .alpha(0.0f)
          .translationY(((HuddleActivity) mModelActivity).getFlexibleSpace());
      mHandler.postDelayed(() -> callback.call(), 250);
    }
  }

  private SearchView.Listener mSearchListener = new SearchView.Listener() {
    @Override
    public void onQuery(String query) {
      // Cancelling first keeps the old query's batches out of mSearchResults once the new query
      // resets it.
      if (mSearchSub != null) {
        mSearchSub.unsubscribe();
      }
      search(query);
    }

    // Inside HuddleActivity, turning search on asks mListener.openScoresSearch(); if that returns
    // true, the view is told to cancel. Elsewhere it redraws through update(null), which shows an
    // empty schedule.
    @Override
    public void onEnable(SearchView view) {
      if (mModelActivity instanceof HuddleActivity) {
        if (!mSearch) {
          mSearch = true;
          if (mListener != null && mListener.openScoresSearch()) {
            view.onCancel();
          }
        }
      } else {
        if (!mSearch) {
          mSearch = true;
          update(null);
        }
      }
    }

    @Override public void onDisable(SearchView view) {}

    // Leaving search closes the search level through mListener, or redraws the browse view at
    // other levels.
    @Override public void onCancel(SearchView view) {
      mSearch = false;
      if (mLevel != null) {
        if (mLevel == Level.SEARCH) {
          if (mListener != null) {
            mListener.closeScoresSearch();
          }
        } else {
          update(null);
        }
      }
    }
  };

}
