/*
 * Tags an Event id with a name and a type string. The set*Type helpers and create store one of
 * four constants, and the is* checks compare type against them. equals and hashCode use only the
 * id, so topics behave as set or map keys whatever their name or type. For Parcels, the Event
 * fields are written first, then type and name.
 */
package com.valdedex.gameon.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Topic extends Event
{
    private static final String TEAM = "team";
    private static final String GAME = "match";
    private static final String PUBLISHER = "publisher";
    private static final String COMPETITION = "competition";
    private String type;
    private String name;

    public Topic()
    {
    }

    public Topic(String id, String name)
    {
        setId(id);
        this.name = name;
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("id", getId())
                .add("name", name)
                .add("type", type)
                .toString();
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    @JsonIgnore
    public void setTeamType()
    {
        type = TEAM;
    }

    @JsonIgnore
    public void setGameType()
    {
        type = GAME;
    }

    @JsonIgnore
    public void setPublisherType()
    {
        type = PUBLISHER;
    }

    @JsonIgnore
    public void setCompetition() {
        type = COMPETITION;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    @JsonIgnore
    public boolean isTeam()
    {
        // type must already be set. The default constructor leaves it null, and calling equals on
        // null throws NullPointerException; the other is* checks work the same way.
        return type.equals(TEAM);
    }

    @JsonIgnore
    public boolean isGame()
    {
        return type.equals(GAME);
    }

    @JsonIgnore
    public boolean isPublisher()
    {
        return type.equals(PUBLISHER);
    }

    @JsonIgnore
    public boolean isCompetition() {
        return type.equals(COMPETITION);
    }

    @JsonIgnore
    public static Topic create(Event obj)
    {
        // Copies only the id and the type; name stays null.
        Topic sub = new Topic();
        sub.setId(obj.getId());
        // The instanceof chain takes the first match: a Game gives "match", a Team gives "team", a
        // Competition gives "competition", and any other Event falls through to "publisher".
        sub.setType(obj instanceof Game ? GAME : obj instanceof Team ? TEAM: obj instanceof Competition ? COMPETITION: PUBLISHER);
        return sub;
    }

    @Override
    @JsonIgnore
    public boolean equals(Object other)
    {
        if (this == other) return true;
        if (!(other instanceof Topic)) return false;

        Topic that = (Topic) other;
        // Identity is the id alone. hashCode below hashes the same id, so equal topics also hash
        // alike.
        return Objects.equal(this.getId(), that.getId());
    }

    @Override
    @JsonIgnore
    public int hashCode()
    {
        return Objects.hashCode(this.getId());
    }

    @JsonIgnore
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Writes the Event data first, then type and name, which is the order Topic(Parcel) reads
        // them.
        super.writeToParcel(dest, flags);
        dest.writeString(this.type);
        dest.writeString(this.name);
    }

    @JsonIgnore
    protected Topic(Parcel in)
    {
        super(in);
        this.type = in.readString();
        this.name = in.readString();
    }

    @JsonIgnore
    public static final Parcelable.Creator<Topic> CREATOR = new Parcelable.Creator<Topic>()
    {
        @Override
        public Topic createFromParcel(Parcel source)
        {
            return new Topic(source);
        }

        @Override
        public Topic[] newArray(int size)
        {
            return new Topic[size];
        }
    };
}
