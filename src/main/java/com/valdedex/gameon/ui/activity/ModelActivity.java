/*
 * Publishes every lifecycle callback of an activity as an ActivityEvent into a BehaviorSubject,
 * and bindToLifecycle turns that subject into a transformer that ends a stream at the matching
 * closing event. The subscribe helpers take a stream from the application's controllers, bind it,
 * move it to the main thread and pass each item to a hook that subclasses override. The event at
 * which such a stream ends depends on the lifecycle callback the helper is called from. It also
 * shows a lazily built spinner, runs a callback on touches outside chosen views, steers the user
 * to keyboard settings or the keyboard picker, and sends media to a named app or through a
 * chooser.
 */
package com.valdedex.gameon.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.R;
import com.valdedex.gameon.controller.AccountController;
import com.valdedex.gameon.model.Game;
import com.valdedex.gameon.model.GameEvent;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.HuddleOperation;
import com.valdedex.gameon.model.HuddlePreferences;
import com.valdedex.gameon.model.Order;
import com.valdedex.gameon.model.StickerPack;
import com.valdedex.gameon.model.Topic;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.ui.ModelInterface;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.Tutorials;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.trello.rxlifecycle.ActivityEvent;
import com.trello.rxlifecycle.RxLifecycle;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.subjects.BehaviorSubject;

import static com.valdedex.gameon.util.Lytics.ATTR_SOURCE;
import static com.valdedex.gameon.util.Lytics.EVENT_ENABLE_EMOJI_KEYBOARD;
import static com.valdedex.gameon.util.Lytics.tagEvent;

/**
 * Base activity that publishes its lifecycle to RxLifecycle and exposes subscribe helpers; each
 * helper delivers on the main thread to an empty ModelInterface hook that subclasses override.
 * While resumed it sends the user to sign in again when the application reports an invalid token
 * or user.
 */
public class ModelActivity extends AppCompatActivity implements ModelInterface {

    private static final String TAG = ModelActivity.class.getSimpleName();

    /**
     * A BehaviorSubject keeps the latest event, so a binding made mid-lifecycle knows at once
     * which closing event to wait for.
     */
    private final BehaviorSubject<ActivityEvent> lifecycleSubject = BehaviorSubject.create();

    protected GameOnApplication mApp;
    protected AccountController mAccount;
    protected SharedPreferences mPrefs;
    protected Tutorials mTutorials;
    protected Handler mHandler;
    /** Height of the system status bar in px. */
    protected int mStatusBarHeight;

    /** Full-screen progress spinner, added to the content view on first show. */
    private ProgressBar mSpinner;
    /** Track if we are fully resumed. */
    private boolean mIsResumed;

    /** Run on a touch outside mKeyboardViews, until cleared. */
    private Action0 mKeyboardCollapse;
    private View[] mKeyboardViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opening events are emitted after super, and closing events are emitted before super.
        // Bound streams are therefore live only while the activity is in that state.
        lifecycleSubject.onNext(ActivityEvent.CREATE);

        mHandler = new Handler();
        // Every screen shares the application's controllers and tutorials through these fields,
        // which are ready once onCreate returns.
        mApp = GameOnApplication.getInstanceAndInit();
        mAccount = mApp.account();
        mTutorials = mApp.getTutorials();
        mPrefs = getSharedPreferences("gameon_prefs", Context.MODE_PRIVATE);

