/*
 * A Section subtype labelled with the localized my-teams row string, with no fields of its own
 * beyond Section's.
 */
package com.valdedex.gameon.section;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.valdedex.gameon.R;

public class MyTeamsSection extends Section {

    public MyTeamsSection(Context context) {
        // Going through getResources().getString returns the same text as context.getString used
        // by the other sections.
        label = context.getResources().getString(R.string.row_events_myteams);
    }

    protected MyTeamsSection(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<MyTeamsSection> CREATOR = new Parcelable.Creator<MyTeamsSection>() {
        @Override
        public MyTeamsSection createFromParcel(final Parcel source) {
            return new MyTeamsSection(source);
        }

        @Override
        public MyTeamsSection[] newArray(final int size) {
            return new MyTeamsSection[size];
        }
    };
}
