/*
 * Shows one-time tutorials, either as tooltips anchored to a view or as full TutorialActivity
 * screens, and records which ones have been completed. The two public show methods return cold
 * Observables. On subscribe, a tutorial already in the completed set finishes at once. Otherwise
 * it waits out a cool-down measured from the last completion, then concatenates a "proper"
 * observable that displays it and completes when the tooltip is clicked or the activity is
 * destroyed. completeTutorial then updates the shared mTutorialSet (persisted to preferences) and
 * mLastTutorialTime, which gate every later tutorial.
 */
package com.valdedex.gameon.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;

import com.valdedex.gameon.Constants;
import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.R;
import com.valdedex.gameon.ui.activity.TutorialActivity;
import com.valdedex.gameon.ui.supertooltips.ToolTip;
import com.valdedex.gameon.ui.supertooltips.ToolTipRelativeLayout;
import com.valdedex.gameon.ui.supertooltips.ToolTipView;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Handles displaying tutorials, and tracking which ones have been shown
 */
public class Tutorials {

    /**
     * Each key both selects a layout through mLayoutHash and is the value stored in the persisted
     * completed set, so changing a key's string makes that tutorial show again for existing users.
     */
    public static final String TUT_UGC             = "ugc";
    public static final String TUT_HUDDLE_INVITE   = "huddle_invite";
    public static final String TUT_ADD_TEAMS       = "add_teams";
    public static final String TUT_HUDDLE_SETTINGS = "huddle_settings";
    public static final String TUT_INVITE_CONTACTS = "invite_contacts";

    public static final String TUT_PUBLIC_HUDDLE = "public_huddle";
    public static final String TUT_FILTER_PUBLIC = "filter public";
    public static final String TUT_SEND_STICKER  = "send_sticker";
    public static final String TUT_TAP_STICKER   = "tap_sticker";
    public static final String TUT_SHOP_ICON     = "shop_icon";
    public static final String TUT_SWIPE_HEADER  = "swipe_header";
    public static final String TUT_THE_FIVE_SCHEDULE  = "the_five_schedule";
    public static final String TUT_DELETE_HUDDLE      = "delete_huddle";

    public static final String TUT_DOWNTIME_NOTICE    = "downtime_notice";

    private static final String TAG = Tutorials.class.getSimpleName();

    /**
     * Cool-downs are in seconds and are passed as coolDownSecs. With 0 the delay is max(0, last -
     * now), which is 0 once the last completion is in the past.
     */
    public static final int IMMEDIATELY = 0;                            // no cool-down value
    public static final int DEFAULT_COOLDOWN = (Constants.DEBUG ? 5 : 90);
    public static final int FAST_COOLDOWN = (Constants.DEBUG ? 5 : 60);
    public static final int SLOW_COOLDOWN = (Constants.DEBUG ? 5 : 300);

    private final Context            mContext;
    /**
     * Keys of completed tutorials. loadTutorialSet replaces this instance with a mutable copy of
     * the stored set.
     */
    private       Set<String>        mTutorialSet        = Sets.newHashSet();
    private final SharedPreferences  mPrefs;
    private final SharedPreferences  mKeyboardPrefs;
    /**
     * Tutorial key to layout resource. Every key passed to the show methods must be registered
     * here in the constructor, because the looked-up Integer is unboxed into an int.
     */
    private final Map<String, Integer> mLayoutHash = Maps.newHashMap();

    /**
     * True from just before TutorialActivity is started by showTutorialActivityProper until a
     * TutorialActivity destroyed event arrives.
     */
    private boolean mLaunchedTutorialActivity;
    /**
     * Starts at 0 and is not read from preferences, so the first tutorial after construction waits
     * 0 ms: max(0, 0 - now + cooldown) is negative.
     */
    private long    mLastTutorialTime;   // when the last tutorial completed

