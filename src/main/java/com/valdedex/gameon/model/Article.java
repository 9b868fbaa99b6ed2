/*
 * Holds a huddle news post read from the server's JSON and carries it between Android components
 * as a Parcelable. Parceling writes Event's id and dates first and then the nine strings of this
 * class, and the Parcel constructor reads them back in the same order.
 */
package com.valdedex.gameon.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A news post of a huddle. The field names are the JSON names, for Jackson and Gson alike.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Article extends Event {

    private String link;
    private String mediaType;
    private String mediaURL;
    private String source;
    private String title;
    private String description;
    private String teamId;
    private String type;
    private String vanity;

    public Article() {
    }

    /**
     * Rebuilds a post from a parcel written by writeToParcel. The reads must keep the exact order
     * of the writes, since a Parcel has no field names and any swap would put, say, the title into
     * source.
     */
    protected Article(Parcel in) {
        // Event's constructor reads id, createdAt and updatedAt, so it must run before the fields
        // of this class are read.
        super(in);
        link = in.readString();
        mediaType = in.readString();
        mediaURL = in.readString();
        source = in.readString();
        title = in.readString();
        description = in.readString();
        teamId = in.readString();
        type = in.readString();
        vanity = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Event's three strings go first, to match the order in which the constructor reads them.
        super.writeToParcel(dest, flags);
        dest.writeString(link);
        dest.writeString(mediaType);
        dest.writeString(mediaURL);
        dest.writeString(source);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(teamId);
        dest.writeString(type);
        dest.writeString(vanity);
    }

    /**
     * Android uses this creator to rebuild posts, and arrays of them, from a parcel.
     * describeContents is inherited from Event.
     */
    public static final Parcelable.Creator<Article> CREATOR = new Parcelable.Creator<Article>() {
        @Override
        public Article createFromParcel(Parcel in) {
            return new Article(in);
        }

        @Override
        public Article[] newArray(int size) {
            return new Article[size];
        }
    };

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getMediaURL() {
        return mediaURL;
    }

    public void setMediaURL(String mediaURL) {
        this.mediaURL = mediaURL;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    /** "video" or "news". */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVanity(String vanity) {
        this.vanity = vanity;
    }
}
