package com.valdedex.gameon.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One block of scores: a sport's games or a competition's games.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Schedule {

    private Sport sport;
    private Competition competition;

    public Sport getSport() {
        return sport;
    }

    public Competition getCompetition() {
        return competition;
    }

    public void setCompetition(Competition competition) {
        this.competition = competition;
    }
}
