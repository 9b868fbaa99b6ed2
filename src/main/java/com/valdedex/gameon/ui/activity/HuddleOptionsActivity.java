/*
 * Options sheet for the huddle passed under the "huddle" extra. At creation it reads the cached
 * admins from the huddle store. If that list is empty, mFetchAdmins disables the add and remove
 * buttons, and onResume requests the admins; onHuddleAdmins stores the result, clears the flag and
 * rebuilds the buttons. Other controls close the sheet, launch registration, share the huddle,
 * join it, or open a leave/delete dialog. Joining runs on the io scheduler, updates the stored
 * huddle, shows a toast and finishes.
 */
package com.valdedex.gameon.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.ui.widget.Button;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.Dialogs;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.RXUtil;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class HuddleOptionsActivity extends ModelActivity {
    private static final String TAG = HuddleOptionsActivity.class.getSimpleName();

    private Huddle mHuddle;
    private View mCloseButton;
    private View mAddButton;
    private View mRemoveButton;
    private View mSignInButton;
    private View mShareButton;
    private List<User> mHuddleAdmins;
    private boolean mFetchAdmins;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        if (extras == null) {
            finish();
        } else {
            mHuddle = extras.getParcelable("huddle");

            if (mHuddle == null) {
                finish();
            } else {
                Log.i(TAG, "mHuddle: " + mHuddle.getId());
                mHuddleAdmins = mApp.huddles().getHuddleAdmins(mHuddle.getId());
                // An empty cached list is treated as not yet loaded, so the add and remove buttons
                // stay disabled until onHuddleAdmins clears this flag.
                mFetchAdmins = mHuddleAdmins.isEmpty();
                initViews();
            }
        }

    }

    private void initViews() {
        setContentView(R.layout.activity_huddle_options);

        mCloseButton = findViewById(R.id.cancel);
        mAddButton = findViewById(R.id.add_my_huddles);
        mRemoveButton = findViewById(R.id.remove_my_huddles);
        mSignInButton = findViewById(R.id.signin_button);
        mShareButton = findViewById(R.id.share_huddle);

        RXUtil.onClick(mCloseButton, v -> finish());

        RXUtil.onClick(mSignInButton, v -> {
            Launch.registerActivity(this, "Join Huddle", true);
            // The button is disabled so that a second tap before the activity closes cannot launch
            // registration again.
            mSignInButton.setEnabled(false);
            finish();
        });

        RXUtil.onClick(mShareButton, v -> shareHuddle(mHuddle));

        mSignInButton.setVisibility(mAccount.isLogin() ? View.GONE : View.VISIBLE);

        initButtons();
    }

    /**
     * Runs from initViews and again from onHuddleAdmins, so visibility and enabled state are
     * recomputed whenever the admin list changes.
     */
    void initButtons() {
        // The user must be logged in, be an admin, and be the sole entry in the list. For example,
        // an admin list of two users gives false, so the normal join/leave rules in the else
        // branch apply.
        boolean isOnlyAdmin = mAccount.isLogin()
                && mHuddle.isAdminValue()
                && mHuddleAdmins.size() == 1;

        Log.d(TAG, "admins: " + mHuddleAdmins + ", isAdmin: " + mHuddle.isAdminValue());

        mRemoveButton.setEnabled(!mFetchAdmins);
        mAddButton.setEnabled(!mFetchAdmins);
        RXUtil.onClick(mAddButton, v -> joinLeaveHuddle(true));
        RXUtil.onClick(mRemoveButton, v -> {
            Dialogs.showHuddleLeaveDialog(this,
                    mHuddle,
                    bindToLifecycle(),
                    "Huddle",
                    true,
                    (removed) -> {
                        if (removed) {
                            finish();
                        }
                    });
        });

        if (isOnlyAdmin) {
            ((Button) mRemoveButton).setText(getString(R.string.huddle_delete_title));
            // Within this branch login and admin status already hold, so the remove button,
            // relabelled as delete, ends up visible.
            mRemoveButton.setVisibility(!mAccount.isLogin() || !mHuddle.isAdminValue() ? View.GONE : View.VISIBLE);
            mAddButton.setVisibility(View.GONE);
        } else {
            // Join is shown only to logged-in non-subscribers and remove only to logged-in
            // subscribers, so the two are never visible together.
            mAddButton.setVisibility(!mHuddle.isSubscribedValue() && mAccount.isLogin() ? View.VISIBLE : View.GONE);
            mRemoveButton.setVisibility(!mHuddle.isSubscribedValue() || !mAccount.isLogin() ? View.GONE : View.VISIBLE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Admins are requested only while the flag is set; once they arrive, later resumes skip
        // the request.
        if (mFetchAdmins) {
            subscribeHuddleAdmins(mHuddle.getId());
        }

    }

    @Override
    public void onHuddleAdmins(List<User> admins) {
        mFetchAdmins = false;
        mHuddleAdmins = admins;
        initButtons();
    }

    /**
     * Called only with true in this class; the toast messages below still branch on join for both
     * directions.
     */
    private void joinLeaveHuddle(boolean join) {
        mApp.huddles().joinLeaveHuddleObs(mHuddle, join, "Huddle Header")
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(e -> {
                    Toast.makeText(HuddleOptionsActivity.this, join ? getString(R.string.huddle_subscribe_failure) :
                            getString(R.string.huddle_remove_failure), Toast.LENGTH_LONG).show();
                })
                .doOnNext(huddle -> {
                    // Marks the local huddle as subscribed and writes that copy back to the store,
                    // rather than using the emitted value.
                    mHuddle.setSubscribed(join);
                    mApp.huddles().updateHuddle(mHuddle);
                })
                .doOnCompleted(() -> {
                    Toast.makeText(HuddleOptionsActivity.this, join ? getString(R.string.huddle_subscribe_success) :
                            getString(R.string.huddle_unsubscribe_success), Toast.LENGTH_LONG).show();
                    finish();
                })
                .subscribe(DefaultObserver.empty());
    }


}
