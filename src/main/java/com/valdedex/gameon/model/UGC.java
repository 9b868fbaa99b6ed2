/*
 * Pairs a user media item with its thumbnail, both Media objects that may be null. Jackson fills
 * it from JSON and ignores unknown properties. It passes between Android components as a Parcel.
 */
package com.valdedex.gameon.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.base.MoreObjects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UGC implements Parcelable
{
    private Media media;
    private Media thumb;

    @Override
    public String toString()
    {
        // The thumb field is labelled "thumbnail" here, matching its accessor names.
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("media", media)
                .add("thumbnail", thumb)
                .toString();
    }

    public Media getMedia()
    {
        return media;
    }

    public void setMedia(Media media)
    {
        this.media = media;
    }

    public Media getThumbnail()
    {
        return thumb;
    }

    public void setThumbnail(Media thumb)
    {
        this.thumb = thumb;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // media is written before thumb, and the Parcel constructor reads them back in that order.
        // writeParcelable accepts null and stores the class name, which the Media class loader
        // resolves on read.
        dest.writeParcelable(this.media, flags);
        dest.writeParcelable(this.thumb, flags);
    }

    public UGC()
    {
    }

    protected UGC(Parcel in)
    {
        this.media = in.readParcelable(Media.class.getClassLoader());
        this.thumb = in.readParcelable(Media.class.getClassLoader());
    }

    public static final Parcelable.Creator<UGC> CREATOR = new Parcelable.Creator<UGC>()
    {
        @Override
        public UGC createFromParcel(Parcel source)
        {
            return new UGC(source);
        }

        @Override
        public UGC[] newArray(int size)
        {
            return new UGC[size];
        }
    };
}
