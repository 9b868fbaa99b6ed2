/*
 * Holds a game event's sponsor, with every text field defaulting to "" rather than null. mergeFrom
 * overlays the non-empty parts of another sponsor, and parceling writes Event's fields before the
 * four strings.
 */
package com.valdedex.gameon.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdedex.gameon.util.StringUtil;

/**
 * The sponsor of a game event. A non-empty id means the event is sponsored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Sponsor extends Event {

    /**
     * Starts as "" so getters on a new sponsor never return null. Note that a parcel or JSON can
     * still set null.
     */
    private String name = "";
    private String logoURL = "";
    private String message = "";
    private String targetURL = "";

    /**
     * Returns a new sponsor with an empty id, which means no sponsor.
     */
    public static Sponsor create() {
        return new Sponsor();
    }

    public Sponsor() {
    }

    /**
     * Event's fields come first, then name, logoURL, message and targetURL, which is the order of
     * writeToParcel.
     */
    protected Sponsor(Parcel in) {
        super(in);
        name = in.readString();
        logoURL = in.readString();
        message = in.readString();
        targetURL = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeString(logoURL);
        dest.writeString(message);
        dest.writeString(targetURL);
    }

    public static final Parcelable.Creator<Sponsor> CREATOR = new Parcelable.Creator<Sponsor>() {
        @Override
        public Sponsor createFromParcel(Parcel in) {
            return new Sponsor(in);
        }

        @Override
        public Sponsor[] newArray(int size) {
            return new Sponsor[size];
        }
    };

    /** Copies each non-empty field of the other sponsor. */
    public void mergeFrom(Sponsor other) {
        // The id is set through setId because Event keeps it private. other must not be null,
        // since it is read right away. For example, if other has name "" and logoURL "x", this
        // sponsor keeps its own name and takes "x" as its logo.
        if (!StringUtil.isEmpty(other.getId())) setId(other.getId());
        if (!StringUtil.isEmpty(other.name)) name = other.name;
        if (!StringUtil.isEmpty(other.logoURL)) logoURL = other.logoURL;
        if (!StringUtil.isEmpty(other.message)) message = other.message;
        if (!StringUtil.isEmpty(other.targetURL)) targetURL = other.targetURL;
    }

    public String getName() {
        return name;
    }

    public String getLogoURL() {
        return logoURL;
    }

    public String getMessage() {
        return message;
    }

    public String getTargetURL() {
        return targetURL;
    }
}
