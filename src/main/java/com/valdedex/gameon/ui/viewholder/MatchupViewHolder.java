/*
 * Fills one game's matchup card with both teams' names and logos, optional seeds and season
 * records, the description, the venue, and a start date and time. Each optional field is set
 * VISIBLE when its value is present and GONE otherwise. That way a reused card never keeps an
 * earlier game's text. getRecordString builds the bracketed record label from a team's standings.
 */
package com.valdedex.gameon.ui.viewholder;

import android.view.View;
import android.widget.ImageView;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Game;
import com.valdedex.gameon.model.Team;
import com.valdedex.gameon.ui.widget.TextView;
import com.valdedex.gameon.util.StringUtil;
import com.google.common.base.Preconditions;
import com.koushikdutta.ion.Ion;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MatchupViewHolder extends GameOnViewHolder {
	private static final String TAG = MatchupViewHolder.class.getSimpleName();

	/**
	 * The date has month and day without zero padding, e.g. 3/7 for March 7. The time pattern is
	 * 12-hour with an AM/PM marker, e.g. 7:05 PM.
	 */
	private final DateTimeFormatter mDateFormat = DateTimeFormat.forPattern("M/d");
	private final DateTimeFormatter mTimeFormat = DateTimeFormat.forPattern("h:mm a");

	public MatchupViewHolder(View itemView) {
		super(itemView);
	}

	public void bind(Game game) {
		Preconditions.checkNotNull(game, "game == null");

		TextView awayTeam = (TextView) itemView.findViewById(R.id.away_team);
		Team away = game.getAwayTeam();
		awayTeam.setText(away.getName());

		TextView homeTeam = (TextView) itemView.findViewById(R.id.home_team);
		Team home = game.getHomeTeam();
		homeTeam.setText(home.getName());

		ImageView awayLogo = (ImageView) itemView.findViewById(R.id.away_logo);
		// Ion shows the placeholder drawable until the logo at the team's URL has loaded.
		Ion.with(awayLogo).placeholder(R.drawable.team_placeholder).load(away.getLogoURL());

		ImageView homeLogo = (ImageView) itemView.findViewById(R.id.home_logo);
		Ion.with(homeLogo).placeholder(R.drawable.team_placeholder).load(home.getLogoURL());

		TextView homeSeed = (TextView) itemView.findViewById(R.id.home_seed);
		// Seeds and the description are strings tested with StringUtil.isEmpty, while records and
		// the venue are shown only when their object is non-null.
		if (!StringUtil.isEmpty(home.getSeed())) {
			homeSeed.setVisibility(View.VISIBLE);
			homeSeed.setText(home.getSeed());
		} else {
			homeSeed.setVisibility(View.GONE);
		}

		TextView awaySeed = (TextView) itemView.findViewById(R.id.away_seed);
		if (!StringUtil.isEmpty(away.getSeed())) {
			awaySeed.setVisibility(View.VISIBLE);
			awaySeed.setText(away.getSeed());
		} else {
			awaySeed.setVisibility(View.GONE);
		}

		TextView homeRecord = (TextView) itemView.findViewById(R.id.home_record);
		if (home.getStandings() != null) {
			homeRecord.setVisibility(View.VISIBLE);
			homeRecord.setText(getRecordString(home.getStandings()));
		} else {
			homeRecord.setVisibility(View.GONE);
		}

		TextView awayRecord = (TextView) itemView.findViewById(R.id.away_record);
		if (away.getStandings() != null) {
			awayRecord.setVisibility(View.VISIBLE);
			awayRecord.setText(getRecordString(away.getStandings()));
		} else {
			awayRecord.setVisibility(View.GONE);
		}

		TextView description = (TextView) itemView.findViewById(R.id.description);
		if (!StringUtil.isEmpty(game.getDescription())) {
			description.setVisibility(View.VISIBLE);
			description.setText(game.getDescription());
		} else {
			description.setVisibility(View.GONE);
		}

		TextView venue = (TextView) itemView.findViewById(R.id.venue);
		if (game.getVenue() != null) {
			venue.setVisibility(View.VISIBLE);
			venue.setText(game.getVenue().getName());
		} else {
			venue.setVisibility(View.GONE);
		}

		TextView eventTime = (TextView) itemView.findViewById(R.id.event_time);
		eventTime.setVisibility(View.VISIBLE);
		// The date always shows. When the game is flagged TBD, the localized TBD string replaces
		// the clock time, giving e.g. "3/7 TBD" rather than "3/7 7:05 PM".
		DateTime local = game.getLocalStart();
		eventTime.setText(local.toString(mDateFormat) + " " + (game.isTBD() ? itemView.getContext().getString(R.string.time_tbd) : local.toString(mTimeFormat)));
	}

	/**
	 * Builds "(W-L[-T][, CW-CL[-CT][ NAME]])". E.g. 10 wins, 2 losses, an empty tie value, and a
	 * conference record of 6-1 named East give "(10-2, 6-1 East)". Ties and the name are strings
	 * and are left out when empty. Wins and losses are always appended as they are.
	 */
	private String getRecordString(Team.Standings standings) {
		String record = "(" + standings.getWins() + "-" + standings.getLosses();
		if (!StringUtil.isEmpty(standings.getTies())) {
			record += "-" + standings.getTies();
		}
		if (standings.getConferenceRecord() != null) {
			record += ", " + standings.getConferenceRecord().getWins() + "-" + standings.getConferenceRecord().getLosses();
			if (!StringUtil.isEmpty(standings.getConferenceRecord().getTies())) {
				record += "-" + standings.getConferenceRecord().getTies();
			}
			if (!StringUtil.isEmpty(standings.getConferenceRecord().getName())) {
				record += " " + standings.getConferenceRecord().getName();
			}
		}
		record += ")";
		return record;
	}
}
