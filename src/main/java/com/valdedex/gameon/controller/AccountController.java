/*
 * Holds the signed-in session: an auth token and user restored through the application object,
 * login by phone code, profile fetch and edit, token checks, and logout. Login and logout are
 * announced through replaying subjects, and user changes through a publish subject that
 * userObservable prefixes with the current value. Once logged in, a content observer on device
 * contacts rebuilds the contact caches. It reads phone contacts, normalizes their numbers to
 * E.164, asks the server which ones are users, and merges names into phone-keyed and id-keyed
 * maps. resolveUser, applyContactNames and isContact read those maps. Network calls go through
 * templateObs from the parent class.
 */
package com.valdedex.gameon.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Pair;

import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Topic;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.net.sports.EditFollowsRequest;
import com.valdedex.gameon.net.user.CodeRequest;
import com.valdedex.gameon.net.user.EditProfileRequest;
import com.valdedex.gameon.net.user.LoginRequest;
import com.valdedex.gameon.net.user.ProfileRequest;
import com.valdedex.gameon.net.user.TrackSessionRequest;
import com.valdedex.gameon.net.user.UsersRequest;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.SortUtil;
import com.valdedex.gameon.util.StringUtil;
import com.valdedex.gameon.util.Utils;
import com.google.common.base.Optional;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.octo.android.robospice.SpiceManager;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

import retrofit2.Retrofit;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

import static com.google.common.base.Optional.absent;
import static com.google.common.base.Optional.fromNullable;
import static com.google.common.base.Preconditions.checkNotNull;
import static rx.Observable.just;

public class AccountController extends ModelController {
    private static final String TAG = AccountController.class.getSimpleName();

