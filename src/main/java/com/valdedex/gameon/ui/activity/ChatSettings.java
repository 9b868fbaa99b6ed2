/*
 * Contract for editing one huddle: subscription and membership changes arrive as added and deleted
 * collections, and the huddle itself is exposed.
 */
package com.valdedex.gameon.ui.activity;

import com.valdedex.gameon.model.Event;
import com.valdedex.gameon.model.Huddle;

import java.util.Collection;

public interface ChatSettings {
    void changeSubs(Collection<Event> added, Collection<Event> deleted);

    void changeMembers(Collection<String> added, Collection<String> deleted);

    Huddle getHuddle();
}
