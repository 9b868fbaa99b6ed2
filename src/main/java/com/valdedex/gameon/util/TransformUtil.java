/*
 * Converts collections of model objects into collections of derived values (topics, id strings,
 * phone strings, plain Objects) after a null check on the input. Every method except
 * gamesToObjects returns a Guava lazy view, so the mapping runs on each access and follows later
 * changes to the source collection.
 */
package com.valdedex.gameon.util;

import com.valdedex.gameon.model.Event;
import com.valdedex.gameon.model.Game;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.Team;
import com.valdedex.gameon.model.Topic;
import com.valdedex.gameon.model.User;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import static com.google.common.base.Preconditions.checkNotNull;

public class TransformUtil
{
    private static final String TAG = TransformUtil.class.getSimpleName();

    public static Collection<Topic> eventsToSubscriptions(Collection<Event> events)
    {
        checkNotNull(events, "events == null");
        // Each event maps to one Topic, but because the result is a view, iterating it twice calls
        // Topic.create twice per event.
        return Collections2.transform(events, event -> Topic.create(event));
    }

    public static Collection<String> huddlesToIds(Collection<Huddle> huddles)
    {
        checkNotNull(huddles, "huddles == null");
        return Collections2.transform(huddles, huddle -> huddle.getId());
    }

    public static List<Object> gamesToObjects(List<Game> games)
    {
        checkNotNull(games, "games == null");
        // Lists.newArrayList copies the lazy view into a new mutable list, so the result is
        // detached from the source list.
        return Lists.newArrayList(Lists.transform(games, game -> (Object)game));
    }

    public static Collection<String> teamsToIds(Collection<Team> teams)
    {
        checkNotNull(teams, "teams == null");
        return Collections2.transform(teams, team -> team.getId());
    }

    public static Collection<String> transformUsersToPhones(Collection<User> users)
    {
        checkNotNull(users, "users == null");
        return Collections2.transform(users, user -> user.getPhone());
    }
}
