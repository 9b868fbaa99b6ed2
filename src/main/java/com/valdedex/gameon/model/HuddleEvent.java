/*
 * Describes a change in a huddle for a system chat: an action string, the huddle's name and the
 * user involved. It is read from JSON and parceled as two strings followed by a nested User.
 */
package com.valdedex.gameon.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.base.MoreObjects;

/**
 * What happened in a huddle for a system chat: "user_joined", "user_deleted" or "name_changed".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HuddleEvent implements Parcelable {

    private String action;
    private String huddleName;
    private User user;

    public HuddleEvent() {
    }

    /**
     * Reads action, huddleName and user in the order writeToParcel writes them. A user written as
     * null reads back as null.
     */
    protected HuddleEvent(Parcel in) {
        action = in.readString();
        huddleName = in.readString();
        user = in.readParcelable(User.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(action);
        dest.writeString(huddleName);
        // The user is written as a nested Parcelable, so User must keep its own creator working
        // for this to read back.
        dest.writeParcelable(user, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<HuddleEvent> CREATOR = new Parcelable.Creator<HuddleEvent>() {
        @Override
        public HuddleEvent createFromParcel(Parcel in) {
            return new HuddleEvent(in);
        }

        @Override
        public HuddleEvent[] newArray(int size) {
            return new HuddleEvent[size];
        }
    };

    @Override
    public String toString() {
        // Omits null parts, so an event without a user prints only its action and name.
        return MoreObjects.toStringHelper(this).omitNullValues().add("action", action)
                .add("huddleName", huddleName).add("user", user).toString();
    }

    public String getAction() {
        return action;
    }

    public String getHuddleName() {
        return huddleName;
    }

    public User getUser() {
        return user;
    }
}
