/*
 * A Section subtype labelled with the localized live-events row string; it holds no state of its
 * own and parcels through Section.
 */
package com.valdedex.gameon.section;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.valdedex.gameon.R;

public class LiveSection extends Section {

    public LiveSection(Context context) {
        label = context.getString(R.string.row_events_live);
    }

    protected LiveSection(Parcel in) {
        super(in);
    }

    /**
     * Android uses this CREATOR to rebuild the subclass, routing the Parcel to the protected
     * constructor.
     */
    public static final Parcelable.Creator<LiveSection> CREATOR = new Parcelable.Creator<LiveSection>() {
        @Override
        public LiveSection createFromParcel(final Parcel source) {
            return new LiveSection(source);
        }

        @Override
        public LiveSection[] newArray(final int size) {
            return new LiveSection[size];
        }
    };
}
