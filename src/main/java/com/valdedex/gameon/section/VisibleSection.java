/*
 * A Section subtype labelled with the localized visible-stickers string; its parcel form is
 * exactly Section's.
 */
package com.valdedex.gameon.section;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.valdedex.gameon.R;

public class VisibleSection extends Section {

    public VisibleSection(Context context) {
        label = context.getString(R.string.shop_visible_stickers);
    }

    protected VisibleSection(Parcel in) {
        super(in);
    }

    /**
     * Lets Android restore this exact subclass from a Parcel; newArray returns an array of nulls
     * of the given size.
     */
    public static final Parcelable.Creator<VisibleSection> CREATOR = new Parcelable.Creator<VisibleSection>() {
        @Override
        public VisibleSection createFromParcel(final Parcel source) {
            return new VisibleSection(source);
        }

        @Override
        public VisibleSection[] newArray(final int size) {
            return new VisibleSection[size];
        }
    };

}
