/*
 * Models a sticker pack in two layers. The first is catalogue data bound from JSON: names, SKU,
 * inventory, icon and background file names, base and download URLs, and the stickers. The second
 * is device-side status that JSON ignores: State, download id and progress, local folder, shipping
 * and receipt flags, and notification values. setStickers and setStickerList store the stickers
 * and also rebuild mStickers, an index by sticker id that the sticker path helpers look up. Every
 * path helper joins a file name to localUri when it is non-empty, otherwise to baseURL, except
 * getStickerRemoteImage. All fields, including the index, go into a Parcel in one fixed order.
 */
package com.valdedex.gameon.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.Utils;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StickerPack extends Event {
    private static final String TAG = StickerPack.class.getSimpleName();

    private boolean free;
    private boolean limited;
    private boolean enabled;
    private boolean purchased;
    private boolean shipped;
    private boolean postedreceipt;
    private String description;
    private String inventory;
    private String sku;
    private String baseURL;
    private String downloadURL;
    private String tile_icon;
    private String wheel_icon;
    private String background;
    /**
     * Holds the raw value. getVersion reads anything below 1 as 1, but the Parcel carries the raw
     * number.
     */
    private int version;
    private int versionNotified;
    private int notificationId;
    private List<Sticker> stickers;
    private String name;
    private String localUri;
    private int progress;

    /**
     * Stays empty until stickers are set. The sticker path helpers throw NullPointerException for
     * any id missing from this map.
     */
    @JsonIgnore
    private Map<String, Sticker> mStickers;

    /**
     * Stored in a Parcel by ordinal, so reordering the constants changes which state a number
     * stands for.
     */
    public enum State {
        UNPURCHASED, BUYING, VERIFYING, VERIFIED, VERIFY_FAILED, DOWNLOADING, DOWNLOADED, DOWNLOAD_FAILED, INSTALLED, UPDATE, MISSING
    }

    private State state;
    private long downloadId;

    /**
     * Strings and the index start empty so the path helpers and inventory checks do not meet null
     * before JSON fills them. version and versionNotified start at 1, and state starts at
     * UNPURCHASED.
     */
    public StickerPack() {
        baseURL = "";
        name = "";
        sku = "";
        version = 1;
        description = "";
        downloadURL = "";
        tile_icon = "";
        wheel_icon = "";
        background = "";
        inventory = "";
        state = State.UNPURCHASED;
        localUri = "";
        mStickers = Collections.emptyMap();
        versionNotified = 1;
    }

    /**
     * Mirrors writeToParcel field by field. The sticker list and the id index are read separately.
     */
    protected StickerPack(Parcel in) {
        super(in);
        background = in.readString();
        baseURL = in.readString();
        name = in.readString();
        description = in.readString();
        downloadURL = in.readString();
        free = in.readByte() != 0;
        limited = in.readByte() != 0;
        enabled = in.readByte() != 0;
        purchased = in.readByte() != 0;
        tile_icon = in.readString();
        wheel_icon = in.readString();
        inventory = in.readString();
        sku = in.readString();
        version = in.readInt();
        stickers = in.createTypedArrayList(Sticker.CREATOR);
        int tmpState = in.readInt();
        // -1 marks a null state. Any other value indexes State.values(), e.g. 3 gives VERIFIED.
        state = tmpState == -1 ? null : State.values()[tmpState];
        downloadId = in.readLong();
        localUri = in.readString();

        // The index follows as a count, then that many id and Sticker pairs.
        int mStickersSize = in.readInt();
        mStickers = new HashMap<>(mStickersSize);
        for (int i = 0; i < mStickersSize; ++i) {
            String key = in.readString();
            Sticker value = in.readParcelable(Sticker.class.getClassLoader());
            mStickers.put(key, value);
        }
        progress = in.readInt();
        shipped = in.readByte() != 0;
        postedreceipt = in.readByte() != 0;
        versionNotified = in.readInt();
        notificationId = in.readInt();
    }

    @Override
    public String toString() {
        // Shows the sticker count instead of the list, or 0 when no list is set.
        return MoreObjects.toStringHelper(this).omitNullValues()
                .add("id", getId())
                .add("name", name)
                .add("sku", sku)
                .add("version", version)
                .add("description", description)
                .add("free", free)
                .add("limited", limited)
                .add("inventory", inventory)
                .add("enabled", enabled)
                .add("purchased", purchased)
                .add("baseURL", baseURL)
                .add("download", downloadURL)
                .add("tile_icon", tile_icon)
                .add("wheel_icon", wheel_icon)
                .add("background", background)
                .add("stickers", stickers != null ? stickers.size() : 0)
                .add("localUri", localUri)
                .add("state", state)
                .add("progress", progress)
                .add("shipped", shipped)
                .add("postedreceipt", postedreceipt)
                .add("downloadId", downloadId)
                .toString();
    }

    public String getName() {
        return name;
    }

    public String getSmartName() {
        // Appends " (Limited Edition)" when limited, e.g. "Cats" becomes "Cats (Limited Edition)".
        return name + (isLimited() ? " (Limited Edition)" : "");
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    /**
     * Never returns less than 1: a stored 0 or -2 reads as 1, while 3 stays 3.
     */
    public int getVersion() {
        return Math.max(1, version);
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Maps the JSON key download to downloadURL in both directions.
     */
    @JsonProperty("download")
    public String getDownloadURL() {
        return downloadURL;
    }

    @JsonProperty("download")
    public void setDownloadURL(String downloadURL) {
        this.downloadURL = downloadURL;
    }

    public String getBaseURL() {
        return baseURL;
    }

    public void setBaseURL(String baseURL) {
        this.baseURL = baseURL;
    }

    @JsonGetter("purchased")
    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    @JsonProperty("tile_icon")
    public String getTileIcon() {
        return tile_icon;
    }

    @JsonIgnore
    public String getSmartTileIcon() {
        return (localUri.isEmpty() ? getBaseURL() : localUri) + "/" + tile_icon;
    }

    @JsonProperty("tile_icon")
    public void setTileIcon(String tile_icon) {
        this.tile_icon = tile_icon;
    }

    @JsonProperty("wheel_icon")
    public String getWheelIcon() {
        return wheel_icon;
    }

    @JsonIgnore
    public String getSmartWheelIcon() {
        return (localUri.isEmpty() ? getBaseURL() : localUri) + "/" + wheel_icon;
    }

    @JsonIgnore
    public Uri getWheelIconUri() {
        return Uri.parse((localUri.isEmpty() ? getBaseURL() : localUri) + "/" + wheel_icon);
    }

    @JsonProperty("wheel_icon")
    public void setWheelIcon(String wheel_icon) {
        this.wheel_icon = wheel_icon;
    }

    public String getBackground() {
        return background;
    }

    @JsonIgnore
    public String getSmartBackground() {
        return (localUri.isEmpty() ? getBaseURL() : localUri) + "/" + background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    @JsonProperty("enabled")
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enable) {
        this.enabled = enable;
    }

    public List<Sticker> getStickers() {
        return stickers;
    }

    /**
     * Copies the array into an immutable list and rebuilds the id index from it, so after this
     * call the list and mStickers describe the same stickers. A null element makes
     * ImmutableList.copyOf throw.
     */
    public void setStickers(Sticker[] stickers) {
        this.stickers = ImmutableList.copyOf(stickers);
        this.mStickers = Utils.uniqueIndex(this.stickers, Event::getId);
    }

    /**
     * Does the same as setStickers, but takes a List.
     */
    public void setStickerList(List<Sticker> stickers) {
        this.stickers = ImmutableList.copyOf(stickers);
        this.mStickers = Utils.uniqueIndex(this.stickers, Event::getId);
    }

    @JsonIgnore
    public String getStickerPreview(String stickerid) {
        return (localUri.isEmpty() ? getBaseURL() : localUri) + "/" + mStickers.get(stickerid).getPreview();
    }

    @JsonIgnore
    public String getStickerImage(String stickerid) {
        Log.i(TAG, "%s: %s", stickerid, localUri);
        return (localUri.isEmpty() ? getBaseURL() : localUri) + "/" + mStickers.get(stickerid).getImage();
    }

    @JsonIgnore
    public String getStickerRemoteImage(String stickerid) {
        return getBaseURL() + "/" + mStickers.get(stickerid).getImage();
    }

    @JsonProperty("free")
    public boolean isFree() {
        return free;
    }

    @JsonProperty("free")
    public void setFree(boolean free) {
        this.free = free;
    }

    @JsonProperty("limited")
    public boolean isLimited() {
        return limited;
    }

    @JsonProperty("limited")
    public void setLimited(boolean limited) {
        this.limited = limited;
    }

    public String getInventory() {
        return inventory;
    }

    public void setInventory(String inventory) {
        this.inventory = inventory;
    }

    @JsonIgnore
    public int getProgress() {
        return progress;
    }

    @JsonIgnore
    public void setProgress(int progress) {
        this.progress = progress;
    }

    @JsonIgnore
    public boolean isAvailable() {
        return inventory.equalsIgnoreCase("available");
    }

    @JsonIgnore
    public boolean isLow() {
        return inventory.equalsIgnoreCase("low");
    }

    @JsonIgnore
    public boolean isSoldOut() {
        return inventory.equals("out");
    }

    @JsonIgnore
    public State getState() {
        return state;
    }

    @JsonIgnore
    public void setState(State state) {
        this.state = state;
    }

    @JsonIgnore
    public long getDownloadId() {
        return downloadId;
    }

    @JsonIgnore
    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    @JsonIgnore
    public String getLocalUri() {
        return localUri;
    }

    /**
     * Once this is non-empty, every local-first path helper uses it instead of baseURL. A null
     * value makes those helpers throw.
     */
    @JsonIgnore
    public void setLocalUri(String path) {
        this.localUri = path;
    }

    @JsonIgnore
    public boolean isShipped() {
        return shipped;
    }

    @JsonIgnore
    public void setShipped(boolean shipped) {
        this.shipped = shipped;
    }

    @JsonIgnore
    public boolean didPostReceipt() {
        return postedreceipt;
    }

    @JsonIgnore
    public void setPostedReceipt(boolean postedreceipt) {
        this.postedreceipt = postedreceipt;
    }

    @JsonIgnore
    public int getVersionNotified() {
        return versionNotified;
    }

    @JsonIgnore
    public void setVersionNotified(int versionNotified) {
        this.versionNotified = versionNotified;
    }

    @JsonIgnore
    public int getNotificationId() {
        return notificationId;
    }

    @JsonIgnore
    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    /**
     * Lets Android rebuild packs and pack arrays from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<StickerPack> CREATOR = new Parcelable.Creator<StickerPack>() {
        @Override
        public StickerPack createFromParcel(Parcel source) {
            return new StickerPack(source);
        }

        @Override
        public StickerPack[] newArray(int size) {
            return new StickerPack[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.background);
        dest.writeString(this.baseURL);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.downloadURL);
        dest.writeByte(this.free ? (byte) 1 : (byte) 0);
        dest.writeByte(this.limited ? (byte) 1 : (byte) 0);
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.purchased ? (byte) 1 : (byte) 0);
        dest.writeString(this.tile_icon);
        dest.writeString(this.wheel_icon);
        dest.writeString(this.inventory);
        dest.writeString(this.sku);
        dest.writeInt(this.version);
        dest.writeTypedList(this.stickers);
        // A null state is written as -1, so the reader can tell it apart from ordinal 0.
        dest.writeInt(this.state == null ? -1 : this.state.ordinal());
        dest.writeLong(this.downloadId);
        dest.writeString(this.localUri);
        // The index is written apart from the list: a size, then id and sticker pairs.
        // writeParcelable records each sticker's class for readParcelable.
        dest.writeInt(this.mStickers.size());
        for (Map.Entry<String, Sticker> entry : this.mStickers.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeParcelable(entry.getValue(), flags);
        }
        dest.writeInt(this.progress);
        dest.writeByte(this.shipped ? (byte) 1 : (byte) 0);
        dest.writeByte(this.postedreceipt ? (byte) 1 : (byte) 0);
        dest.writeInt(this.versionNotified);
        dest.writeInt(this.notificationId);
    }

}
