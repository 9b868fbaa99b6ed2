/*
 * Renders one game as a scoreboard card. bind looks up the child views, stores the game and
 * triggers the overridden invalidate. That invalidate refills scores, records, seeds, logos,
 * status text and winner highlighting on every redraw request. While the card is attached to a
 * window, a broadcast subscription requests a redraw whenever the device time zone changes, so
 * local start times are reformatted. bind must run after the layout's children exist, and
 * invalidate fills nothing until a game is bound. Equality and hash code follow the bound game,
 * and renderChecked and renderUnchecked recolour the text for a selected or unselected look.
 */
package com.valdedex.gameon.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cantrowitz.rxbroadcast.RxBroadcast;
import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Game;
import com.valdedex.gameon.model.Team;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.StringUtil;
import com.valdedex.gameon.util.Utils;
import com.google.common.base.Objects;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import rx.Subscription;
import rx.subscriptions.Subscriptions;

/**
 * Custom GameItem for displaying Game
 */
public class GameItem extends FrameLayout {

    /**
     * Log tag used by the time zone callback.
     */
    private static final String TAG = GameItem.class.getSimpleName();

    /**
     * Date-only pattern for days other than today; a start on March 7 renders as "3/7".
     */
    private final DateTimeFormatter mDateFormat = DateTimeFormat.forPattern("M/d");
    private final DateTimeFormatter mDateTimeFormat = DateTimeFormat.forPattern("M/d h:mm a");
    /**
     * Time-only pattern for today's scheduled games; a 19:05 start renders as "7:05 PM", with the
     * AM/PM text following the default locale.
     */
    private final DateTimeFormatter mTimeFormat = DateTimeFormat.forPattern("h:mm a");
    private Context mContext;
    /**
     * Stays null in edit mode, which is safe only because invalidate reads it after a game has
     * been bound.
     */
    private GameOnApplication mApp;
    private TextView mHomeScore;
    private TextView mVisitorScore;
    private TextView mHomeOvers;
    private TextView mVisitorOvers;
    private TextView mHomeSeed;
    private TextView mVisitorSeed;
    private TextView mHomeRecord;
    private TextView mVisitorRecord;
    private View mHomeTip;
    private View mVisitorTip;
    private ImageView mHomeLogo;
    private ImageView mVisitorLogo;
    private TextView mEventTime;
    private TextView mDescription;
    private TextView mHomeTeam;
    private TextView mVisitorTeam;
    private LinearLayout mGameLayout;
    private Game mGame;
    /**
     * Read by invalidate, so a change takes effect on the next redraw.
     */
    private boolean mShowDescription = true;
    /**
     * Starts as an empty subscription so onDetachedFromWindow can unsubscribe even if no broadcast
     * subscription was ever made.
     */
    private Subscription mTimeZoneSub = Subscriptions.empty();
    private View mHomeStats;
    private View mVisitorStats;

    public GameItem(Context context) {
        this(context, null);
    }

