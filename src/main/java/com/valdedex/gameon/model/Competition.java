/*
 * Holds a league or tournament as read from the server, with its games and its announcements.
 */
package com.valdedex.gameon.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.List;

/**
 * A league or tournament with its games and announcements.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Competition extends Event {

    private String name;
    private List<Game> games;
    /**
     * Starts non-null, and the setter keeps it non-null, so callers can iterate it without a null
     * check. The games list has no such guard.
     */
    private List<Announcement> announcements = new ArrayList<>();

    @Override
    public String toString() {
        // Shows only the count of games, with 0 when games is null.
        return MoreObjects.toStringHelper(this).omitNullValues().add("id", getId()).add("name", name)
                .add("games#", games == null ? 0 : games.size()).toString();
    }

    public String getName() {
        return name;
    }

    public List<Game> getGames() {
        return games;
    }

    public void setGames(List<Game> games) {
        this.games = games;
    }

    public List<Announcement> getAnnouncements() {
        return announcements;
    }

    public void setAnnouncements(List<Announcement> announcements) {
        // JSON null becomes an empty list.
        this.announcements = announcements != null ? announcements : new ArrayList<>();
    }
}
