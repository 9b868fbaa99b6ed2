/*
 * Lets the signed-in user edit their alias, email and avatar, and shows their phone number
 * read-only. Each field is filled from the account's user, then text watchers and the photo picker
 * result set or clear bits in a changed-fields mask. The header's check button turns green
 * whenever any bit is set. Tapping it sends only the changed values to the account's putProfile as
 * Optionals, with a spinner shown until the call ends. Text fields stay unfocusable until tapped,
 * and stopEditing returns both to that state and closes the keyboard.
 */
package com.valdedex.gameon.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.ui.widget.AvatarItem;
import com.valdedex.gameon.ui.widget.EditText;
import com.valdedex.gameon.ui.widget.GameOnHeader;
import com.valdedex.gameon.ui.widget.TextView;
import com.valdedex.gameon.util.BitmapUtil;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.Lytics;
import com.valdedex.gameon.util.RXUtil;
import com.valdedex.gameon.util.Utils;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.localytics.android.Localytics;

import java.io.File;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.Subscriptions;

public class ProfileEditActivity extends ModelActivity
{

    //---------------------------------------------------------------------------------------------
    // Constants
    //---------------------------------------------------------------------------------------------

    private static final String TAG = ProfileEditActivity.class.getSimpleName();

    // Concats our current changed input states
    private final int
            AVATAR_FIELD = 0x1,
            ALIAS_FIELD = 0x2,
            EMAIL_FIELD = 0x4,
            FIRST_FIELD = 0x8,
            LAST_FIELD = 0x10;

    //---------------------------------------------------------------------------------------------
    // Private Members
    //---------------------------------------------------------------------------------------------

    private GameOnHeader mHeader;

    private AvatarItem mAvatarItem;
    /**
     * Base64 form of the picked avatar, set only in onActivityResult at the same moment the avatar
     * bit is set, so putProfile never sends it unset.
     */
    private String mAvatarEncoded;

    private EditText mAccountAlias;
    private EditText mAccountEmail;
    private TextView mAccountPhone;

    /**
     * Stops putProfile from starting a second request while one is in flight; doOnTerminate resets
     * it on success or error.
     */
    private boolean mSaving;
    /**
     * Starts as an empty subscription so finish can unsubscribe even when no save was made.
     */
    private Subscription mSaveSub = Subscriptions.empty();
    private Optional<User> mUser;
    /**
     * Bitwise OR of the field constants that differ from the stored user, e.g. a new avatar and
     * alias give 0x1 | 0x2 = 3.
     */
    private int mChanged;

