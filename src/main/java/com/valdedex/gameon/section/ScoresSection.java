/*
 * A Section subtype labelled with the localized scores string; all parceled state belongs to
 * Section.
 */
package com.valdedex.gameon.section;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.valdedex.gameon.R;

public class ScoresSection extends Section {

    public ScoresSection(Context context) {
        label = context.getString(R.string.scores);
    }

    protected ScoresSection(Parcel in) {
        super(in);
    }

    /**
     * Forwards each Parcel to the protected constructor, which only restores Section's fields.
     */
    public static final Parcelable.Creator<ScoresSection> CREATOR = new Parcelable.Creator<ScoresSection>() {
        @Override
        public ScoresSection createFromParcel(final Parcel source) {
            return new ScoresSection(source);
        }

        @Override
        public ScoresSection[] newArray(final int size) {
            return new ScoresSection[size];
        }
    };
}
