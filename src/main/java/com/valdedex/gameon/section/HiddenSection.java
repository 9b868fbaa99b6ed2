/*
 * A Section subtype labelled with the localized hidden-stickers string; its parcel form is exactly
 * Section's.
 */
package com.valdedex.gameon.section;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.valdedex.gameon.R;

public class HiddenSection extends Section {

    public HiddenSection(Context context) {
        label = context.getString(R.string.shop_hidden_stickers);
    }

    protected HiddenSection(Parcel in) {
        super(in);
    }

    /**
     * Lets Android recreate this exact subclass from a Parcel rather than a plain Section.
     */
    public static final Parcelable.Creator<HiddenSection> CREATOR = new Parcelable.Creator<HiddenSection>() {
        @Override
        public HiddenSection createFromParcel(final Parcel source) {
            return new HiddenSection(source);
        }

        @Override
        public HiddenSection[] newArray(final int size) {
            return new HiddenSection[size];
        }
    };
}