    public Tutorials(Context context) {

        mLayoutHash.put(TUT_ADD_TEAMS, R.layout.tutorial_addteams);
        mLayoutHash.put(TUT_DELETE_HUDDLE, R.layout.tutorial_delete_huddles);
        mLayoutHash.put(TUT_FILTER_PUBLIC, R.layout.tutorial_filter_public);
        mLayoutHash.put(TUT_HUDDLE_INVITE, R.layout.tutorial_invite);
        mLayoutHash.put(TUT_HUDDLE_SETTINGS, R.layout.tutorial_huddle_settings);
        mLayoutHash.put(TUT_INVITE_CONTACTS, R.layout.tutorial_contacts);
        mLayoutHash.put(TUT_PUBLIC_HUDDLE, R.layout.tutorial_public_huddle);
        mLayoutHash.put(TUT_SEND_STICKER, R.layout.tutorial_send_sticker);
        mLayoutHash.put(TUT_TAP_STICKER, R.layout.tutorial_tap_sticker);
        mLayoutHash.put(TUT_SHOP_ICON, R.layout.tutorial_shop_icon);
        mLayoutHash.put(TUT_THE_FIVE_SCHEDULE, R.layout.tutorial_thefive);
        mLayoutHash.put(TUT_UGC, R.layout.tutorial_ugc);
        mLayoutHash.put(TUT_SWIPE_HEADER, R.layout.tutorial_swipe_header);
        mLayoutHash.put(TUT_DOWNTIME_NOTICE, R.layout.tutorial_downtime_notice);

        mContext = context;
        // Completed tutorials live in "gameon_prefs"; "kbd_prefs" is only touched by
        // resetTutorials.
        mPrefs = mContext.getSharedPreferences("gameon_prefs", Context.MODE_PRIVATE);
        mKeyboardPrefs = mContext.getSharedPreferences("kbd_prefs", Context.MODE_PRIVATE);

        // Must run before any show call so wasTutorialShown sees tutorials completed in earlier
        // runs.
        loadTutorialSet();

        removeDeprecatedPrefs();
    }

    public void resetTutorials() {
        mPrefs.edit().remove("tutorial_set").remove("last_tutorial").apply();
        mKeyboardPrefs.edit().remove("seen_tutorial").apply();
        mTutorialSet.clear();
        // Setting the time to now, rather than 0, makes the next tutorial wait its full cool-down
        // after a reset.
        mLastTutorialTime = System.currentTimeMillis();
    }

    /**
     * Lets callers tell whether a TutorialActivity currently on screen was launched by
     * showTutorialActivity.
     */
    public boolean didLaunchTutorialActivity() {
        return mLaunchedTutorialActivity;
    }

    /**
     * Drops keys that nothing in this class reads; remove is a no-op when a key is absent.
     */
    private void removeDeprecatedPrefs() {
        mPrefs.edit()
              .remove("tutorial_deployment")
              .remove("tutorials_played")
              .apply();
    }

    /**
     * Counts every key in the completed set, whether it was loaded from preferences or added this
     * session.
     */
    public int getTutorialsCompletedCount() {
        return mTutorialSet.size();
    }

    /**
     * The intro screens use startTutorialActivity directly, so they have no cool-down, are never
     * recorded and can be shown repeatedly.
     */
    public void showIntroPhoneHelp(Context context) {
        startTutorialActivity(context, R.layout.tutorial_intro_phone);
    }

    public void showIntroCodeHelp(Context context) {
        startTutorialActivity(context, R.layout.tutorial_intro_code);
    }

    public void showIntroUserHelp(Context context) {
        startTutorialActivity(context, R.layout.tutorial_intro_user);
    }

    public Observable<Long> showTutorial(final String tutorial, final long coolDownSecs, final ToolTipRelativeLayout tipview, final View view) {
        // A one-element array lets the lambdas assign and read the inner subscription, since
        // captured locals must be effectively final.
        Subscription[] safeSub = {null};
        Log.i(TAG, "---- showTutorial creating observable for tutorial '%s'", tutorial);
        return Observable.<Long>create(subscriber -> {
            if (subscriber.isUnsubscribed()) {
                return;
            }

            if (wasTutorialShown(tutorial)) {
                Log.i(TAG, ">>>> showTutorial '%s' already shown, queued, or is being displayed", tutorial);
                subscriber.onCompleted();
            }
            else {
                // Example: the last completion was 30 s ago and the cool-down is 90 s, so 90000 -
                // 30000 = 60000 ms. If more than the cool-down has passed, the negative result is
                // clamped to 0.
                final long millis = Math.max(0, mLastTutorialTime - System.currentTimeMillis() + (1000L * coolDownSecs));

                Log.i(TAG, ">>>> showTutorial '%s' waiting: %d secs to display", tutorial, (millis / 1000L));

                // The timer emits 0L on a new thread and is observed on the main thread.
                // concatWith subscribes to showTutorialProper only after the timer completes, so
                // the tooltip is built on the main thread.
                Observable<Long> proper = Observable.timer(millis, TimeUnit.MILLISECONDS)
                                                    .subscribeOn(Schedulers.newThread())
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .concatWith(showTutorialProper(tutorial, tipview, view));

                // Both the timer tick and the tooltip's 0L are forwarded. Completion comes only
                // from the tooltip click, and it completes the outer subscriber and then cancels
                // the inner chain, running showTutorialProper's unsubscribe action.
                safeSub[0] = proper.doOnNext(subscriber::onNext)
                                   .doOnCompleted(() -> {
                                       Log.i(TAG, ">>>> showTutorial '%s' completed", tutorial);
                                       subscriber.onCompleted();
                                       safeSub[0].unsubscribe();
                                   })
                                   .subscribe(DefaultObserver.empty());
            }
        }).doOnUnsubscribe(() -> {
            Log.i(TAG, ">>>> showTutorial '%s' unsubscribed", tutorial);
            // Null when the tutorial was already shown, because then no inner chain was started.
            // Unsubscribing during the cool-down cancels the pending timer.
            if (safeSub[0] != null) {
                safeSub[0].unsubscribe();
            }
        });
    }

