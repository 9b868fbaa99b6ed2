/*
 * A Section subtype labelled with the localized details row string; all its parcel state lives in
 * Section.
 */
package com.valdedex.gameon.section;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.valdedex.gameon.R;

public class DetailsSection extends Section {

    /**
     * The label is resolved once here, so it keeps the text of the language active at construction
     * even if the locale changes later.
     */
    public DetailsSection(Context context) {
        label = context.getString(R.string.row_about_details);
    }

    protected DetailsSection(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<DetailsSection> CREATOR = new Parcelable.Creator<DetailsSection>() {
        @Override
        public DetailsSection createFromParcel(final Parcel source) {
            return new DetailsSection(source);
        }

        @Override
        public DetailsSection[] newArray(final int size) {
            return new DetailsSection[size];
        }
    };
}
