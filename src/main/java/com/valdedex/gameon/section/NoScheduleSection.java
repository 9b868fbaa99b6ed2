/*
 * A Section subtype labelled with the localized no-scheduled-games string; its parcel state is
 * exactly what Section reads and writes.
 */
package com.valdedex.gameon.section;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.valdedex.gameon.R;

public class NoScheduleSection extends Section {

    public NoScheduleSection(Context context) {
        label = context.getString(R.string.noscheduledgames);
    }

    protected NoScheduleSection(Parcel in) {
        super(in);
    }

    /**
     * Android finds this field by name to recreate the subclass; newArray returns an array of
     * nulls of the requested size.
     */
    public static final Parcelable.Creator<NoScheduleSection> CREATOR = new Parcelable.Creator<NoScheduleSection>() {
        @Override
        public NoScheduleSection createFromParcel(final Parcel source) {
            return new NoScheduleSection(source);
        }

        @Override
        public NoScheduleSection[] newArray(final int size) {
            return new NoScheduleSection[size];
        }
    };

}
