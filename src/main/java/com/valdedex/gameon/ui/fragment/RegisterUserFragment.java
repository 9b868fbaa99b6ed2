/*
 * Collects an alias and an optional avatar during registration and saves them as the user's
 * profile. Clicks on the avatar or placeholder open a photo picker, and its result comes back
 * through onActivityResult, which encodes the image into mAvatarEncoded and shows a preview. A
 * text watcher on the alias field sets mAliasChanged, and that flag alone decides whether Done is
 * enabled. putProfile sends the alias and avatar through mAccount and moves the registration
 * activity to the DONE page once the request completes; mSaveSub holds that request so onDestroy
 * can cancel it.
 */
package com.valdedex.gameon.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import com.valdedex.gameon.Constants;
import com.valdedex.gameon.R;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.ui.activity.PhotoPickerActivity;
import com.valdedex.gameon.ui.activity.RegisterActivity;
import com.valdedex.gameon.ui.widget.AvatarItem;
import com.valdedex.gameon.ui.widget.EditText;
import com.valdedex.gameon.ui.widget.TextView;
import com.valdedex.gameon.util.BitmapUtil;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.Lytics;
import com.valdedex.gameon.util.RXUtil;
import com.valdedex.gameon.util.Utils;
import com.google.common.base.Optional;
import com.localytics.android.Localytics;

import java.io.File;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.Subscriptions;

public class RegisterUserFragment extends RegisterFragment {

    private static final String TAG = RegisterUserFragment.class.getSimpleName();

    private EditText mEditText;
    private AvatarItem mAvatarItem;
    private View mPlaceholder;
    private View mDoneButton;
    private TextView mAddLater;

