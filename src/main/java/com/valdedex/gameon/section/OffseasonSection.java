/*
 * A Section subtype labelled with the localized offseason row string, holding nothing beyond
 * Section's parceled fields.
 */
package com.valdedex.gameon.section;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.valdedex.gameon.R;

public class OffseasonSection extends Section {

    public OffseasonSection(Context context) {
        label = context.getString(R.string.row_events_offseason);
    }

    protected OffseasonSection(Parcel in) {
        super(in);
    }

    /**
     * Routes unparceling to the protected constructor so the restored object keeps this subclass
     * type.
     */
    public static final Parcelable.Creator<OffseasonSection> CREATOR = new Parcelable.Creator<OffseasonSection>() {
        @Override
        public OffseasonSection createFromParcel(final Parcel source) {
            return new OffseasonSection(source);
        }

        @Override
        public OffseasonSection[] newArray(final int size) {
            return new OffseasonSection[size];
        }
    };

}
