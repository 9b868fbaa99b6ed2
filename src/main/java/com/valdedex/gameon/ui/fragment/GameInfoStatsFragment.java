/*
 * Builds the details screen for the match that the hosting listener supplies. It shows a game
 * card, "away at home" matchup text, the venue name and city/country, the local start time, and
 * buttons to add the game to a huddle, close, or sign in. The add button appears only for a
 * logged-in user when the game is neither canceled nor closed and the fragment was not created
 * with the in-huddle flag passed through instantiate's arguments. onResume calls subscribeMetro,
 * and each onMetroNext batch only redraws the card, so onCreateView must have run first to set
 * mGameItem.
 */
package com.valdedex.gameon.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Game;
import com.valdedex.gameon.ui.widget.GameItem;
import com.valdedex.gameon.ui.widget.TextView;
import com.valdedex.gameon.util.DateUtil;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.RXUtil;

import java.util.List;

import roboguice.util.temp.Strings;

public class GameInfoStatsFragment extends GameInfoFragment
{
	@SuppressWarnings ("unused")
	private static final String TAG = GameInfoStatsFragment.class.getSimpleName();

	/**
	 * Set only from the "match_in_huddle" argument in onCreate, and it stays false when the
	 * fragment has no arguments.
	 */
	private boolean mGameInHuddle = false;
	/**
	 * Kept past onCreateView so that onMetroNext can redraw the same card, and it is null until
	 * the view is created.
	 */
	private GameItem mGameItem;

	/**
	 * The flag travels in the arguments Bundle rather than a field, so the framework restores it
	 * when it re-creates the fragment.
	 */
	public static GameInfoStatsFragment instantiate(boolean gameInHuddle)
	{
		Bundle args = new Bundle();
		args.putBoolean("match_in_huddle", gameInHuddle);

		GameInfoStatsFragment fragment = new GameInfoStatsFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (getArguments() != null)
		{
			mGameInHuddle = getArguments().getBoolean("match_in_huddle", false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Read once, and it decides the visibility of both the add button and the sign-in button.
		boolean loggedin = mAccount.isLogin();

		View view = inflater.inflate(R.layout.fragment_gameinfostats, container, false);
		View addButton = view.findViewById(R.id.addbutton);

		Game game = mListener.getMatch();

		mGameItem = (GameItem) view.findViewById(R.id.gameitem);
		mGameItem.bind(game);
		// Any one of the four conditions hides the button: a logged-in user viewing an open game
		// still gets no button when mGameInHuddle is true.
		if (game.isCanceled() || game.isClosed() || !loggedin || mGameInHuddle)
		{
			addButton.setVisibility(View.GONE);
		}
		else
		{
			RXUtil.onClick(addButton, v ->
			{
				mListener.onAddToHuddle();
			});
		}

		TextView versus = (TextView) view.findViewById(R.id.versus);
		TextView stadium = (TextView) view.findViewById(R.id.stadium);
		TextView location = (TextView) view.findViewById(R.id.location);
		TextView time = (TextView) view.findViewById(R.id.time);
		View broadcastsection = view.findViewById(R.id.broadcastsection);
		TextView channel = (TextView) view.findViewById(R.id.channel);
		TextView subtext = (TextView) view.findViewById(R.id.subtext);
		View backArea = view.findViewById(R.id.backArea);

		// versus
		versus.setText(String.format("%s\nat\n%s", game.getAwayTeam().getName(), game.getHomeTeam().getName()));

		// stadium & location
		{
			// Both rows start hidden and are shown only for venue data that is present, so a null
			// venue leaves both hidden.
			stadium.setVisibility(View.GONE);
			location.setVisibility(View.GONE);

			Game.Venue venue = game.getVenue();
			if (venue != null)
			{
				String city = "";
				String country = "";

				if (!venue.getName().isEmpty())
				{
					stadium.setText(venue.getName());
					stadium.setVisibility(View.VISIBLE);
				}

				// City and country stay "" when they are null, which lets the later isEmpty checks
				// and the join avoid null.
				if (venue.getCity() != null
						&& !venue.getCity().equals(""))
				{
					city = venue.getCity();
				}

				if (venue.getCountry() != null
						&& !venue.getCountry().equals(""))
				{
					country = venue.getCountry();
				}

				// The location row appears when at least one of city or country is non-empty.
				if (!city.isEmpty() || !country.isEmpty())
				{
					location.setVisibility(View.VISIBLE);
					location.setText(Strings.join(", ", city, country));
				}
			}
		}

		// time
		{
			// With no start time the label is set to an empty string rather than hidden.
			String message = "";

			if (game.getStarts() != null)
			{
				// Converted to local time by DateUtil and formatted as month/day and 12-hour time
				// with AM/PM, e.g. "3/7 7:05 PM".
				message = DateUtil.getLocalTime(game.getStarts()).toString("M/d h:mm a");
			}
			time.setText(message);
		}

		// broadcast
		broadcastsection.setVisibility(View.GONE);
		// The broadcast section, channel and subtext are hidden unconditionally here.
		channel.setVisibility(View.GONE);

		// subtext
		subtext.setVisibility(View.GONE);

		// close
		RXUtil.onClick(backArea, v ->
		{
			mModelActivity.finish();
		});

		// Sign in button
		View loginButton = view.findViewById(R.id.signin_button);
		RXUtil.onClick(loginButton, v ->
		{
			// After launching registration the host activity is finished, so going back does not
			// return to this screen.
			Launch.registerActivity(getActivity(), "Game Info", false);
			mModelActivity.finish();
		});

		// Only logged-out users see the sign-in button.
		loginButton.setVisibility(loggedin ? View.GONE : View.VISIBLE);
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		subscribeMetro();
	}

	@Override
	public void onMetroNext(List<Game> delta)
	{
		// Ignores the contents of delta and only redraws the card, so it depends on mGameItem
		// having been set in onCreateView.
		mGameItem.invalidate();
	}
}
