/*
 * Models a huddle as received from the server through Jackson and passed between Android
 * components as a Parcelable, on top of the id and timestamps it inherits from Event. Flags are
 * kept as boxed Booleans so a missing JSON field stays null, and the *Value accessors turn null
 * into false or 0 for callers. The raw lastMessageAt string is the stored value, and its parsed
 * DateTime is derived from it whenever it is set or read back from a parcel. The Parcel
 * constructor and writeToParcel must keep the same field order, each handling the Event part
 * first.
 */
package com.valdedex.gameon.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valdedex.gameon.util.DateUtil;
import com.valdedex.gameon.util.StringUtil;
import com.valdedex.gameon.util.Utils;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;

import rx.Observable;

@JsonIgnoreProperties(ignoreUnknown = true)
@SuppressLint("ParcelCreator")
public class Huddle extends Event {

  private static final String TAG = Huddle.class.getSimpleName();

  /**
   * Required by Android to rebuild a Huddle from a Parcel; it delegates to the protected Parcel
   * constructor, which reads fields in the order writeToParcel wrote them.
   */
  public static final Parcelable.Creator<Huddle> CREATOR = new Parcelable.Creator<Huddle>() {
    @Override
    public Huddle createFromParcel(Parcel in) {
      return new Huddle(in);
    }

    @Override
    public Huddle[] newArray(int size) {
      return new Huddle[size];
    }
  };
  /**
   * Boxed so an absent JSON field stays null; getUnreadCountValue maps null to 0, and the four
   * flags below are boxed for the same reason.
   */
  private Integer unreadCount;
  private int order;
  private Boolean isNew;
  private Boolean isAdmin;
  private Boolean isPublic;
  private Boolean isSubscribed;
  private String name;
  private Game upcoming;
  private String avatarURL;
  private String lastMessageAt;
  /**
   * Parsed from lastMessageAt and never set directly; it is not parcelled and is rebuilt from the
   * string on unparcel.
   */
  private DateTime lastMessageAtDate;
  private String description;
  private List<User> members;
  private List<Topic> follows;

  public Huddle() {
    super();
  }

  @Override
  public String toString() {
    // omitNullValues drops null fields from the output; members# goes through listOrEmpty so a
    // null member list prints 0 instead of failing on size().
    return MoreObjects.toStringHelper(this)
            .omitNullValues()
            .add("id", getId())
            .add("name", name)
            .add("order", order)
            .add("isNew", isNew)
            .add("isPublic", isPublic)
            .add("isAdmin", isAdmin)
            .add("isSubscribed", isSubscribed)
            .add("unreadCount", unreadCount)
            .add("avatarURL", avatarURL)
            .add("lastMessageAt", lastMessageAt)
            .add("description", description)
            .add("members#", Utils.listOrEmpty(members).size())
            .add("members", members)
            .add("follows", follows)
            .add("upcoming", upcoming)
            .add("createdAt", createdAt)
            .add("updatedAt", updatedAt)
            .toString();
  }

  public int getOrder() {
    return order;
  }

  public void setOrder(final int order) {
    this.order = order;
  }

  public Boolean isNew() {
    return isNew;
  }

  /**
   * Named explicitly because Jackson would otherwise derive the property name "new" from setNew;
   * the same holds for the other flag setters.
   */
  @JsonProperty("isNew")
  public void setNew(final Boolean aNew) {
    isNew = aNew;
  }

  public Boolean isPublic() {
    return isPublic;
  }

  @JsonProperty("isPublic")
  public void setPublic(final Boolean isPublic) {
    this.isPublic = isPublic;
  }

  public Boolean isAdmin() {
    return isAdmin;
  }

  @JsonProperty("isAdmin")
  public void setAdmin(Boolean isAdmin) {
    this.isAdmin = isAdmin;
  }

  public Boolean isSubscribed() {
    return isSubscribed;
  }

  @JsonProperty("isSubscribed")
  public void setSubscribed(Boolean subscribed) {
    isSubscribed = subscribed;
  }

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  @JsonProperty("description")
  public void setDescription(String description) {
    this.description = description;
  }

  public String getLastMessageAt() {
    return lastMessageAt;
  }

  /**
   * Keeps the string and its parsed UTC DateTime together; a null or empty string skips parsing,
   * so lastMessageAtDate keeps its previous value (null on a fresh object).
   */
  public void setLastMessageAt(String date) {
    lastMessageAt = date;
    if (!StringUtil.isEmpty(date)) {
      lastMessageAtDate = DateUtil.parseUTCDate(date);
    }
  }

  @JsonProperty("avatarURL")
  public String getAvatarURL() {
    return avatarURL;
  }

