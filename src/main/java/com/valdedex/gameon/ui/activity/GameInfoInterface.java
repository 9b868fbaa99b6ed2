/*
 * Contract for a game-info flow: implementers supply the current match and its events, and react
 * to chosen events, chosen huddles, and the add-to-huddle, back and cancel actions.
 */
package com.valdedex.gameon.ui.activity;

import com.valdedex.gameon.model.Event;
import com.valdedex.gameon.model.Game;
import com.valdedex.gameon.model.Huddle;

import java.util.Collection;

public interface GameInfoInterface {
    void onEventsChosen(Collection<Event> events);

    Game getMatch();

    Collection<Event> getEvents();

    void onAddToHuddle();

    void onBack();

    void onCancel();

    void onHuddlesChosen(Collection<Huddle> huddles);
}
