/*
 * A Section subtype labelled with the localized following string, with no extra fields, so
 * parceling relies entirely on Section.
 */
package com.valdedex.gameon.section;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.valdedex.gameon.R;

public class FollowingSection extends Section {

    public FollowingSection(Context context) {
        label = context.getString(R.string.following);
    }

    protected FollowingSection(Parcel in) {
        super(in);
    }

    /**
     * Android reads this field by name; createFromParcel forwards to the protected constructor,
     * and newArray returns an array of the given size filled with nulls.
     */
    public static final Parcelable.Creator<FollowingSection> CREATOR = new Parcelable.Creator<FollowingSection>() {
        @Override
        public FollowingSection createFromParcel(final Parcel source) {
            return new FollowingSection(source);
        }

        @Override
        public FollowingSection[] newArray(final int size) {
            return new FollowingSection[size];
        }
    };

}
