/*
 * Holds four paged lists for a schedule: live, scheduled and closed games, plus teams. Each
 * wrapper is created once and never replaced, so callers fill and read it through the getters.
 * clearAll empties all four, isEmpty is true only when all four lists are empty, and toString
 * shows just their sizes.
 */
package com.valdedex.gameon.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdedex.gameon.util.PagingWrapper;
import com.google.common.base.MoreObjects;

/**
 * Categorized versions of game lists.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CategorizedSchedule {
    private final static String TAG = CategorizedSchedule.class.getSimpleName();

    /**
     * Final and created eagerly, so the getters never return null and clearAll can always act on
     * them.
     */
    private final PagingWrapper<Game> live = PagingWrapper.create();
    private final PagingWrapper<Game> scheduled = PagingWrapper.create();
    private final PagingWrapper<Game> closed = PagingWrapper.create();
    private final PagingWrapper<Team> teams = PagingWrapper.create();


    public static CategorizedSchedule create() {
        return new CategorizedSchedule();
    }


    public PagingWrapper<Game> getLive() {
        return live;
    }

    public PagingWrapper<Game> getScheduled() {
        return scheduled;
    }

    public PagingWrapper<Game> getClosed() {
        return closed;
    }

    public PagingWrapper<Team> getTeams() {
        return teams;
    }


    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("live", live.getList().size())
                .add("scheduled", scheduled.getList().size())
                .add("closed", closed.getList().size())
                .add("teams", teams.getList().size())
                .toString();
    }

    public void clearAll() {
        live.clear();
        scheduled.clear();
        closed.clear();
        teams.clear();
    }

    /**
     * A schedule holding only teams still counts as non-empty.
     */
    public boolean isEmpty() {
        return live.getList().isEmpty() && scheduled.getList().isEmpty() &&
                closed.getList().isEmpty() &&
                teams.getList().isEmpty();
    }
}
