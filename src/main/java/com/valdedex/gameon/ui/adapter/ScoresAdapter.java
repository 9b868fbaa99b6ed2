/*
 * Feeds a RecyclerView of game scores by turning events, per-sport or per-competition schedules, a
 * single sport, or a live/scheduled/results split into one flat list of row objects in the
 * inherited mList. Each public set method and replaceData rebuilds that whole list around Section
 * header objects and then calls notifyDataSetChanged. getItemViewType maps each row object's class
 * to a view type, onCreateViewHolder picks a layout and holder for that type, and onBindViewHolder
 * binds the row with one of the adapter's click listeners. Game taps, see-all headers and
 * load-more buttons report back through a single Listener, while expand/collapse headers rebuild
 * the list from the last categorized schedule. Two parallel sets of live, scheduled and results
 * sections keep separate expanded states for the normal and the search list.
 */
package com.valdedex.gameon.ui.adapter;

import android.content.Context;
import android.support.v4.util.SimpleArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Announcement;
import com.valdedex.gameon.model.CategorizedSchedule;
import com.valdedex.gameon.model.Competition;
import com.valdedex.gameon.model.Event;
import com.valdedex.gameon.model.Game;
import com.valdedex.gameon.model.Schedule;
import com.valdedex.gameon.model.Sport;
import com.valdedex.gameon.section.LiveSection;
import com.valdedex.gameon.section.NoScheduleSection;
import com.valdedex.gameon.section.ResultsSection;
import com.valdedex.gameon.section.ScheduledSection;
import com.valdedex.gameon.section.SearchSection;
import com.valdedex.gameon.section.Section;
import com.valdedex.gameon.ui.fragment.ScoresFragment;
import com.valdedex.gameon.ui.viewholder.AnnouncementViewHolder;
import com.valdedex.gameon.ui.viewholder.EmptyViewHolder;
import com.valdedex.gameon.ui.viewholder.GameOnViewHolder;
import com.valdedex.gameon.ui.viewholder.LoadMoreViewHolder;
import com.valdedex.gameon.ui.viewholder.ScoreViewHolder;
import com.valdedex.gameon.ui.viewholder.SearchViewHolder;
import com.valdedex.gameon.ui.viewholder.SectionViewHolder;
import com.valdedex.gameon.ui.viewholder.SpinnerViewHolder;
import com.valdedex.gameon.ui.widget.GameItem;
import com.valdedex.gameon.ui.widget.SearchView;
import com.valdedex.gameon.ui.widget.SectionView;
import com.valdedex.gameon.util.FilterUtil;
import com.valdedex.gameon.util.Log;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

public class ScoresAdapter extends HuddleHeaderRecyclerAdapter {
    private static final String TAG = ScoresAdapter.class.getSimpleName();

    /**
     * View type ids, with -1 reserved for the header placeholder row; each value must stay in step
     * with getLayoutForView, onCreateViewHolder and getItemViewType.
     */
    private static final int GAME_VIEWTYPE = 0;
    private static final int SECTION_VIEWTYPE = 1;
    private static final int NOSCHEDULE_VIEWTYPE = 2;
    private static final int SEARCH_VIEWTYPE = 3;
    private static final int ANNOUNCEMENT_VIEWTYPE = 4;
    private static final int LOADMORE_VIEWTYPE = 5;
    private static final int LOADING_VIEWTYPE = 6;

    /**
     * Headers for the normal list; the same instances are re-added on every rebuild, so their
     * expanded state carries over from one rebuild to the next.
     */
    private final Section mLiveSection;
    private final Section mScheduledSection;
    private final Section mResultsSection;

    /**
     * A second set of headers used only when a categorized schedule is shown as a search result,
     * so collapsing a search group leaves the normal group's state untouched.
     */
    private final Section mSearchLiveSection;
    private final Section mSearchScheduledSection;
    private final Section mSearchResultsSection;

    /**
     * Copy of the last events handed to replaceData or setSchedules; getHuddleScores reads it to
     * pick the huddle preview games.
     */
    private final List<Event> mEvents = Lists.newArrayList();
    /**
     * One shared row object; getItemViewType turns it into the search box row.
     */
    private final SearchSection mSearchSection = new SearchSection();

