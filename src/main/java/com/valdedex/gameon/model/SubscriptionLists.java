/*
 * Wraps the games a huddle is subscribed to in a list that is never null after construction or
 * set.
 */
package com.valdedex.gameon.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * What a huddle is subscribed to: its games.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubscriptionLists {

    private List<Game> games = new ArrayList<>();

    /**
     * A new instance with an empty games list, for use when there is nothing to report.
     */
    public static SubscriptionLists empty() {
        return new SubscriptionLists();
    }

    public List<Game> getGames() {
        return games;
    }

    public void setGames(List<Game> games) {
        // null becomes an empty list.
        this.games = games != null ? games : new ArrayList<>();
    }
}
