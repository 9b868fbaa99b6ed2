/*
 * Filter and conversion helpers over huddle, game and event collections, each rejecting a null
 * input. The Collection-returning methods hand back Guava live views, so later changes to the
 * source collection show through them and each size or iteration re-runs the predicate. The
 * List-returning methods copy the matching elements into a new ArrayList, giving a snapshot.
 */
package com.valdedex.gameon.util;

import com.valdedex.gameon.model.Event;
import com.valdedex.gameon.model.Game;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.Team;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Simple filter helpers for huddle, game and event collections.
 */
public class FilterUtil {

    private static final String TAG = FilterUtil.class.getSimpleName();

    public static Collection<Huddle> myHuddles(Collection<Huddle> huddles) {
        Preconditions.checkNotNull(huddles, "huddles == null");
        // Returns a live view of the huddles whose isMyHuddle is true.
        return Collections2.filter(huddles, Huddle::isMyHuddle);
    }

    public static Collection<Huddle> suggestedHuddles(Collection<Huddle> huddles) {
        Preconditions.checkNotNull(huddles, "huddles == null");
        // Returns a live view of the huddles whose isExplore is true.
        return Collections2.filter(huddles, Huddle::isExplore);
    }

    public static List<Huddle> removeDuplicateHuddles(Collection<Huddle> huddles) {
        Preconditions.checkNotNull(huddles, "huddles == null");
        // The LinkedHashSet drops duplicates by Huddle equals and hashCode while keeping
        // first-seen order, e.g. [a, b, a] becomes [a, b].
        return Lists.newArrayList(new LinkedHashSet<Huddle>(huddles));
    }

    public static List<Game> liveGames(Collection<Game> games) {
        Preconditions.checkNotNull(games, "games == null");
        // A game counts as live when it is started or paused.
        return Lists.newArrayList(Collections2.filter(games, game -> game.isStarted() || game.isPaused()));
    }

    public static List<Game> scheduledGames(Collection<Game> games) {
        Preconditions.checkNotNull(games, "games == null");
        // Scheduled and postponed games are grouped together as upcoming.
        return Lists.newArrayList(Collections2.filter(games, game -> game.isScheduled() || game.isPostponed()));
    }

    public static List<Game> completedGames(Collection<Game> games) {
        Preconditions.checkNotNull(games, "games == null");
        // Closed and canceled games are grouped together as completed.
        return Lists.newArrayList(Collections2.filter(games, game -> game.isClosed() || game.isCanceled()));
    }

    public static Collection<Game> games(Collection<? extends Event> events) {
        Preconditions.checkNotNull(events, "events == null");
        // Non-Game elements, including nulls since instanceof is false for them, are filtered out
        // before the cast, so the cast cannot fail.
        return Collections2.transform(Collections2.filter(events, input -> input instanceof Game), input -> (Game)input);
    }

    public static Collection<Team> teams(Collection<? extends Event> events) {
        Preconditions.checkNotNull(events, "events == null");
        // Same filter-then-cast view as games, keeping only Team elements.
        return Collections2.transform(Collections2.filter(events, input -> input instanceof Team), input -> (Team)input);
    }

}
