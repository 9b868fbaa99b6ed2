/*
 * Describes one photo or video file as the server sends it: its URL, its MIME type, its width and
 * height as strings, its duration and its source. It can be parceled with a fixed field order.
 */
package com.valdedex.gameon.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.base.MoreObjects;

/**
 * A photo or video file: its URL, MIME type, size (as strings), duration and source.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Media implements Parcelable {

    private String url;
    private String type;
    /**
     * Width and height stay strings here, so a caller that needs numbers has to parse them.
     */
    private String width;
    private String height;
    /**
     * A primitive, so it is 0 when the JSON has no duration.
     */
    private int duration;
    private String source;

    public Media() {
    }

    /**
     * The reads follow the order of writeToParcel exactly: four strings, one int, then one string.
     */
    protected Media(Parcel in) {
        url = in.readString();
        type = in.readString();
        width = in.readString();
        height = in.readString();
        // The int sits between height and source, so moving it on only one side would shift every
        // later read.
        duration = in.readInt();
        source = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(type);
        dest.writeString(width);
        dest.writeString(height);
        dest.writeInt(duration);
        dest.writeString(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Media> CREATOR = new Parcelable.Creator<Media>() {
        @Override
        public Media createFromParcel(Parcel in) {
            return new Media(in);
        }

        @Override
        public Media[] newArray(int size) {
            return new Media[size];
        }
    };

    @Override
    public String toString() {
        // Nulls are left out, but duration is an int and is always printed, even when it is 0.
        return MoreObjects.toStringHelper(this).omitNullValues().add("url", url).add("type", type)
                .add("width", width).add("height", height).add("duration", duration)
                .add("source", source).toString();
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
