/*
 * A Section tied to a HuddleType, with the label taken from that type. It writes an extra field to
 * the Parcel, so writing and reading must keep the same order: Section's fields first, then
 * huddleType.
 */
package com.valdedex.gameon.section;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.valdedex.gameon.model.HuddleType;
import com.google.common.base.Preconditions;

public class LandingSection extends Section implements Parcelable {

    public HuddleType huddleType;

    /**
     * A null argument makes Guava's checkNotNull throw NullPointerException with the given
     * message.
     */
    public LandingSection(Context ctx, HuddleType huddleType) {
        Preconditions.checkNotNull(ctx, "ctx == null");
        Preconditions.checkNotNull(huddleType, "huddleType == null");
        this.huddleType = huddleType;
        this.label = huddleType.getLabel();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        // Must follow super.writeToParcel to match the read order in the Parcel constructor.
        dest.writeParcelable(huddleType, flags);
    }

    protected LandingSection(Parcel in) {
        super(in);
        // The HuddleType class loader lets Parcel instantiate the stored object.
        this.huddleType = in.readParcelable(HuddleType.class.getClassLoader());
    }

    public static final Parcelable.Creator<LandingSection> CREATOR = new Parcelable.Creator<LandingSection>() {
        @Override
        public LandingSection createFromParcel(final Parcel source) {
            return new LandingSection(source);
        }

        @Override
        public LandingSection[] newArray(final int size) {
            return new LandingSection[size];
        }
    };
}
