/*
 * Decides which screen to open at launch. onCreate records a manual launch event. onResume either
 * shows a crash notice or goes straight to selectActivity. selectActivity initialises the
 * application on a background thread and, only when an auth token exists, checks whether the token
 * is valid. It then routes to landing, registration or onboarding on the main thread and closes
 * itself. Every exit from this activity goes through the overridden finish so the same transition
 * animation plays.
 */
package com.valdedex.gameon.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.R;
import com.valdedex.gameon.controller.AccountController;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.Lytics;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class StartActivity extends Activity {
    static private final String TAG = StartActivity.class.getSimpleName();

    private GameOnApplication mApp = GameOnApplication.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // A null last activity is taken as a fresh manual launch rather than a return from another
        // screen, so only that case is tagged.
        if (mApp.getLastActivity() == null) {
            Lytics.tagEvent("App Launch", "Source", "Manual");
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag comes from the launching intent. When it is set, the dialog's button starts
        // routing, so the user must dismiss the notice before leaving this screen.
        boolean crashed = getIntent().getBooleanExtra("crashed", false);
        if (crashed) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_crashed_title)
                    .setMessage(R.string.app_crashed_body)
                    .setNegativeButton(R.string.okay, (DialogInterface dialog, int which) -> selectActivity())
                    .show();
        } else {
            selectActivity();
        }

    }

    private void selectActivity() {
        Observable
                .create((Subscriber<? super Void> subscriber) -> {
                    GameOnApplication.getInstanceAndInit();
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                })
                .doOnNext(o -> Log.d(TAG, "selectActivity() -- after init -- hasAuthToken: " + mApp.account().hasAuthToken()))
                .filter(o -> mApp.account().hasAuthToken())
                .doOnNext(o -> Log.d(TAG, "checking AuthToken Valid"))
                .concatMap(o -> mApp.account().fetchAuthTokenValid())
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(() -> {
                    AccountController account = mApp.account();
                    Log.i(TAG, "selectActivity account: %s", account);

                    boolean hasAuth = false;
                    boolean hasAlias = false;
                    if (account != null) {
                        Log.d(TAG, "hasAuth: " + account.hasAuthToken() + ", authTokenValid: " + account.isAuthTokenValid());
                        hasAuth = account.hasAuthToken();
                        hasAlias = account.hasAlias();
                    }
                    Log.i(TAG, "hasAuth: %s", hasAuth);
                    Log.i(TAG, "hasAlias: %s", hasAlias);

                    // Routing depends on hasAuthToken and hasAlias. Token validity only appears in
                    // the log above. With a token and an alias the user goes to landing; with a
                    // token but no alias, to registration; with no token, to landing only if
                    // didGetStarted, otherwise to onboarding.
                    if (hasAuth && hasAlias) {
                        account.login();
                        Launch.landingActivity(this);
                    } else if (hasAuth) {
                        Launch.registerActivity(this, "Continue", true);
                    } else if (mApp.didGetStarted()) {
                        Launch.landingActivity(this);
                    } else {
                        Launch.onboardActivity(this);
                    }

                    finish();
                })
                .subscribe(DefaultObserver.empty());
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

}
