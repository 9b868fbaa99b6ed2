/*
 * Lets the user pick the away team, the home team or both teams of the current game as events. The
 * layout is inflated in onCreateView, but the views are looked up, bound and wired in onEnter, so
 * onEnter must run after onCreateView. Tapping a team toggles its check mark and re-evaluates
 * whether Next is enabled. Next hands the checked teams to the listener, and Cancel tells the
 * listener to cancel.
 */
package com.valdedex.gameon.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Event;
import com.valdedex.gameon.model.Game;
import com.valdedex.gameon.ui.widget.CheckableItem;
import com.valdedex.gameon.ui.widget.GameItem;
import com.valdedex.gameon.ui.widget.TeamItem;
import com.valdedex.gameon.util.RXUtil;
import com.google.common.collect.Lists;

import java.util.Collection;

public class GameInfoEventsFragment extends GameInfoFragment {
    private static final String TAG = GameInfoEventsFragment.class.getSimpleName();

    private ViewGroup mViewRoot;
    private View mCancelButton;
    private View mNextButton;

    private TeamItem mAwayTeamView;
    private TeamItem mHomeTeamView;
    private GameItem mMatchView;
    private Collection<Event> mEvents;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mViewRoot = (FrameLayout)inflater.inflate(R.layout.fragment_gameinfoevents, container, false);
        return mViewRoot;
    }

    @Override
    public void onEnter() {
        mCancelButton = mViewRoot.findViewById(R.id.cancel);
        mNextButton = mViewRoot.findViewById(R.id.next);

        mAwayTeamView = (TeamItem) mViewRoot.findViewById(R.id.awayteam);
        mHomeTeamView = (TeamItem) mViewRoot.findViewById(R.id.hometeam);
        mMatchView = (GameItem) mViewRoot.findViewById(R.id.gameitem);

        final Game game = mListener.getMatch();

        initEventView(mAwayTeamView);
        initEventView(mHomeTeamView);

        mAwayTeamView.bind(game.getAwayTeam(), false);
        mHomeTeamView.bind(game.getHomeTeam(), false);
        mMatchView.bind(game);

        RXUtil.onClick(mCancelButton, v -> {
            mListener.onCancel();
        });

        // Rebuilds the selection from scratch on every press, adding the away team before the home
        // team; with only the home team checked, the list holds just the home team.
        RXUtil.onClick(mNextButton, v -> {
            mEvents = Lists.newArrayList();
            if (mAwayTeamView.isChecked()) {
                mEvents.add(game.getAwayTeam());
            }
            if (mHomeTeamView.isChecked()) {
                mEvents.add(game.getHomeTeam());
            }
            mListener.onEventsChosen(mEvents);
        });

        // Sets the initial Next state from the current check marks, so Next starts disabled when
        // neither team is checked.
        updateButtons();
    }

    /**
     * Switches a team view into check mode and makes each tap flip its check mark and then refresh
     * the Next button.
     */
    private void initEventView(CheckableItem view) {
        view.enableCheckMode();
        RXUtil.onClick(view, v -> {
            CheckableItem item = (CheckableItem) v;
            item.toggle();
            updateButtons();
        });
    }

    private void updateButtons() {
        boolean checked = mAwayTeamView.isChecked() | mHomeTeamView.isChecked();
        mNextButton.setEnabled(checked);
    }

}