    //---------------------------------------------------------------------------------------------
    // Activity Impl
    //---------------------------------------------------------------------------------------------

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);

        mAvatarItem = (AvatarItem) findViewById(R.id.avataritem);

        mAccountAlias = (EditText) findViewById(R.id.alias);
        mAccountEmail = (EditText) findViewById(R.id.email);
        mAccountPhone = (TextView) findViewById(R.id.phone);

        mHeader = (GameOnHeader) findViewById(R.id.header);

        // The Optional must hold a user, since every later mUser.get() throws on an absent value.
        mUser = mAccount.getUser();

        // Runs before initEditTextField adds the text watchers, so these setText calls cannot set
        // bits, and it then zeroes mChanged.
        restoreAllAccountFields();

        // The value passed here is the baseline each keystroke is compared against.
        initEditTextField(mAccountAlias, ALIAS_FIELD, mUser.get().getAlias());
        initEditTextField(mAccountEmail, EMAIL_FIELD, mUser.get().getEmail());

        RXUtil.onClick(mAvatarItem, __ -> launchPhotoPicker());

        // BACK closes without saving; R1 is the check button that updateSaveButton shows.
        mHeader.showButton(GameOnHeader.Position.BACK, GameOnHeader.Type.CLOSE_DARK).setClearBackground().setListener((h, p) ->
        {
            if (p == GameOnHeader.Position.BACK)
                finish();
            else if (p == GameOnHeader.Position.R1)
                putProfile();
        });

        // With mChanged at zero, this shows the light, inactive check.
        updateSaveButton();
    }

    private void launchPhotoPicker()
    {
        // onActivityResult does not read the request code, so it treats any OK result that carries
        // a path extra as the new avatar.
        startActivityForResult(new Intent(this, PhotoPickerActivity.class), 100);
    }

    @Override public void onActivityResult(int reqCode, int resCode, Intent data)
    {
        super.onActivityResult(reqCode, resCode, data);

        if (resCode == RESULT_OK)
        {
            String path = data.getStringExtra("path");

            if (path != null)
            {
                Bitmap bitmap = BitmapUtil.loadBitmap(path);

                // A path that fails to load leaves both the preview and the mask unchanged.
                if (bitmap != null)
                {
                    mAvatarEncoded = BitmapUtil.encodeBase64(bitmap, 50000);
                    Log.i(TAG, "Avatar length: %s", mAvatarEncoded.length());

                    String uri = new File(path).toURI().toString();
                    // The preview uses the local file, not the encoded copy that will be uploaded.
                    mAvatarItem.bind(uri, mUser.get().getFullName(), AvatarItem.State.PLAIN, true);

                    // The avatar bit is never cleared, so any successful pick counts as a change.
                    mChanged |= AVATAR_FIELD;
                    updateSaveButton();
                }
            }
        }
    }

    @Override public void onResume()
    {
        super.onResume();
        // Fields resume unfocusable so that the keyboard opens only after a tap calls editField.
        clearField(mAccountAlias);
        clearField(mAccountEmail);
    }

    @Override public void finish()
    {
        super.finish();
        // Also runs from the save's completion handler, after that stream has already finished.
        mSaveSub.unsubscribe();
    }

    //---------------------------------------------------------------------------------------------
    // Private
    //---------------------------------------------------------------------------------------------

    private void restoreAllAccountFields()
    {
        restoreAvatarField();
        restoreAliasField();

        mAccountEmail.setText(mUser.get().getEmail());
        mAccountPhone.setText(mUser.get().getFormattedPhone());

        mChanged = 0;
    }

    private void restoreAvatarField()
    {
        mAvatarItem.bind(mUser.get(), null, true);
    }

    private void restoreAliasField()
    {
        mAccountAlias.setText(mUser.get().getAlias());
    }

    private void restoreEmailField()
    {
        mAccountEmail.setText(mUser.get().getEmail());
    }

    private void initEditTextField(EditText editText, int field, String original)
    {
        // Registers stopEditing as the collapse action for this field.
        setKeyboardCollapse(this::stopEditing, editText);

        RXUtil.onClick(editText, __ -> editField(editText));

        editText.addTextChangedListener(new TextWatcher()
        {
            @Override public void beforeTextChanged(CharSequence seq, int i, int i2, int i3)
            {
                /* Empty */;
            }

            @Override public void onTextChanged(CharSequence seq, int i, int i2, int i3)
            {
                // Objects.equal also copes with a null original; e.g. original "ace", typing
                // "aces" sets 0x2, and deleting back to "ace" clears it with & ~0x2.
                boolean change = !Objects.equal(seq.toString(), original);

                if (change)
                    mChanged = mChanged | field;
                else
                    mChanged = mChanged & ~field;

                updateSaveButton();
            }

            @Override public void afterTextChanged(Editable editable)
            {
                /* Empty */;
            }
        });

        editText.setOnFocusChangeListener((v, focus) ->
        {
            editText.setCursorVisible(focus);

            // Leaving a field empty refills it with the stored value, and the watcher then clears
            // its bit because the text equals the original again.
            if (!focus && editText.getText().length() == 0)
            {
                if (field == ALIAS_FIELD)
                    restoreAliasField();
                else if (field == EMAIL_FIELD)
                    restoreEmailField();
            }
        });

        editText.setOnEditorActionListener((v, action, event) ->
        {
            // Handles both the IME Done action and a hardware Enter; returning true consumes every
            // action.
            if (action == EditorInfo.IME_ACTION_DONE || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                stopEditing();

            return true;
        });

        editText.setOnEditTextImeBackListener((ctrl, text) -> stopEditing());
    }

	// Enters field edit mode
    private void editField(EditText field)
    {
        field.setCursorVisible(true);
        // clearField switched touch focus off, so it must be turned back on or requestFocus would
        // fail.
        field.setFocusableInTouchMode(true);
        field.requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);

        // Re-registers the collapse action for the field now being edited.
        setKeyboardCollapse(this::stopEditing, field);

        startEditing();
    }

    private void startEditing()
    {
       updateSaveButton();
    }

    final void stopEditing()
    {
        // Both fields are cleared whichever one was being edited.
        clearField(mAccountAlias);
        clearField(mAccountEmail);
        clearKeyboardCollapse();

        Utils.closeKeyboard(this);
    }

	// Clear focus from field
    private void clearField(EditText field)
    {
        field.clearFocus();
        field.setCursorVisible(false);
        field.setFocusableInTouchMode(false);
    }

    private void updateSaveButton()
    {
        Log.i(TAG, "mChanged: %d", mChanged);

        Log.i(TAG, "Avatar changed: %s", (mChanged & AVATAR_FIELD) != 0);
        Log.i(TAG, "Alias changed: %s", (mChanged & ALIAS_FIELD) != 0);
        Log.i(TAG, "Email changed: %s", (mChanged & EMAIL_FIELD) != 0);
        Log.i(TAG, "First changed: %s", (mChanged & FIRST_FIELD) != 0);
        Log.i(TAG, "Last changed: %s", (mChanged & LAST_FIELD) != 0);

        // Every bit is positive, so any set bit gives the green check; FIRST_FIELD and LAST_FIELD
        // are never set in this class.
        GameOnHeader.Type type = mChanged > 0 ? GameOnHeader.Type.CHECK_GREEN : GameOnHeader.Type.CHECK_LIGHT;
        mHeader.showButton(GameOnHeader.Position.R1, type);
    }

    //---------------------------------------------------------------------------------------------
    // Save / Exit
    //---------------------------------------------------------------------------------------------

    private void putProfile()
    {
        // Does nothing when there is nothing to save or a save is still running.
        if (mChanged == 0 || mSaving)
            return;

        mSaving = true;

        Optional<String> alias;

        if ((mChanged & ALIAS_FIELD) != 0)
            alias = Optional.of(mAccountAlias.getText().toString().trim());
        else
            alias = Optional.absent();

        Optional<String> email;

        if ((mChanged & EMAIL_FIELD) != 0)
            email = Optional.of(mAccountEmail.getText().toString().trim());
        else
            email = Optional.absent();

        Optional<String> avatar;

        if ((mChanged & AVATAR_FIELD) != 0)
            avatar = Optional.of(mAvatarEncoded);
        else
            avatar = Optional.absent();

        // Update Localytics customer info
        if (alias.isPresent())
            Localytics.setProfileAttribute("Alias", alias.get());

        // Analytics are updated before the request, so they change even if the save later fails.
        if (email.isPresent())
            Localytics.setCustomerEmail(email.get());

        showSpinner();

        // Results are delivered on the main thread for the spinner, toast and dialog.
        // doOnTerminate runs after success or error, which lets a failed save be retried. The
        // empty observer is only there to subscribe, since the handling lives in the do operators.
        mSaveSub = mAccount.putProfile(alias, email, avatar)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate(() ->
            {
                mSaving = false;
                hideSpinner();
            })
            .doOnCompleted(() ->
            {
                Toast.makeText(this, getString(R.string.profile_save_success), Toast.LENGTH_SHORT).show();
                // Only a completed save closes the screen; finish also unsubscribes mSaveSub.
                finish();

                Lytics.tagEvent("Edit Profile",
                        "Set Alias", Lytics.toYesNo(alias.isPresent()),
                        "Set Avatar", Lytics.toYesNo(avatar.isPresent()),
                        "Set Email", Lytics.toYesNo(email.isPresent()));
            })
            .doOnError(e ->
            {
                Log.exception(TAG, e);

                // After a failure the screen stays open with its edits and mask intact, so tapping
                // the check retries with the same values.
                new AlertDialog.Builder(this)
                    .setMessage(R.string.profile_save_failure)
                    .setPositiveButton(R.string.okay, null)
                .show();
            })
        .subscribe(DefaultObserver.empty());
    }

}
