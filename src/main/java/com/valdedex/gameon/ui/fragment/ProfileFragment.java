/*
 * Renders the profile screen: inflates the layout, caches its views, shows the signed-in user's
 * avatar and alias or a not-logged-in avatar, and wires each button to launch another activity.
 * onCreateView binds the avatar once and restores the scroll position. onResume binds the version
 * text and buttons and subscribes to the account's user stream so each user update rebinds the
 * avatar; onPause drops that subscription and saves the scroll offsets into static fields. The
 * version text opens developer dialogs: a tap offers sign-out, and a long press starts a chain
 * that may clear the alias and then offers to clear the auth token.
 */
package com.valdedex.gameon.ui.fragment;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import com.valdedex.gameon.Constants;
import com.valdedex.gameon.R;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.ui.widget.AvatarItem;
import com.valdedex.gameon.ui.widget.GameOnHeader;
import com.valdedex.gameon.ui.widget.TextView;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.RXUtil;
import com.valdedex.gameon.util.Utils;
import com.google.common.base.Optional;

import org.apache.commons.lang3.StringUtils;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.Subscriptions;

public class ProfileFragment extends ModelFragment {
    final static private String TAG = ProfileFragment.class.getSimpleName();
    /**
     * Holds the user-stream subscription between onResume and onPause; starting as an empty
     * subscription means unsubscribing is harmless before the first real one exists.
     */
    private Subscription mUserSub = Subscriptions.empty();
    /**
     * Assigned only in bindAvatar while logged in, so it stays null until a logged-in bind
     * happens.
     */
    private Optional<User> mUser; // current user

    private View mSettingsButton, mShareButton, mTermsButton, mContactButton, mShopButton, mKeyboardButton;
    private View mSigninButton, mEditProfileButton, mRoot;
    private AvatarItem mAvatarItem;
    private TextView mAliasView, mVersionView;
    private ScrollView mScrollView;
    private GameOnHeader mHeader;

    /**
     * Static, so the offsets saved in onPause outlive this instance and are restored by the next
     * ProfileFragment created.
     */
    private static int scrollX = 0, scrollY = -1; //initialize position index values

