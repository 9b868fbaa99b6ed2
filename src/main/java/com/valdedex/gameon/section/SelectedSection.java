/*
 * A Section subtype labelled with the localized selected string, holding no state beyond Section's
 * parceled fields.
 */
package com.valdedex.gameon.section;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.valdedex.gameon.R;

public class SelectedSection extends Section {

    public SelectedSection(Context context) {
        label = context.getString(R.string.selected);
    }

    protected SelectedSection(Parcel in) {
        super(in);
    }

    /**
     * Static CREATOR that Android finds by name to rebuild this subclass and arrays of it.
     */
    public static final Parcelable.Creator<SelectedSection> CREATOR = new Parcelable.Creator<SelectedSection>() {
        @Override
        public SelectedSection createFromParcel(final Parcel source) {
            return new SelectedSection(source);
        }

        @Override
        public SelectedSection[] newArray(final int size) {
            return new SelectedSection[size];
        }
    };
}