    /**
     * Show tooltip on targeted view
     */
    private Observable<Long> showTutorialProper(final String tutorial, final ToolTipRelativeLayout tipview, final View view) {

        // Holds the shown tooltip view so the unsubscribe action can act on it.
        ToolTipView[] safeTTV = { null };

        return Observable.<Long>create(subscriber -> {
            if (subscriber.isUnsubscribed()) {
                return;
            }

            Log.i(TAG, ">>>> subscribed to showTutorialProper '%s'", tutorial);

            int layout = mLayoutHash.get(tutorial);

            final ToolTip tip = new ToolTip().withContentView(LayoutInflater.from(mContext).inflate(layout, null))
                                             .withColor(ContextCompat.getColor(mContext, R.color.gameon_green))
                                             .withShadow()
                                             .withAnimationType(ToolTip.AnimationType.FADE);

            // These two tutorials are shown without a pointer toward the target view.
            if (tutorial.equals(TUT_DELETE_HUDDLE) || tutorial.equals(TUT_THE_FIVE_SCHEDULE)) {
                tip.withoutPointer();
            }

            safeTTV[0] = tipview.showToolTipForView(tip, view);
            // The click is the only path that marks a tooltip tutorial complete and finishes this
            // observable.
            safeTTV[0].setOnToolTipViewClickedListener(v -> {
                Log.i(TAG, ">>>> tutorial '%s' clicked", tutorial);
                completeTutorial(tutorial);
                subscriber.onCompleted();
            });

            // Emitted as soon as the tooltip is attached, so callers learn it is on screen long
            // before it completes.
            subscriber.onNext(0L);

        }).doOnUnsubscribe(() -> {

            Log.i(TAG, ">>>> showTutorialProper '%s' doOnUnsubscribe", tutorial);

            // Null when unsubscription happened before the tooltip was created.
            if (safeTTV[0] != null) {
                Log.i(TAG, ">>>> dismissing tutorial '%s'", tutorial);
                safeTTV[0].performClick();
            }
        });
    }

    /**
     * Same as the four-argument form but with no extras for the activity.
     */
    public Observable<Long> showTutorialActivity(final Context context, final String tutorial, final long coolDownSecs) {
        return showTutorialActivity(context, tutorial, coolDownSecs, null);
    }

    /**
     * Uses the same skip and cool-down rules as showTutorial. Nothing is forwarded to onNext here,
     * so subscribers only see completion.
     */
    public Observable<Long> showTutorialActivity(final Context context, final String tutorial, final long coolDownSecs, final Bundle bundle) {
        Subscription[] safeSub = {null};
        Log.i(TAG, "---- creating showTutorialActivity observable: %s", tutorial);

        return Observable.<Long>create(subscriber -> {
            if (subscriber.isUnsubscribed()) {
                return;
            }

            if (wasTutorialShown(tutorial)) {
                Log.i(TAG, ">>>> tutorial '%s' already shown, queued, or is being displayed", tutorial);
                subscriber.onCompleted();
            }
            else {
                final long millis = Math.max(0, mLastTutorialTime - System.currentTimeMillis() + (1000L * coolDownSecs));

                Log.i(TAG, ">>>> tutorial '%s' waiting: %d secs to display", tutorial, (millis / 1000L));

                safeSub[0] = Observable.timer(millis, TimeUnit.MILLISECONDS)
                                       .subscribeOn(Schedulers.newThread())
                                       .observeOn(AndroidSchedulers.mainThread())
                                       .concatWith(showTutorialActivityProper(context, tutorial, bundle))
                                       .doOnCompleted(() -> {
                                           Log.i(TAG, ">>>> showTutorialActivity '%s' completed", tutorial);
                                           subscriber.onCompleted();
                                           safeSub[0].unsubscribe();
                                       })
                                       .subscribe(DefaultObserver.empty());
            }
        }).doOnUnsubscribe(() -> {
            Log.i(TAG, ">>>> showTutorialActivity '%s' unsubscribed", tutorial);
            if (safeSub[0] != null) {
                safeSub[0].unsubscribe();
            }
        });
    }

