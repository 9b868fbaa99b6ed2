/*
 * Holds a sport with its directly attached games and its competitions, as read from JSON.
 */
package com.valdedex.gameon.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A sport with its own games (may be null) and its competitions.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Sport extends Event {

    private String name;
    /**
     * Has no default and no null guard, so it stays null when the JSON has no games.
     */
    private List<Game> games;
    private List<Competition> competitions = new ArrayList<>();

    public String getName() {
        return name;
    }

    public List<Game> getGames() {
        return games;
    }

    public List<Competition> getCompetitions() {
        return competitions;
    }

    public void setCompetitions(List<Competition> competitions) {
        // Maps null to an empty list, which keeps competitions non-null.
        this.competitions = competitions != null ? competitions : new ArrayList<>();
    }
}