        // Looks up the platform's status bar dimension by name. If the lookup fails it returns 0
        // and the height stays 0.
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        mStatusBarHeight = id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleSubject.onNext(ActivityEvent.START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsResumed = true;
        // Because RESUME is the latest event, the session-error stream subscribed just below is
        // bound to end at PAUSE.
        lifecycleSubject.onNext(ActivityEvent.RESUME);

        // Bound from RESUME to PAUSE, so only the activity in front reacts.
        Observable.merge(mApp.authTokenErrorObs(), mApp.userErrorObs())
                .compose(this.<Boolean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(error -> error)
                .doOnNext(this::onSessionError)
                .subscribe(DefaultObserver.<Boolean>empty());
    }

    @Override
    protected void onPause() {
        mIsResumed = false;
        // Emitting PAUSE here ends every stream bound during resume, including the session-error
        // watch, before the platform pauses the activity.
        lifecycleSubject.onNext(ActivityEvent.PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycleSubject.onNext(ActivityEvent.STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycleSubject.onNext(ActivityEvent.DESTROY);
        super.onDestroy();
    }

    /**
     * The server no longer takes the saved token or user: a user who had signed in signs in
     * again, once, and this screen closes. The registration screen itself stays.
     */
    final void onSessionError(Boolean error) {
        // Skips when the activity is already finishing, which keeps the sign-in from repeating. It
        // also skips when no token was ever stored, meaning the user never signed in, and when the
        // activity is the registration screen.
        if (isFinishing() || !mAccount.hasAuthToken() || this instanceof RegisterActivity) {
            return;
        }
        Log.i(TAG, "session error in %s, sign in again", getClass().getSimpleName());
        Launch.registerActivity(this, "Session", false);
        // After finish, isFinishing is true, so further errors that reach this activity are
        // ignored.
        finish();
    }

    /**
     * True only between onResume and onPause.
     */
    public boolean hasResumed() {
        return mIsResumed;
    }

    /**
     * Binds the given source to the lifecycle of this activity: it ends at the event that matches
     * the last emitted one, for example CREATE to DESTROY or RESUME to PAUSE.
     */
    public final <T> Observable.Transformer<T, T> bindToLifecycle() {
        // RxLifecycle pairs CREATE with DESTROY, START with STOP and RESUME with PAUSE, according
        // to the event the subject held when the subscription was made.
        return RxLifecycle.bindActivity(lifecycleSubject);
    }

    public void showSpinner() {
        // The spinner is built on first show and added to the window's content frame, centred. It
        // stays attached from then on and is only hidden or shown. It needs the content view to
        // exist.
        if (mSpinner == null) {
            mSpinner = new ProgressBar(this);
            mSpinner.setIndeterminate(true);
            ((ViewGroup) findViewById(android.R.id.content)).addView(mSpinner,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        // Brings the spinner in front of views added to the content after it was first attached.
        mSpinner.bringToFront();
        mSpinner.setVisibility(View.VISIBLE);
    }

    public void hideSpinner() {
        // Does nothing before the first showSpinner, because no spinner exists yet.
        if (mSpinner != null) {
            mSpinner.setVisibility(View.GONE);
        }
    }

    // Screen transitions, called right after startActivity or finish.

    /** The next screen comes in from the right. */
    public void animateActivityLeft() {
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    /** Back: the screen leaves to the right. */
    public void animateActivityRight() {
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    public void animateActivityUp() {
        // 0 means no animation, so only the incoming screen moves, rising from the bottom.
        overridePendingTransition(R.anim.activity_enter_bottom, 0);
    }

    public void animateActivityDown() {
        // The leaving screen slides down and the one beneath does not animate.
        overridePendingTransition(0, R.anim.activity_exit_bottom);
    }

    public void animateActivityFadeIn() {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    // Keyboard

    /**
     * The callback runs when a touch starts outside all of the given views, for example to end
     * editing and close the keyboard.
     */
    public void setKeyboardCollapse(Action0 callback, View... views) {
        mKeyboardCollapse = callback;
        // The array is kept as given. A call with no views leaves an empty array, and then every
        // touch counts as outside.
        mKeyboardViews = views;
    }

    public void clearKeyboardCollapse() {
        mKeyboardCollapse = null;
        mKeyboardViews = null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Reacts only to ACTION_DOWN, so a single gesture fires the callback at most once. The
        // event is still passed on, and the touched view receives it after the callback.
        if (mKeyboardCollapse != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && !touchesAny(mKeyboardViews, ev)) {
            mKeyboardCollapse.call();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Compares the raw screen coordinates of the touch with each view's on-screen box. The box is
     * half-open: a view at (100, 200) that is 50 by 40 covers x from 100 up to but not including
     * 150, and y from 200 up to but not including 240. A view that is not laid out has zero size
     * and never matches.
     */
    private static boolean touchesAny(View[] views, MotionEvent ev) {
        int[] loc = new int[2];
        for (View view : views) {
            view.getLocationOnScreen(loc);
            if (ev.getRawX() >= loc[0] && ev.getRawX() < loc[0] + view.getWidth()
                    && ev.getRawY() >= loc[1] && ev.getRawY() < loc[1] + view.getHeight()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the input method settings while the app's keyboard is not enabled, and the keyboard
     * picker once it is.
     */
    public void enableKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Checks whether the app's keyboard id is among the enabled input methods. If it is, the
        // user only needs to pick it.
        for (InputMethodInfo ime : imm.getEnabledInputMethodList()) {
            if (ime.getId().equals(mApp.getKeyboardId())) {
                selectGameOnKeyboard(getClass().getSimpleName());
                return;
            }
        }
        tagEvent(EVENT_ENABLE_EMOJI_KEYBOARD, ATTR_SOURCE, getClass().getSimpleName());
        // Not enabled yet, so the event is recorded with this screen's name and the system input
        // settings are opened.
        startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
    }

    public void selectGameOnKeyboard(String callingActivity) {
        Log.i(TAG, "select keyboard from %s", callingActivity);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Opens the system dialog in which the user picks the active keyboard. callingActivity is
        // used only in the log line.
        imm.showInputMethodPicker();
    }

    // Sharing

    /** Shares the huddle's link with the name as headline. */
    public void shareHuddle(Huddle huddle) {
        Preconditions.checkNotNull(huddle, "huddle == null");
        // The shared link is the gameon scheme followed by the huddle id, and the huddle name is
        // the headline.
        Launch.shareUrl(this, huddle.getName(), "gameon://huddles/" + huddle.getId(), R.string.share_to);
    }

    protected void shareFacebookImage(Uri uri, String text) {
        shareTo("com.facebook.katana", uri, "image/*", text);
    }

    protected void shareTwitterImage(Uri uri, String text) {
        shareTo("com.twitter.android", uri, "image/*", text);
    }

    protected void shareInstagram(Uri uri, String text) {
        shareTo("com.instagram.android", uri, "image/*", text);
    }

    /** Sends the image by the default messaging app. */
    protected void shareTextImage(Uri uri, String text) {
        // getDefaultSmsPackage can return null when no default messaging app is set, and in that
        // case shareTo falls back to the chooser.
        shareTo(Telephony.Sms.getDefaultSmsPackage(this), uri, "image/*", text);
    }

    protected void shareMore(Uri uri, String mimeType, String text) {
        shareTo(null, uri, mimeType, text);
    }

    /** Sends the media to the given app, or through a chooser when it is null or not installed. */
    private void shareTo(String pkg, Uri uri, String mimeType, String text) {
        // The read grant lets the receiving app open a content URI in EXTRA_STREAM.
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType(mimeType)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_TEXT, text)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (pkg != null) {
            try {
                // Sends a copy with the package set, so the chooser fallback below still uses the
                // intent without a package.
                startActivity(new Intent(intent).setPackage(pkg));
                return;
            } catch (ActivityNotFoundException e) {
                // The named app is missing, so control falls through to the chooser.
                Log.i(TAG, "%s not installed", pkg);
            }
        }
        startActivity(Intent.createChooser(intent, getText(R.string.share_to)));
    }

    // Subscribe helpers

    protected void subscribeLogin() {
        // Like each helper below, it binds at the moment it is called. Called from onCreate, it
        // runs until DESTROY. Called from onResume, it ends at PAUSE. Calling it twice makes two
        // subscriptions and the hook fires twice.
        mApp.account().loginObs()
                .compose(this.<Boolean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(v -> onLogin())
                .subscribe(DefaultObserver.<Boolean>empty());
    }

    protected void subscribeLogout() {
        mApp.account().logoutObs()
                .compose(this.<Boolean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(v -> onLogout())
                .subscribe(DefaultObserver.<Boolean>empty());
    }

    protected void subscribeConnectionChange() {
        mApp.connectionChangeObs()
                .compose(this.<Boolean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onConnectionChange)
                .subscribe(DefaultObserver.<Boolean>empty());
    }

    protected void subscribeMetro() {
        mApp.sports().getGamesChannelObs()
                .compose(this.<List<Game>>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onMetroNext)
                .subscribe(DefaultObserver.<List<Game>>empty());
    }

    protected void subscribeUserHuddlesOperations() {
        mApp.huddles().userHuddlesOperationsObs()
                .compose(this.<HuddleOperation>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onUserHuddlesOperation)
                .subscribe(DefaultObserver.<HuddleOperation>empty());
    }

    protected void subscribeHuddle(String huddleId) {
        // Fails fast with a NullPointerException before anything is subscribed.
        Preconditions.checkNotNull(huddleId, "huddleId == null");

        mApp.huddles().getHuddleObs(huddleId)
                .compose(this.<Huddle>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onHuddleUpdated)
                .subscribe(DefaultObserver.<Huddle>empty());
    }

    protected void subscribeHuddleFollows(String huddleId) {
        Preconditions.checkNotNull(huddleId, "huddleId == null");

        mApp.huddles().getHuddleFollowsObs(huddleId)
                .compose(this.<List<Topic>>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(topics -> {
                    // A null list is not cached, but it is still passed on.
                    if (topics != null) {
                        mApp.huddles().setHuddleFollows(huddleId, topics);
                    }
                    onHuddleFollows(topics);
                })
                .subscribe(DefaultObserver.<List<Topic>>empty());
    }

    protected void subscribeHuddleAdmins(String huddleId) {
        Preconditions.checkNotNull(huddleId, "huddleId == null");

        mApp.huddles().getHuddleAdminsObs(huddleId)
                .compose(this.<List<User>>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(admins -> {
                    if (admins != null) {
                        // Stores a non-null admin list before the hook runs, so the hook sees it
                        // already stored. A null list skips the store but still reaches
                        // onHuddleAdmins.
                        mApp.huddles().setHuddleAdmins(huddleId, admins);
                    }
                    onHuddleAdmins(admins);
                })
                .subscribe(DefaultObserver.<List<User>>empty());
    }

    protected void subscribeGamePbp(String gameId, Order order, Integer limit) {
        Preconditions.checkNotNull(gameId, "gameId == null");

        // order and limit are passed to the controller as they are, and either may be null.
        mApp.sports().getGamePbpObs(gameId, order, limit)
                .compose(this.<List<GameEvent>>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onGamePbp)
                .subscribe(DefaultObserver.<List<GameEvent>>empty());
    }

    /** Follows the live channel of each game. */
    protected void subscribeLiveGame(List<Game> games) {
        // Makes one separately bound subscription per game, so events from all of them arrive at
        // one hook. An empty list subscribes nothing, and a null list throws.
        for (Game game : games) {
            mApp.sports().subscribeGameLiveChannel(game.getId())
                    .compose(this.<GameEvent>bindToLifecycle())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(this::onGameEventUpdate)
                    .subscribe(DefaultObserver.<GameEvent>empty());
        }
    }

    /*
    ============================================================================================
     Media preview callbacks and ModelInterface events - to be overridden by subclass
    ============================================================================================
     */

    /** A media preview sent its media; type tells what was sent. */
    public void onSent(String type) {

    }

    /** A media preview was closed without sending. */
    public void onCancel() {

    }

    /**
     * Receives each value from the application's connection-change stream, on the main thread.
     */
    @Override
    public void onConnectionChange(boolean connected) {

    }

    @Override
    public void onLogin() {

    }

    @Override
    public void onLogout() {

    }

    /**
     * Called once for each event from every live game that subscribeLiveGame followed.
     */
    @Override
    public void onGameEventUpdate(GameEvent event) {

    }

    @Override
    public void onUserHuddlesOperation(HuddleOperation op) {

    }

    @Override
    public void onHuddleMembers(List<User> members) {

    }

    @Override
    public void onHuddleUpdated(Huddle huddle) {

    }

    @Override
    public void onPackStateChanged(StickerPack pack) {

    }

    /**
     * May receive null when the follows stream emits null, which is not cached.
     */
    @Override
    public void onHuddleFollows(List<Topic> subscribed) {

    }

    @Override
    public void onPackUpdates(Optional<StickerPack> updatedPack) {

    }

    @Override
    public void onHuddleAdmins(List<User> admins) {

    }

    @Override
    public void onMyHuddlesUpdated(List<Huddle> result) {

    }

    @Override
    public void onEnter() {

    }

    @Override
    public void onLeave() {

    }

    @Override
    public void onHuddlePreferences(HuddlePreferences preferences) {

    }

    /**
     * Receives each game list from the games channel, once subscribeMetro has been called.
     */
    @Override
    public void onMetroNext(List<Game> games) {

    }

    /**
     * Receives each play-by-play list that subscribeGamePbp requested, in the order and limit
     * given there.
     */
    @Override
    public void onGamePbp(List<GameEvent> pbp) {

    }
}
