/*
 * A Section subtype labelled with the localized members string; nothing beyond Section's fields is
 * stored or parceled.
 */
package com.valdedex.gameon.section;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.valdedex.gameon.R;

public class MembersSection extends Section {

    public MembersSection(Context context) {
        label = context.getString(R.string.huddle_members);
    }

    protected MembersSection(Parcel in) {
        super(in);
    }

    /**
     * Required by name for unparceling; each call builds a new instance from the given Parcel.
     */
    public static final Parcelable.Creator<MembersSection> CREATOR = new Parcelable.Creator<MembersSection>() {
        @Override
        public MembersSection createFromParcel(final Parcel source) {
            return new MembersSection(source);
        }

        @Override
        public MembersSection[] newArray(final int size) {
            return new MembersSection[size];
        }
    };
}
