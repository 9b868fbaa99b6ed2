/*
 * Shows one game's detail screen as a single RecyclerView: the current football drive's plays
 * newest first under a drive header, then a matchup card, the broadcast networks and related
 * huddles. The game (and an optional huddle) arrive through the launching intent. onResume starts
 * the play-by-play, metro, live-play and huddle-search streams, whose callbacks edit the
 * GameInfoAdapter's mixed item list. The activity and the adapter share mEvents, mOrderedDrives
 * and mLoadedMore, and the adapter assumes drive rows always sit above the matchup section.
 */
package com.valdedex.gameon.ui.activity;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Game;
import com.valdedex.gameon.model.GameEvent;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.Order;
import com.valdedex.gameon.model.Topic;
import com.valdedex.gameon.net.huddle.SearchHuddlesRequest;
import com.valdedex.gameon.section.DriveSection;
import com.valdedex.gameon.section.Section;
import com.valdedex.gameon.ui.viewholder.CustomLayoutViewHolder;
import com.valdedex.gameon.ui.viewholder.EmptyViewHolder;
import com.valdedex.gameon.ui.viewholder.GameEventViewHolder;
import com.valdedex.gameon.ui.viewholder.GameOnViewHolder;
import com.valdedex.gameon.ui.viewholder.HuddleViewHolder;
import com.valdedex.gameon.ui.viewholder.LoadMoreViewHolder;
import com.valdedex.gameon.ui.viewholder.MatchupViewHolder;
import com.valdedex.gameon.ui.viewholder.SectionViewHolder;
import com.valdedex.gameon.ui.widget.Button;
import com.valdedex.gameon.ui.widget.GameHeaderItem;
import com.valdedex.gameon.ui.widget.GameOnHeader;
import com.valdedex.gameon.ui.widget.HuddleItemTile;
import com.valdedex.gameon.ui.widget.SectionView;
import com.valdedex.gameon.ui.widget.TextView;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.FilterUtil;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.SortUtil;
import com.valdedex.gameon.util.StringUtil;
import com.google.common.collect.Lists;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Header listener that closes the screen, and receiver of the game data callbacks (onGamePbp,
 * onMetroNext, onGameEventUpdate) that it overrides from ModelActivity.
 */
public class GameInfoActivity extends ModelActivity implements GameOnHeader.Listener {
  private static final String TAG = GameInfoActivity.class.getSimpleName();

  /**
   * Adapter view types returned by getItemViewType; the two section types inflate the same layout
   * but bind differently, and only drive headers get a click listener.
   */
  private static final int SECTION_VIEWTYPE = 0;
  private static final int MATCHUP_VIEWTYPE = 1;
  private static final int TEXT_VIEWTYPE = 2;
  private static final int HUDDLE_VIEWTYPE = 3;
  private static final int GAMEEVENT_VIEWTYPE = 4;
  private static final int LOADMORE_VIEWTYPE = 5;
  private static final int DRIVE_SECTION_VIEWTYPE = 6;

  /**
   * How many plays of the current drive are shown before the rest are folded behind a LoadMore
   * row, until the user loads more.
   */
  private static final int MAX_DRIVE_EVENT_NUM = 4;

  private Game mGame;
  /**
   * Every play received so far, in arrival order; its size decides whether a LoadMore row is worth
   * adding.
   */
  private List<GameEvent> mEvents = Lists.newArrayList();
  /**
   * Plays grouped by drive, keyed 0..n-1 oldest drive first, each list oldest play first; lookups
   * by key size()-1 rely on keys staying consecutive.
   */
  private SparseArray<List<GameEvent>> mOrderedDrives = new SparseArray<>();
  private Huddle mHuddle;
  private GameHeaderItem mGameHeader;
  private GameOnHeader mGameOnHeader;
  private Button mAddHuddleButton;
  private RecyclerView mRecyclerView;
  private Section mRelatedSection;
  private Section mBroadcastSection;
  private Section mMatchupSection;
  private ImageView mHeaderImage;
  private List<Huddle> mRelatedHuddles = Lists.newArrayList();
  private GameInfoAdapter mAdapter;
  /**
   * The LoadMore row currently in the list, found again by indexOf; a new instance replaces it
   * whenever a LoadMore row is created.
   */
  private LoadMoreViewHolder.LoadMore mDriveLoadMore;
  private LinearLayoutManager mLayoutManager;
  /**
   * Set once the user taps LoadMore: from then on every play of the current drive is shown and new
   * plays are no longer trimmed; clearDrives resets it.
   */
  private boolean mLoadedMore;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Intent extras: "match" is required, "huddle" and "match_in_huddle" are optional.
    mGame = getIntent().getParcelableExtra("match");
    mHuddle = getIntent().getParcelableExtra("huddle");
    boolean gameInHuddle = getIntent().getBooleanExtra("match_in_huddle", false);

