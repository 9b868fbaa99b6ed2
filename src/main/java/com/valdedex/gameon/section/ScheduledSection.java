/*
 * A Section subtype labelled with the localized scheduled-events row string, with no fields beyond
 * Section's.
 */
package com.valdedex.gameon.section;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.valdedex.gameon.R;

public class ScheduledSection extends Section {

    public ScheduledSection(Context context) {
        label = context.getString(R.string.row_events_scheduled);
    }

    protected ScheduledSection(Parcel in) {
        super(in);
    }

    /**
     * Android looks this field up by name so the restored object keeps the ScheduledSection type.
     */
    public static final Parcelable.Creator<ScheduledSection> CREATOR = new Parcelable.Creator<ScheduledSection>() {
        @Override
        public ScheduledSection createFromParcel(final Parcel source) {
            return new ScheduledSection(source);
        }

        @Override
        public ScheduledSection[] newArray(final int size) {
            return new ScheduledSection[size];
        }
    };

}
