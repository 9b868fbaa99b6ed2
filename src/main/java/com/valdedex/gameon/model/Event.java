package com.valdedex.gameon.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdedex.gameon.util.DateUtil;
import com.valdedex.gameon.util.StringUtil;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Base of the server's entities: an id and the created and updated dates as ISO strings. The hash
 * follows the id, so subclasses that compare by id can sit in hash sets and maps.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Event implements Parcelable {

    private String id = "";
    protected String createdAt;
    protected String updatedAt;
    /** Parsed from createdAt when first asked for; "now" for an entity that has no createdAt. */
    private transient DateTime createdAtDate;

    public Event() {
    }

    protected Event(Parcel in) {
        id = in.readString();
        createdAt = in.readString();
        updatedAt = in.readString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean hasId() {
        return !StringUtil.isEmpty(id);
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
        createdAtDate = null;
    }

    @JsonIgnore
    public DateTime getCreatedAtDate() {
        if (createdAtDate == null) {
            createdAtDate = StringUtil.isEmpty(createdAt) ? DateTime.now(DateTimeZone.UTC)
                    : DateUtil.parseUTCDate(createdAt);
        }
        return createdAtDate;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    /** Drops both dates and the parsed created date. */
    public void clearDates() {
        createdAt = null;
        updatedAt = null;
        createdAtDate = null;
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(createdAt);
        dest.writeString(updatedAt);
    }
}
