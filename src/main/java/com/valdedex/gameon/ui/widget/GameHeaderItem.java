/*
 * Renders a game header with the team aliases, per-team scores, a time or status line, and an info
 * area. The info area shows the description or the venue, or for football the last play and
 * possession icons. bind looks up the child views, stores the game and huddle, and runs the update
 * steps; invalidate repeats those steps after mergeMetro. setGameEvent records the latest play on
 * this view and on the game, then invalidates. bind must come first, because the updates read the
 * views and mGame that it sets.
 */
package com.valdedex.gameon.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Game;
import com.valdedex.gameon.model.GameEvent;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.Team;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.StringUtil;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class GameHeaderItem extends HeaderItem {
    private static final String TAG = GameHeaderItem.class.getSimpleName();

    /**
     * Alpha for scores and overs while the game is only scheduled; any other status uses full
     * opacity.
     */
    private static final float SCHEDULED_SCORE_ALPHA = 0.2f;
    private TextView mAwayScore;
    private TextView mAwayOvers;
    private TextView mGameInfo;
    private TextView mGameInfoTitle;
    private Game mGame;
    private TextView mEventTime;
    private GameEvent mGameEvent;
    private ImageView mHomePossession;
    private ImageView mAwayPossession;
    private Huddle mHuddle;

    /**
     * M/d gives month and day without zero padding, and h:mm a gives a 12-hour clock with a
     * marker, such as 1:05 PM.
     */
    private final DateTimeFormatter mDateFormat = DateTimeFormat.forPattern("M/d");
    private final DateTimeFormatter mTimeFormat = DateTimeFormat.forPattern("h:mm a");
    private TextView mTeams;
    private TextView mHomeScore;
    private TextView mHomeOvers;

    private Typeface mTeamsFont;
    private Typeface mVsFont;
    private GameOnApplication mApp;

    /**
     * Both fonts are created per instance from asset paths held in string resources. In the layout
     * editor, the fonts and mApp stay null.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public GameHeaderItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        if (!isInEditMode()) {
            mApp = GameOnApplication.getInstance();
            mTeamsFont = Typeface.createFromAsset(mContext.getAssets(),
                    mContext.getString(R.string.font_black));
            mVsFont = Typeface.createFromAsset(mContext.getAssets(),
                    mContext.getString(R.string.font_regular));
        }
    }

    public GameHeaderItem(Context context) {
        this(context, null);
    }

    public GameHeaderItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates without attaching to the parent. The layout's root must be a GameHeaderItem, or the
     * cast throws.
     */
    public static GameHeaderItem inflate(Context context, ViewGroup parent) {
        return (GameHeaderItem) LayoutInflater.from(context).inflate(R.layout.game_header_item, parent, false);
    }

    /**
     * The checked state has no visual effect on this header.
     */
    @Override
    protected void renderUnchecked() {
    }

    @Override
    protected void renderChecked() {
    }


    /**
     * game must be non-null. huddle may be null and is passed as it is to the info activity. Every
     * id looked up here must exist in the layout.
     */
    public void bind(Game game, Huddle huddle, boolean clickable) {
        Preconditions.checkNotNull(game, "game == null");
        mGame = game;
        mHuddle = huddle;

        mTeams = (TextView) findViewById(R.id.team_names);
        mHomeScore = (TextView) findViewById(R.id.home_score);
        mHomeOvers = (TextView) findViewById(R.id.home_overs);
        mAwayScore = (TextView) findViewById(R.id.away_score);
        mAwayOvers = (TextView) findViewById(R.id.away_overs);
        mEventTime = (TextView) findViewById(R.id.time_text);
        mGameInfoTitle = (TextView) findViewById(R.id.game_info_header);
        mGameInfo = (TextView) findViewById(R.id.game_info_text);

        mHomePossession = (ImageView) findViewById(R.id.home_possession_icon);
        mAwayPossession = (ImageView) findViewById(R.id.away_possession_icon);

        initViews();

        if (clickable) {
            // The lambda reads mGame and mHuddle when clicked, so a later bind on the same view
            // launches the newer game.
            setOnClickListener(view -> {
                Launch.gameInfoActivity(mContext, mGame, mHuddle, true);
            });
        }
    }

    /**
     * invalidate repeats the score, time and event updates but not the team line built below.
     */
    private void initViews() {
        Team home = mGame.getHomeTeam();
        Team away = mGame.getAwayTeam();

        updateScores(home, away);
        updateGameTimeInfo();
        updateGameEvent();

        // The away team is listed first. For example, "NE VS DAL" gives the away span 0..2 and the
        // home span 6..9 in the teams font, while " VS " keeps the view's font. The home span
        // starts right after " VS ".
        String teams = away.getAlias() + " VS " + home.getAlias();
        SpannableStringBuilder spanText = new SpannableStringBuilder(teams);

        int awayStart = 0;
        int awayEnd = away.getAlias().length();
        int homeStart = teams.length() - home.getAlias().length();
        int homeEnd = teams.length();

        // A span object can be attached only once per Spannable, so each alias gets its own
        // CustomTypefaceSpan.
        spanText.setSpan(new CustomTypefaceSpan(mTeamsFont), awayStart, awayEnd,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spanText.setSpan(new CustomTypefaceSpan(mTeamsFont), homeStart, homeEnd,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        mTeams.setText(spanText);
    }

    @Override
    public void invalidate() {
        super.invalidate();

        // Until bind sets mGame, only the base invalidate runs. mergeMetro receives mGame before
        // the teams are read, so the updates see whatever it leaves in the game.
        if (mGame != null) {
            mApp.sports().mergeMetro(mGame);

            Team home = mGame.getHomeTeam();
            Team away = mGame.getAwayTeam();

            updateScores(home, away);
            updateGameTimeInfo();
            updateGameEvent();
        }
    }

    /**
     * Needs a bound game for setLastPlay. Once an event is stored, updateGameTimeInfo stops
     * calling showGameInfo and the info area is left to updateGameEvent.
     */
    public void setGameEvent(GameEvent gameEvent) {
        Preconditions.checkNotNull(gameEvent, "gameEvent == null");
        mGameEvent = gameEvent;

        // update the game itself for access outside
        mGame.setLastPlay(gameEvent);
        invalidate();
    }

    private void updateScores(Team home, Team away) {
        // For example, runs 145 and wickets 3 with the home side batting give 145/3*. Empty runs
        // or wickets fall back to 0/0, and empty overs show (0.0). The batting side is found by
        // comparing the state's batting team with each team id.
        if (mGame.isCricket()) {
            boolean homeTeamBatting = mGame.getState().getBattingTeam().equals(home.getId());
            boolean awayTeamBatting = mGame.getState().getBattingTeam().equals(away.getId());

            mHomeOvers.setVisibility(View.VISIBLE);
            mAwayOvers.setVisibility(View.VISIBLE);

            String score, runs, wickets;
            runs = home.getMatchStats().getRuns();
            wickets = home.getMatchStats().getWickets();
            mHomeScore.setText(
                    (!StringUtil.isEmpty(runs) ? runs : "0") + "/" //
                            + (!StringUtil.isEmpty(wickets) ? wickets : "0") //
                            + (homeTeamBatting ? "*" : "") //
            );

            runs = away.getMatchStats().getRuns();
            wickets = away.getMatchStats().getWickets();
            mAwayScore.setText(
                    (!StringUtil.isEmpty(runs) ? runs : "0") + "/" //
                            + (!StringUtil.isEmpty(wickets) ? wickets : "0") //
                            + (awayTeamBatting ? "*" : "") //
            );

            score = new StringBuilder(64)//
                    .append("(") //
                    .append(home.getMatchStats().getOvers().isEmpty() ? "0.0" : home.getMatchStats().getOvers()) //
                    .append(")") //
                    .toString();
            mHomeOvers.setText(score);

            score = new StringBuilder(64)//
                    .append("(") //
                    .append(away.getMatchStats().getOvers().isEmpty() ? "0.0" : away.getMatchStats().getOvers()) //
                    .append(")") //
                    .toString();
            mAwayOvers.setText(score);

        } else {
            // Other sports hide the overs views and show the plain score, or 0 when it is empty.
            mHomeOvers.setVisibility(View.GONE);
            mAwayOvers.setVisibility(View.GONE);

            String homeScore = home.getMatchStats().getScore();
            String awayScore = away.getMatchStats().getScore();
            mHomeScore.setText(StringUtil.isEmpty(homeScore) ? "0" : homeScore);
            mAwayScore.setText(StringUtil.isEmpty(awayScore) ? "0" : awayScore);

        }

        if (mGame.isScheduled()) {
            mAwayScore.setAlpha(SCHEDULED_SCORE_ALPHA);
            mHomeScore.setAlpha(SCHEDULED_SCORE_ALPHA);
            mAwayOvers.setAlpha(SCHEDULED_SCORE_ALPHA);
            mHomeOvers.setAlpha(SCHEDULED_SCORE_ALPHA);
        } else {
            mAwayScore.setAlpha(1.0f);
            mHomeScore.setAlpha(1.0f);
            mAwayOvers.setAlpha(1.0f);
            mHomeOvers.setAlpha(1.0f);
        }
    }

    private void updateGameTimeInfo() {
        final DateTime localStart;

        // Branch order matters. A started game wins over every other status, and a paused cricket
        // game shows the state description before the generic paused case. A non-cricket game with
        // time T and period P shows "T P", and unmatched statuses show the period or "-".
        if (mGame.isStarted()) {
            final Game.State state = mGame.getState();
            if (state != null) {
                if (mGame.isCricket()) {
                    mEventTime.setText(state.getInnings());
                } else {
                    mEventTime.setText(String.format("%s %s", state.getTime(), state.getPeriod()));
                }
            } else {
                mEventTime.setText("*");
            }
        } else if (mGame.isPaused() && mGame.isCricket()) {
            mEventTime.setText(mGame.getState().getDescription());
        } else if (mGame.isPostponed() || mGame.isCanceled() || mGame.isPaused()) {
            mEventTime.setText(mGame.getStatus());
        } else if (mGame.isScheduled()) {
            // Scheduled games always show the date, followed by either the formatted time or the
            // TBD string.
            localStart = mGame.getLocalStart();

            final String start;
            if (mGame.isTBD()) {
                start = mContext.getString(R.string.time_tbd);
            } else {
                start = localStart.toString(mTimeFormat);
            }

            mEventTime.setText(new StringBuilder(64)//
                    .append(localStart.toString(mDateFormat)) //
                    .append(" ") //
                    .append(start) //
                    .toString());
        } else {
            final Game.State state = mGame.getState();
            if (state != null) {
                mEventTime.setText(state.getPeriod());
            } else {
                mEventTime.setText("-");
            }
        }

        // Game info is shown from here only while no play has been set.
        if (mGameEvent == null) {
            showGameInfo();
        }
    }

    /**
     * The description takes priority over the venue name. With neither, the title and text are
     * hidden, though the title text is still reset.
     */
    private void showGameInfo() {
        final boolean hasDescription = !StringUtil.isEmpty(mGame.getDescription());
        final boolean hasVenue = //
                mGame.getVenue() != null && !StringUtil.isEmpty(mGame.getVenue().getName());

        mGameInfo.setVisibility(hasDescription || hasVenue ? View.VISIBLE : View.GONE);
        mGameInfoTitle.setVisibility(hasDescription || hasVenue ? View.VISIBLE : View.GONE);
        mGameInfoTitle.setText(mContext.getString(R.string.gameinfo));
        if (hasDescription) {
            mGameInfo.setText(mGame.getDescription());
        } else if (hasVenue) {
            mGameInfo.setText(mGame.getVenue().getName());
        }

    }

    private void updateGameEvent() {
        // Possession icons start hidden on each update, and only the football path shows them
        // again. For other sports the title reverts to the game info label while the info text
        // keeps its last value.
        mHomePossession.setVisibility(View.GONE);
        mAwayPossession.setVisibility(View.GONE);
        if (mGameEvent != null) {

            mGameInfoTitle.setVisibility(View.VISIBLE);
            if (mGame.isFootball())
                updateFootballEvent();
            else
                mGameInfoTitle.setText(mContext.getString(R.string.gameinfo));
        }

    }

    /**
     * With label L, ordinal 3rd, distance 7 and field position F, the header becomes "L - 3rd & 7
     * (F)". A distance of "goal" shows as Goal; without a valid down, addEventType() appends the
     * event type instead.
     */
    private void updateFootballEvent() {
        Log.d(TAG, "updating last play for football mGameEvent: " + mGameEvent);

        mGameInfo.setVisibility(View.VISIBLE);

        String lastPlayHeader = mContext.getString(R.string.last_play);

        if (mGameEvent.isValidDown()) {
            String ordinalDown = mGameEvent.getOrdinalDown();
            lastPlayHeader += " - " + ordinalDown + " & "
                    + (mGameEvent.getDistance().equals("goal") ? "Goal" : mGameEvent.getDistance())
                    + " (" + mGameEvent.getFieldPosition() + ")";
        } else if (mGameEvent.addEventType()) {
            lastPlayHeader += " - " + mGameEvent.getEventType();
        }

        // At halftime or once closed, the info area falls back to the description or venue. A play
        // marked as previous leaves the title and text unchanged.
        if (mGameEvent.isHalftime() || mGame.isClosed() || mGame.isHalftime()) {
            showGameInfo();
        } else if (!mGameEvent.isPreviousPlay()) {
            mGameInfoTitle.setText(lastPlayHeader);
            mGameInfo.setText(mGameEvent.getDescription());
        }

        // determine possession team
        if (mGameEvent.getDrive() != null && !mGameEvent.isHalftime()
                && !mGame.isHalftime() && !mGame.isClosed()) {
            // Each icon shows only when the possession team id equals that team's id, so an id
            // that matches neither team leaves both icons hidden.
            String possessionTeamID = mGameEvent.getDrive().getPossessionTeamId();
            boolean HomeTeamIsPossessing = mGame.getHomeTeam().getId()
                    .equals(possessionTeamID);
            boolean AwayTeamIsPossessing = mGame.getAwayTeam().getId()
                    .equals(possessionTeamID);

            mHomePossession.setVisibility(HomeTeamIsPossessing ? View.VISIBLE : View.GONE);
            mAwayPossession.setVisibility(AwayTeamIsPossessing ? View.VISIBLE : View.GONE);
        } else {
            mHomePossession.setVisibility(View.GONE);
            mAwayPossession.setVisibility(View.GONE);
        }

    }


    /**
     * Two headers are equal when their bound games are equal, or when neither has a game bound.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof GameHeaderItem)) {
            return false;
        }

        GameHeaderItem that = (GameHeaderItem) o;
        return Objects.equal(mGame, that.mGame);
    }

    /**
     * Hashes the bound game's id, or returns 0 when no game is bound.
     */
    @Override
    public int hashCode() {
        return mGame != null ? mGame.getId().hashCode() : 0;
    }


}