    /**
     * Last schedule passed to setCategorizedSchedule; toggleScheduleSection rebuilds from it, and
     * setSchedules and setSport reset it to null.
     */
    private CategorizedSchedule mCatSchedule;
    /**
     * Announcement lists keyed by competition, written by setCategorizedSchedule whenever it is
     * given announcements.
     */
    private SimpleArrayMap<String, List<Announcement>> mAnnouncements = new SimpleArrayMap<>();

    private Listener mListener;
    private Context mContext;

    private String mHuddleId;
    private boolean mIsHuddle;
    /**
     * Placeholder row object with no type of its own, so getItemViewType falls through to
     * LOADING_VIEWTYPE and shows a spinner.
     */
    private Object mDummySpinner;
    private SearchView.Listener mSearchListener;
    /**
     * Set by setCategorizedSchedule and reset by setSchedules; chooses which header set toggles
     * use and whether the search row takes focus when bound.
     */
    private boolean mSearch;

    /**
     * With events present the rows come from replaceData; without them the list holds only the
     * spinner placeholder until data arrives. A null huddleId marks a non-huddle list.
     */
    public ScoresAdapter(Context context, Optional<List<Event>> events, SearchView.Listener searchListener, String huddleId, View headerView) {
        super(context, headerView);
        Preconditions.checkNotNull(context, "context == null");
        Preconditions.checkNotNull(events, "events == null");

        mContext = context;
        mSearchListener = searchListener;
        mHuddleId = huddleId;
        mIsHuddle = (huddleId != null);
        mDummySpinner = new Object();

        // Every header starts EXPANDED, so the first build lists all games under each header.
        mLiveSection = new LiveSection(mContext).setAction(Section.Action.EXPANDED);
        mScheduledSection = new ScheduledSection(mContext).setAction(Section.Action.EXPANDED);
        mResultsSection = new ResultsSection(mContext).setAction(Section.Action.EXPANDED);

        mSearchLiveSection = new LiveSection(mContext).setAction(Section.Action.EXPANDED);
        mSearchScheduledSection = new ScheduledSection(mContext).setAction(Section.Action.EXPANDED);
        mSearchResultsSection = new ResultsSection(mContext).setAction(Section.Action.EXPANDED);

        if (events.isPresent()) {
            replaceData(events.get());  // This handles notifyDataSetChanged
        } else {
            mList.add(mDummySpinner);
        }
    }

    @Override
    public GameOnViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // For -1 this yields the placeholder layout, but the view itself comes from
        // inflateHeaderPlaceholderView below instead.
        int layout = getLayoutForView(viewType);
        GameOnViewHolder holder;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        // -1 is the header placeholder row
        if (viewType == -1) {
            view = inflateHeaderPlaceholderView();
        } else {
            view = inflater.inflate(layout, parent, false);
        }

