/*
 * Fills a play row for a game event. Only football games are bound: bindFootballEvent builds a
 * position line from down, distance, event type or field position, and a description line from
 * clock, period and description text, hiding each line when its text comes out empty. showLine
 * lets the caller show or hide the view with id line.
 */
package com.valdedex.gameon.ui.viewholder;

import android.view.View;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Game;
import com.valdedex.gameon.model.GameEvent;
import com.valdedex.gameon.ui.widget.TextView;
import com.valdedex.gameon.util.StringUtil;
import com.google.common.base.Preconditions;

public class GameEventViewHolder extends GameOnViewHolder {

    private static final String TAG = GameEventViewHolder.class.getSimpleName();

    public GameEventViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(GameEvent gameEvent, Game game) {
        Preconditions.checkNotNull(gameEvent, "gameEvent == null");
        Preconditions.checkNotNull(game, "game == null");

        // Any other sport leaves the row's views as they are.
        if (game.isFootball()) {
            bindFootballEvent(gameEvent, game);
        }
    }

    private void bindFootballEvent(GameEvent gameEvent, Game game) {
        // play
        TextView eventPosition = (TextView) itemView.findViewById(R.id.play_position);
        String position = "";

        if (gameEvent.isValidDown()) {
            // For a valid down the line reads "ordinal & distance": "3rd" and "7" give "3rd & 7",
            // and distance "goal" shows as "Goal".
            position += gameEvent.getOrdinalDown() + " & " + (gameEvent.getDistance().equals("goal") ? "Goal" : gameEvent.getDistance());
        }

        // An event type takes the place of the field position. A field position after a down is
        // joined with " at ", as in "3rd & 7 at OPP 35", and stands alone otherwise.
        if (gameEvent.isEventType()) {
            // add event
            position += " " + gameEvent.getEventType();
        } else {
            if (!StringUtil.isEmpty(gameEvent.getFieldPosition())) {
                position += StringUtil.isEmpty(position) ? gameEvent.getFieldPosition() : (" at " + gameEvent.getFieldPosition());
            }
        }

        if (StringUtil.isEmpty(position)) {
            // empty
            eventPosition.setVisibility(View.GONE);
        } else {
            // non-empty
            eventPosition.setText(position);
            eventPosition.setVisibility(View.VISIBLE);
        }

        // description
        TextView eventDescription = (TextView) itemView.findViewById(R.id.play_description);
        String description = "";

        // Clock and period prefix the description only when both exist: time "12:45" with period
        // label "Q2" gives "(12:45 Q2) " before the text.
        if (gameEvent.getPeriod() != null && !StringUtil.isEmpty(gameEvent.getTime())) {
            description += "(" + gameEvent.getTime() + " " + gameEvent.getPeriod().getLabel() + ") ";
        }

        if (gameEvent.getDescription() != null) {
            description += gameEvent.getDescription();
        }

        if (StringUtil.isEmpty(description)) {
            // empty
            eventDescription.setVisibility(View.GONE);
        } else {
            // non-empty
            eventDescription.setText(description);
            eventDescription.setVisibility(View.VISIBLE);
        }
    }

    public void showLine(boolean show) {
        View line = itemView.findViewById(R.id.line);
        line.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
