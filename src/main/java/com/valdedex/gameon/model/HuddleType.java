/*
 * Groups huddles under a type key and a display label for one landing row, read from JSON and
 * passed between components as a Parcelable. The huddle list starts non-null and the setter keeps
 * it non-null.
 */
package com.valdedex.gameon.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A labelled list of huddles for the landing rows; type is the name TypedHuddlesRequest takes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HuddleType implements Parcelable {

    private String type;
    private String label;
    /**
     * Never null through this class's own setter, so a row can be drawn without a null check.
     */
    private List<Huddle> huddles = new ArrayList<>();

    public HuddleType() {
    }

    protected HuddleType(Parcel in) {
        type = in.readString();
        label = in.readString();
        // Rebuilds the list through Huddle's creator. This only works because writeToParcel wrote
        // it with writeTypedList.
        huddles = in.createTypedArrayList(Huddle.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(label);
        // Writes the list length and each huddle's fields, and createTypedArrayList reads them
        // back in that shape.
        dest.writeTypedList(huddles);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<HuddleType> CREATOR = new Parcelable.Creator<HuddleType>() {
        @Override
        public HuddleType createFromParcel(Parcel in) {
            return new HuddleType(in);
        }

        @Override
        public HuddleType[] newArray(int size) {
            return new HuddleType[size];
        }
    };

    public String getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<Huddle> getHuddles() {
        return huddles;
    }

    public void setHuddles(List<Huddle> huddles) {
        // JSON null or a caller's null becomes an empty list.
        this.huddles = huddles != null ? huddles : new ArrayList<>();
    }
}