    // ANDROID
    private static final String[] PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
    };

    /**
     * Assigned only inside setUser, so every change is also saved and published; absent means
     * nobody is signed in.
     */
    private Optional<User> mUser = absent();
    /**
     * Presence of this token alone decides isLogin and hasAuthToken.
     */
    private Optional<String> mAuthToken = absent();

    /**
     * A PublishSubject does not replay, which is why userObservable prepends the current user.
     */
    private final PublishSubject<Optional<User>> mUserPublish = PublishSubject.create();

    /**
     * BehaviorSubjects replay their last value, so a subscriber that arrives after login or logout
     * still receives the true.
     */
    private final BehaviorSubject<Boolean> mLoginSubject = BehaviorSubject.create();
    private final BehaviorSubject<Boolean> mLogoutSubject = BehaviorSubject.create();

    /**
     * Set true when a contact merge finishes and false as soon as contacts change, so readers can
     * tell whether the caches are stale.
     */
    private boolean mContactsValid;
    /**
     * Guards login so the profile fetch, login event and observer registration happen once per
     * session.
     */
    private boolean mLoggedIn;
    private boolean mAuthTokenValid;

    /**
     * These caches are replaced with new objects on each merge in getContactUsers, never filled in
     * place.
     */
    private List<User> mContactUsers = Collections.emptyList();
    private Collection<User> mGameOnUsers = Collections.emptyList();
    private Map<String, User> mPhoneUserMap = Maps.newConcurrentMap();
    private Map<String, User> mResolveUserMap = Maps.newConcurrentMap();
    /**
     * A single instance, so the same observer can be unregistered on logout or token failure.
     */
    private final MyContentObserver contentObserver;


    /**
     * Restores the saved token and user; setUser also writes the user back and publishes it.
     */
    public AccountController(GameOnApplication app, SpiceManager spiceManager, Retrofit retrofit) {
        super(app, spiceManager, retrofit);
        contentObserver = new MyContentObserver();

        mAuthToken = fromNullable(app.loadAuthTokenPrefs());
        setUser(app.loadUser());
    }

    public Optional<String> getAuthToken() {
        return mAuthToken;
    }

    public boolean hasAuthToken() {
        return mAuthToken.isPresent();
    }

    public boolean isAuthTokenValid() {
        return mAuthTokenValid;
    }

    /**
     * False for no user, a null alias or an empty alias.
     */
    public boolean hasAlias() {
        User user = getUser().orNull();
        return user != null && user.getAlias() != null && !user.getAlias().isEmpty();
    }

    public boolean isLogin() {
        return mAuthToken.isPresent();
    }

    /**
     * Both a token and a user are required; login does nothing otherwise.
     */
    public boolean canLogin() {
        return hasAuthToken() && getUser().isPresent();
    }

    public Observable<Boolean> loginObs() {
        return mLoginSubject.asObservable();
    }

    /**
     * On the first qualifying call it starts a profile fetch without waiting for the result, emits
     * the login event and starts watching contacts. Later calls do nothing until logout or a token
     * failure resets mLoggedIn.
     */
    public void login() {
        if (canLogin() && !mLoggedIn) {
            mLoggedIn = true;

            getProfile().subscribe(DefaultObserver.empty());
            mLoginSubject.onNext(true);

            observeContactChanges();
        }
    }

    public Observable<Boolean> logoutObs() {
        return mLogoutSubject.asObservable();
    }

    /**
     * The logout event is emitted first, while token and user are still set. The session is then
     * torn down and the app is relaunched from ctx.
     */
    public void logout(Context ctx) {
        checkNotNull(ctx, "activity == null");
        mLogoutSubject.onNext(true);
        mLoggedIn = false;
        mApp.getApplicationContext().getContentResolver().unregisterContentObserver(contentObserver);
        mApp.clearAuthToken();
        mAuthToken = absent();
        setUser(absent());
        System.gc();
        Launch.startActivity(ctx);
    }

    /**
     * Null is rejected; pass absent() to sign out. The user is saved before subscribers hear of
     * it.
     */
    public void setUser(Optional<User> user) {
        checkNotNull(user, "user == null");
        mUser = user;
        mApp.saveUser(user);
        mUserPublish.onNext(mUser);
    }

    // MODEL
    public Optional<User> getUser() {
        return mUser;
    }

    public Observable<Optional<User>> userObservable() {
        // startWith reads mUser when this method is called, so each returned observable begins
        // with the user current at that moment.
        return mUserPublish.startWith(mUser);
    }

    /**
     * Builds and shows the dialog at once and returns it; the OK button only dismisses it.
     */
    private Dialog showGameOnLoginFailedDialog(final Context context) {
        checkNotNull(context, "context == null");

        return new AlertDialog.Builder(context)
                .setTitle(R.string.gameon_login_failed_title)
                .setMessage(R.string.gameon_login_failed_msg)
                .setPositiveButton(R.string.okay, null)
                .show();
    }

    // MODEL METHODS

    public Observable<Void> requestCodeV1(String phone) {
        checkNotNull(phone, "phone == null");
        // Sends the phone number so the server can issue a verification code; the policy retries
        // the request.
        return templateObs(new CodeRequest(phone), ThreeRetryPolicy, -1);
    }

    public Observable<User> loginV1(String phone, String vcode) {
        checkNotNull(phone, "phone == null");
        checkNotNull(vcode, "vcode == null");

        // On success the returned user becomes the current user. Its token is copied out, and
        // setAuthTokenAndLogin persists it and logs in.
        return templateObs(new LoginRequest(phone, vcode), ThreeRetryPolicy, -1)
                .doOnNext(user -> {
                    setUser(fromNullable(user));
                    mAuthToken = fromNullable(mUser.get().getAuthToken());
                    Log.i(TAG, "loginV1 success: %s", user);
                    setAuthTokenAndLogin();
                });

    }

    /**
     * Does nothing without a user or when that user carries no token. Otherwise the token is
     * persisted and login runs, which is itself a no-op if already logged in.
     */
    public void setAuthTokenAndLogin() {
        if (mUser.isPresent()) {
            mAuthToken = fromNullable(mUser.get().getAuthToken());
            Log.i(TAG, "Received authToken: %s", mAuthToken);
            if (mAuthToken.isPresent()) {
                mApp.saveAuthTokenPrefs(mAuthToken);
                login();
            }
        }
    }

    public Observable<User> fetchAuthTokenValid() {
        // Checks the token with a single, unretried profile request. Success updates the validity
        // flag, and any error clears the whole session.
        return checkAuthToken()
                .doOnNext(user -> setAuthTokenValid(user))
                .doOnError(error -> authTokenInvalid(error));
    }

    final void setAuthTokenValid(User user) {
        // A successful response can still count as invalid; for example, a user with an id but an
        // empty alias gives false.
        mAuthTokenValid = (user != null && user.hasId() && !StringUtil.isEmpty(user.getAlias()));
    }

    /**
     * Runs for every error from the token check, whatever its cause. It clears the same state as
     * logout, plus the GCM user id and the huddles, but launches no activity.
     */
    final void authTokenInvalid(Throwable error) {
        Log.e(TAG, "error token error: " + error);
        mAuthTokenValid = false;
        mLoggedIn = false;
        mApp.getApplicationContext().getContentResolver().unregisterContentObserver(contentObserver);
        mApp.clearAuthToken();
        mAuthToken = absent();
        setUser(absent());
        mApp.setGCMUserId(null);
        mApp.huddles().onLogout();
    }

    public void fetchProfile() {
        // Fire-and-forget; the effect is the user replaced in doOnNext.
        getProfile().subscribe(DefaultObserver.empty());
    }

    public Observable<User> getProfile() {
        // On success the fetched user replaces the stored one. A 404 behind the failure is
        // reported to the application as a user error.
        return templateObs(new ProfileRequest(getToken()), ThreeRetryPolicy, -1)
                .doOnError(e -> {
                    if (isInvalidUser(e)) mApp.publishUserError(true);
                })
                .doOnNext(user -> setUser(fromNullable(user)));
    }

    private Observable<User> checkAuthToken() {
        // No retries, so a rejected token surfaces on the first failure.
        return templateObs(new ProfileRequest(getToken()), NoRetryPolicy, -1);
    }

    public Observable<User> putProfile(Optional<String> alias, Optional<String> email, Optional<String> avatar) {
        checkNotNull(alias, "alias == null");
        checkNotNull(email, "email == null");
        checkNotNull(avatar, "avatar == null");
        String token = getToken();
        // Without a token no request is made and a single null item is emitted instead; the error
        // and user hooks apply only to the request branch.
        return token != null
                ? templateObs(new EditProfileRequest(token, alias, email, avatar), ThreeRetryPolicy, -1)
                .doOnError(e -> {
                    if (isInvalidUser(e)) mApp.publishUserError(true);
                })
                .doOnNext(user -> setUser(fromNullable(user)))
                : just(null);
    }

    /**
     * Looks only at the direct cause. True only when it is a Spring HttpClientErrorException with
     * status 404; any other status or wrapping gives false.
     */
    private boolean isInvalidUser(Throwable e) {
        boolean result = false;
        if (e.getCause() instanceof HttpClientErrorException) {
            HttpClientErrorException exception = (HttpClientErrorException) e.getCause();
            result = exception.getStatusCode().equals(HttpStatus.NOT_FOUND);
        }
        return result;
    }

    public Observable<User> putTrackSession() {
        String token = getToken();
        // Same null-token shortcut as putProfile; the returned user is only logged, not stored.
        return token != null
                ? templateObs(new TrackSessionRequest(getToken()), ThreeRetryPolicy, -1)
                .doOnError(throwable -> Log.e(TAG, "unable to put track session request"))
                .doOnNext(user -> Log.d(TAG, "sent track session request"))
                : just(null);
    }

    public Observable<List<Topic>> followTeams(Optional<Collection<String>> add,
                                               Optional<Collection<String>> remove) {
        checkNotNull(add, "add == null");
        checkNotNull(remove, "remove == null");
        // After the server returns the updated topics, the profile is fetched again and replaces
        // the stored user.
        return templateObs(new EditFollowsRequest(getToken(), add, remove),
                ThreeRetryPolicy, -1)
                .doOnNext(topics -> fetchProfile());
    }

    // CONTACTS

    public void observeContactChanges() {
        // The true flag also reports changes under descendant URIs. The direct onChange call loads
        // contacts once right away instead of waiting for the first change.
        mApp.getApplicationContext().getContentResolver().
                registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
                        contentObserver);
        contentObserver.onChange(false);
    }

    // Resolve full user from userId.
    public Optional<User> resolveUser(String userId) {
        // The application's guest cache is checked first, then the id map built from the last
        // contact merge; absent if neither has the id.
        checkNotNull(userId, "userId == null");
        Optional<User> user = mApp.getCachedGuest(userId);
        if (!user.isPresent()) {
            if (mResolveUserMap.containsKey(userId)) {
                user = fromNullable(mResolveUserMap.get(userId));
            } else {
                user = absent();
            }
        }
        return user;
    }

    /**
     * Find the phone number from gameOn users and get the correct firstName from contacts.
     */
    public void applyContactNames(Collection<User> users) {
        // Mutates the given users in place, copying only the first name from the contact whose
        // normalized phone matches; users with no match keep theirs.
        checkNotNull(users, "users == null");
        User contact;

        for (User user : users) {
            contact = mPhoneUserMap.get(user.getPhone());
            if (contact != null) {
                user.setFirstName(contact.getFirstName());
            }
        }
    }

    public Collection<User> getGameOnUsers() {
        return mGameOnUsers;
    }

    public boolean areContactsValid() {
        return mContactsValid;
    }

    public Observable<Pair<List<User>, Map<String, User>>> getContactUsers(Context context) {
        checkNotNull(context, "context == null");

        // Make sure network is connected and continue if and only if online.
        return mApp.connectionChangeObs()
                .filter(connected -> connected)
                .first()

                        // Get list of contacts.
                .flatMap(connected -> Observable.just(getContacts(context)))
                .filter(user -> !user.isEmpty())

                        // Create temporary maps from phone numbers and ids to users.
                .flatMap(contacts -> {
                    Map<String, User> phoneUserMapTmp = Utils.uniqueIndex(contacts, User::getPhone);
                    Map<String, User> resolveUserMapTmp = Utils.uniqueIndex(contacts, User::getId);

                        // Map to the set of users from the server matching the contact list.
                    return getGameOnUsers(contacts)

                        // When we get list from server, modify mPhone and mResolve maps.
                            .doOnNext(serverUsers -> {
                                User user;
                                for (User serverUser : serverUsers) {
                                    user = phoneUserMapTmp.get(serverUser.getPhone());
                                    if (user != null) {
                                        serverUser.setFirstName(user.getFirstName());
                                        serverUser.setLastName(user.getLastName());
                                    }

                                    phoneUserMapTmp.put(serverUser.getPhone(), serverUser);
                                    resolveUserMapTmp.put(serverUser.getId(), serverUser);
                                }
                                mPhoneUserMap = Maps.newHashMap(phoneUserMapTmp);
                                mResolveUserMap = Maps.newHashMap(resolveUserMapTmp);
                                mContactUsers = Lists.newArrayList(mPhoneUserMap.values());
                                SortUtil.usersFirstName(mContactUsers);
                                // Collections2.filter returns a live filtered view over
                                // mContactUsers, not a copy.
                                mGameOnUsers = Collections2.filter(mContactUsers,
                                        input -> !input.getAlias().isEmpty());
                                mContactsValid = true;
                            });
                })
                .map(serverUsers -> new Pair<>(mContactUsers, mPhoneUserMap));
    }

    /**
     * Returns the merged entry for the same normalized phone, or null; callers get a User, not a
     * boolean.
     */
    public User isContact(User user) {
        checkNotNull(user, "user == null");

        return mPhoneUserMap.get(user.getPhone());
    }

    public List<User> getContacts(Context context) {
        checkNotNull(context);

        // Without contacts permission an empty list is returned and no query is made.
        if (!mApp.haveContactsPermission()) {
            return Collections.emptyList();
        }

        String phone;
        String name;
        List<User> contactUsers;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        contactUsers = Lists.newArrayList();
        // Keeps rows that have a phone number and whose raw number is at least seven characters
        // long.
        String selection = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " != 0" +
                " AND " +
                "LENGTH(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ")>=7";
        Cursor cur = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION, selection, null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

        if (cur != null) {
            int count = cur.getCount();
            int col_name_index = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            int col_number_index = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

            cur.moveToFirst();
            User user;
            // Numbers without a country code are read in the device locale's region; with region
            // US, "(555) 123-4567" formats as "+15551234567".
            String territoryCode = Locale.getDefault().getCountry();
            for (int i = 0; i < count; i++) {
                name = cur.getString(col_name_index);
                phone = cur.getString(col_number_index);

                user = new User();
                // The full display name goes into firstName and lastName is blanked.
                user.setFirstName(name);
                user.setLastName("");
                try {
                    Phonenumber.PhoneNumber number =
                            phoneUtil.parse(phone, territoryCode);
                    String normalizedPhone = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
                    // The signed-in user's own number is left out of the contact list.
                    if (!mUser.isPresent() || !(normalizedPhone.equals(mUser.get().getPhone()))) {
                        user.setPhone(normalizedPhone);
                        contactUsers.add(user);
                    }
                } catch (NumberParseException e) {
                    // Numbers that cannot be parsed are skipped and the loop continues.
                    Log.d(TAG, "skipping non-viable phone %s: %s", phone, e);
                }
                cur.moveToNext();
            }
            cur.close();
        }

        return contactUsers;
    }

    public Observable<List<User>> getGameOnUsers(Collection<User> users) {
        checkNotNull(users, "users == null");
        // Sends the whole contact collection with the token; the server answers with the matching
        // users.
        return templateObs(new UsersRequest(getToken(), users), ThreeRetryPolicy, -1);
    }

    /**
     * With a null Handler, onChange runs on the thread that delivers the notification.
     */
    private class MyContentObserver extends ContentObserver {

        public MyContentObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Marks the caches stale until the reload started below finishes its merge. The reload
            // runs on the computation scheduler, and its result is used only for the fields it
            // sets.
            mContactsValid = false;
            getContactUsers(mApp.getApplicationContext())
                    .subscribeOn(Schedulers.computation())
                    .observeOn(Schedulers.computation())
                    .subscribe(DefaultObserver.empty());
        }
    }

}