    private Observable<Long> showTutorialActivityProper(final Context context, final String tutorial, final Bundle bundle) {

        Subscription[] safeSub = {null};

        return Observable.<Long>create(subscriber -> {
            if (subscriber.isUnsubscribed()) {
                return;
            }

            // Same precondition as the tooltip path: the key must be registered in mLayoutHash.
            int layout = mLayoutHash.get(tutorial);
            Intent intent = new Intent(context, TutorialActivity.class);
            if (bundle != null) {
                intent.putExtras(bundle);
            }

            // Put after the bundle's extras, so it overrides any "layout" key the bundle carries.
            intent.putExtra("layout", layout);

            // Set before starting the activity so didLaunchTutorialActivity reports true while it
            // is up.
            mLaunchedTutorialActivity = true;
            context.startActivity(intent);

            // wait for our tutorial activity to finish
            safeSub[0] = GameOnApplication.getInstance()
                                          .activityObservable()
                                          .doOnNext(pair -> {
                                              // Listens to application-wide activity events where
                                              // first is the activity and second its lifecycle
                                              // state. Any TutorialActivity being destroyed
                                              // counts, including one opened by the intro help
                                              // methods.
                                              if (pair.first instanceof TutorialActivity
                                                      && ((String) pair.second).equals("destroyed")) {
                                                  mLaunchedTutorialActivity = false;
                                                  Log.i(TAG, "**** showTutorialActivityProper '%s' finished ****", tutorial);
                                                  completeTutorial(tutorial);
                                                  // Stops listening before completing, so later
                                                  // TutorialActivity events cannot complete this
                                                  // tutorial twice.
                                                  safeSub[0].unsubscribe();
                                                  subscriber.onCompleted();
                                              }
                                          })
                                          .subscribe(DefaultObserver.empty());

        }).doOnUnsubscribe(() -> {
            Log.i(TAG, ">>>> showTutorialActivityProper '%s' unsubscribed", tutorial);
            if (safeSub[0] != null) {
                safeSub[0].unsubscribe();
            }
        });

    }

    /**
     * Launches the screen without cool-down, the launch flag or recording completion.
     */
    private void startTutorialActivity(Context context, int layout) {
        Intent intent = new Intent(context, TutorialActivity.class);
        intent.putExtra("layout", layout);
        context.startActivity(intent);
    }

    private void loadTutorialSet() {
        // SharedPreferences must not have its returned set modified, so it is copied into a new
        // HashSet. The current empty set is the default when nothing is stored.
        mTutorialSet = Sets.newHashSet(mPrefs.getStringSet("tutorial_set", mTutorialSet));
    }

    private void saveTutorialSet() {
        // apply() writes asynchronously, and the in-memory set stays authoritative for this
        // session.
        mPrefs.edit().putStringSet("tutorial_set", mTutorialSet).apply();
    }

    /***
     * Check if the tutorial was shown before
     *
     * @param tutorial
     *
     * @return Returns <b>true</b> if the tutorial was shown
     */
    private boolean wasTutorialShown(String tutorial) {
        return mTutorialSet.contains(tutorial);
    }

    /**
     * Sets the tutorial as shown in the preferences, so it won't be
     * displayed again
     *
     * @param tutorial
     */
    private void completeTutorial(String tutorial) {
        Preconditions.checkNotNull(tutorial, "tutorial == null");

        // This timestamp is what the cool-down of the next tutorial is measured from.
        mLastTutorialTime = System.currentTimeMillis();
        Log.i(TAG, "Set mLastTutorialTime: %d", mLastTutorialTime);

        // Adding a key that is already present leaves the set unchanged but still refreshes the
        // timestamp and rewrites preferences.
        mTutorialSet.add(tutorial);
        saveTutorialSet();
    }

}
