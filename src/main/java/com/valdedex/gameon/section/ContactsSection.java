/*
 * A Section subtype labelled with the localized contacts string, carrying no state of its own
 * beyond what Section holds and parcels.
 */
package com.valdedex.gameon.section;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.valdedex.gameon.R;

public class ContactsSection extends Section {

    public ContactsSection(Context context) {
        label = context.getString(R.string.my_contacts);
    }

    /**
     * Used by CREATOR below; it reads back exactly what Section wrote, since this class writes
     * nothing extra.
     */
    protected ContactsSection(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ContactsSection> CREATOR = new Parcelable.Creator<ContactsSection>() {
        @Override
        public ContactsSection createFromParcel(final Parcel source) {
            return new ContactsSection(source);
        }

        @Override
        public ContactsSection[] newArray(final int size) {
            return new ContactsSection[size];
        }
    };
}
