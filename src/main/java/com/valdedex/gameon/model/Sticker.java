/*
 * Describes one sticker: file names and URLs for its preview and full image, its pixel width and
 * height, and the id of its pack. Jackson can bind it from JSON and skips unknown fields. It can
 * also be written to an Android Parcel and rebuilt from one. The Parcel constructor and
 * writeToParcel handle the inherited Event state first, then these fields in one shared order.
 */
package com.valdedex.gameon.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valdedex.gameon.util.Utils;
import com.google.common.base.MoreObjects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Sticker extends Event {
    private static final String TAG = Sticker.class.getSimpleName();

    /**
     * Image fields start empty rather than null, so getImageMimeType works on a sticker built with
     * the no-argument constructor.
     */
    private String preview = "";
    private String previewURL = "";
    private String image = "";
    private String imageURL = "";

    private int width;
    private int height;

    private String stickerPackId;

    public Sticker() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing one side without the
     * other misaligns every later field.
     */
    protected Sticker(Parcel in) {
        super(in);
        preview = in.readString();
        previewURL = in.readString();
        image = in.readString();
        imageURL = in.readString();
        width = in.readInt();
        height = in.readInt();
        stickerPackId = in.readString();
    }

    @Override
    public String toString() {
        // Null values are left out, and stickerPackId is not shown.
        return MoreObjects.toStringHelper(this).omitNullValues()
                .add("id", getId())
                .add("width", width)
                .add("height", height)
                .add("preview", preview)
                .add("image", image)
                .add("previewURL", previewURL)
                .add("imageURL", imageURL)
                .add("createdAt", createdAt)
                .add("updatedAt", updatedAt)
                .toString();
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String url) {
        this.imageURL = url;
    }

    public String getPreviewURL() {
        return previewURL;
    }

    public void setPreviewURL(String url) {
        this.previewURL = url;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Accepts text such as "120px": every non-digit is stripped, giving "120" for Utils.parseInt.
     * A sign or decimal point is dropped too, so "12.5" becomes "125". A null argument throws
     * NullPointerException.
     */
    public void setWidth(String width) {
        this.width = Utils.parseInt(width.replaceAll("[\\D]", ""));
    }

    public int getHeight() {
        return height;
    }

    /**
     * Uses the same digit stripping as setWidth, so "64 px" is reduced to "64" before parsing.
     */
    public void setHeight(String height) {
        this.height = Utils.parseInt(height.replaceAll("[\\D]", ""));
    }

    @JsonIgnore
    public String getImageMimeType() {
        return image.endsWith("gif") ? "image/gif" : "image/png";
    }

    @JsonProperty("stickerPackId")
    public String getStickerPackId() {
        return stickerPackId;
    }


    public void setStickerPackId(String stickerPackId) {
        this.stickerPackId = stickerPackId;
    }

    /**
     * Lets Android rebuild single stickers and sticker arrays from a Parcel through the protected
     * constructor.
     */
    public static final Parcelable.Creator<Sticker> CREATOR = new Parcelable.Creator<Sticker>() {
        @Override
        public Sticker createFromParcel(Parcel source) {
            return new Sticker(source);
        }

        @Override
        public Sticker[] newArray(int size) {
            return new Sticker[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent state goes first, then the fields in the order the Parcel constructor reads them
        // back.
        super.writeToParcel(dest, flags);
        dest.writeString(preview);
        dest.writeString(previewURL);
        dest.writeString(image);
        dest.writeString(imageURL);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(stickerPackId);
    }
}
