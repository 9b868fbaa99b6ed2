/*
 * A Section that also holds a GameEvent.Drive. Its label comes from either the localized
 * current-drive string or a caller-supplied string. Callers attach the drive with setDrive and
 * read it back with getDrive.
 */
package com.valdedex.gameon.section;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.GameEvent;

public class DriveSection extends Section {

    private static final String TAG = DriveSection.class.getSimpleName();

    private GameEvent.Drive drive;

    public DriveSection(Context context) {
        label = context.getString(R.string.current_drive);
    }

    /**
     * Lets callers use any label text instead of the string resource.
     */
    public DriveSection(String label) {
        this.label = label;
    }

    /**
     * Only Section's parceled fields come back here; drive is not written to the parcel, so it
     * stays null until setDrive is called again.
     */
    protected DriveSection(Parcel in) {
        super(in);
    }

    public void setDrive(GameEvent.Drive drive) {
        this.drive = drive;
    }

    public GameEvent.Drive getDrive() {
        return drive;
    }

    public static final Parcelable.Creator<DriveSection> CREATOR = new Parcelable.Creator<DriveSection>() {
        @Override
        public DriveSection createFromParcel(final Parcel source) {
            return new DriveSection(source);
        }

        @Override
        public DriveSection[] newArray(final int size) {
            return new DriveSection[size];
        }
    };
}
