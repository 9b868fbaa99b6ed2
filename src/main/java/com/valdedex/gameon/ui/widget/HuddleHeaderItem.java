/*
 * Renders a list header for one huddle. The header shows the huddle's name, a public or private
 * label, and then either the next match (team aliases and a countdown) or a comma-joined list of
 * its topics. Callers create it with inflate and then call bind, which stores the huddle, the
 * optional game and the topic list, looks up the child views and calls invalidate. invalidate
 * holds all the text and visibility logic, so any redraw request rebuilds the header from the
 * stored data. Equality and hashing follow the bound huddle.
 */
package com.valdedex.gameon.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Game;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.Topic;
import com.valdedex.gameon.util.DateUtil;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.List;

public class HuddleHeaderItem extends HeaderItem {
    private static final String TAG = HuddleHeaderItem.class.getSimpleName();

    private GameOnApplication mApp;

    private TextView mHuddleName;
    private TextView mHuddleType;
    private TextView mHuddleTopic;
    private ImageView mTopicIcon;

    private LinearLayout mUpcomingLayout;
    private TextView mHomeTeam;
    private TextView mAwayTeam;
    private TextView mUpcomingText;

    private Huddle mHuddle;
    private Game mUpcomingGame;
    private List<Topic> mTopics;

    public HuddleHeaderItem(final Context context) {
        this(context, null);
    }

    public HuddleHeaderItem(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HuddleHeaderItem(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        mContext = context;

        // The application singleton is fetched only at run time, because the layout editor runs
        // without it.
        if (!isInEditMode()) {
            mApp = GameOnApplication.getInstance();
        }
    }

    /**
     * Inflates without attaching to parent, so the caller adds the view itself; the cast holds
     * only while the layout's root element is this class.
     */
    public static HuddleHeaderItem inflate(Context context, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        HuddleHeaderItem team = (HuddleHeaderItem) inflater.inflate(R.layout.huddle_header_item, parent,
                false);
        return team;
    }

    /**
     * Both checked-state hooks are empty, so toggling the base header's checked state leaves this
     * header unchanged.
     */
    @Override
    protected void renderUnchecked() {
    }

    @Override
    protected void renderChecked() {
    }

    /**
     * huddle and topics must be non-null; upcomingGame may be null, which selects the topics row.
     */
    public void bind(final Huddle huddle, final Game upcomingGame, final List<Topic> topics) {
        Preconditions.checkNotNull(huddle, "huddle == null");
        Preconditions.checkNotNull(topics, "topics == null");
        mHuddle = huddle;
        mUpcomingGame = upcomingGame;
        mTopics = topics;

        // Child views are looked up again on every bind, and invalidate then fills them.
        mHuddleName = (TextView) findViewById(R.id.huddle_name);
        mHuddleType = (TextView) findViewById(R.id.huddle_type);
        mHuddleTopic = (TextView) findViewById(R.id.huddle_topic);
        mTopicIcon = (ImageView) findViewById(R.id.topic_icon);

        mUpcomingLayout = (LinearLayout) findViewById(R.id.upcoming_layout);
        mHomeTeam = (TextView) findViewById(R.id.home_team);
        mAwayTeam = (TextView) findViewById(R.id.away_team);
        mUpcomingText = (TextView) findViewById(R.id.upcoming_text);
        invalidate();
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // Without a huddle the three text rows are only cleared; their visibilities are left as
        // they were.
        if (mHuddle == null) {
            mHuddleName.setText(null);
            mHuddleTopic.setText(null);
            mHuddleType.setText(null);
        } else {
            mHuddleName.setVisibility(View.VISIBLE);
            mHuddleType.setVisibility(View.VISIBLE);
            mHuddleName.setText(mHuddle.getName());
            // Picks the public or private label string from the huddle's flag.
            mHuddleType.setText(mHuddle.isPublicValue() ? mContext.getString(R.string.public_huddle) : mContext.getString(R.string.private_huddle));
            // A game that exists and has not started takes the row that would otherwise show
            // topics; a null or already started game falls through to the topics row.
            if (mUpcomingGame != null && !mUpcomingGame.isStarted()) {
                mUpcomingLayout.setVisibility(View.VISIBLE);
                mHuddleTopic.setVisibility(View.GONE);
                mTopicIcon.setVisibility(View.GONE);

                mHomeTeam.setText(mUpcomingGame.getHomeTeam().getAlias());
                mAwayTeam.setText(mUpcomingGame.getAwayTeam().getAlias());
                if ((mUpcomingGame.isStarted() || mUpcomingGame.isPaused()) && mUpcomingGame.getLocalStart().isBeforeNow()) {
                    mUpcomingText.setText(getContext().getString(R.string.huddle_header_game_now));
                } else {
                    //if upcoming match is more than one minute away
                    if (mUpcomingGame.getLocalStart().minusMinutes(1).isAfterNow()) {
                        // Reached while start minus one minute is still in the future. Example:
                        // start 14:05 and now 14:02 gives 14:04, which is after now, so the
                        // upcoming text with the time difference shows; at 14:04:30 it is not, and
                        // the starting text shows instead.
                        final String time = DateUtil.getTimeDifference(mUpcomingGame.getLocalStart());
                        mUpcomingText.setText(getContext().getString(R.string.huddle_header_upcoming, time));
                    } else {
                        mUpcomingText.setText(getContext().getString(R.string.huddle_header_starting));
                    }
                }
            } else {
                mHuddleTopic.setVisibility(View.VISIBLE);
                mTopicIcon.setVisibility(View.VISIBLE);
                mUpcomingLayout.setVisibility(View.GONE);

                // Joins topic names with a comma and a space, skipping the separator after the
                // last index: A, B and C give "A, B, C", and a single topic gives just its name.
                if (!mTopics.isEmpty()) {
                    String topicString = "";
                    for (int i = 0; i < mTopics.size(); i++) {
                        topicString += mTopics.get(i).getName();
                        if (i != mTopics.size() - 1) {
                            topicString += ", ";
                        }
                    }
                    mHuddleTopic.setText(topicString);
                } else {
                    // With no topics the icon is hidden again, overriding the visibility set just
                    // above.
                    mHuddleTopic.setText(null);
                    mTopicIcon.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Two headers are equal when their bound huddles are equal under Huddle.equals, compared
     * null-safely, so two unbound headers are also equal.
     */
    @Override
    public boolean equals(final Object other) {
        final boolean same;

        if (this == other) {
            same = true;
        } else if (!(other instanceof HuddleHeaderItem)) {
            same = false;
        } else {
            final HuddleHeaderItem that = (HuddleHeaderItem) other;
            same = Objects.equal(this.mHuddle, that.mHuddle);
        }

        return same;
    }

    /**
     * Hashes the huddle id, or 0 when nothing is bound.
     */
    @Override
    public int hashCode() {
        return mHuddle != null ? mHuddle.getId().hashCode() : 0;
    }
}
