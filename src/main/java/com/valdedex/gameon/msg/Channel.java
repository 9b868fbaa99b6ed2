package com.valdedex.gameon.msg;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Class for keeping track of some of our channels and the channel that they exist for
 */
public class Channel
{
    public static enum Type
    {
        GAMES,
        GAMELIVE,
        USER,
        USERHUDDLES,
        HUDDLEMSGS,
        HUDDLEUPDATE
    }

    /**
     * Registry keyed by the server channel name. Every constructed Channel puts itself here,
     * replacing any earlier one with the same name. A concurrent map lets creation and lookup run
     * without outside locking.
     */
    private static final Map<String, Channel> map = Maps.newConcurrentMap();

    /**
     * The type of channel represented
     */
    public final Type type;

    /**
     * The name of the channel on the server
     */
    public final String channel;

    /**
     * Each factory call builds and registers a new instance. Since equality is by name, instances
     * from repeated calls compare equal.
     */
    public static Channel gamesChannel()
    {
        return new Channel(Type.GAMES, "/games");
    }

    public static Channel gameLiveChannel(String gameId)
    {
        Preconditions.checkNotNull(gameId, "gameId == null");

        // For example, gameId "42" gives "/games/42/pbp".
        return new Channel(Type.GAMELIVE, "/games/" + gameId + "/pbp");
    }

    /**
     * A null userId is not rejected, so the name becomes "/users/null".
     */
    public static Channel userChannel(String userId)
    {
        return new Channel(Type.USER, "/users/" + userId);
    }

    public static Channel userHuddlesChannel(String userId)
    {
        return new Channel(Type.USERHUDDLES, "/users/" + userId + "/huddles");
    }

    public static Channel huddleChannel(String huddleId)
    {
        return new Channel(Type.HUDDLEMSGS, "/huddles/" + huddleId + "/messages");
    }

    public static Channel huddleUpdateChannel(String huddleId)
    {
        return new Channel(Type.HUDDLEUPDATE, "/huddles/" + huddleId);
    }

    /**
     * Finds only channels already built by a factory in this process; any other name gives absent.
     */
    public static Optional<Channel> getChannel(String channel)
    {
        return Optional.fromNullable(map.get(channel));
    }

    /**
     * Constructs a channel with the specified type and channel name. Stores the generated channel object in
     * a thread-safe map to allow lookup
     *
     * @param type type of channel
     * @param channel name of channel
     */
    private Channel(Type type, String channel)
    {
        this.type = type;
        this.channel = channel;
        map.put(channel, this);
    }

    public boolean isMetroChannel()
    {
        return type == Type.GAMES;
    }

    public boolean isUserChannel()
    {
        return type == Type.USER;
    }

    public boolean isHuddleChannel()
    {
        return type == Type.HUDDLEMSGS;
    }

    @Override
    public String toString()
    {
        return type.toString() + "{" + channel + "}";
    }

    @Override
    public boolean equals(Object other)
    {
        boolean rv;
        if (this == other)
        {
            rv = true;
        }
        else if (!(other instanceof Channel))
        {
            rv = false;
        }
        else
        {
            Channel that = (Channel) other;
            rv = Objects.equal(channel, that.channel);
        }
        return rv;
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(channel);
    }
}