    public GameItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The context is kept for the broadcast subscription and string and colour lookups. The
     * application singleton is fetched only outside the layout editor, so mApp is null in edit
     * mode.
     */
    public GameItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        if (!isInEditMode()) {
            mApp = GameOnApplication.getInstance();
        }

    }

    /**
     * Looks up every child view on each call, so the layout with these ids must already be
     * inflated inside this frame, or the visibility calls below fail on a null view. Scores are
     * forced visible here, and the invalidate at the end then sets their final visibility and
     * fills all content from the game.
     */
    public void bind(Game game) {
        mGame = game;
        mGameLayout = (LinearLayout)findViewById(R.id.game_layout);
        mHomeTeam = (TextView)findViewById(R.id.home_name);
        mVisitorTeam = (TextView)findViewById(R.id.visitor_name);
        mEventTime = (TextView)findViewById(R.id.event_time);
        mHomeStats = findViewById(R.id.homestats);
        mHomeScore = (TextView)findViewById(R.id.home_score);
        mHomeOvers = (TextView)findViewById(R.id.home_overs);
        mHomeLogo = (ImageView)findViewById(R.id.home_logo);
        mHomeSeed = (TextView)findViewById(R.id.home_seed);
        mHomeRecord = (TextView)findViewById(R.id.home_record);
        mHomeTip = findViewById(R.id.home_tip);
        mVisitorTip = findViewById(R.id.visitor_tip);
        mVisitorSeed = (TextView)findViewById(R.id.visitor_seed);
        mVisitorRecord = (TextView)findViewById(R.id.visitor_record);
        mVisitorStats = findViewById(R.id.visitorstats);
        mVisitorScore = (TextView)findViewById(R.id.visitor_score);
        mVisitorOvers = (TextView)findViewById(R.id.visitor_overs);
        mVisitorLogo = (ImageView)findViewById(R.id.visitor_logo);
        mDescription = (TextView)findViewById(R.id.description);
        mHomeScore.setVisibility(VISIBLE);
        mVisitorScore.setVisibility(VISIBLE);

        // All-caps is switched off so event text and team names show in the case they are given.
        mEventTime.setAllCaps(false);
        mHomeTeam.setAllCaps(false);
        mVisitorTeam.setAllCaps(false);

        invalidate();
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The layout editor preview gets no broadcast subscription.
        if (!isInEditMode()) {
            // redraw when the device time zone changes, since displayed times are local
            mTimeZoneSub = RxBroadcast.fromBroadcast(mContext, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED))
                    .doOnNext(intent -> {
                        // postInvalidate schedules a call to the overridden invalidate on the UI
                        // thread, so the whole card is refilled with start times in the new zone.
                        postInvalidate();
                        Log.i(TAG, "**** TIMEZONE CHANGED... gameitem: %s", GameItem.this);
                    }).subscribe(DefaultObserver.empty());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!isInEditMode()) {
            // Ends the broadcast subscription made in onAttachedToWindow, so a detached card stops
            // receiving time zone events.
            mTimeZoneSub.unsubscribe();
        }
    }

    /**
     * Every redraw request rebinds all content from mGame, which is why time zone changes and bind
     * both work by invalidating.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        if (mGame != null) {
            // Runs before any game field is read below, so everything that follows sees the game
            // after this call.
            mApp.sports().mergeMetro(mGame);
            // Scores show for closed, started and paused games and stay hidden otherwise. Overs
            // are hidden first and reshown only in the cricket branch.
            boolean showScore = mGame.isClosed() || mGame.isStarted() || mGame.isPaused();
            mVisitorScore.setVisibility(showScore ? VISIBLE : GONE);
            mVisitorOvers.setVisibility(GONE);
            mHomeScore.setVisibility(showScore ? VISIBLE : GONE);
            mHomeOvers.setVisibility(GONE);

            Team home = mGame.getHomeTeam();
            Team away = mGame.getAwayTeam();
            if (showScore) {
                if (mGame.isCricket()) {
                    // Marks the batting side with an asterisk; for example, runs "145" and wickets
                    // "3" with home batting give "145/3*". Empty overs show as "(0.0)", and
                    // otherwise as given, such as "(18.2)".
                    boolean homeBatting = mGame.getState().getBattingTeam().equals(home.getId());
                    boolean visitorBatting = mGame.getState().getBattingTeam().equals(away.getId());
                    mHomeOvers.setVisibility(VISIBLE);
                    mVisitorOvers.setVisibility(VISIBLE);
                    mHomeScore.setText(home.getMatchStats().getRuns()+"/"+home.getMatchStats().getWickets()+(homeBatting?"*":""));
                    mVisitorScore.setText(away.getMatchStats().getRuns()+"/"+away.getMatchStats().getWickets()+(visitorBatting?"*":""));
                    mHomeOvers.setText("("+(home.getMatchStats().getOvers().isEmpty() ?"0.0":home.getMatchStats().getOvers())+")");
                    mVisitorOvers.setText("("+(away.getMatchStats().getOvers().isEmpty() ?"0.0":away.getMatchStats().getOvers())+")");
                } else {
                    mHomeOvers.setVisibility(GONE);
                    mVisitorOvers.setVisibility(GONE);
                    // Other sports show the score string unchanged, with no overs.
                    mHomeScore.setText(home.getMatchStats().getScore());
                    mVisitorScore.setText(away.getMatchStats().getScore());
                }
            }

            // Builds a record such as wins "10", losses "4", ties "1" into "10-4-1", or "10-4"
            // when ties are empty. When wins or losses is empty, the label is left as it was. A
            // missing team or missing standings clears it.
            if(home != null && home.getStandings() != null){
                Team.Standings standings = home.getStandings();
                String text = "";
                if(!StringUtil.isEmpty(standings.getWins()) && !StringUtil.isEmpty(standings.getLosses())){
                    text = standings.getWins() + "-" + standings.getLosses();
                    if(!StringUtil.isEmpty(standings.getTies())){
                        text += "-"+standings.getTies();
                    }
                    if(!StringUtil.isEmpty(text)) {
                        mHomeRecord.setText(text);
                    }
                }
            } else {
                mHomeRecord.setText(null);
            }

            if(away != null && away.getStandings() != null){
                Team.Standings standings = away.getStandings();
                String text = "";
                if(!StringUtil.isEmpty(standings.getWins()) && !StringUtil.isEmpty(standings.getLosses())){
                    text = standings.getWins() + "-" + standings.getLosses();
                    if(!StringUtil.isEmpty(standings.getTies())){
                        text += "-"+standings.getTies();
                    }
                    if(!StringUtil.isEmpty(text)) {
                        mVisitorRecord.setText(text);
                    }
                }
            } else {
                mVisitorRecord.setText(null);
            }
            // Records appear only while scores are hidden, so once a game has a score to show the
            // record labels disappear.
            mHomeRecord.setVisibility(showScore?GONE:VISIBLE);
            mVisitorRecord.setVisibility(showScore?GONE:VISIBLE);

            mHomeTeam.setText(home.getName());
            mVisitorTeam.setText(away.getName());

            // A null team yields an empty seed, and a null or empty seed hides the seed label.
            String homeSeed = home != null ? home.getSeed() : "";
            String visitorSeed = away != null ? away.getSeed() : "";

            if (homeSeed != null && !homeSeed.isEmpty()) {
                mHomeSeed.setText(homeSeed);
                mHomeSeed.setVisibility(VISIBLE);
            } else {
                mHomeSeed.setVisibility(GONE);
            }

            if (visitorSeed != null && !visitorSeed.isEmpty()) {
                mVisitorSeed.setText(visitorSeed);
                mVisitorSeed.setVisibility(VISIBLE);
            } else {
                mVisitorSeed.setVisibility(GONE);
            }

            // Winner highlighting applies only to closed games. Cricket compares runs and other
            // sports compare score, both parsed by Utils.parseInt. For example, 3 against 1 calls
            // highlightTeam(true), and equal values clear the highlight.
            if (mGame.isClosed()) {
                int homeScore;
                int visitorScore;
                if (mGame.isCricket()) {
                    homeScore  = Utils.parseInt(home.getMatchStats().getRuns());
                    visitorScore  = Utils.parseInt(away.getMatchStats().getRuns());
                } else {
                    homeScore = Utils.parseInt(home.getMatchStats().getScore());
                    visitorScore = Utils.parseInt(away.getMatchStats().getScore());
                }
                if (homeScore != visitorScore) {
                    highlightTeam(homeScore > visitorScore);
                } else {
                    //tie score, no highlight
                    clearHighlightTeam();
                }
            } else {
                //default gray color
                clearHighlightTeam();
            }


            //set content description of the logo for accessibility
            mHomeLogo.setContentDescription(home.getName() + " logo");
            // Ion shows the placeholder while the logo loads and again if the load fails.
            Ion.with(mHomeLogo).placeholder(R.drawable.team_placeholder).error(R.drawable.team_placeholder).load(home.getLogoURL());
            mVisitorLogo.setContentDescription(away.getName() + " logo");
            Ion.with(mVisitorLogo).placeholder(R.drawable.team_placeholder).error(R.drawable.team_placeholder).load(away.getLogoURL());


            // A started game shows progress instead of a date. Cricket shows the innings text.
            // Other sports show time and period, such as "12:34" and "Q3" giving "12:34 Q3", or
            // only the period when time is empty. A null state shows "*".
            if (mGame.isStarted()) {
                Game.State state = mGame.getState();
                if (state != null) {
                    if (mGame.isCricket()) {
                        mEventTime.setText(state.getInnings());
                    } else {
                        if (StringUtil.isEmpty(state.getTime())) {
                            mEventTime.setText(state.getPeriod());
                        } else {
                            mEventTime.setText(String.format("%s %s", state.getTime(), state.getPeriod()));
                        }
                    }
                }else{
                    mEventTime.setText("*");
                }

            } else {
                // Today is judged by comparing the game's local start date with the current date
                // in the default time zone. A scheduled game today shows only its time, such as
                // "7:05 PM". On another day it shows the date and time on two lines, "3/7" then
                // "7:05 PM". A TBD game shows the TBD string in place of the time.
                DateTime local = mGame.getLocalStart();
                boolean isToday = local.toLocalDate().equals(new LocalDate());

                if (mGame.isScheduled()) {
                    if(mGame.isTBD())
                        mEventTime.setText(isToday?mContext.getString(R.string.time_tbd):local.toString(mDateFormat) + "\n" + mContext.getString(R.string.time_tbd));
                    else
                        mEventTime.setText(isToday?local.toString(mTimeFormat):local.toString(mDateFormat) + "\n" + local.toString(mTimeFormat));
                } else if (mGame.isClosed()) {
                    // Closed, postponed, canceled and non-cricket paused games each show their
                    // status string over either the "today" string or the start date.
                    String eventText = getResources()
                            .getString(R.string.game_final)+"\n"+(isToday ? getResources()
                            .getString(R.string.today) : local.toString(mDateFormat));
                    mEventTime.setText(eventText);
                } else if (mGame.isPostponed()) {
                    String eventText = getResources()
                            .getString(R.string.postponed)+"\n"+(isToday ? getResources()
                            .getString(R.string.today) : local.toString(mDateFormat));
                    mEventTime.setText(eventText);
                } else if (mGame.isCanceled()) {
                    String eventText = getResources()
                            .getString(R.string.canceled)+"\n"+(isToday ? getResources()
                            .getString(R.string.today) : local.toString(mDateFormat));
                    mEventTime.setText(eventText);
                }else if (mGame.isPaused()) {
                    if (mGame.isCricket()) {
                        // A paused cricket game shows the state's own description, without a date
                        // line.
                        mEventTime.setText(mGame.getState().getDescription());
                    } else {
                        String eventText = getResources()
                                .getString(R.string.paused) + "\n" + (isToday ? getResources()
                                .getString(R.string.today) : local.toString(mDateFormat));
                        mEventTime.setText(eventText);
                    }
                } else {
                    // Any other status shows a dash.
                    mEventTime.setText("-");
                }
            }

            // The description appears only when enabled and non-empty. The game layout keeps its
            // top padding, has no left or right padding, and takes the description's bottom
            // padding as its own only while the description is hidden.
            boolean hasDescription = mShowDescription && mGame.getDescription() != null && !mGame.getDescription().isEmpty();
            int padding = mGameLayout.getPaddingTop();
            mDescription.setVisibility(hasDescription ? VISIBLE : GONE);
            if(hasDescription){
                mDescription.setText(mGame.getDescription());
                mGameLayout.setPadding(0, padding, 0, 0);
            }else{
                int paddingBottom = mDescription.getPaddingBottom();
                mGameLayout.setPadding(0, padding, 0, paddingBottom);
            }
        }
    }

    /**
     * Resets names, scores and overs to their default colours and hides both winner tips; used for
     * unfinished and tied games.
     */
    private void clearHighlightTeam() {
        mHomeTeam
                .setTextColor(getResources().getColor(R.color.game_text_color));
        mVisitorTeam
                .setTextColor(getResources().getColor(R.color.game_text_color));
        mHomeScore.setTextColor(getResources().getColor(R.color.game_score));
        mVisitorScore.setTextColor(getResources().getColor(R.color.game_score));
        mHomeOvers.setTextColor(getResources().getColor(R.color.game_score));
        mVisitorOvers.setTextColor(getResources().getColor(R.color.game_score));
        mHomeTip.setVisibility(GONE);
        mVisitorTip.setVisibility(GONE);
    }

    /**
     * Shows the winner in dark gray with its tip visible, and the loser in a lighter gray with its
     * tip hidden; true means home won.
     */
    private void highlightTeam(boolean showHome) {
        if (showHome) {
            mHomeTeam.setTextColor(getResources().getColor(R.color.dark_gray));
            mHomeTip.setVisibility(VISIBLE);
            mHomeScore.setTextColor(getResources().getColor(R.color.dark_gray));
            mHomeOvers.setTextColor(getResources().getColor(R.color.dark_gray));

            mVisitorTeam.setTextColor(getResources().getColor(R.color.medium_gray_light));
            mVisitorTip.setVisibility(GONE);
            mVisitorScore.setTextColor(getResources().getColor(R.color.medium_gray_light));
            mVisitorOvers.setTextColor(getResources().getColor(R.color.medium_gray_light));
        } else {
            mVisitorTeam.setTextColor(getResources().getColor(R.color.dark_gray));
            mVisitorTip.setVisibility(VISIBLE);
            mVisitorScore.setTextColor(getResources().getColor(R.color.dark_gray));
            mVisitorOvers.setTextColor(getResources().getColor(R.color.dark_gray));

            mHomeTeam.setTextColor(getResources().getColor(R.color.medium_gray_light));
            mHomeTip.setVisibility(GONE);
            mHomeScore.setTextColor(getResources().getColor(R.color.medium_gray_light));
            mHomeOvers.setTextColor(getResources().getColor(R.color.medium_gray_light));
        }
    }

    /**
     * Only stores the flag; call it before bind, or invalidate afterwards, for it to show.
     */
    public void setShowDescription(boolean showDescription){
        mShowDescription = showDescription;
    }

    public Game getGame() {
        return mGame;
    }

    /**
     * Two cards are equal when they hold equal games, compared null-safely, so two unbound cards
     * are also equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean equals;
        if (this == o) {
            equals = true;
        } else if (!(o instanceof GameItem)) {
            equals = false;
        } else {
            GameItem that = (GameItem) o;
            equals = Objects.equal(mGame, that.mGame);
        }

        return equals;
    }

    @Override
    public int hashCode() {
        // Hashes the game's id, or 0 when no game is bound.
        return mGame != null ? mGame.getId().hashCode() : 0;
    }



    // render the card in a checked format
    protected void renderChecked()
    {
        // Turns all text white. The next invalidate recolours names, scores and overs through the
        // highlight methods, but leaves the event time and description white.
        mHomeScore.setTextColor(ContextCompat.getColor(mContext,android.R.color.white));
        mVisitorScore.setTextColor(ContextCompat.getColor(mContext,android.R.color.white));
        mHomeOvers.setTextColor(ContextCompat.getColor(mContext,android.R.color.white));
        mVisitorOvers.setTextColor(ContextCompat.getColor(mContext,android.R.color.white));
        mHomeTeam.setTextColor(ContextCompat.getColor(mContext,android.R.color.white));
        mVisitorTeam.setTextColor(ContextCompat.getColor(mContext,android.R.color.white));
        mEventTime.setTextColor(ContextCompat.getColor(mContext,android.R.color.white));
        mDescription.setTextColor(ContextCompat.getColor(mContext,android.R.color.white));
    }

    protected void renderUnchecked()
    {
        // Restores the default colours, which also drops any winner colouring until the next
        // invalidate. Tip visibility is not touched.
        mHomeScore.setTextColor(ContextCompat.getColor(mContext,R.color.game_score));
        mVisitorScore.setTextColor(ContextCompat.getColor(mContext,R.color.game_score));
        mHomeOvers.setTextColor(ContextCompat.getColor(mContext, R.color.game_score));
        mVisitorOvers.setTextColor(ContextCompat.getColor(mContext, R.color.game_score));
        mHomeTeam.setTextColor(ContextCompat.getColor(mContext, R.color.game_text_color));
        mVisitorTeam.setTextColor(ContextCompat.getColor(mContext, R.color.game_text_color));
        mEventTime.setTextColor(ContextCompat.getColor(mContext,R.color.game_text_color));
        mDescription.setTextColor(ContextCompat.getColor(mContext,R.color.game_text_color));
    }

}