    public ProfileFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_profile, container, false);
        mRoot = v;
        mHeader = (GameOnHeader) v.findViewById(R.id.header);
        mAvatarItem = (AvatarItem) v.findViewById(R.id.avataritem);
        mAliasView = (TextView) v.findViewById(R.id.profile_alias);
        mVersionView = (TextView) v.findViewById(R.id.version);
        mSigninButton = v.findViewById(R.id.signin_button);
        mEditProfileButton = v.findViewById(R.id.profile_edit);
        mShopButton = v.findViewById(R.id.shopbutton);
        mKeyboardButton = v.findViewById(R.id.keyboardbutton);
        mSettingsButton = v.findViewById(R.id.settingsbutton);
        mShareButton = v.findViewById(R.id.sharebutton);
        mTermsButton = v.findViewById(R.id.termsbutton);
        mContactButton = v.findViewById(R.id.contactbutton);
        mScrollView = (ScrollView) v.findViewById(R.id.scrollview);

        bindAvatar();
        // Scrolling is posted so it runs after the layout pass; before measurement the scroll view
        // has no content height to scroll into.
        mScrollView.post(new Runnable() {
            public void run() {
                mScrollView.scrollTo(scrollX, scrollY);
            }
        });
        // After launching registration with the source "Profile", the hosting activity is
        // finished, so this screen is not left behind it on the back stack.
        RXUtil.onClick(mSigninButton, v0 -> {
            Launch.registerActivity(getActivity(), "Profile", false);
            mModelActivity.finish();
        });
        //back button
        mHeader.showButton(GameOnHeader.Position.BACK, GameOnHeader.Type.CLOSE_DARK)
                .setClearBackground()
                .setListener((header, position) -> {
                    // Only the back position closes the activity; taps on other header positions
                    // are ignored.
                    if (position == GameOnHeader.Position.BACK) {
                        getActivity().finish();
                    }
                });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so button visibility follows the login state after returning from
        // sign-in or registration.
        bind();
        //avatar observer
        mUserSub = mAccount.userObservable().compose(bindToLifecycle()).observeOn(AndroidSchedulers.mainThread())
                .doOnNext(u -> {
                    bindAvatar(); //every time the user in the app updates, bind avatar
                }).subscribe(DefaultObserver.empty());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops avatar updates while paused; onResume creates a fresh subscription each time.
        mUserSub.unsubscribe();
        scrollX = mScrollView.getScrollX();
        scrollY = mScrollView.getScrollY();
    }

    private void bind() {
        bindVersion();
        bindOther();
    }

    private void bindAvatar() {
       // Relies on getUser returning a present user whenever isLogin is true, since get throws on
       // an absent Optional.
       if(mAccount.isLogin()) {
           mUser = mAccount.getUser();
           mAvatarItem.bind(mUser.get().getAvatarURL(), null, null);
           mAliasView.setText(mUser.get().getAlias());
           // Alias, avatar and edit button all open profile editing; the listeners are
           // re-registered on every call.
           RXUtil.onClick(mAliasView, v -> Launch.profileEditActivity(mModelActivity));
           RXUtil.onClick(mAvatarItem, v -> Launch.profileEditActivity(mModelActivity));
           RXUtil.onClick(mEditProfileButton, v -> Launch.profileEditActivity(mModelActivity));
       } else {
           // Logged out, only the avatar changes here; bindOther hides the alias and edit button.
           mAvatarItem.setNotLoggedIn();
       }
    }

    private void bindOther() {
        // Login state is read once for all three views: logged out gives edit and alias GONE and
        // sign-in VISIBLE, logged in the reverse.
        boolean loggedin = mAccount.isLogin();
        mEditProfileButton.setVisibility(loggedin ? View.VISIBLE : View.GONE);
        mAliasView.setVisibility(loggedin ? View.VISIBLE : View.GONE);
        mSigninButton.setVisibility(!loggedin ? View.VISIBLE : View.GONE);
        // Settings, keyboard and terms slide in with animateActivityLeft after launching; share
        // fades in, while shop and contact use no extra animation.
        RXUtil.onClick(mSettingsButton, v -> {
            Launch.settingsActivity(mModelActivity);
            mModelActivity.animateActivityLeft();
        });
        RXUtil.onClick(mKeyboardButton, v -> {
            Launch.enableKeyboardActivity(mModelActivity);
            mModelActivity.animateActivityLeft();
        });
        RXUtil.onClick(mShopButton, v -> {
            Launch.shopActivity(mModelActivity, "Profile");
        });
        RXUtil.onClick(mKeyboardButton, v -> {
            Launch.enableKeyboardActivity(mModelActivity);
            mModelActivity.animateActivityLeft();
        });
        RXUtil.onClick(mShareButton, v -> {
            Launch.shareActivity(mModelActivity);
            mModelActivity.animateActivityFadeIn();
        });
        RXUtil.onClick(mTermsButton, v -> {
            // The terms page is a bundled asset loaded by a file URI, titled with the
            // terms_of_service string.
            Launch.profileWebActivity(mModelActivity, Uri.parse("file:///android_asset/terms.html"),
                    getString(R.string.terms_of_service));
            mModelActivity.animateActivityLeft();
        });
        RXUtil.onClick(mContactButton, v -> {
            Launch.contactUs(mModelActivity);
        });
        // Outside production builds the view with id sportsradar becomes the trigger for the crash
        // dialog.
        if (!Constants.PRODUCTION)
            RXUtil.onClick(mRoot.findViewById(R.id.sportsradar), v -> {
                showCrashDialog();
            });
    }

    private void bindVersion() {
        // The version resource is formatted with two fixed arguments, then Beta takes precedence
        // over Dev so at most one suffix is added; for example BETA true and RELEASE false yields
        // the base text followed by " Beta Release".
        String version = getResources().getString(R.string.version, "4.0.4", 100402);
        if (Constants.BETA)
            version += " Beta";
        else if (Constants.DEV)
            version += " Dev";
        if (!Constants.RELEASE)
            version += " " + StringUtils.capitalize("release");

        mVersionView.setText(version);
        // Returning true consumes the long press so it is not also handled as a click, which would
        // open the sign-out dialog too.
        mVersionView.setOnLongClickListener(v -> {
                   showClearAliasDialog();
                    return true;
        });

        RXUtil.onClick(mVersionView, v -> {
            showLogoutDialog();
        });
    }

    private void showCrashDialog() {
        // Reachable only from the non-production trigger in bindOther; NO just dismisses.
        new AlertDialog.Builder(mModelActivity)
                .setTitle("Crash?")
                .setMessage("Don't do this at home folks. Only in Beta build.")
                .setPositiveButton("YES", (dialog, which) -> {
                    Utils.crash();
                })
                .setNegativeButton("NO", (dialog, which) -> {
                })
                .show();
    }

    private void showClearAliasDialog() {
        new AlertDialog.Builder(mModelActivity)
                .setTitle("Clear User Alias?")
                .setMessage("Clearing it will require you to enter a new pic and alias during registration.")
                .setPositiveButton("YES", (dialog, which) -> {
                    // Sends an empty alias with the other two profile arguments absent; the toast
                    // reports completion or error on the main thread while the fragment is alive.
                    mAccount.putProfile(Optional.of(""), Optional.absent(), Optional.absent())
                            .compose(bindToLifecycle())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnCompleted(() -> {
                                Toast.makeText(mModelActivity, "Cleared alias", Toast.LENGTH_SHORT).show();
                            }).doOnError(e -> {
                                Toast.makeText(mModelActivity, "Clear alias failed", Toast.LENGTH_SHORT).show();
                            }).subscribe(DefaultObserver.empty());
                    // The auth-token dialog opens at once without waiting for the request, so both
                    // YES and NO lead into it.
                    showClearAuthTokenDialog();
                })
                .setNegativeButton("NO", (dialog, which) -> {
                    showClearAuthTokenDialog();
                })
                .show();
    }

    private void showClearAuthTokenDialog() {
        new AlertDialog.Builder(mModelActivity)
                .setTitle("Clear Authtoken?")
                .setMessage("A top secret developer mode. If you choose YES then you will need to" +
                        "re-register your phone number.")
                .setPositiveButton("YES", (dialog, which) -> {
                    // The toast confirms right after the call, with no result checked.
                    mApp.clearAuthToken();
                    Toast.makeText(mModelActivity, "Cleared auth token", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("NO", (dialog, which) -> {
                })
                .show();
    }

    private void showClearSpiceCacheDialog() {
        new AlertDialog.Builder(mModelActivity)
                .setTitle("Clear Network Cache?")
                .setPositiveButton("YES", (dialog, which) -> {
                    // YES clears the cache before the toast; either answer then continues to the
                    // shop reset dialog.
                    mApp.getSpiceManager().removeAllDataFromCache();
                    Toast.makeText(mModelActivity, "Cleared network cache", Toast.LENGTH_SHORT).show();
                    mApp.shop().showResetShopDialog(mModelActivity);
                })
                .setNegativeButton("NO", (dialog, which) -> {
                    mApp.shop().showResetShopDialog(mModelActivity);
                })
                .show();
    }

    private void showExtLoggingDialog() {
        new AlertDialog.Builder(mModelActivity)
                .setTitle("Extend Crashlytics Logging?")
                .setMessage("This secret developer mode lets you turn on/off extended logging with" +
                        " Crashlytics. Turning it on may reduce app responsiveness slightly.")
                .setPositiveButton("ON", (dialog, which) -> {
                    mApp.setExtLogging(true);
                    // The message reads isExtLogging back after setting it, so it shows the stored
                    // state rather than just echoing the button pressed.
                    Toast.makeText(mModelActivity, String.format("Extended logging %s",
                            mApp.isExtLogging() ? "ON" : "OFF"), Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("OFF", (dialog, which) -> {
                    mApp.setExtLogging(false);
                    Toast.makeText(mModelActivity, String.format("Extended logging %s",
                            mApp.isExtLogging() ? "ON" : "OFF"), Toast.LENGTH_SHORT).show();
                })
                .show();
    }

    private void showLogoutDialog() {
        new AlertDialog.Builder(mModelActivity)
                .setTitle("Sign out?")
                .setMessage("The app will then exit.")
                .setPositiveButton("YES", (dialog, which) -> {
                    // Logs out with the current context and then finishes the hosting activity,
                    // matching the dialog's promise that the app exits.
                    mApp.account().logout(getContext());
                    getActivity().finish();
                })
                .setNegativeButton("NO", (dialog, which) -> {
                })
                .show();
    }
}
