/*
 * Holds a user record that Jackson fills from JSON, that is passed between Android components as a
 * Parcel, and that is also built locally as placeholder rows for the add-admin, add-members and
 * remove-members entries. The Parcel constructor and writeToParcel must handle the same fields in
 * the same order, after the parent Event's fields. Display helpers derive names from the alias and
 * the first and last names. Phone helpers format the stored phone with libphonenumber and fall
 * back to the raw string when parsing fails. Equality and hashing depend only on the phone string.
 */
package com.valdedex.gameon.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valdedex.gameon.R;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.StringUtil;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

import roboguice.util.temp.Strings;

/**
 * Unknown JSON keys are skipped rather than failing deserialization, so added fields in the
 * payload do not break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User extends Event
{
    private static final String TAG = User.class.getSimpleName();

    private static final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

    /**
     * String fields start as empty strings, not null, so the isEmpty calls in the name helpers
     * work on a freshly constructed user unless a setter stores null.
     */
    protected String _alias = "";
    protected String _avatarURL = "";
    private String _phone = "";
    private String _email = "";
    private String _authToken = "";

    private String firstName = "";
    private String lastName = "";

    protected boolean isVerified;
    private boolean isAdmin;
    private boolean _accepted;
    // if true this is a fake user, meaning it does not come from the server.
    // it represents the "add admin", "add members", and "remove members" entries
    @JsonIgnore
    private boolean isPlaceholder;

    /**
     * Reads fields in exactly the order writeToParcel writes them, starting with the parent's
     * fields. Booleans travel as one byte, where non-zero means true. isPlaceholder is not in the
     * parcel, so it comes back false.
     */
    protected User(Parcel in)
    {
        super(in);
        _alias = in.readString();
        _avatarURL = in.readString();
        isVerified = in.readByte() != 0;
        isAdmin = in.readByte() != 0;
        _accepted = in.readByte() != 0;
        _phone = in.readString();
        _email = in.readString();
        _authToken = in.readString();
        firstName = in.readString();
        lastName = in.readString();
    }

    // for serialization, constructed via Jackson
    public User()
    {
        super();
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
          .omitNullValues()
          .add("id", getId())
          .add("alias", _alias)
          .add("avatarUrl", _avatarURL)
          .add("isAdmin", isAdmin)
          .add("isVerified", isVerified)
          .add("isAccepted", _accepted)
          .add("phone", _phone)
          .add("email", _email)
          .add("first", firstName)
          .add("last", lastName)
          .add("authToken", _authToken)
          .add("createdAt", createdAt)
          .add("updatedAt", updatedAt)
          .toString();
    }

    public String getAlias()
    {
        return _alias;
    }

    public void setAlias(String alias)
    {
        _alias = alias;
    }

    @JsonProperty("avatarURL")
    public String getAvatarURL()
    {
        return _avatarURL;
    }

    @JsonProperty("avatarURL")
    public void setAvatarURL(String avatarURL)
    {
        _avatarURL = avatarURL;
    }

    /**
     * Explicit names keep the is prefix in the JSON key, since Jackson would otherwise name a
     * boolean is-getter property by the part after is, for example verified.
     */
    @JsonProperty("isVerified")
    public boolean isVerified()
    {
        return isVerified;
    }

    @JsonProperty("isVerified")
    public void setVerified(boolean verified)
    {
        isVerified = verified;
    }

    @JsonProperty("isAdmin")
    public boolean isAdmin()
    {
        return isAdmin;
    }

    @JsonProperty("isAdmin")
    public void setAdmin(boolean admin)
    {
        isAdmin = admin;
    }

    public String getEmail()
    {
        return _email;
    }

    public void setEmail(String email)
    {
        _email = email;
    }

    public String getPhone()
    {
        return _phone;
    }

    public String getPhoneIntl()
    {
        String intlPhoneNumber;

        try
        {
            // Numbers without a country code are read in the region of the device's default
            // locale. Any parse or format failure lands in the catch, which logs it and returns
            // the raw string.
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(_phone, Locale.getDefault().getCountry());
            intlPhoneNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        }
        catch (Exception e)
        {
            Log.e(TAG, "bad phone number: %s", _phone);
            Log.e(TAG, "%s", e);
            intlPhoneNumber = _phone;
        }
        return intlPhoneNumber;
    }

    public void setPhone(String phone)
    {
        _phone = phone;
    }

    /**
     * The JSON key is all lower case, authtoken, unlike the Java property name.
     */
    @JsonProperty("authtoken")
    public String getAuthToken()
    {
        return _authToken;
    }

    @JsonProperty("authtoken")
    public void setAuthToken(String authToken)
    {
        _authToken = authToken;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }

    public String getLastName()
    {
        return lastName;
    }

    public void setLastName(String lastName)
    {
        this.lastName = lastName;
    }

    /**
     * Falls back to the alias only when both names are empty; otherwise the names are joined with
     * a space. For example, first Jane, last Doe and alias jd give Jane Doe.
     */
    public String getFullNameOrAlias()
    {
        return firstName.isEmpty() && lastName.isEmpty() ? _alias : Strings.join(" ", firstName, lastName);
    }

    /**
     * The reverse priority of getFullNameOrAlias: a non-empty alias wins, so alias jd with names
     * Jane Doe gives jd.
     */
    public String getFullName()
    {
        return !_alias.isEmpty() ? _alias : Strings.join(" ", firstName, lastName);
    }

    public String getFormattedPhone()
    {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String formattedPhone;

        try
        {
            // Unlike getPhoneIntl, the region is fixed to US and failures are not logged; the raw
            // phone is returned instead.
            Phonenumber.PhoneNumber number = phoneUtil.parse(getPhone(), "US");
            formattedPhone = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        }
        catch (Exception e)
        {
            formattedPhone = getPhone();
        }

        return formattedPhone;
    }

    public String getObscuredPhone()
    {
        String rv;

        String phone = getFormattedPhone();
        // Keeps all but the last four characters of the formatted phone and appends XXXX. For
        // 12345 that gives 1XXXX. For a phone shorter than four characters, Math.max clamps the
        // cut to zero, giving just XXXX.
        rv = phone.substring(0, Math.max(0, phone.length() - 4)) + "XXXX";

        return rv;
    }

    @JsonProperty("isAccepted")
    public boolean isAccepted()
    {
        return _accepted;
    }

    public void setAccepted(boolean accepted)
    {
        _accepted = accepted;
    }

    @JsonIgnore
    public boolean isPlaceholder()
    {
        return isPlaceholder;
    }

    @JsonIgnore
    public void setPlaceholder(boolean placeholder)
    {
        isPlaceholder = placeholder;
    }

    /**
     * A user with an id but neither an alias nor an avatar URL counts as pending. Emptiness is as
     * StringUtil.isEmpty defines it.
     */
    public boolean isPending()
    {
        // have ID, but not alias or avatar url probably means pending
        return StringUtil.isEmpty(_alias) && StringUtil.isEmpty(_avatarURL) && !StringUtil.isEmpty(getId());
    }

    /**
     * Each factory builds a placeholder whose alias is a localized label and whose phone stays
     * empty; the admin and accepted flags differ per entry. Since equality uses only the phone,
     * these placeholders compare equal to one another and to any user with an empty phone.
     */
    public static User createAddAdmin(Context context)
    {
        Preconditions.checkNotNull(context, "context == null");

        User user = new User();
        user._alias = context.getString(R.string.add_admin);
        user.isPlaceholder = true;
        user.isAdmin = true;
        user._accepted = false;

        return user;
    }

    public static User createAddMembers(Context context)
    {
        Preconditions.checkNotNull(context, "context == null");

        User user = new User();
        user._alias = context.getString(R.string.add_members);
        user.isPlaceholder = true;
        user.isAdmin = false;
        user._accepted = false;

        return user;
    }

    public static User createRemoveMembers(Context context)
    {
        Preconditions.checkNotNull(context, "context == null");

        User user = new User();
        user._alias = context.getString(R.string.remove_members);
        user.isPlaceholder = true;
        user.isAdmin = false;
        user._accepted = true;

        return user;
    }

    @Override
    @JsonIgnore
    public boolean equals(Object other)
    {
        boolean rv;

        if (this == other)
        {
            rv = true;
        }
        else if (!(other instanceof User))
        {
            rv = false;
        }
        else
        {
            User that = (User) other;
            // Two users are equal when their phone strings are equal, whatever their ids or names.
            // Objects.equal treats two nulls as equal.
            rv = Objects.equal(_phone, that._phone);
        }
        return rv;
    }

    @Override
    @JsonIgnore
    public int hashCode()
    {
        // Hashes the same single field that equals compares, so equal users always produce equal
        // hash codes.
        return Objects.hashCode(_phone);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The parent writes first, matching the super(in) call at the top of the Parcel
        // constructor. Any field added here must be read at the same position there.
        super.writeToParcel(dest, flags);
        dest.writeString(_alias);
        dest.writeString(_avatarURL);
        dest.writeByte((byte) (isVerified ? 1 : 0));
        dest.writeByte((byte) (isAdmin ? 1 : 0));
        dest.writeByte((byte) (_accepted ? 1 : 0));
        dest.writeString(_phone);
        dest.writeString(_email);
        dest.writeString(_authToken);
        dest.writeString(firstName);
        dest.writeString(lastName);
    }

    /**
     * Android looks up this public static CREATOR field to rebuild User objects from parcels and
     * to size arrays of them.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>()
    {
        @Override
        public User createFromParcel(Parcel in)
        {
            return new User(in);
        }

        @Override
        public User[] newArray(int size)
        {
            return new User[size];
        }
    };
}
