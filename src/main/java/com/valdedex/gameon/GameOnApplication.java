/*
 * Holds the app-wide services and state for the life of the process. onCreate sets up crash
 * handling, the database, a connectivity stream and activity tracking. The controllers, the spice
 * manager and Retrofit are built together by init, which each accessor calls when its field is
 * still null. Login and logout events from the account controller are wired to huddles, messaging,
 * the push user id and the notification history. Saved account data and flags live in a private
 * preferences file, while the user settings are read from the default shared preferences.
 */
package com.valdedex.gameon;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.Pair;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.reflect.TypeToken;
import com.octo.android.robospice.SpiceManager;
import com.pubnub.api.Pubnub;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.valdedex.gameon.controller.AccountController;
import com.valdedex.gameon.controller.HuddleController;
import com.valdedex.gameon.controller.ShopController;
import com.valdedex.gameon.controller.SportController;
import com.valdedex.gameon.kbd.KeyboardIMEService;
import com.valdedex.gameon.model.GameOnVersion;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.msg.Messaging;
import com.valdedex.gameon.msg.Notifications;
import com.valdedex.gameon.net.GameOnSpiceService;
import com.valdedex.gameon.net.misc.VersionRequest;
import com.valdedex.gameon.ui.activity.StartActivity;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.PrefUtil;
import com.valdedex.gameon.util.Triplet;
import com.valdedex.gameon.util.Tutorials;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.jackson.JacksonConverterFactory;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

/**
 * The application: it builds the controllers and services once (lazily, on first use), keeps the
 * saved account, settings and flags, tracks activities and connectivity, and joins login and
 * logout to messaging and push.
 */
public class GameOnApplication extends Application {
    private static final String TAG = GameOnApplication.class.getSimpleName();

    /**
     * Private preference file for the saved account, the flags and the notification history. The
     * KEY_PUSH group below is read from the default shared preferences instead, so the two key
     * sets never share a file.
     */
    private static final String PREFS_NAME = "gameon_prefs";
    private static final String KEY_AUTH_TOKEN = "auth_token";
    private static final String KEY_USER = "user";
    private static final String KEY_GCM_USER_ID = "gcm_user_id";
    private static final String KEY_EXT_LOGGING = "ext_logging";
    private static final String KEY_GET_STARTED = "get_started";
    private static final String KEY_NOTIFICATION_HISTORY = "notification_history";
    /** User settings, kept in the default shared preferences, all on by default. */
    public static final String KEY_PUSH = "push_enabled";
    public static final String KEY_PUSH_SOUND = "push_sound";
    public static final String KEY_GAME_STARTS = "game_starts";
    public static final String KEY_WHEEL_VIBRATION = "wheel_vibration";

    /**
     * Reflective types passed to PrefUtil for the stored user and history. The anonymous TypeToken
     * subclasses keep the generic arguments at run time.
     */
    private static final Type USER_TYPE = new TypeToken<User>() {}.getType();
    private static final Type HISTORY_TYPE = new TypeToken<ArrayList<Pair<String, String>>>() {}.getType();

    /**
     * Set in onCreate and null before it, so the static accessors must not run before the
     * Application is created.
     */
    private static GameOnApplication sInstance;

    private SharedPreferences mPrefs;
    /**
     * mInit and mVersionChecked are read and written only inside synchronized methods, so each
     * one-time step runs once even when several threads call in.
     */
    private boolean mInit;
    private boolean mVersionChecked;
    /**
     * The service fields are volatile so the unlocked null checks in the accessors see values that
     * init wrote on another thread. A thread that finds null blocks on the synchronized init until
     * the first build has finished.
     */
    private volatile SpiceManager mSpiceManager;
    private volatile AccountController mAccount;
    private volatile HuddleController mHuddles;
    private volatile SportController mSports;
    private volatile ShopController mShop;
    private volatile Messaging mMessaging;
    private volatile Notifications mNotifications;
    private volatile Tutorials mTutorials;

    /**
     * The error subjects publish without replay, so only current subscribers see an error. The
     * connection subject replays its last value to each new subscriber.
     */
    private final PublishSubject<Boolean> mAuthTokenErrorSubject = PublishSubject.create();
    private final PublishSubject<Boolean> mUserErrorSubject = PublishSubject.create();
    private final BehaviorSubject<Boolean> mConnectionSubject = BehaviorSubject.create();
    private final PublishSubject<Pair<Activity, String>> mActivitySubject = PublishSubject.create();

