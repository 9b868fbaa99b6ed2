/*
 * A Section subtype labelled with the localized notifications row string; it adds no fields, so
 * its Parcel form is just Section's.
 */
package com.valdedex.gameon.section;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.valdedex.gameon.R;

public class PushNotificationsSection extends Section {

    public PushNotificationsSection(Context context) {
        label = context.getString(R.string.row_about_notifications);
    }

    protected PushNotificationsSection(Parcel in) {
        super(in);
    }

    /**
     * Android reads this static field by name; without it this subclass could not be recreated
     * from a Parcel.
     */
    public static final Parcelable.Creator<PushNotificationsSection> CREATOR = new Parcelable.Creator<PushNotificationsSection>() {
        @Override
        public PushNotificationsSection createFromParcel(final Parcel source) {
            return new PushNotificationsSection(source);
        }

        @Override
        public PushNotificationsSection[] newArray(final int size) {
            return new PushNotificationsSection[size];
        }
    };
}