        switch (viewType) {
            case -1:
                holder = new HeaderViewHolder(view);
                break;
            case GAME_VIEWTYPE:
                holder = new ScoreViewHolder(view);
                break;
            case SECTION_VIEWTYPE:
            case NOSCHEDULE_VIEWTYPE:
                // The no-schedule row reuses the section holder but gets the centered layout that
                // getLayoutForView returns for NOSCHEDULE_VIEWTYPE.
                holder = new SectionViewHolder(view);
                break;
            case SEARCH_VIEWTYPE:
                holder = new SearchViewHolder(view);
                break;
            case ANNOUNCEMENT_VIEWTYPE:
                holder = new AnnouncementViewHolder(view);
                break;
            case LOADMORE_VIEWTYPE:
                holder = new LoadMoreViewHolder(view);
                break;
            case LOADING_VIEWTYPE:
                holder = new SpinnerViewHolder(view);
                break;
            default:
                // Unknown types still get a holder so the RecyclerView never receives null; that
                // row stays blank.
                Log.e(TAG, "Unsupported viewType: " + viewType);
                holder = new EmptyViewHolder(view);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(GameOnViewHolder holder, int position) {
        // Positions index mList directly, so a header row, when present, is itself an element of
        // mList (a View object) and is skipped by the holder checks below.
        Object item = mList.get(position);
        if (holder instanceof ScoreViewHolder) {
            Game game = (Game) item;
            ((ScoreViewHolder) holder).bind(game, mGameListener);
        } else if (holder instanceof SectionViewHolder) {
            Section section = (Section) item;
            // The no-schedule row is bound without an action listener, so tapping it reaches no
            // handler in this adapter.
            if (item instanceof NoScheduleSection) {
                ((SectionViewHolder) holder).bind(section, false, null);
            } else {
                ((SectionViewHolder) holder).bind(section, true, mActionListener);
            }
        } else if (holder instanceof SearchViewHolder) {
            SearchViewHolder sear = (SearchViewHolder) holder;
            sear.bind(mSearchListener, mContext.getString(R.string.row_events_search_scores), false);
            // Focus is requested only while mSearch is set, so rebinding the search row in a
            // search result keeps the keyboard on the query.
            if (mSearch) {
                sear.focusSearch();
            }
        } else if (holder instanceof AnnouncementViewHolder) {
            Announcement ann = ((AnnouncementItem) item).announcement;
            ((AnnouncementViewHolder) holder).bind(ann);
        } else if (holder instanceof LoadMoreViewHolder) {
            LoadMoreViewHolder.LoadMore loadMore = (LoadMoreViewHolder.LoadMore) item;
            ((LoadMoreViewHolder) holder).bind(loadMore, mLoadMoreListener);
        } else if (!(holder instanceof SpinnerViewHolder) && !(holder instanceof HeaderViewHolder)) {
            Log.e(TAG, "Unknown holder type: " + holder);
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id follows the row's place in the list rather than the game
        // it shows.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // -1 remains for the header View row and for a null item; both get the header placeholder
        // layout.
        int viewType = -1;

        Object item = mList.get(position);
        // Beware adapter positions vs data model when header row is present
        if (mHeaderView == null || !(item instanceof View)) {
            if (item instanceof Game) {
                viewType = GAME_VIEWTYPE;
            } else if (item instanceof NoScheduleSection) {
                viewType = NOSCHEDULE_VIEWTYPE;
            } else if (item instanceof Section) {
                viewType = SECTION_VIEWTYPE;
            } else if (item instanceof SearchSection) {
                viewType = SEARCH_VIEWTYPE;
            } else if (item instanceof AnnouncementItem) {
                viewType = ANNOUNCEMENT_VIEWTYPE;
            } else if (item instanceof LoadMoreViewHolder.LoadMore) {
                viewType = LOADMORE_VIEWTYPE;
            } else if (item != null) {
                viewType = LOADING_VIEWTYPE;
            }
        }
        return viewType;
    }

    private int getLayoutForView(int viewType) {
        int layout;
        switch (viewType) {
            case GAME_VIEWTYPE:
                layout = R.layout.game_item;
                break;
            case SECTION_VIEWTYPE:
                layout = R.layout.section_view;
                break;
            case SEARCH_VIEWTYPE:
                layout = R.layout.searchview;
                break;
            case ANNOUNCEMENT_VIEWTYPE:
                layout = R.layout.league_announcement;
                break;
            case LOADMORE_VIEWTYPE:
                layout = R.layout.load_more;
                break;
            case -1:
                layout = R.layout.huddle_header_placeholder;
                break;
            case LOADING_VIEWTYPE:
                layout = R.layout.row_chat_spinner;
                break;
            case NOSCHEDULE_VIEWTYPE:
            // NOSCHEDULE_VIEWTYPE and every unknown type share the centered section layout.
            default:
                layout = R.layout.event_section_centered;
                break;
        }
        return layout;
    }

    public void replaceData(List<Event> events) {
        Preconditions.checkNotNull(events, "events == null");

        // Store events for Huddles
        if (!mEvents.equals(events)) {
            mEvents.clear();
            mEvents.addAll(events);
            Log.d(TAG, "adding %d events", events.size());
        }

        clear();
        // With no events the list is a single no-schedule row, created anew on each call.
        if (events.isEmpty()) {
            mList.add(new NoScheduleSection(mContext));
        } else {
            Collection<Game> allGames = FilterUtil.games(events);

            Collection<Game> liveGames = FilterUtil.liveGames(allGames);
            // All three headers are added even when their group is empty; games follow a header
            // only while it is expanded. For example, 2 live, 0 scheduled and 3 completed games
            // with every header expanded give 8 rows: Live, 2 games, Scheduled, Results, 3 games.
            mList.add(mLiveSection);
            if (liveGames.size() > 0) {
                if (mLiveSection.isExpanded()) {
                    mList.addAll(liveGames);
                }
            }

            Collection<Game> scheduledGames = FilterUtil.scheduledGames(allGames);
            mList.add(mScheduledSection);
            if (scheduledGames.size() > 0) {
                if (mScheduledSection.isExpanded()) {
                    mList.addAll(scheduledGames);
                }
            }

            Collection<Game> completedGames = FilterUtil.completedGames(allGames);
            mList.add(mResultsSection);
            if (completedGames.size() > 0) {
                if (mResultsSection.isExpanded()) {
                    mList.addAll(completedGames);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * ScoresAdapter Listener
     */
    public interface Listener {
        /**
         * onSeeMore gets a see-all header's level, id and label, onGameClicked the tapped game,
         * and onLoadMore the group whose load-more row was tapped.
         */
        void onSeeMore(ScoresFragment.Level level, String id, String name);
        void onGameClicked(Game game);
        void onLoadMore(ScheduleGroup group);
    }

    /**
     * Format a schedule into individual sport or competition sections
     */
    public void setSchedules(List<Schedule> scheduleList) {
        // Passing an empty list clears mEvents, so no huddle block is shown.
        setSchedules(scheduleList, Lists.<Event>newArrayList());
    }

    /**
     * Format a schedule into individual sport or competition sections, preceded by the huddle's games
     */
    public void setSchedules(List<Schedule> scheduleList, List<Event> events) {
        Preconditions.checkNotNull(scheduleList, "schedules == null");
        Preconditions.checkNotNull(events, "huddleEvents == null");

        // Store events for Huddles
        if (!mEvents.equals(events)) {
            mEvents.clear();
            mEvents.addAll(events);
            Log.d(TAG, "adding %d events", events.size());
        }

        clear();

        // The search row always comes first in this layout.
        mList.add(mSearchSection);

        // The huddle header and its preview games appear only when mEvents holds events; that
        // header's id is mHuddleId and its level is HUDDLE.
        if (!mEvents.isEmpty()) {
            // Add huddle section
            Section section = new Section();
            section.label = mContext.getString(R.string.huddle_scores);
            section.id = mHuddleId;
            section.data = ScoresFragment.Level.HUDDLE;
            section.action = Section.Action.SEEALL;
            mList.add(section);

            // Add up to 2 huddle games
            Schedule schedule = getHuddleScores();
            // getHuddleScores wraps at most two games in a Competition, so they are read back
            // through getCompetition().getGames().
            mList.addAll(schedule.getCompetition().getGames());
        }

        // Add remaining scores
        for (Schedule sched : scheduleList) {
            Sport sport = sched.getSport();
            Competition comp = sched.getCompetition();
            // A schedule with a sport uses it even if it also has a competition; a schedule whose
            // sport and competition both lack games adds no rows.
            if (sport != null && sport.getGames() != null) {
                // Add section
                Section section = new Section();
                section.label = sport.getName();
                section.id = sport.getId();
                section.data = ScoresFragment.Level.SPORT;
                section.action = Section.Action.SEEALL;
                mList.add(section);

                // Add games
                mList.addAll(sport.getGames());
            } else if (comp != null && comp.getGames() != null) {
                // Add section
                Section section = new Section();
                section.label = comp.getName();
                section.id = comp.getId();
                section.data = ScoresFragment.Level.COMPETITION;
                section.action = Section.Action.SEEALL;
                mList.add(section);

                // Add games
                mList.addAll(comp.getGames());
            }
        }

        // Clearing mCatSchedule and mSearch stops toggles and the search focus from acting on a
        // previous categorized view.
        mCatSchedule = null;
        mSearch = false;
        notifyDataSetChanged();
    }

    public void setSport(Sport sport) {
        // Builds one SEEALL header per competition of the sport, each followed by all its games,
        // with no search row; mSearch is left as it was.
        clear();

        for (Competition comp : sport.getCompetitions()) {
            // Add header
            Section section = new Section();
            section.label = comp.getName();
            section.id = comp.getId();
            section.data = ScoresFragment.Level.COMPETITION;
            section.action = Section.Action.SEEALL;
            mList.add(section);

            // Add games for each section
            mList.addAll(comp.getGames());
        }

        mCatSchedule = null;
        notifyDataSetChanged();
    }

    public void setCategorizedSchedule(CategorizedSchedule catSchedule, boolean search) {
        // Shows the categorized schedule with no announcement rows and a null competition key.
        setCategorizedSchedule(catSchedule, null, Lists.<Announcement>newArrayList(), search);
    }

    public void setCategorizedSchedule(CategorizedSchedule catSchedule, String competition,
                                       List<Announcement> announcements, boolean search) {

        // mSearch is stored before the rows are built because later toggles read it to rebuild
        // with the same header set.
        mSearch = search;
        clear();

        // Add sectionless announcements
        if (!announcements.isEmpty()) {
            mAnnouncements.put(competition, announcements);
            for (Announcement a : announcements) {
                AnnouncementItem item = new AnnouncementItem(a, competition);
                mList.add(item);
            }
        }

        // Add live games
        if (!catSchedule.getLive().getList().isEmpty()) {
            if (search) {
                Log.d(TAG, "showing search live -- liveSection: " + mSearchLiveSection);
                mList.add(mSearchLiveSection);
            } else {
                Log.d(TAG, "showing live -- liveSection: " + mLiveSection);
                mList.add(mLiveSection);
            }

            // Games and the load-more row follow only while the header in use is expanded. For
            // example, with search false, 3 live games with isMore true, no scheduled games and 2
            // closed games under a collapsed Results header, the rows are Live, 3 games, LoadMore,
            // Results.
            if ((!search && mLiveSection.isExpanded()) || (search && mSearchLiveSection.isExpanded())) {
                List<Game> sorted = Lists.newArrayList(catSchedule.getLive().getList());
                mList.addAll(sorted);

                if (catSchedule.getLive().isMore()) {
                    // The load-more row carries the group's ordinal (LIVE is 0), which
                    // mLoadMoreListener turns back into a ScheduleGroup.
                    LoadMoreViewHolder.LoadMore more = new LoadMoreViewHolder.LoadMore(ScheduleGroup.LIVE.ordinal());
                    mList.add(more);
                }
            }
        }

        // Add scheduled
        if (!catSchedule.getScheduled().getList().isEmpty()) {
            if (search) {
                Log.d(TAG, "showing search scheduled -- scheduledSection: " + mSearchScheduledSection);
                mList.add(mSearchScheduledSection);
            } else {
                Log.d(TAG, "showing scheduled -- scheduledSection: " + mScheduledSection);
                mList.add(mScheduledSection);
            }

            if ((!search && mScheduledSection.isExpanded()) || (search && mSearchScheduledSection.isExpanded())) {
                List<Game> sorted = Lists.newArrayList(catSchedule.getScheduled().getList());
                mList.addAll(sorted);

                if (catSchedule.getScheduled().isMore()) {
                    LoadMoreViewHolder.LoadMore more = new LoadMoreViewHolder.LoadMore(ScheduleGroup.SCHEDULED.ordinal());
                    mList.add(more);
                }
            }
        }

        // Add results
        if (!catSchedule.getClosed().getList().isEmpty()) {
            if (search) {
                Log.d(TAG, "showing search results -- resultSection: " + mSearchResultsSection);
                mList.add(mSearchResultsSection);
            } else {
                Log.d(TAG, "showing results -- resultSection: " + mResultsSection);
                mList.add(mResultsSection);
            }

            if ((!search && mResultsSection.isExpanded()) || (search && mSearchResultsSection.isExpanded())) {
                List<Game> sorted = Lists.newArrayList(catSchedule.getClosed().getList());
                mList.addAll(sorted);

                if (catSchedule.getClosed().isMore()) {
                    LoadMoreViewHolder.LoadMore more = new LoadMoreViewHolder.LoadMore(ScheduleGroup.RESULTS.ordinal());
                    mList.add(more);
                }
            }
        }

        // Saved so that an expand or collapse can rebuild the same groups without a new fetch.
        mCatSchedule = catSchedule;
        notifyDataSetChanged();
    }

    /**
     * Refreshes the rows from the live header up to and including the scheduled header (else the
     * results header, else to the end of the list). The count
     * liveEndIdx - liveStartIdx reaches one row past the last live game. For example, with the
     * live header at 0 and the scheduled header at 4, positions 1 through 4 are notified. Lists
     * without a live header (schedules, a sport) mix live games into every group, so all their
     * rows are rebound in place (the games go along as the payload).
     */
    public void onMetroUpdate(List<Game> games) {
        // indexOf matches these exact header instances, so lists built by setSchedules or setSport
        // find none of them and take the final branch.
        int liveStartIdx = mList.indexOf(mLiveSection);
        int liveEndIdx = mList.indexOf(mScheduledSection);
        // With no scheduled header the live block ends at the results header, or else at the end
        // of the list.
        if (liveEndIdx == -1 && liveStartIdx > -1) {
            liveEndIdx = mList.indexOf(mResultsSection);
            if (liveEndIdx == -1) {
                liveEndIdx = mList.size();
            }
        }
        // A gap of 1 means the live header is directly followed by the next header, so there are
        // no live games and nothing is notified.
        if (liveEndIdx > -1 && liveStartIdx > -1 && liveEndIdx - liveStartIdx > 1) {
            // Clamped to the last index: with the live header at 0, no other header and 5 rows,
            // liveEndIdx is 5, the count is min(5, 4) - 0 = 4, and positions 1 through 4 are
            // refreshed.
            notifyItemRangeChanged(liveStartIdx + 1, Math.min(liveEndIdx, mList.size() - 1) - liveStartIdx);
        } else if (liveStartIdx == -1) {
            notifyItemRangeChanged(0, getItemCount(), games);
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Handle game clicks
     */
    private View.OnClickListener mGameListener = v -> {
        if (mListener != null) {
            GameItem gameItem = ((GameItem)v);
            mListener.onGameClicked(gameItem.getGame());
        }
    };

    /**
     * Display up to 2 games per huddle
     */
    private Schedule getHuddleScores() {
        // Result holder whose competition's game list is filled below, preferring live, then
        // scheduled, then completed games, up to two in all.
        Schedule schedule = new Schedule();
        Competition comp = new Competition();
        List<Game> games = Lists.newArrayList();

        schedule.setCompetition(comp);
        comp.setGames(games);

        Collection<Game> allGames = FilterUtil.games(mEvents);

        Collection<Game> liveGames = FilterUtil.liveGames(allGames);
        Collection<Game> scheduledGames = FilterUtil.scheduledGames(allGames);
        Collection<Game> completedGames = FilterUtil.completedGames(allGames);

        // Two or more live games fill both slots with the first two in the collection's iteration
        // order, and no other group is consulted.
        if (liveGames.size() > 1) {
            // Add first 2
            games.add((Game) liveGames.toArray()[0]);
            games.add((Game) liveGames.toArray()[1]);
        } else {
            games.addAll(liveGames);

            if (games.size() < 2 && scheduledGames.size() > 0) {
                // Add either scheduled game or live + scheduled
                games.add((Game) scheduledGames.toArray()[0]);

                if (games.size() < 2 && scheduledGames.size() > 1) {
                    games.add((Game) scheduledGames.toArray()[1]);
                }

                if (games.size() == 2) {
                    return schedule;
                }
            }
            // Reached with fewer than two games. Example: no live games, 1 scheduled and 5
            // completed games give the scheduled game plus the first completed game.
            if (games.size() < 2 && completedGames.size() > 0) {
                // Add either results game or live + results game or scheduled + results
                games.add((Game) completedGames.toArray()[0]);

                if (games.size() < 2 && completedGames.size() > 1) {
                    games.add((Game) completedGames.toArray()[1]);
                }
            }
        }

        return schedule;
    }

    private SectionView.OnClickActionListener mActionListener = (v, section) -> {
        // EXPANDED and COLLAPSED headers rebuild the list in place; SEEALL headers hand their
        // level, id and label to the Listener. A null section does nothing.
        if (section != null && (section.action == Section.Action.EXPANDED || section.action == Section.Action.COLLAPSED)) {
            // The toggle path needs mCatSchedule, which only setCategorizedSchedule sets to a
            // non-null value.
            toggleSection(section, section.action);
        } else if (section != null && Section.Action.SEEALL.equals(section.action)) {
            if (mListener != null) {
                mListener.onSeeMore((ScoresFragment.Level)section.data, section.id, section.label);
            }
        }
    };

    private void toggleSection(Section section, Section.Action action) {
        clear();

        // The rebuild reads each header's isExpanded() rather than the section and action passed
        // in, so the new rows reflect the header states at the moment of the click.
        toggleScheduleSection(section, action);

        notifyDataSetChanged();
    }

    private void toggleScheduleSection(Section section, Section.Action action) {
        // Add live games
        Collection<Game> liveGames = mCatSchedule.getLive().getList();
        if (!liveGames.isEmpty()) {
            // mSearch picks the same header set that setCategorizedSchedule used, so the header
            // that was toggled is the one whose state is read here.
            mList.add(mSearch ? mSearchLiveSection : mLiveSection);
            Log.d(TAG, "liveSection: " + (mSearch ? mSearchLiveSection : mLiveSection));

            if ((!mSearch && mLiveSection.isExpanded()) || (mSearch && mSearchLiveSection.isExpanded())) {
                mList.addAll(liveGames);

                if (mCatSchedule.getLive().isMore()) {
                    LoadMoreViewHolder.LoadMore more = new LoadMoreViewHolder.LoadMore(ScheduleGroup.LIVE.ordinal());
                    mList.add(more);
                }
            }
        }

        // Add scheduled
        Collection<Game> scheduledGames = mCatSchedule.getScheduled().getList();
        if (!scheduledGames.isEmpty()) {
            mList.add(mSearch ? mSearchScheduledSection : mScheduledSection);
            Log.d(TAG, "scheduledSection: " + (mSearch ? mSearchScheduledSection : mScheduledSection));

            if ((!mSearch && mScheduledSection.isExpanded()) || (mSearch && mSearchScheduledSection.isExpanded())) {
                mList.addAll(scheduledGames);

                if (mCatSchedule.getScheduled().isMore()) {
                    LoadMoreViewHolder.LoadMore more = new LoadMoreViewHolder.LoadMore(ScheduleGroup.SCHEDULED.ordinal());
                    mList.add(more);
                }
            }
        }

        // Add results
        Collection<Game> resultGames = mCatSchedule.getClosed().getList();
        if (!resultGames.isEmpty()) {
            mList.add(mSearch ? mSearchResultsSection : mResultsSection);
            Log.d(TAG, "resultSection: " + (mSearch ? mSearchResultsSection : mResultsSection));

            if ((!mSearch && mResultsSection.isExpanded()) || (mSearch && mSearchResultsSection.isExpanded())) {
                mList.addAll(resultGames);

                if (mCatSchedule.getClosed().isMore()) {
                    LoadMoreViewHolder.LoadMore more = new LoadMoreViewHolder.LoadMore(ScheduleGroup.RESULTS.ordinal());
                    mList.add(more);
                }
            }
        }
    }

    /**
     * Ordinals travel as ints inside load-more rows, so reordering these constants changes which
     * group a load-more row reports.
     */
    public enum ScheduleGroup { LIVE, SCHEDULED, RESULTS, SEARCH }

    private View.OnClickListener mLoadMoreListener = v -> {
        if (mListener != null) {
            // The view's tag must hold an Integer group ordinal; any value other than LIVE or
            // RESULTS, SEARCH included, is reported as SCHEDULED.
            int group = (int) v.getTag();
            if (group == ScheduleGroup.LIVE.ordinal()) {
                mListener.onLoadMore(ScheduleGroup.LIVE);
            } else if (group == ScheduleGroup.RESULTS.ordinal()) {
                mListener.onLoadMore(ScheduleGroup.RESULTS);
            } else {
                mListener.onLoadMore(ScheduleGroup.SCHEDULED);
            }

            // Show spinner
            View btn = v.findViewById(R.id.loadmore_button);
            v.findViewById(R.id.loadmore_spinner).setVisibility(View.VISIBLE);
            btn.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Row object for an announcement, paired with the competition key it was stored under;
     * getItemViewType maps it to ANNOUNCEMENT_VIEWTYPE.
     */
    public class AnnouncementItem {
        public final Announcement announcement;
        public final String competitionName;

        public AnnouncementItem(Announcement announcement, String competitionName) {
            this.announcement = announcement;
            this.competitionName = competitionName;
        }
    }
}
