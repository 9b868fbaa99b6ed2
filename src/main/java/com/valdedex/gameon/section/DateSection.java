/*
 * A Section subtype whose constructor sets no label and which has no fields of its own, restored
 * from a Parcel through Section.
 */
package com.valdedex.gameon.section;

import android.os.Parcel;
import android.os.Parcelable;

public class DateSection extends Section {

    public DateSection() {
    }

    protected DateSection(Parcel in) {
        super(in);
    }

    /**
     * Static CREATOR that Android finds by name to rebuild instances and arrays of this type.
     */
    public static final Parcelable.Creator<DateSection> CREATOR = new Parcelable.Creator<DateSection>() {
        @Override
        public DateSection createFromParcel(final Parcel source) {
            return new DateSection(source);
        }

        @Override
        public DateSection[] newArray(final int size) {
            return new DateSection[size];
        }
    };
}
