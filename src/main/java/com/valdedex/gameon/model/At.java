/*
 * Names the target of a chat, which is a user or a team, each nullable. Both parts are parceled as
 * nested Parcelables, and isUser and isTeam test for null so callers can tell which target is set.
 * Jackson maps the two parts by their "user" and "team" names.
 */
package com.valdedex.gameon.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The user or team a chat is addressed to.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class At implements Parcelable {

    private User user;
    private Team team;

    public At() {
    }

    /**
     * Reads user and then team, which is the order writeToParcel writes them. The class loaders
     * let the parcel find the User and Team creators, and a null written there reads back as null.
     */
    protected At(Parcel in) {
        user = in.readParcelable(User.class.getClassLoader());
        team = in.readParcelable(Team.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(user, flags);
        dest.writeParcelable(team, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<At> CREATOR = new Parcelable.Creator<At>() {
        @Override
        public At createFromParcel(Parcel in) {
            return new At(in);
        }

        @Override
        public At[] newArray(int size) {
            return new At[size];
        }
    };

    @JsonProperty("user")
    public User getUser() {
        return user;
    }

    @JsonProperty("user")
    public void setUser(User user) {
        this.user = user;
    }

    @JsonProperty("team")
    public Team getTeam() {
        return team;
    }

    @JsonProperty("team")
    public void setTeam(Team team) {
        this.team = team;
    }

    /**
     * Only a null check, so isUser and isTeam can both be true, or both false when neither was
     * set. They are kept out of the JSON.
     */
    @JsonIgnore
    public boolean isUser() {
        return user != null;
    }

    @JsonIgnore
    public boolean isTeam() {
        return team != null;
    }
}