    /**
     * Guarded by the application's monitor, the same lock that getActivityStack copies under.
     */
    private final List<Activity> mActivityStack = new ArrayList<>();
    private Activity mLastActivity;
    private Activity mResumedActivity;
    private int mStartedCount;
    /**
     * A mutable list handed out as is by getCameras; the photo screen fills and reads it directly.
     */
    private final List<Triplet<Integer, Optional<Camera>, Camera.CameraInfo>> mCameras = new ArrayList<>();

    public static GameOnApplication getInstance() {
        return sInstance;
    }

    /** The instance with its controllers built; the first call also checks the version file. */
    public static GameOnApplication getInstanceAndInit() {
        // init must run before checkVersion, because checkVersion reads mSpiceManager and only
        // init assigns it.
        sInstance.init();
        sInstance.checkVersion();
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so code reached from the calls below can already use getInstance.
        sInstance = this;
        mPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // Installed before the rest of startup, so an uncaught exception from what follows already
        // schedules a restart.
        CrashHandler.install(this);
        FlowManager.init(this);

        // Seeds the behavior subject with the state at start, so subscribers get a value even if
        // no broadcast arrives. The receiver re-reads the actual state on each broadcast instead
        // of reading the intent's extras.
        mConnectionSubject.onNext(isConnected());
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mConnectionSubject.onNext(isConnected());
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        registerActivityLifecycleCallbacks(new ActivityTracker());
    }

    /**
     * Builds the services and controllers once. A controller constructor that calls back into an
     * accessor gets the controllers built before it.
     */
    private synchronized void init() {
        // mInit is set before anything is built. A nested accessor call from a constructor below
        // re-enters this method on the same thread, returns at once and sees null for each
        // controller not built yet.
        if (mInit) return;
        mInit = true;
        Log.i(TAG, "init");

        // The manager is started before it is stored in the field, so an accessor never hands out
        // a manager that has not started.
        SpiceManager spiceManager = new SpiceManager(GameOnSpiceService.class);
        spiceManager.start(this);
        mSpiceManager = spiceManager;
        // One Retrofit instance is shared by the four controllers. Its requests resolve against
        // the huddle base URL, go through the RxJava call adapter and are converted with Jackson.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constants.HUDDLE_API_URL)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(JacksonConverterFactory.create())
                .build();

        // The order matters. Notifications and tutorials come first, then account, huddles, sports
        // and shop, and messaging last; a constructor that asks for a later service gets null.
        mNotifications = new Notifications(this);
        mTutorials = new Tutorials(this);
        mAccount = new AccountController(this, spiceManager, retrofit);
        mHuddles = new HuddleController(this, spiceManager, retrofit);
        mSports = new SportController(this, spiceManager, retrofit);
        mShop = new ShopController(this, spiceManager, retrofit);
        mMessaging = new Messaging(this, new Pubnub(Constants.PUBNUB_PUBLISH_KEY, Constants.PUBNUB_SUBSCRIBE_KEY));

        // Both run on the thread that logs in or out: logout is published before the user is
        // cleared, which Messaging.onLogout needs.
        mAccount.loginObs().doOnNext(loggedIn -> {
            // Huddles and messaging react to login before the push user id is stored. The id is
            // null when the account controller holds no user.
            mHuddles.onLogin();
            mMessaging.onLogin();
            setGCMUserId(mAccount.getUser().isPresent() ? mAccount.getUser().get().getId() : null);
        }).subscribe(DefaultObserver.empty());
        mAccount.logoutObs().doOnNext(loggedOut -> {
            mMessaging.onLogout();
            mHuddles.onLogout();
            setGCMUserId(null);
            // Clearing the stored history empties the summary that push notifications build on,
            // and the shown notifications are then cleared too.
            setNotificationHistory(null);
            mNotifications.clearAll();
        }).subscribe(DefaultObserver.empty());

        // Runs after mMessaging is assigned, because registerPush reads the stored registration id
        // from it.
        registerPush();
    }

    /** Gets a push registration id, off the main thread, when none is stored for this version. */
    private void registerPush() {
        // Returns early when Messaging reports a stored id, so only the first start after install
        // or an id loss goes to the network.
        if (mMessaging.getRegistrationId(this).isPresent()) return;
        // register blocks, so it is wrapped in fromCallable on the io scheduler. If it throws, the
        // stream ends before storeRegistrationId, nothing is stored, and the next init tries
        // again.
        Observable.fromCallable(() -> GoogleCloudMessaging.getInstance(this).register(Constants.GCM_SENDER_ID))
                .subscribeOn(Schedulers.io())
                .doOnNext(regId -> mMessaging.storeRegistrationId(this, regId))
                .subscribe(DefaultObserver.empty());
    }

