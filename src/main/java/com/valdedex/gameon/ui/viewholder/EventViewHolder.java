/*
 * Fills a chat row that carries a game event with a scoreboard, an event line, score colours and
 * team logos. bind lets the chat base class bind first, rejects chats that are not events, then
 * bindEvent sets the layout weights, hides reactions, writes scores by sport, hands the time,
 * detail and sponsor text to bindGameEvent, resets and then highlights score colours, and finally
 * loads logos. Rows are recycled, so visibilities, colours, click listeners and backgrounds are
 * set again on each bind. View tags carry the sponsor logo URL and each team id, so image loads
 * that finish late, or logos left from an earlier binding, are not shown for the wrong event.
 */
package com.valdedex.gameon.ui.viewholder;

import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Chat;
import com.valdedex.gameon.model.Game;
import com.valdedex.gameon.model.GameEvent;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.Sponsor;
import com.valdedex.gameon.model.Team;
import com.valdedex.gameon.ui.adapter.ChatAdapter;
import com.valdedex.gameon.ui.widget.GameItem;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.StringUtil;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventViewHolder extends ChatViewHolder {

    private static final String TAG = EventViewHolder.class.getSimpleName();

    public EventViewHolder(View itemView, Huddle huddle, String userId, ChatAdapter.Listener listener) {
        super(itemView, huddle, userId, listener);
    }

    @Override
    public void bind(Chat chat) {
        Preconditions.checkNotNull(chat, "chat == null");
        super.bind(chat);

        // Checked after super.bind has run, so a chat without a game event still goes through the
        // base binding before this throws.
        if (!chat.isEvent()) {
            throw new IllegalArgumentException("EventViewHolder must bind to event!");
        }

        bindEvent(chat);
    }

    private void bindEvent(Chat chat) {
        Preconditions.checkNotNull(chat, "chat == null");

        View gameItemLayout = itemView.findViewById(R.id.game_layout);

        TextView homeScoreView = (TextView) itemView.findViewById(R.id.home_score);
        TextView homeOversView = (TextView) itemView.findViewById(R.id.home_overs);
        TextView homeTeamView = (TextView) itemView.findViewById(R.id.home_name);
        TextView awayScoreView = (TextView) itemView.findViewById(R.id.visitor_score);
        TextView awayOversView = (TextView) itemView.findViewById(R.id.visitor_overs);
        TextView awayTeamView = (TextView) itemView.findViewById(R.id.visitor_name);

        TextView descriptionView = (TextView) itemView.findViewById(R.id.description);
        GameItem gameItem = (GameItem) itemView.findViewById(R.id.gameitem);

        // initialize weights
        View scoreLayout = itemView.findViewById(R.id.score_layout);
        View timeLayout = itemView.findViewById(R.id.time_layout);
        // The casts require score_layout and time_layout to sit in a LinearLayout; weights 0.667
        // and 0.333 share its spare width about two to one between score and time, and they are
        // set again on each bind.
        LinearLayout.LayoutParams scoreParams = (LinearLayout.LayoutParams) scoreLayout.getLayoutParams();
        scoreParams.weight = 0.667f;
        scoreLayout.setLayoutParams(scoreParams);

        LinearLayout.LayoutParams timeParams = (LinearLayout.LayoutParams) timeLayout.getLayoutParams();
        timeParams.weight = 0.333f;
        timeLayout.setLayoutParams(timeParams);

        // bind reaction layout
        bindReactionLayout();

        // game
        GameEvent event = chat.getGameEvent();
        Game game = event.getGame();
        Log.d(TAG, "event: " + event);

        // Scores and names are written only when both teams are present; hs and as may still be
        // null, so each side is checked on its own.
        if (game.getAwayTeam() != null && game.getHomeTeam() != null) {
            Team.MatchStats hs = game.getHomeTeam().getMatchStats();
            Team.MatchStats as = game.getAwayTeam().getMatchStats();
            Team ht = game.getHomeTeam();
            Team at  = game.getAwayTeam();

            if (game.isCricket()) {
                homeOversView.setVisibility(View.VISIBLE);
                awayOversView.setVisibility(View.VISIBLE);

                if (hs != null) {
                    // Cricket shows runs/wickets with overs in brackets: runs 145, wickets 3 and
                    // overs "12.4" give "145/3" and "(12.4)"; empty overs show as "(0.0)".
                    homeScoreView.setText(String.format("%s/%s", hs.getRuns(), hs.getWickets()));
                    String overs = "(" + (hs.getOvers().isEmpty() ? "0.0" : hs.getOvers()) + ")";
                    homeOversView.setText(overs);
                }

                if (as != null) {
                    awayScoreView.setText(String.format("%s/%s", as.getRuns(), as.getWickets()));
                    String overs = "(" + (as.getOvers().isEmpty() ? "0.0" : as.getOvers()) + ")";
                    awayOversView.setText(overs);
                }
            } else {
                // Other sports hide the overs views and show each team's alias with its plain
                // score string.
                homeOversView.setVisibility(View.GONE);
                awayOversView.setVisibility(View.GONE);

                if (ht != null) {
                    homeTeamView.setText(ht.getAlias());
                }

                if (hs != null) {
                    homeScoreView.setText(hs.getScore());
                }

                if (at != null) {
                    awayTeamView.setText(at.getAlias());
                }

                if (as != null) {
                    awayScoreView.setText(as.getScore());
                }
            }
        }

        // event
        bindGameEvent(gameItem, event);

        // With the description hidden, the game layout drops its side padding and takes the
        // description's bottom padding as its own, keeping its own top padding.
        descriptionView.setVisibility(View.GONE);
        int bottomPadding = descriptionView.getPaddingBottom();
        int topPadding = gameItemLayout.getPaddingTop();
        gameItemLayout.setPadding(0, topPadding, 0, bottomPadding);

        // scoring
        int normalScoreColor = ContextCompat.getColor(itemView.getContext(), R.color.game_score);
        homeScoreView.setTextColor(normalScoreColor);
        awayScoreView.setTextColor(normalScoreColor);
        homeOversView.setTextColor(normalScoreColor);
        awayOversView.setTextColor(normalScoreColor);

        // Only events tied to a team id, in a game with a home team, get scored/non-scored colors.
        if (!StringUtil.isEmpty(event.getTeamId()) && game.getHomeTeam() != null) {
            setMatchColors(itemView, chat);
        }

        // team logos
        setTeamLogos(itemView, chat);
    }

    /**
     * Splits the event detail into a time (the text inside the first brackets) and a type (the
     * text before the first "("). It then shows either a sponsor line with a clickable card, or
     * the time and score detail, and picks the card background to match.
     */
    private void bindGameEvent(GameItem gameItem, GameEvent event) {
        final ImageView sponsorLogoView = (ImageView) itemView.findViewById(R.id.sponsor_logo);
        TextView eventDetailView = (TextView) itemView.findViewById(R.id.event_time);
        final TextView scoreDetailView = (TextView) itemView.findViewById(R.id.score_detail);

        // determine event and if there is a time
        String eventTime = "";
        String eventType = "";
        // Both brackets must be present before parsing; if the pattern finds no non-empty
        // bracketed part, eventTime and eventType both stay empty. Example: detail "Goal(45')"
        // gives eventTime "45'" and eventType "Goal".
        if (event.getDetail() != null && event.getDetail().contains("(") && event.getDetail().contains(")")) {
            Pattern pattern = Pattern.compile("\\(([^)]+)\\)");
            Matcher matcher = pattern.matcher(event.getDetail());
            if (matcher.find()) {
                eventTime = matcher.group(1);
                eventType = event.getDetail().split("\\(")[0];
            }
        }

        // scoreDetail joins type and text with " - " only when both are non-empty: type "Goal" and
        // text "Smith" give "Goal - Smith", and either one alone is used as it is.
        String scoreDetail = "";
        if (!StringUtil.isEmpty(eventType)) {
            scoreDetail = eventType;
        }

        if (!StringUtil.isEmpty(eventType) && !StringUtil.isEmpty(event.getText())) {
            scoreDetail += " - ";
        }

        if (!StringUtil.isEmpty(event.getText())) {
            scoreDetail += event.getText();
        }

        // The logo view's tag is set to the sponsor logo URL now (null when not sponsored), so the
        // async callback below can tell whether the row still shows this sponsor when the image
        // arrives.
        boolean isSponsored = event.isSponsored();
        sponsorLogoView.setVisibility(isSponsored ? View.VISIBLE : View.GONE);
        sponsorLogoView.setTag(isSponsored ? event.getSponsor().getLogoURL() : null);
        eventDetailView.setVisibility(isSponsored ? View.GONE : View.VISIBLE);
        // The card and the score detail are clickable only for sponsored events; the branches
        // below set or clear their listeners to match.
        gameItem.setClickable(isSponsored);
        scoreDetailView.setClickable(isSponsored);

        if (isSponsored) {
            final Sponsor sponsor = event.getSponsor();
            Ion.with(itemView.getContext()).load(sponsor.getLogoURL()).asBitmap()
                    .setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap result) {
                            // A row rebound to another event has a different tag, so this late
                            // result is dropped; a failed load (null bitmap) hides the logo.
                            if (!Objects.equal(sponsorLogoView.getTag(), sponsor.getLogoURL())) {
                                return;
                            }
                            sponsorLogoView.setVisibility(result == null ? View.GONE : View.VISIBLE);
                            if (result != null) {
                                sponsorLogoView.setImageBitmap(result);
                            }
                        }
                    });

            // take full text as the string to display
            String detailMessage = event.getDetail() != null ? event.getDetail() : "";
            if (!StringUtil.isEmpty(detailMessage)) {
                detailMessage += " -";
            }

            if (!StringUtil.isEmpty(event.getText())) {
                detailMessage += " " + event.getText();
            }

            detailMessage += " " + sponsor.getMessage();

            scoreDetailView.setText(detailMessage);
            scoreDetailView.setVisibility(StringUtil.isEmpty(detailMessage) ? View.GONE : View.VISIBLE);

            updateGameBubble(gameItem, StringUtil.isEmpty(detailMessage));

            // Tapping either the card or the detail line opens the sponsor's target URL through
            // Launch.webActivity, titled with the sponsor name.
            gameItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Launch.webActivity(itemView.getContext(), sponsor.getTargetURL(), sponsor.getName(), null, null);
                }
            });

            scoreDetailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Launch.webActivity(itemView.getContext(), sponsor.getTargetURL(), sponsor.getName(), null, null);
                }
            });
        } else {
            // non-sponsored
            gameItem.setOnClickListener(null);
            scoreDetailView.setOnClickListener(null);

            // The time view shows the bracketed time when one was parsed; otherwise it shows the
            // raw detail, which may be null or have no brackets.
            if (!StringUtil.isEmpty(eventTime)) {
                eventDetailView.setText(eventTime);
            } else {
                eventDetailView.setText(event.getDetail());
            }

            // eventTime and eventType are set together, so here there is neither text nor a parsed
            // type, and the detail alone fills the time view while the card becomes a full bubble.
            if (StringUtil.isEmpty(event.getText()) && StringUtil.isEmpty(eventTime)) {
                // only detail
                scoreDetailView.setVisibility(View.GONE);
                updateGameBubble(gameItem, true);
            } else {
                // score detail, note: eventDetail will have something
                scoreDetailView.setText(scoreDetail);
                scoreDetailView.setVisibility(StringUtil.isEmpty(scoreDetail) ? View.GONE : View.VISIBLE);
                updateGameBubble(gameItem, StringUtil.isEmpty(scoreDetail));
            }
        }
    }

    // XXX hide reaction layout
    private void bindReactionLayout() {
        itemView.findViewById(R.id.reaction_layout).setVisibility(View.GONE);
    }

    /************** Game Methods **************/

    private void updateGameBubble(GameItem card, boolean bubble) {
        if (bubble) {
            // bubble
            card.setBackground(ContextCompat.getDrawable(card.getContext(), R.drawable.pill_white));
        } else {
            // top
            card.setBackground(ContextCompat.getDrawable(card.getContext(), R.drawable.pill_white_top));
        }
    }

    /**
     * The caller ensures the event has a team id and the game has a home team. A team id equal to
     * the home team's id colours the home side as scored; any other id, including one that matches
     * neither team, colours the away side as scored.
     */
    private void setMatchColors(View view, Chat chat) {
        Preconditions.checkNotNull(view, "view == null");
        Preconditions.checkNotNull(chat, "chat == null");

        int scoredColor = ContextCompat.getColor(itemView.getContext(), R.color.event_scored);
        int nonScoredColor = ContextCompat.getColor(itemView.getContext(), R.color.event_non_scored);

        TextView homeScoreView = (TextView) view.findViewById(R.id.home_score);
        TextView homeOversView = (TextView) view.findViewById(R.id.home_overs);
        TextView awayScoreView = (TextView) view.findViewById(R.id.visitor_score);
        TextView awayOversView = (TextView) view.findViewById(R.id.visitor_overs);

        if (Objects.equal(chat.getGameEvent().getTeamId(), chat.getGameEvent().getGame().getHomeTeam().getId())) {
            homeScoreView.setTextColor(scoredColor);
            homeOversView.setTextColor(scoredColor);
            awayScoreView.setTextColor(nonScoredColor);
            awayOversView.setTextColor(nonScoredColor);
        } else {
            awayScoreView.setTextColor(scoredColor);
            awayOversView.setTextColor(scoredColor);
            homeScoreView.setTextColor(nonScoredColor);
            homeOversView.setTextColor(nonScoredColor);
        }
    }

    /**
     * Each logo view is tagged with the id of the team whose logo it is loading. A view that
     * already shows a drawable tagged for a different team is cleared first, so the earlier row's
     * logo is not displayed while the new one loads. Ion shows team_placeholder while loading and
     * on error.
     */
    private void setTeamLogos(View view, Chat chat) {
        Preconditions.checkNotNull(view, "view == null");
        Preconditions.checkNotNull(chat, "chat == null");

        // team
        Team homeTeam = chat.getGameEvent().getGame().getHomeTeam();
        Team awayTeam = chat.getGameEvent().getGame().getAwayTeam();
        ImageView homeImageView = (ImageView) view.findViewById(R.id.home_logo);
        ImageView awayImageView = (ImageView) view.findViewById(R.id.visitor_logo);

        // set logos
        if (homeTeam != null && awayTeam != null) {
            String homeLogoURL = homeTeam.getLogoURL();
            String awayLogoURL = awayTeam.getLogoURL();

            if (homeImageView.getDrawable() != null && !homeTeam.getId().equals(homeImageView.getTag())) {
                homeImageView.setImageDrawable(null);
            }

            if (awayImageView.getDrawable() != null && !awayTeam.getId().equals(awayImageView.getTag())) {
                awayImageView.setImageDrawable(null);
            }

            // A side with no logo URL is neither retagged nor loaded.
            if (homeLogoURL != null) {
                homeImageView.setTag(homeTeam.getId());
                Ion.with(homeImageView)
                        .placeholder(R.drawable.team_placeholder)
                        .error(R.drawable.team_placeholder)
                        .load(homeLogoURL);
            }

            if (awayLogoURL != null) {
                awayImageView.setTag(awayTeam.getId());
                Ion.with(awayImageView)
                        .placeholder(R.drawable.team_placeholder)
                        .error(R.drawable.team_placeholder)
                        .load(awayLogoURL);
            }
        } else {
            // When either team is missing, both sides show the placeholder.
            homeImageView.setImageResource(R.drawable.team_placeholder);
            awayImageView.setImageResource(R.drawable.team_placeholder);
        }
    }
}