  @JsonProperty("avatarURL")
  public void setAvatarURL(final String url) {
    avatarURL = url;
  }

  public Game getUpcoming() {
    return upcoming;
  }

  public void setUpcoming(final Game upcoming) {
    this.upcoming = upcoming;
  }

  public List<User> getMembers() {
    return members;
  }

  public void setMembers(List<User> members) {
    this.members = members;
  }

  public Integer getUnreadCount() {
    return unreadCount;
  }

  public void setUnreadCount(Integer unreadCount) {
    this.unreadCount = unreadCount;
  }

  public List<Topic> getFollows() {
    return follows;
  }

  public void setFollows(final List<Topic> subs) {
    this.follows = subs;
  }

  @Override
  @JsonIgnore
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    } else if (!(other instanceof Huddle)) {
      return false;
    }
    Huddle that = (Huddle) other;
    // Equality rests only on the Event id, so two Huddle objects with the same id but different
    // names or flags are equal.
    return Objects.equal(getId(), that.getId());
  }

  @JsonIgnore
  public DateTime getLastMessageAtDate() {
    return lastMessageAtDate;
  }

  @JsonIgnore
  public int getUnreadCountValue() {
    return (unreadCount != null) ? unreadCount : 0;
  }

  @JsonIgnore
  public boolean isNewValue() {
    return (isNew != null) ? isNew : false;
  }

  @JsonIgnore
  public boolean isAdminValue() {
    return (isAdmin != null) ? isAdmin : false;
  }

  @JsonIgnore
  public boolean isPublicValue() {
    return (isPublic != null) ? isPublic : false;
  }

  @JsonIgnore
  public boolean isSubscribedValue() {
    return (isSubscribed != null) ? isSubscribed : false;
  }

  // public is explore huddle; private is my huddle
  @JsonIgnore
  public boolean isExplore() {
    return isPublicValue();
  }

  @JsonIgnore
  public boolean isMyHuddle() {
    // True for a private huddle, or for a public one the user subscribed to; a public, subscribed
    // huddle therefore counts as both explore and mine, while a public, unsubscribed one is
    // explore only.
    return !isPublicValue() || isSubscribedValue();
  }

  @JsonIgnore
  public static int getNewCount(final Collection<Huddle> huddles) {
    Preconditions.checkNotNull(huddles, "huddles == null");
    // Maps each huddle to 1 if new else 0, then scan keeps a running sum and the last value is the
    // total: [new, old, new] emits 1, 1, 2, giving 2. An empty collection emits nothing, and
    // lastOrDefault yields 0.
    return Observable.from(huddles)
            .map((huddle) -> huddle.isNewValue() ? 1 : 0)
            .scan((sum, i) -> sum + i)
            .toBlocking().lastOrDefault(0);
  }

  // parcelable

  protected Huddle(Parcel in) {
    // Reads must follow writeToParcel exactly, starting with the Event fields written by
    // super.writeToParcel.
    super(in);
    order = in.readInt();
    // readValue pairs with writeValue, so a null flag survives the round trip as null.
    isNew = (Boolean) in.readValue(Boolean.class.getClassLoader());
    isAdmin = (Boolean) in.readValue(Boolean.class.getClassLoader());
    isPublic = (Boolean) in.readValue(Boolean.class.getClassLoader());
    isSubscribed = (Boolean) in.readValue(Boolean.class.getClassLoader());
    name = in.readString();
    upcoming = in.readParcelable(Game.class.getClassLoader());
    avatarURL = in.readString();
    lastMessageAt = in.readString();
    // lastMessageAtDate is not in the parcel, so it is rebuilt from the string here, as
    // setLastMessageAt does.
    if (!StringUtil.isEmpty(lastMessageAt)) {
      lastMessageAtDate = DateUtil.parseUTCDate(lastMessageAt);
    }
    description = in.readString();
    // Lists written by writeTypedList come back as new ArrayLists built with each element type's
    // CREATOR; a list written as null comes back null.
    members = in.createTypedArrayList(User.CREATOR);
    follows = in.createTypedArrayList(Topic.CREATOR);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Any field added or reordered here must be changed in the Parcel constructor at the same
    // position.
    super.writeToParcel(dest, flags);
    dest.writeInt(order);
    dest.writeValue(isNew);
    dest.writeValue(isAdmin);
    dest.writeValue(isPublic);
    dest.writeValue(isSubscribed);
    dest.writeString(name);
    dest.writeParcelable(upcoming, flags);
    dest.writeString(avatarURL);
    dest.writeString(lastMessageAt);
    dest.writeString(description);
    dest.writeTypedList(members);
    dest.writeTypedList(follows);
  }

  @Override
  public int describeContents() {
    return 0;
  }
}
