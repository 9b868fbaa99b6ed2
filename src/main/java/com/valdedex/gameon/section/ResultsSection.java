/*
 * A Section subtype labelled with the localized results row string, carrying no state beyond what
 * Section holds and parcels.
 */
package com.valdedex.gameon.section;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.valdedex.gameon.R;

public class ResultsSection extends Section {


    public ResultsSection(Context context) {
        label = context.getString(R.string.row_events_results);
    }

    protected ResultsSection(Parcel in) {
        super(in);
    }

    /**
     * Builds instances from a Parcel via the protected constructor, and typed arrays of nulls for
     * newArray.
     */
    public static final Parcelable.Creator<ResultsSection> CREATOR = new Parcelable.Creator<ResultsSection>() {
        @Override
        public ResultsSection createFromParcel(final Parcel source) {
            return new ResultsSection(source);
        }

        @Override
        public ResultsSection[] newArray(final int size) {
            return new ResultsSection[size];
        }
    };
}
