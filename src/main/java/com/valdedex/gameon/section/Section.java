/*
 * Describes one group heading in a list: its label, an optional string resource, an action state,
 * an id and any attached data. It can be parceled so that a list's sections survive being passed
 * or saved.
 */
package com.valdedex.gameon.section;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.StringRes;

/**
 * A titled group of rows in a list. Equality is identity, so two sections with the same label
 * stay distinct.
 */
public class Section implements Parcelable {

    /**
     * Only the ordinal is parceled, so reordering or inserting constants changes which action a
     * parcel reads back.
     */
    public enum Action { NONE, EDIT, EXPANDED, COLLAPSED, SEEALL }

    public String label = "";
    /** String resource of the title, or -1 when label is the title. */
    public int labelId = -1;
    public Action action = Action.NONE;
    public String id;
    /**
     * Parceled with writeValue, so it must hold a type that Parcel.writeValue accepts. Otherwise
     * writing throws.
     */
    public Object data;

    public Section() {
    }

    public Section(String label) {
        this.label = label;
    }

    /**
     * Resolves the text right away through the context, so the label will not change with a later
     * change of locale.
     */
    public Section(Context ctx, @StringRes int labelId) {
        this.labelId = labelId;
        this.label = ctx.getString(labelId);
    }

    protected Section(Parcel in) {
        label = in.readString();
        labelId = in.readInt();
        // Indexes values() with the written ordinal.
        action = Action.values()[in.readInt()];
        id = in.readString();
        data = in.readValue(Section.class.getClassLoader());
    }

    /**
     * Returns this so it can be chained after a constructor.
     */
    public Section setAction(Action action) {
        this.action = action;
        return this;
    }

    public boolean isExpanded() {
        return action == Action.EXPANDED;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeInt(labelId);
        dest.writeInt(action.ordinal());
        dest.writeString(id);
        dest.writeValue(data);
    }

    @Override
    public String toString() {
        return "Section{" + label + ", " + action + "}";
    }

    public static final Parcelable.Creator<Section> CREATOR = new Parcelable.Creator<Section>() {
        @Override
        public Section createFromParcel(final Parcel source) {
            return new Section(source);
        }

        @Override
        public Section[] newArray(final int size) {
            return new Section[size];
        }
    };
}
