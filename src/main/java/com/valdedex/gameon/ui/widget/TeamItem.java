/*
 * Shows a team row in one of two layouts, normal or off-season, and recolors its text when checked
 * or unchecked. bind toggles the two layout groups, looks up and stores the child views, fills in
 * name, status text and logo images through Ion with a placeholder for loading and errors, then
 * calls the parent bind. renderChecked and renderUnchecked read the stored views without null
 * checks, except for mCornerModifier, so they depend on bind having stored those views first.
 */
package com.valdedex.gameon.ui.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Team;
import com.koushikdutta.ion.Ion;

import org.apache.commons.lang3.StringUtils;

/**
 * An item view for a Team.
 */
public class TeamItem extends EventItem {
    private static final String TAG = TeamItem.class.getSimpleName();

    private TextView mTeamName;
    private TextView mTeamOneName;
    private TextView mStatus;
    private TextView mStatusOne;
    private ImageView mTeamLogo;
    private ImageView mTeamWatermark;

    /**
     * Constructors.
     */
    public TeamItem(Context context) {
        this(context, null);
    }

    public TeamItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The shorter constructors chain here with null attributes and a zero style.
     */
    public TeamItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public void bind(Team team, boolean offseason) {
        // Both flags must hold: an off-season team bound with offseason false still gets the
        // normal layout.
        boolean shouldShowOffSeason = (team.isOffSeason() && offseason);
        findViewById(R.id.team_normal).setVisibility(shouldShowOffSeason ? GONE : VISIBLE);
        findViewById(R.id.team_offseason).setVisibility(shouldShowOffSeason ? VISIBLE : GONE);

        // Lookups repeat on every bind; the views of both layouts are stored so the render methods
        // can recolor all of them.
        mTeamName = (TextView) findViewById(R.id.team_name);
        mTeamOneName = (TextView) findViewById(R.id.team_alt_name);
        mStatus = (TextView) findViewById(R.id.team_status);
        mStatusOne = (TextView) findViewById(R.id.team_alt_status);
        mTeamLogo = (ImageView) findViewById(R.id.team_logo);
        mTeamWatermark = (ImageView) findViewById(R.id.team_watermark);
        ImageView mTeamOneWatermark = (ImageView) findViewById(R.id.team_alt_watermark);
        mCornerModifier = (ImageView) findViewById(R.id.corner_modifier);

        // capitalize raises only the first letter, so "football" becomes "Football " with a
        // trailing space, which is then the format argument of the status string.
        String sport = StringUtils.capitalize(team.getSport()) + " ";
        if (shouldShowOffSeason) {
            mTeamOneName.setText(team.getName());
            mStatusOne.setText(getResources().getString(R.string.team_offseason, sport));
            // In the off-season layout only the watermark is loaded; the normal logo and watermark
            // views are left untouched.
            Ion.with(mTeamOneWatermark)
                    .placeholder(R.drawable.team_placeholder)
                    .error(R.drawable.team_placeholder)
                    .load(team.getLogoURL());
        } else {
            mTeamName.setText(team.getName());
            mStatus.setText(getResources().getString(R.string.team_all_sport_games, sport));
            Ion.with(mTeamLogo)
                    .placeholder(R.drawable.team_placeholder)
                    .error(R.drawable.team_placeholder)
                    .load(team.getLogoURL());
            Ion.with(mTeamWatermark)
                    .placeholder(R.drawable.team_placeholder)
                    .error(R.drawable.team_placeholder)
                    .load(team.getLogoURL());
        }
        super.bind();
    }

    @Override
    protected void renderUnchecked() {
        // All four text views are recolored whichever layout is visible, so the hidden layout
        // matches too.
        mTeamName.setTextColor(ContextCompat.getColor(mContext, R.color.game_text_color));
        mTeamOneName.setTextColor(ContextCompat.getColor(mContext, R.color.game_text_color));
        mStatus.setTextColor(ContextCompat.getColor(mContext, R.color.game_text_color));
        mStatusOne.setTextColor(ContextCompat.getColor(mContext, R.color.game_text_color));

        // findViewById returns null when the layout has no corner_modifier view, hence the guard
        // here and in renderChecked.
        if (mCornerModifier != null) {
            mCornerModifier.setImageResource(R.drawable.corner_modifier_add);
        }
    }

    @Override
    protected void renderChecked() {
        // Mirrors renderUnchecked, using white text and the remove corner icon.
        mTeamName.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));
        mTeamOneName.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));
        mStatus.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));
        mStatusOne.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));

        if (mCornerModifier != null) {
            mCornerModifier.setImageResource(R.drawable.corner_modifier_remove);
        }
    }
}