    /** Opens the downtime screen when a downtime has begun or this build is below the required one. */
    private synchronized void checkVersion() {
        // Runs once per process. Because the flag is set before the request, a failed request is
        // not retried until the next start.
        if (mVersionChecked) return;
        mVersionChecked = true;
        // Results are moved to the main thread because onVersion starts activities.
        VersionRequest.getVersions(mSpiceManager)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onVersion)
                .subscribe(DefaultObserver.empty());
    }

    /**
     * An active downtime takes precedence over a forced update. A downtime that is enabled, has a
     * message and has a start that is null or not in the future supplies the header and body.
     * Otherwise a required build above this one supplies the update texts. Example: required build
     * 120 and installed build 118 with no downtime open the update screen.
     */
    private void onVersion(GameOnVersion version) {
        Log.i(TAG, "version: %s", version);
        GameOnVersion.Downtime downtime = version.getDowntime();
        String header = null;
        String body = null;
        if (downtime != null && downtime.isEnabled() && downtime.getMessage() != null
                && (downtime.getStarts() == null || !downtime.getStarts().isAfterNow())) {
            header = downtime.getMessage().getHeader();
            body = downtime.getMessage().getBody();
        } else if (version.getRequired() != null && version.getRequired().getBuild() > getVersionCode()) {
            header = getString(R.string.update_required_title);
            body = getString(R.string.update_required_body, version.getRequired().getVersion());
        }
        // With no resumed activity yet, nothing is shown. Since mVersionChecked is already true,
        // the check is not repeated this process.
        if (header != null && mLastActivity != null) {
            Launch.downtimeActivity(mLastActivity, header, body != null ? body : "");
        } else if (downtime != null && downtime.isEnabled() && downtime.getNotice() != null
                && downtime.getStarts() != null && downtime.getStarts().isAfterNow() && mLastActivity != null) {
            Bundle notice = new Bundle();
            // The start time is formatted in the device's locale with both date and time.
            notice.putString("starts_at", DateUtils.formatDateTime(this, downtime.getStarts().getMillis(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
            notice.putString("title", downtime.getNotice().getHeader());
            notice.putString("body", downtime.getNotice().getBody());
            getTutorials().showTutorialActivity(mLastActivity, Tutorials.TUT_DOWNTIME_NOTICE, Tutorials.IMMEDIATELY, notice)
                    .subscribe(DefaultObserver.empty());
        }
    }

    /**
     * Returns 0 when the package lookup fails, so any required build above 0 then asks for an
     * update.
     */
    private int getVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    // CONTROLLERS AND SERVICES (built on first use)

    public AccountController account() {
        // The volatile read skips the lock once the controller is built. init itself is
        // synchronized and returns at once after the first run.
        if (mAccount == null) init();
        return mAccount;
    }

    public HuddleController huddles() {
        if (mHuddles == null) init();
        return mHuddles;
    }

    public SportController sports() {
        if (mSports == null) init();
        return mSports;
    }

    public ShopController shop() {
        if (mShop == null) init();
        return mShop;
    }

    public Messaging messaging() {
        if (mMessaging == null) init();
        return mMessaging;
    }

    public Tutorials getTutorials() {
        if (mTutorials == null) init();
        return mTutorials;
    }

    public SpiceManager getSpiceManager() {
        if (mSpiceManager == null) init();
        return mSpiceManager;
    }

    // SAVED ACCOUNT

    public String loadAuthTokenPrefs() {
        return mPrefs.getString(KEY_AUTH_TOKEN, null);
    }

    /**
     * Absent removes the key instead of storing a value, so loadAuthTokenPrefs returns null
     * afterwards.
     */
    public void saveAuthTokenPrefs(Optional<String> token) {
        if (token.isPresent()) {
            mPrefs.edit().putString(KEY_AUTH_TOKEN, token.get()).apply();
        } else {
            clearAuthToken();
        }
    }

    public void clearAuthToken() {
        mPrefs.edit().remove(KEY_AUTH_TOKEN).apply();
    }

    public Optional<User> loadUser() {
        // PrefUtil is given null as the default, and fromNullable turns a missing user into
        // absent.
        return Optional.fromNullable(PrefUtil.<User>loadObject(mPrefs, KEY_USER, USER_TYPE, null));
    }

    public void saveUser(Optional<User> user) {
        PrefUtil.saveObject(mPrefs, KEY_USER, user.orNull(), USER_TYPE);
    }

    /** No guest users are cached, so user ids resolve through the contacts. */
    public Optional<User> getCachedGuest(String userId) {
        return Optional.absent();
    }

    /** The id of the user that push messages are shown for; null when signed out. */
    public String getGCMUserId() {
        return mPrefs.getString(KEY_GCM_USER_ID, null);
    }

    public void setGCMUserId(String userId) {
        // In SharedPreferences, putting null is the same as removing the key, so getGCMUserId
        // returns null after logout.
        mPrefs.edit().putString(KEY_GCM_USER_ID, userId).apply();
    }

    // ERRORS (shown by the activities)

    public void publishAuthTokenError(boolean error) {
        // No replay: an activity that subscribes after the error was published does not see it.
        mAuthTokenErrorSubject.onNext(error);
    }

    public Observable<Boolean> authTokenErrorObs() {
        return mAuthTokenErrorSubject.asObservable();
    }

    public void publishUserError(boolean error) {
        mUserErrorSubject.onNext(error);
    }

    public Observable<Boolean> userErrorObs() {
        return mUserErrorSubject.asObservable();
    }

    // CONNECTIVITY

    /** The current state first, then each change. */
    public Observable<Boolean> connectionChangeObs() {
        return mConnectionSubject.asObservable();
    }

    public boolean isConnected() {
        // getActiveNetworkInfo is null when there is no default network. A network that exists but
        // is still connecting counts as offline.
        NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** isConnected, telling the user when not. */
    public boolean isConnectedToast(Context context) {
        boolean connected = isConnected();
        if (!connected) {
            Toast.makeText(context, R.string.reconnect_toast, Toast.LENGTH_SHORT).show();
        }
        return connected;
    }

    // ACTIVITIES

    /** The activity resumed last; null until one resumed in this process. */
    public Activity getLastActivity() {
        return mLastActivity;
    }

    public boolean isActivityVisible(Activity activity) {
        // Compared by identity. mResumedActivity is cleared on pause, so this is false between a
        // pause and the next resume.
        return activity != null && activity == mResumedActivity;
    }

    /** Whether an activity of the app is started. */
    public boolean isForeground() {
        // Started minus stopped activities. When one activity replaces another, the new one starts
        // before the old one stops, so the count does not fall to zero between them.
        return mStartedCount > 0;
    }

    public boolean isAppActive() {
        return isForeground();
    }

    /** The created and not yet destroyed activities, oldest first. */
    public synchronized List<Activity> getActivityStack() {
        // Copied under the lock, so callers can iterate while lifecycle callbacks change the list.
        return new ArrayList<>(mActivityStack);
    }

    /** Each activity with its lifecycle event: created, started, resumed, paused, stopped, destroyed. */
    public Observable<Pair<Activity, String>> activityObservable() {
        return mActivitySubject.asObservable();
    }

    // PERMISSIONS

    public boolean haveWriteStoragePermission() {
        return hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public boolean haveCameraPermission() {
        return hasPermission(Manifest.permission.CAMERA);
    }

    public boolean haveMicrophonePermission() {
        return hasPermission(Manifest.permission.RECORD_AUDIO);
    }

    public boolean haveContactsPermission() {
        return hasPermission(Manifest.permission.READ_CONTACTS);
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    // DENSITY

    public float getDP() {
        return getResources().getDisplayMetrics().density;
    }

    public int getDPInt(int dp) {
        // Rounds instead of truncating. Example: density 2.625 and 16 dp give 42.0, which becomes
        // 42 px.
        return Math.round(dp * getDP());
    }

    // SETTINGS AND FLAGS

    private boolean setting(String key) {
        // A missing key reads as true, so every setting is on until the user turns it off.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(key, true);
    }

    public boolean isPushEnabled() {
        return setting(KEY_PUSH);
    }

    public boolean isPushSoundEnabled() {
        return setting(KEY_PUSH_SOUND);
    }

    public boolean areGameStartNotificationsEnabled() {
        return setting(KEY_GAME_STARTS);
    }

    public boolean isWheelVibrationEnabled() {
        return setting(KEY_WHEEL_VIBRATION);
    }

    public boolean isExtLogging() {
        // Off by default, unlike the user settings.
        return mPrefs.getBoolean(KEY_EXT_LOGGING, false);
    }

    public void setExtLogging(boolean on) {
        mPrefs.edit().putBoolean(KEY_EXT_LOGGING, on).apply();
    }

    /** Whether the user went through the get-started screens. */
    public boolean didGetStarted() {
        return mPrefs.getBoolean(KEY_GET_STARTED, false);
    }

    public void setGetStarted(boolean started) {
        mPrefs.edit().putBoolean(KEY_GET_STARTED, started).apply();
    }

    /** The id of the app's sticker keyboard, as the input method manager names it. */
    public String getKeyboardId() {
        // The short form drops the package prefix from the class name when the class lies inside
        // the app's package.
        return new ComponentName(this, KeyboardIMEService.class).flattenToShortString();
    }

    /** The (huddleId, alert) pairs shown in the push notification, newest first. */
    public List<Pair<String, String>> getNotificationHistory() {
        // The supplier gives the value used when nothing is stored.
        return PrefUtil.loadObject(mPrefs, KEY_NOTIFICATION_HISTORY, HISTORY_TYPE, Lists::newArrayList);
    }

    public void setNotificationHistory(List<Pair<String, String>> history) {
        PrefUtil.saveObject(mPrefs, KEY_NOTIFICATION_HISTORY, history, HISTORY_TYPE);
    }

    public void requestBackup() {
        // Only marks the data as changed; the system decides when the backup actually runs.
        new BackupManager(this).dataChanged();
    }

    /** The cameras found by the photo screen, kept for its next start. */
    public List<Triplet<Integer, Optional<Camera>, Camera.CameraInfo>> getCameras() {
        return mCameras;
    }

    /** Tracks the activity stack, the last and the resumed activity, and the started count. */
    private class ActivityTracker implements ActivityLifecycleCallbacks {

        /**
         * The event strings are what subscribers of activityObservable match on. They are
         * published outside the monitor.
         */
        private void publish(Activity activity, String event) {
            mActivitySubject.onNext(new Pair<>(activity, event));
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Stack changes share the lock with getActivityStack.
            synchronized (GameOnApplication.this) {
                mActivityStack.add(activity);
            }
            publish(activity, "created");
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // The notification summarises what arrived while no activity was started.
            if (mStartedCount++ == 0) {
                // Post-increment, so the history is cleared only when the count goes from 0 to 1.
                setNotificationHistory(null);
            }
            publish(activity, "started");
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // mLastActivity is kept after pause and stop, unlike mResumedActivity, so onVersion
            // can start screens from it.
            mLastActivity = activity;
            mResumedActivity = activity;
            publish(activity, "resumed");
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Compared by identity, so a late pause of an older activity does not clear a newer
            // one that has already resumed.
            if (mResumedActivity == activity) mResumedActivity = null;
            publish(activity, "paused");
        }

        @Override
        public void onActivityStopped(Activity activity) {
            mStartedCount--;
            publish(activity, "stopped");
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            synchronized (GameOnApplication.this) {
                mActivityStack.remove(activity);
            }
            publish(activity, "destroyed");
        }
    }

    /**
     * After an uncaught exception, schedules StartActivity with the "crashed" extra and hands the
     * exception on to the handler that was there before.
     */
    private static class CrashHandler implements Thread.UncaughtExceptionHandler {
        private final Context mContext;
        private final Thread.UncaughtExceptionHandler mPrevious;

        static void install(Context context) {
            // When a CrashHandler is already installed, the new one continues from that handler's
            // predecessor. This keeps handlers from stacking, so a crash schedules one restart.
            Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            if (previous instanceof CrashHandler) {
                previous = ((CrashHandler) previous).mPrevious;
            }
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context, previous));
        }

        private CrashHandler(Context context, Thread.UncaughtExceptionHandler previous) {
            mContext = context;
            mPrevious = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            Log.exception(TAG, e);
            // NEW_TASK together with CLEAR_TASK makes StartActivity the only activity of a fresh
            // task.
            Intent intent = new Intent(mContext, StartActivity.class)
                    .putExtra("crashed", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // ONE_SHOT lets the pending intent fire once. The alarm below starts it one second
            // from now in wall-clock time.
            PendingIntent pending = PendingIntent.getActivity(mContext, 0, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            ((AlarmManager) mContext.getSystemService(ALARM_SERVICE))
                    .set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pending);
            // The alarm is set before the previous handler runs, since that handler may end the
            // process.
            if (mPrevious != null) {
                mPrevious.uncaughtException(thread, e);
            }
        }
    }
}
