/*
 * A Section subtype whose label is the localized admins row string; it adds no fields, so
 * parceling goes entirely through the Section parcel constructor.
 */
package com.valdedex.gameon.section;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.valdedex.gameon.R;

public class AdminsSection extends Section {

    public AdminsSection(Context context) {
        label = context.getString(R.string.row_about_admins);
    }

    protected AdminsSection(Parcel in) {
        super(in);
    }

    /**
     * Android looks up this static CREATOR field by name when unparceling; it hands the Parcel to
     * the protected constructor.
     */
    public static final Parcelable.Creator<AdminsSection> CREATOR = new Parcelable.Creator<AdminsSection>() {
        @Override
        public AdminsSection createFromParcel(final Parcel source) {
            return new AdminsSection(source);
        }

        @Override
        public AdminsSection[] newArray(final int size) {
            return new AdminsSection[size];
        }
    };
}