    // Without a game there is nothing to show, so the activity finishes before any layout is set.
    if (mGame == null) {
      finish();
      Toast.makeText(this, "Must have game object", Toast.LENGTH_SHORT).show();
    } else {
      Log.i(TAG, "got game: %s", mGame);
      setContentView(R.layout.activity_gameinfo);
      // Sections must exist before initViews builds the adapter, whose constructor adds
      // mMatchupSection and mBroadcastSection to the list.
      initSections();
      initViews();
      initButton(gameInHuddle);
    }
  }

  private void initViews() {
    mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
    mHeaderImage = (ImageView) findViewById(R.id.header_image);
    mGameHeader = (GameHeaderItem) findViewById(R.id.game_header_item);
    mGameOnHeader = (GameOnHeader) findViewById(R.id.header);
    mGameOnHeader
        .setListener(this)
        .setColorBackground(android.R.color.transparent)
        .setTextColor(R.color.white)
        .showButton(GameOnHeader.Position.R1, GameOnHeader.Type.CLOSE_WHITE);

    mAdapter = new GameInfoAdapter();

    mLayoutManager = new LinearLayoutManager(this);
    mRecyclerView.setLayoutManager(mLayoutManager);
    mRecyclerView.setHasFixedSize(true);

    mRecyclerView.setAdapter(mAdapter);
    // Adds bottom spacing under LoadMore rows and expanded section headers.
    mRecyclerView.addItemDecoration(new GameInfoDecoration(this));

    // Basketball gets wood, hockey ice, and every other sport, football included, grass.
    if (mGame.isBasketball()) {
      mHeaderImage.setImageResource(R.drawable.bg_wood_texture);
    } else if (mGame.isHockey()) {
      mHeaderImage.setImageResource(R.drawable.bg_ice_texture);
    } else {
      mHeaderImage.setImageResource(R.drawable.bg_grass_texture);
    }

    // The header starts from the game's last known play, when one exists; live plays replace it in
    // onGameEventUpdate.
    mGameHeader.bind(mGame, mHuddle, false);
    if (mGame.getLastPlay() != null) {
      mGameHeader.setGameEvent(mGame.getLastPlay());
    }
  }

  private void initButton(boolean gameInHuddle) {

  }

  /**
   * These sections use Action.NONE, while drive headers are EXPANDED or COLLAPSED; addEvent tells
   * the two apart by that action.
   */
  private void initSections() {
    mBroadcastSection = new Section(getString(R.string.gameinfo_broadcastinfo))
        .setAction(Section.Action.NONE);
    mMatchupSection = new Section(getString(R.string.matchup))
        .setAction(Section.Action.NONE);
    mRelatedSection = new Section(getString(R.string.related_huddles))
        .setAction(Section.Action.NONE);
  }

  @Override
  public void onClick(GameOnHeader header, GameOnHeader.Position position) {
    // Only the R1 close button is shown, so it is the only position that acts.
    if (GameOnHeader.Position.R1.equals(position)) {
      finish();
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Play-by-play is requested in ascending order, which keeps each drive list in mOrderedDrives
    // oldest first.
    if (mGame.isFootball()) {
      subscribeGamePbp(mGame.getId(), Order.ASC, null);
    }

    subscribeMetro();

    // Live plays are followed only for football games that have started or are about to;
    // onMetroNext subscribes later if the game starts while the screen is open.
    if ((mGame.isStarted() || mGame.isAboutToStart()) && mGame.isFootball()) {
      Log.d(TAG, "Game is started (or about to start) subscribing to live game");
      subscribeLiveGame(Lists.newArrayList(mGame));
    }

    // Related huddles are searched by topic using each team's name, with the same two numeric
    // arguments for both teams.
    Observable<List<Huddle>> awayObs = mApp.huddles().searchHuddlesObs(mGame.getHomeTeam().getName(),
        SearchHuddlesRequest.QueryBy.TOPIC, 0, 5);

    Observable<List<Huddle>> homeObs = mApp.huddles().searchHuddlesObs(mGame.getAwayTeam().getName(),
        SearchHuddlesRequest.QueryBy.TOPIC, 0, 5);

    // merge emits each team's list as a separate onNext, so the block below runs once per team
    // rather than on a combined list.
    Observable<List<Huddle>> relatedHuddlesObs = Observable.merge(awayObs, homeObs);
    relatedHuddlesObs.compose(this.bindToLifecycle())
      .subscribeOn(Schedulers.computation())
      .observeOn(AndroidSchedulers.mainThread())
      .doOnNext(huddles -> {
        // Only the current emission is deduplicated; replaceHuddles then swaps out the rows shown
        // for the earlier emission rather than appending to them.
        mRelatedHuddles = FilterUtil.removeDuplicateHuddles(huddles);
        Log.d(TAG, "pruned to %d huddles", mRelatedHuddles.size());
        // The emptiness check uses the raw list, so an empty result leaves the previously shown
        // huddles in place.
        if (!huddles.isEmpty()) {
          mAdapter.replaceHuddles(mRelatedHuddles);
        }
      }).subscribe(DefaultObserver.empty());
  }

  @Override
  public void onGamePbp(List<GameEvent> gamePbp) {
    // An empty play-by-play leaves the list untouched.
    if (!gamePbp.isEmpty()) {
      mEvents = gamePbp;

      mOrderedDrives = SortUtil.orderFootballDrives(gamePbp);
      Log.d(TAG, "mOrderedDrives.size: " + mOrderedDrives.size());

      // The drives are rebuilt only when the newest play is not already a list row, so a refresh
      // does not discard plays that live updates have already added; clearDrives also resets
      // mLoadedMore.
      if (!mAdapter.hasLatestEvent()) {
        mAdapter.clearDrives();
        mAdapter.addDrives(mOrderedDrives, false);
      }

      mRecyclerView.scrollToPosition(0);

    }

  }

  @Override
  public void onMetroNext(List<Game> games) {
    // contains and indexOf match by equals, so the metro copy of this game is found even though it
    // is a different object.
    if (games.contains(mGame)) {
      int gameIdx = games.indexOf(mGame);
      Game metroGame = games.get(gameIdx);
      // Detects the moment the metro feed reports the game as started while the local copy still
      // says not started.
      if (metroGame.isStarted() && !mGame.isStarted()) {
        Log.d(TAG, "Game just started subscribing to live plays!");
        subscribeLiveGame(Lists.newArrayList(mGame));
      }
      // Redraws the header so it reflects the latest state.
      mGameHeader.invalidate();
    }
  }

  @Override
  public void onGameEventUpdate(final GameEvent gameEvent) {
    // mEvents must grow before addEvent runs, because addEvent compares mEvents.size() with
    // MAX_DRIVE_EVENT_NUM.
    mEvents.add(gameEvent);
    mAdapter.addEvent(gameEvent);
    mGameHeader.setGameEvent(gameEvent);
  }

  /**
   * When logged in, the button is disabled while the follow request runs; success hides it,
   * failure re-enables it with a toast, and the spinner is hidden after either outcome.
   */
  private void addGameToHuddle() {
    if (mAccount.isLogin()) {
      mAddHuddleButton.setEnabled(false);
      Topic topic = Topic.create(mGame);

      mApp.huddles().putHuddleFollowsObs(mHuddle, Lists.newArrayList(topic))
          .compose(this.bindToLifecycle())
          .observeOn(AndroidSchedulers.mainThread())
          .doOnError(err -> onAddGameFailure())
          .doOnNext(follows -> onAddGameSuccess())
          .doAfterTerminate(this::hideSpinner)
          .subscribe(DefaultObserver.empty());
    } else {
      // When not logged in, the registration screen is launched and this screen closes.
      Launch.registerActivity(this, "Join Huddle", true);
      mAddHuddleButton.setEnabled(false);
      finish();
    }
  }

  private void onAddGameFailure() {
    mAddHuddleButton.setEnabled(true);
    Toast.makeText(this, "Failed to add game to huddle", Toast.LENGTH_SHORT).show();
  }

  private void onAddGameSuccess() {
    Toast.makeText(this, "Added Game to huddle", Toast.LENGTH_SHORT).show();
    mAddHuddleButton.setVisibility(View.GONE);
  }

  /**
   * Joins the broadcast names with ", ", for example ["A", "B"] gives "A, B" and an empty array
   * gives "". It is only used for the text row, which replaceData adds only when the array is
   * non-null and non-empty.
   */
  private String getBroadcastString() {
    String s = "";
    if (mGame.getBroadcast().length > 0) {
      for (int i = 0; i < mGame.getBroadcast().length; i++) {
        s += mGame.getBroadcast()[i];
        if (i < mGame.getBroadcast().length - 1) {
          s += ", ";
        }
      }
    }
    return s;
  }

  /**
   * Spacing rules: a full default margin below LoadMore rows, half a margin below expanded section
   * headers, and none elsewhere.
   */
  private class GameInfoDecoration extends RecyclerView.ItemDecoration {
    private int mDefaultMargin;
    private int mHalfMargin;

    public GameInfoDecoration(Context context) {
      mDefaultMargin = context.getResources().getDimensionPixelOffset(R.dimen.default_margin);
      mHalfMargin = context.getResources().getDimensionPixelOffset(R.dimen.default_margin_0_5x);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
      RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);

      if (holder instanceof  LoadMoreViewHolder) {
        outRect.bottom = mDefaultMargin;
      }

      else if (holder instanceof SectionViewHolder) {
        Section section = ((SectionViewHolder) holder).getSection();

        // Collapsed sections and sections with no bound Section get no extra space.
        if (section != null && section.isExpanded()) {
          outRect.bottom = mHalfMargin;
        }
      }

    }
  }

  /**
   * Keeps one mixed list of rows, whose item classes pick the view types: drive header, plays
   * newest first, optional LoadMore, then matchup section, game, broadcast section and text, then
   * related section and huddles.
   */
  private class GameInfoAdapter extends RecyclerView.Adapter<GameOnViewHolder> {
    /**
     * Holds DriveSection, Section, Game, GameEvent, String, Huddle and LoadMore objects; several
     * methods find rows by index or equals, so row order matters.
     */
    private List<Object> mItems = Lists.newArrayList();

    GameInfoAdapter() {
      // At construction mEvents is still empty, so only the matchup and broadcast rows are added;
      // drives come later from onGamePbp.
      replaceData();
    }

    @Override public GameOnViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      GameOnViewHolder holder;
      switch (viewType) {
        case SECTION_VIEWTYPE:
          SectionView sectionView = (SectionView) LayoutInflater.from(GameInfoActivity.this).inflate(R.layout.section_view, parent, false);
          sectionView.setAllCaps(true);
          sectionView.showDivider(true, true);
          holder = new SectionViewHolder(sectionView);
          break;
        case GAMEEVENT_VIEWTYPE:
          holder = new GameEventViewHolder(
              LayoutInflater.from(GameInfoActivity.this).inflate(R.layout.row_game_event, parent, false));
          break;
        // The broadcast text is set when the view is created, not when it is bound; the
        // "Broadcast" string in the list only selects this view type.
        case TEXT_VIEWTYPE:
          View view = LayoutInflater.from(GameInfoActivity.this).inflate(R.layout.row_text, parent, false);
          TextView textView = (TextView) view.findViewById(R.id.text);
          textView.setText(getBroadcastString());
          holder = new CustomLayoutViewHolder(view);
          break;
        case HUDDLE_VIEWTYPE:
          holder = new HuddleViewHolder(GameInfoActivity.this, HuddleItemTile.inflate(GameInfoActivity.this, parent));
          break;
        case LOADMORE_VIEWTYPE:
          holder = new LoadMoreViewHolder(LayoutInflater.from(GameInfoActivity.this)
                  .inflate(R.layout.load_more, parent, false));
          break;
        case MATCHUP_VIEWTYPE:
          holder = new MatchupViewHolder(LayoutInflater.from(GameInfoActivity.this)
              .inflate(R.layout.card_matchup, parent, false));
          break;
        case DRIVE_SECTION_VIEWTYPE:
          SectionView sectionView2 = (SectionView) LayoutInflater.from(GameInfoActivity.this).inflate(R.layout.section_view, parent, false);
          sectionView2.setAllCaps(true);
          sectionView2.showDivider(true, true);
          holder = new SectionViewHolder(sectionView2);
          break;
        // Objects of any other class map to type -1 and get a zero-height row.
        default:
          holder = new EmptyViewHolder(LayoutInflater.from(GameInfoActivity.this)
              .inflate(R.layout.row_noheight, parent, false));
      }
      return holder;
    }

    @Override public void onBindViewHolder(GameOnViewHolder holder, int position) {
      Object object = mItems.get(position);

      if (holder instanceof SectionViewHolder) {

        // Drive headers are bound with the section listener so tapping them expands or hides
        // plays; other sections are bound without one.
        if (getItemViewType(position) == DRIVE_SECTION_VIEWTYPE) {
          DriveSection driveSection = (DriveSection) object;
          ((SectionViewHolder) holder).bind(driveSection, true, mSectionListener);
        }

        else {
          Section section = (Section) object;
          ((SectionViewHolder) holder).bind(section, false, null);
        }
      }

      else if (holder instanceof MatchupViewHolder) {
        Game game = (Game) object;
        ((MatchupViewHolder) holder).bind(game);
      }

      else if (holder instanceof GameEventViewHolder) {
        GameEvent event = (GameEvent) object;
        ((GameEventViewHolder) holder).bind(event, mGame);

        // A play is never the last row because the matchup rows always follow, so position + 1
        // exists. The connector line is hidden on the last visible play of a group, which is the
        // one followed by a drive header, the matchup section or the LoadMore row.
        Object nextObject = mItems.get(position + 1);
        if (nextObject instanceof DriveSection || nextObject.equals(mMatchupSection) ||
                nextObject.equals(mDriveLoadMore)) {
          ((GameEventViewHolder) holder).showLine(false);
        }

        else {
          ((GameEventViewHolder) holder).showLine(true);

        }
      }

      else if (holder instanceof CustomLayoutViewHolder) {
        ((CustomLayoutViewHolder) holder).bind(R.layout.row_text, null);
      }

      else if (holder instanceof HuddleViewHolder) {
        Huddle huddle = (Huddle) object;
        ((HuddleViewHolder) holder).bind(huddle, true);
      }

      else if (holder instanceof LoadMoreViewHolder) {
        LoadMoreViewHolder.LoadMore loadmore = (LoadMoreViewHolder.LoadMore) object;
        ((LoadMoreViewHolder) holder).bind(loadmore, mLoadMoreListener);
      }

      else {
        Log.e(TAG, "Unknown holder type: " + holder);
      }
    }

    @Override public int getItemViewType(int position) {
      Object object = mItems.get(position);

      // DriveSection is tested before Section so that drive headers get their own view type
      // instead of the plain section type.
      int type = object instanceof DriveSection ? DRIVE_SECTION_VIEWTYPE
              : object instanceof Section ? SECTION_VIEWTYPE
              : object instanceof Game ? MATCHUP_VIEWTYPE
              : object instanceof GameEvent ? GAMEEVENT_VIEWTYPE
              : object instanceof String ? TEXT_VIEWTYPE
              : object instanceof Huddle ? HUDDLE_VIEWTYPE
              : object instanceof LoadMoreViewHolder.LoadMore ? LOADMORE_VIEWTYPE
              : -1;
      return type;
    }

    @Override public int getItemCount() {
      return mItems.size();
    }

    public void replaceData() {

      // Only runs with drives present, placing the latest drive at the top with a LoadMore row.
      if (!mEvents.isEmpty() && mOrderedDrives.size() > 0) {
        List<GameEvent> curDrive = mOrderedDrives.get(mOrderedDrives.size() - 1);
        addNewDrive(curDrive, true, true, true, 0);
      }

      mItems.add(mMatchupSection);
      mItems.add(mGame);

      if (mGame.getBroadcast() != null && mGame.getBroadcast().length > 0) {
        mItems.add(mBroadcastSection);
        mItems.add("Broadcast");
      }

      notifyDataSetChanged();
    }

    /**
     * Makes sure the related section is in the list, drops every row after it, then appends the
     * new huddles. Example: 4 rows with no section gives section at 4, three huddles at 5..7 and
     * an insert of (4, 4). With the section at 4 and 3 old huddles, rows 5..7 are removed, then
     * the new huddles are inserted from 5.
     */
    void replaceHuddles(List<Huddle> huddles) {
      int count = 0;
      int huddleStart;
      boolean addedSection = false;

      if (!mItems.contains(mRelatedSection)) {
        addedSection = true;
        count++;
        mItems.add(mRelatedSection);
      }

      // The related section is added last, so anything after it is old huddle rows, which are cut
      // off here.
      if (mItems.indexOf(mRelatedSection) < mItems.size() - 1) {
        int size = mItems.size();
        int relatedSectionIdx = mItems.indexOf(mRelatedSection);
        mItems = Lists.newArrayList(mItems.subList(0, relatedSectionIdx+1));
        notifyItemRangeRemoved(relatedSectionIdx + 1, size - relatedSectionIdx - 1);
      }

      huddleStart = mItems.size();
      mItems.addAll(huddles);
      count += huddles.size();

      // A newly added section is reported in the same inserted range as the huddles.
      if (addedSection) {
        huddleStart--;
      }

      notifyItemRangeInserted(huddleStart, count);
    }

    /**
     * With showAll false, only the latest drive is added at the top, expanded and with LoadMore.
     * With showAll true, the LoadMore row is removed and its position becomes the insertion point
     * for the rest.
     */
    void addDrives(SparseArray<List<GameEvent>> drives, boolean showAll) {
      int lastDriveIdx = drives.size() - 1;
      if (showAll) {
        int loadMoreIdx = mItems.indexOf(mDriveLoadMore);
        if (loadMoreIdx > -1) {
          mItems.remove(mDriveLoadMore);
          notifyItemRemoved(loadMoreIdx);
        }

        for (int i = 0; i < drives.size(); i++) {
          int added;
          List<GameEvent> driveEvents = drives.valueAt(i);

          // The latest drive already shows its newest MAX_DRIVE_EVENT_NUM plays, so only the older
          // ones remain to add. Example: 6 plays gives 2 added; 3 plays gives 0.
          if(i == drives.size() - 1) {
            if (driveEvents.size() > MAX_DRIVE_EVENT_NUM) {
              added = driveEvents.size() - MAX_DRIVE_EVENT_NUM;
            }

            else {
              added = 0;
            }

          }

          else {
            added = driveEvents.size();
          }

          if (added > 0) {
            if (i == drives.size() - 1) {
              List<GameEvent> newEvents = Lists.newArrayList(driveEvents);
              // Adds the oldest plays, reversed, without a new header where LoadMore stood,
              // directly under the visible plays. mLoadedMore is already true here, so addNewDrive
              // does not cap them.
              addNewDrive(newEvents.subList(0, added), false, true, false, loadMoreIdx);

              // The play just above the old LoadMore position had its line hidden; now more plays
              // follow, so the line is shown.
              RecyclerView.ViewHolder playHolder = mRecyclerView.findViewHolderForAdapterPosition(loadMoreIdx - 1);
              if (playHolder instanceof GameEventViewHolder) {
                GameEventViewHolder gameEventViewHolder = (GameEventViewHolder) playHolder;
                gameEventViewHolder.showLine(true);
              }
            }

            else {
              // Each earlier drive becomes a collapsed header inserted at the same index, so later
              // drives push earlier ones down and the order stays newest first.
              addNewDrive(driveEvents, true, false, false, loadMoreIdx);
            }
          }
        }
      }

      // Keep Default
      else {
        List<GameEvent> curDriveEvents = drives.get(lastDriveIdx);
        addNewDrive(curDriveEvents, true, true, true, 0);
      }
    }

    /**
     * Appends one live play to both mOrderedDrives and the rows. The same-drive case inserts it
     * under the header, a new drive replaces the header, and the first play creates one. Plays
     * whose drive is invalid are ignored.
     */
    void addEvent(GameEvent event) {
      if (!event.isValidDrive()) {
        Log.d(TAG, "event without drive skipping...");
        return;
      }

      // The list always has rows because replaceData adds the matchup rows, so index 0 exists.
      Object object = mItems.get(0);
      if (object instanceof Section) {
        Section section = (Section) object;
        // Only drive headers carry EXPANDED or COLLAPSED, so this detects an existing drive at the
        // top.
        if (section.action == Section.Action.EXPANDED || section.action == Section.Action.COLLAPSED) {
          Log.d(TAG, "drive section already exists.");
          List<GameEvent> lastDrive = mOrderedDrives.get(mOrderedDrives.size() - 1);
          GameEvent lastEvent = lastDrive.get(lastDrive.size() - 1);
          GameEvent.Drive curDrive = event.getDrive();
          GameEvent.Drive prevDrive = lastEvent.getDrive();

          Log.d(TAG, "lastEvent: " + lastEvent);
          Log.d(TAG, "curDrive: " + curDrive + ", prevDrive: " + prevDrive);

          // current drive //
          if (curDrive.equals(prevDrive)) {
            Log.d(TAG, "adding to current drive. mLoadedMore: " + mLoadedMore);

            // add to current drive //
            mOrderedDrives.get(mOrderedDrives.size() - 1).add(event);

            // keep add //
            if (mLoadedMore) {
              mItems.add(1, event);
              notifyItemInserted(1);
            }

            // new adds hide //
            else {

              int loadMoreIdx = mItems.indexOf(mDriveLoadMore);

              // This is the first time the current drive grows past the cap and no LoadMore row
              // exists yet, so the oldest visible play is folded away.
              if (loadMoreIdx == -1 && mEvents.size() > MAX_DRIVE_EVENT_NUM
                      && mOrderedDrives.get(mOrderedDrives.size() - 1).size() > MAX_DRIVE_EVENT_NUM) {
                Log.d(TAG, "no LoadMore present adding and hiding older plays.");

                // The expected layout is header at 0, plays at 1..4 and matchup at 5. Any extra
                // rows between are removed first. Example: matchup at 7 removes two rows at 5,
                // leaving matchup at 5.
                if (mItems.indexOf(mMatchupSection) != MAX_DRIVE_EVENT_NUM + 1) {
                  Log.d(TAG, "idx of MatchSection: %d is not after last play: %d",
                          mItems.indexOf(mMatchupSection), MAX_DRIVE_EVENT_NUM);
                  int matchupIdx = mItems.indexOf(mMatchupSection);

                  for (int i = MAX_DRIVE_EVENT_NUM + 1; i < matchupIdx; i++) {
                    mItems.remove(MAX_DRIVE_EVENT_NUM + 1);
                    notifyItemRemoved(MAX_DRIVE_EVENT_NUM + 1);
                  }
                }

                // Remove last //
                mItems.remove(MAX_DRIVE_EVENT_NUM);
                notifyItemRemoved(MAX_DRIVE_EVENT_NUM);

                // Add Load More //
                mDriveLoadMore = new LoadMoreViewHolder.LoadMore(mEvents.size());
                // Example: [S,e1,e2,e3,e4,M] loses e4, gains LoadMore at 4 and the new play at 1,
                // giving [S,n,e1,e2,e3,L,M].
                mItems.add(MAX_DRIVE_EVENT_NUM, mDriveLoadMore);
                notifyItemInserted(MAX_DRIVE_EVENT_NUM);

                // Add new //
                mItems.add(1, event);
                notifyItemInserted(1);
                notifyItemRangeChanged(1, getItemCount() - 1);
              }

              // showing LoadMore already but not enough plays
              else if (loadMoreIdx < MAX_DRIVE_EVENT_NUM + 1) {
                Log.d(TAG, "Not enough plays to show LoadMore yet");
                mItems.add(1, event);
                notifyItemInserted(1);
              }

              // already have > MAX plays and LoadMore present ONLY show range show last
              else {
                // LoadMore already sits after four plays: the oldest visible play is dropped and
                // the new one is added on top, keeping four visible.
                Log.d(TAG, "already showing MAX plays, hiding last and showing new");
                mItems.remove(MAX_DRIVE_EVENT_NUM);
                notifyItemRemoved(MAX_DRIVE_EVENT_NUM);
                mItems.add(1, event);
                notifyItemInserted(1);
                notifyItemRangeChanged(1, getItemCount() - 1);
              }
            }

            // update drive section label //
            updateDriveSection(event);
          }

          // new drive //
          else {
            Log.d(TAG, "starting new drive. mLoadedMore: " + mLoadedMore);
            // The old header is relabeled with the final state of the finished drive just before
            // it is replaced or pushed down.
            updateDriveSection(lastEvent);
            // The key is the current size, which keeps keys consecutive.
            mOrderedDrives.append(mOrderedDrives.size(), Lists.newArrayList(event));

            // new adds keep //
            if (mLoadedMore) {
              // If the user was at the top, the list scrolls back so the new drive header stays
              // visible; otherwise the scroll position is left alone.
              int visibleIdx = 0;
              if (mLayoutManager != null) {
                visibleIdx = mLayoutManager.findFirstVisibleItemPosition();
              }

              addNewDrive(Lists.newArrayList(event), true, true, false, 0);

              if (visibleIdx == 0) {
                mRecyclerView.scrollToPosition(0);
              }
            }

            // new adds hide //
            else {
              int removalIdx;
              // Every row above the LoadMore row, or above the matchup section when there is none,
              // belongs to the old drive and is removed. An existing LoadMore row stays and ends
              // up below the new drive.
              if (mItems.indexOf(mDriveLoadMore) != -1) {
                removalIdx = mItems.indexOf(mDriveLoadMore);
              } else {
                removalIdx = mItems.indexOf(mMatchupSection);
              }
              Log.d(TAG, "removal index: " + removalIdx);

              for (int i = 0; i < removalIdx; i++) {
                mItems.remove(0);
              }
              notifyItemRangeRemoved(0, removalIdx);
              addNewDrive(Lists.newArrayList(event), true, true, false, 0);
            }
          }

          return;
        }
      }
      // Reached when index 0 is not a drive header, meaning no drive is shown yet.
      Log.d(TAG, "First event of game adding new drive");
      mOrderedDrives.append(0, Lists.newArrayList(event));
      addNewDrive(Lists.newArrayList(event), true, true, false, 0);
    }

    /**
     * Inserts rows for one drive starting at startIdx and reports them as one inserted range. The
     * header label and drive come from the drive of the last play in events.
     */
    private void addNewDrive(List<GameEvent> events, boolean addDriveSection, boolean driveExpanded, boolean addLoadMore,
                             int startIdx) {
      GameEvent.Drive drive = events.get(events.size() - 1).getDrive();
      int added = 0;
      if (addDriveSection) {
        // A drive with a result is over and is labeled with that result; otherwise the
        // current-drive string is used. The label continues with " (", the play count, the plays
        // plural, ", ", the yard total and the yards plural, then ")".
        boolean driveOver = !StringUtil.isEmpty(drive.getResult()) ? true : false;
        int playNum = 0;
        try {
          playNum = Integer.parseInt(drive.getPlayCount());
        } catch (NumberFormatException e) {
          Log.e(TAG, "playNum exception: " + e);
        }
        String driveLabel = driveOver ? drive.getResult() : GameInfoActivity.this.getString(R.string.current_drive);

        String plays = " " + GameInfoActivity.this.getResources().getQuantityString(R.plurals.plays, playNum) + ", ";
        // The play count falls back to 0 for the plural when it is not numeric, but the yard total
        // has no fallback and must be numeric.
        String yards = " " + GameInfoActivity.this.getResources().getQuantityString(R.plurals.yards,
                Integer.parseInt(drive.getYardTotal())) + ")";
        driveLabel = driveLabel + " (" + drive.getPlayCount() + plays + drive.getYardTotal() + yards;

        DriveSection driveSection = (DriveSection) new DriveSection(driveLabel)
            .setAction(driveExpanded ? Section.Action.EXPANDED : Section.Action.COLLAPSED);
        driveSection.setDrive(drive);
        mItems.add(startIdx, driveSection);
        added++;
      }
      if (driveExpanded) {
        List<GameEvent> reversedDrive = Lists.reverse(events);
        int numEvents = 0;
        // Before LoadMore only the newest MAX_DRIVE_EVENT_NUM plays are shown; shorter drives and
        // loaded-more mode show every play.
        if (events.size() >= MAX_DRIVE_EVENT_NUM && !mLoadedMore) {
          numEvents = MAX_DRIVE_EVENT_NUM;
        }
        else {
          numEvents = events.size();
        }
        List<GameEvent> visibleEvents = reversedDrive.subList(0, numEvents);
        mItems.addAll(addDriveSection ? startIdx + 1 : startIdx, visibleEvents);
        added += numEvents;
      }
      // A LoadMore row is only added once more than four plays exist in total, and it goes after
      // the rows just added. Example: a 6-play drive at 0 gives header, four plays and LoadMore,
      // for 6 inserted rows.
      if (addLoadMore && mEvents.size() > 4){
        mDriveLoadMore = new LoadMoreViewHolder.LoadMore(events.size());
        mItems.add(startIdx + added, mDriveLoadMore);
        added++;
      }
      notifyItemRangeInserted(startIdx, added);
    }

    /**
     * Rebuilds the same label as addNewDrive from the event's drive and writes it to row 0, which
     * must be the drive header.
     */
    private void updateDriveSection(GameEvent event) {
      GameEvent.Drive drive = event.getDrive();
      boolean driveOver = !StringUtil.isEmpty(drive.getResult()) ? true : false;
      int playNum = 0;
      try {
        playNum = Integer.parseInt(drive.getPlayCount());
      } catch (NumberFormatException e) {
        Log.e(TAG, "exception: " + e);
      }
      String s = driveOver ? drive.getResult() : GameInfoActivity.this.getString(R.string.current_drive);
      String plays = " " + GameInfoActivity.this.getResources().getQuantityString(R.plurals.plays, playNum) + ", ";
      String yards = " " + GameInfoActivity.this.getResources().getQuantityString(R.plurals.yards,
              Integer.parseInt(drive.getYardTotal())) + ")";
      String driveLabel = s + " (" + drive.getPlayCount() + plays + drive.getYardTotal() + yards;
      Section driveSection = (Section) mItems.get(0);
      driveSection.label = driveLabel;
      notifyItemChanged(0);
    }

    /**
     * Reacts to taps on drive headers only: it expands when the header's action is EXPANDED and
     * hides when it is COLLAPSED.
     */
    SectionView.OnClickActionListener mSectionListener = (view, section) -> {
      if (section instanceof DriveSection) {
        DriveSection driveSection = (DriveSection) section;
        if (section != null && section.action == Section.Action.EXPANDED) {
          expandDrive(driveSection);
        }

        else if (section != null && section.action == Section.Action.COLLAPSED) {
          hideDrive(driveSection);
        }
      }
    };

    void expandDrive(DriveSection section) {
      // After LoadMore, any drive can be expanded: all its plays are inserted newest first under
      // its header.
      if (mLoadedMore) {
        int driveIdx = mItems.indexOf(section);
        GameEvent.Drive drive = section.getDrive();
        List<GameEvent> driveEvents = Lists.reverse(getDriveEvents(drive));
        mItems.addAll(driveIdx + 1, driveEvents);
        notifyItemChanged(driveIdx);
        notifyItemRangeInserted(driveIdx + 1, driveEvents.size());
      }

      else {
        // Before LoadMore, only the current drive is at the top, so its capped plays and LoadMore
        // row go back under header 0.
        List<GameEvent> curDrive = mOrderedDrives.get(mOrderedDrives.size() - 1);
        notifyItemChanged(0);
        addNewDrive(curDrive, false, true, true, 1);
      }
    }

    void hideDrive(DriveSection section) {
      // Removal matches plays by equals and assumes they sit right below the header.
      if (mLoadedMore) {
        int driveIdx = mItems.indexOf(section);
        GameEvent.Drive drive = section.getDrive();
        List<GameEvent> driveEvents = getDriveEvents(drive);
        mItems.removeAll(driveEvents);
        notifyItemChanged(driveIdx);
        notifyItemRangeRemoved(driveIdx + 1, driveEvents.size());
      }

      else {
        // Removes loadMoreIdx rows starting at 1: the plays and the LoadMore row itself. Example:
        // [S,e,e,e,e,L,M] with LoadMore at 5 becomes [S,M]. Without LoadMore, the plays up to the
        // matchup section are removed.
        int loadMoreIdx = mItems.indexOf(mDriveLoadMore);
        if (loadMoreIdx == -1) {
          loadMoreIdx = mItems.indexOf(mMatchupSection) - 1;
        }
        for(int i = 0; i < loadMoreIdx; i++) {
          mItems.remove(1);
        }
        notifyItemChanged(0);
        notifyItemRangeRemoved(1, loadMoreIdx);
      }
    }

    /**
     * Relies on mEvents being non-empty; it is only called right after onGamePbp stores a
     * non-empty list.
     */
    boolean hasLatestEvent() {
      GameEvent lastEvent = mEvents.get(mEvents.size() - 1);
      return mItems.contains(lastEvent);
    }

    /**
     * Drops every row above the matchup section, meaning all drive headers, plays and LoadMore,
     * and returns to the capped view.
     */
    void clearDrives() {
      mLoadedMore = false;

      if (mItems.indexOf(mMatchupSection) > 0) {
        mItems = Lists.newArrayList(mItems.subList(mItems.indexOf(mMatchupSection), mItems.size()));
        notifyDataSetChanged();
      }
    }
  }

  /**
   * Finds a drive's plays by comparing the drive of each list's last play. An unknown drive gives
   * an empty list, so expanding or hiding it changes no rows.
   */
  private List<GameEvent> getDriveEvents(GameEvent.Drive drive) {
    for(int i = 0; i < mOrderedDrives.size(); i++) {
      List<GameEvent> driveEvents = mOrderedDrives.valueAt(i);
      GameEvent latestEvent = driveEvents.get(driveEvents.size() - 1);
      if (latestEvent.getDrive().equals(drive))
        return driveEvents;
    }
    return Lists.newArrayList();
  }

  /**
   * The flag must be set before addDrives so that addNewDrive stops capping the older plays it
   * adds.
   */
  private View.OnClickListener mLoadMoreListener = (v) -> {
    mLoadedMore = true;
    mAdapter.addDrives(mOrderedDrives, true);
  };
}