    /**
     * Starts as an empty subscription so onDestroy can unsubscribe even when no save was started;
     * each putProfile call replaces it.
     */
    private Subscription mSaveSub = Subscriptions.empty();
    /**
     * True while the alias field holds non-blank text; a picked avatar has no effect on it.
     */
    private boolean mAliasChanged;
    /**
     * Base64 image from the last successfully loaded photo, null until then; Optional.fromNullable
     * turns null into an absent avatar when saving.
     */
    private String mAvatarEncoded;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_reg_user, container, false);
        mEditText = (EditText) view.findViewById(R.id.alias);
        mAvatarItem = (AvatarItem) view.findViewById(R.id.avataritem);
        // The preview stays hidden until a photo loads, so at first only the placeholder is shown
        // to open the picker.
        mAvatarItem.setVisibility(View.GONE);
        RXUtil.onClick(mAvatarItem, (v) -> launchPhotoPicker());
        mPlaceholder = view.findViewById(R.id.placeholder);
        RXUtil.onClick(mPlaceholder, (v) -> launchPhotoPicker());
        mDoneButton = view.findViewById(R.id.nextbutton);
        RXUtil.onClick(mDoneButton, (v) -> {
            boolean addLater = false;
            putProfile(addLater);
        });
        mAddLater = (TextView) view.findViewById(R.id.addlater);
        mAddLater.setText(Html.fromHtml(getString(R.string.reg_add_later)));
        RXUtil.onClick(mAddLater, (v) -> Launch.helpActivity(this, R.string.help_user_title, R.string.help_user_body, Constants.HelpAction.LATER));
        initAliasField();
        // A fresh fragment has mAliasChanged false, so Done starts disabled.
        updateDoneButton();
        return view;
    }

    @Override
    public void onDestroy() {
        // Cancels a pending save so its callbacks do not show dialogs or change pages after the
        // fragment is destroyed.
        mSaveSub.unsubscribe();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Utils.closeKeyboard(getActivity());
    }

    /**
     * Request codes that let onActivityResult tell a picked photo apart from a confirmed skip.
     */
    private static final int PHOTO_CODE = 501;
    private static final int SKIP_CODE = 502;

    private void launchPhotoPicker() {
        startActivityForResult(new Intent(getActivity(), PhotoPickerActivity.class), PHOTO_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PHOTO_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // If the path extra is missing or the bitmap fails to load, nothing changes
                    // and any earlier avatar stays in place.
                    String path = data.getStringExtra("path");
                    if (path != null) {
                        Bitmap bitmap = BitmapUtil.loadBitmap(path);
                        if (bitmap != null) {
                            int maxLength = 50000;
                            mAvatarEncoded = BitmapUtil.encodeBase64(bitmap, maxLength);
                            Log.i(TAG, "Avatar length: %s", mAvatarEncoded.length());
                            // Turns the local path into a file URI for the preview, e.g.
                            // /sdcard/a.jpg becomes file:/sdcard/a.jpg.
                            String url = new File(path).toURI().toString();
                            mAvatarItem.bind(url, null, null);
                            mAvatarItem.setVisibility(View.VISIBLE);
                            // Only re-applies the alias rule; choosing a photo alone never enables
                            // Done.
                            updateDoneButton();
                        }
                    }
                }
                break;
            case SKIP_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // A confirmed skip saves the profile under the guest alias rather than the
                    // typed text.
                    Lytics.tagEvent("Create Profile", "Skip", "Yes");
                    boolean addLater = true;
                    putProfile(addLater);
                }
                break;
        }
    }

    private void updateDoneButton() {
        mDoneButton.setEnabled(mAliasChanged);
    }

    private void initAliasField() {
        // Collapsing the keyboard, the Done action, Enter and the back key all end editing through
        // stopEditing, and tapping the field starts it again.
        setKeyboardCollapse(() -> stopEditing(), mEditText);
        RXUtil.onClick(mEditText, (v) -> editAlias());
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Done is enabled whenever the field holds an alias that is not blank once
                // trimmed.
                mAliasChanged = s.toString().trim().length() >= 1;
                Log.i(TAG, "s: %s", s);
                updateDoneButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mEditText.setOnFocusChangeListener((v, hasFocus) -> mEditText.setCursorVisible(hasFocus));
        mEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                stopEditing();
            }
            // Returns true even for actions that do not stop editing, so every editor action is
            // consumed here.
            return true;
        });
        mEditText.setOnEditTextImeBackListener((text, s) -> stopEditing());
        // The screen opens with the alias field focused and the keyboard up.
        editAlias();
    }

    private void editAlias() {
        mEditText.setCursorVisible(true);
        mEditText.setFocusableInTouchMode(true);
        mEditText.requestFocus();
        Utils.openKeyboard(getContext());
        // stopEditing clears the collapse handler, so each new edit session registers it again.
        setKeyboardCollapse(() -> stopEditing(), mEditText);
        updateDoneButton();
    }

    /**
     * Undoes editAlias: once the field is no longer focusable in touch mode, a tap goes through
     * the click handler, which calls editAlias again.
     */
    final void stopEditing() {
        mEditText.clearFocus();
        mEditText.setCursorVisible(false);
        mEditText.setFocusableInTouchMode(false);
        clearKeyboardCollapse();
        Utils.closeKeyboard(getActivity());
    }

    @Override
    public void onLeave() {
        super.onLeave();
        // getActivity is null once the fragment is detached, so the keyboard is closed only while
        // it is still added.
        if (isAdded()) {
            Utils.closeKeyboard(getActivity());
        }
    }

    private void putProfile(boolean addLater) {
        showSpinner();
        // Blocks a second submit while the request runs; doAfterTerminate restores the button from
        // mAliasChanged.
        mDoneButton.setEnabled(false);

        // A typed "  Sam  " is sent as "Sam", while a skip always sends the guest string.
        String alias = addLater ?
                getString(R.string.guest) :
                mEditText.getText().toString().trim();

        Observable<User> putProfileObs = mAccount.putProfile(Optional.fromNullable(alias),
                Optional.absent(),
                Optional.fromNullable(mAvatarEncoded)).compose(bindToLifecycle());

        mSaveSub = putProfileObs
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext((user) -> {
                        Log.i(TAG, "putProfile: onNext: %s", user);
                        Localytics.setProfileAttribute("Alias", user.getAlias());
                        Localytics.setProfileAttribute("Phone", user.getPhone());
                        if (!addLater) {
                            Lytics.tagEvent("Create Profile", "Skip", "No",
                                    "Avatar", Lytics.toYesNo(mAvatarEncoded != null),
                                    "Alias", user.getAlias());
                        }
                    })
                    .doOnError((e) -> new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.profile_save_failure)
                            .setPositiveButton(R.string.okay, null)
                            .show())
                    .doOnCompleted(() -> {
                        Toast.makeText(getActivity(), getString(R.string.profile_save_success), Toast.LENGTH_SHORT).show();
                        // The page advances only after completion, so a failed save never reaches
                        // DONE.
                        mRegisterActivity.gotoPage(RegisterActivity.Page.DONE);
                    })
                    .doAfterTerminate(() -> {
                        // Runs after either outcome, hiding the spinner and re-enabling Done when
                        // the alias is still non-blank.
                        hideSpinner();
                        updateDoneButton();
                    })
                    .subscribe(DefaultObserver.empty());
    }

}
