/*
 * Runs the verification-code step of registration: the user types a code sent to the phone number
 * held by the hosting RegisterActivity, and the fragment submits phone and code to
 * mAccount.loginV1. A text watcher keeps the field to at most six digits, and the Next arrow is
 * enabled only at exactly six, so both the arrow and the keyboard's done or enter key go through
 * gotoNextScreen's enabled check. A successful login either opens the USER page or finishes
 * sign-in, and an error colours the code red. The resend view re-requests a code and stays
 * disabled for RESEND_TIMEOUT after a successful send. mAttempts is shared by the login callbacks,
 * which tag analytics with it and then increment it.
 */
package com.valdedex.gameon.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.Toast;

import com.valdedex.gameon.Constants;
import com.valdedex.gameon.R;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.ui.activity.RegisterActivity;
import com.valdedex.gameon.ui.widget.EditText;
import com.valdedex.gameon.ui.widget.GameOnHeader;
import com.valdedex.gameon.ui.widget.TextView;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.Lytics;
import com.valdedex.gameon.util.RXUtil;
import com.valdedex.gameon.util.Utils;
import com.google.common.base.CharMatcher;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.localytics.android.Localytics;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;

public class RegisterCodeFragment extends RegisterFragment implements GameOnHeader.Listener {
    private static final String TAG = RegisterCodeFragment.class.getSimpleName();

    // Delay before the resend code button is enabled again
    private static final int RESEND_TIMEOUT = 1000 * 15;

    private GameOnHeader mHeader;
    private TextView mCopy;
    private ImageView mNext;
    private EditText mEditText;
    private TextView mResendButton;
    /**
     * Both colours are resolved in onCreateView. Any edit resets the text to mColorNormal, so the
     * red error colour lasts only until the user types again.
     */
    private int mColorNormal;
    private int mColorError;
    /**
     * Set to 1 in the constructor, so the first submission is tagged "1". It is incremented in
     * doAfterTerminate, after the success or error tag has already used it.
     */
    private int mAttempts;

    public RegisterCodeFragment() {
        mAttempts = 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // loginV1 shows the spinner and hides it again when the request terminates.
        hideSpinner();
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_reg_code, container, false);

        mEditText = (EditText) view.findViewById(R.id.code);
        mCopy = (TextView) view.findViewById(R.id.copy);

        mHeader = (GameOnHeader) view.findViewById(R.id.header);
        // Registering this fragment as the listener routes header clicks to onClick below, where
        // only BACK is acted on.
        mHeader.setListener(this).showBackButton(true).setClearBackground();

        TextView needhelpView = (TextView) view.findViewById(R.id.needhelp);

        needhelpView.setText(Html.fromHtml(getString(R.string.need_help)));

        RXUtil.onClick(needhelpView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Launch.helpActivity(RegisterCodeFragment.this, R.string.help_code_title, R.string.help_code_body, Constants.HelpAction.EMAIL);
            }
        });

        mNext = (ImageView) view.findViewById(R.id.nextbutton);

        mResendButton = (TextView) view.findViewById(R.id.resend);
        RXUtil.onClick(mResendButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestNewCode();
            }
        });

        // Resolved here rather than in a field initialiser because a Context is needed.
        mColorNormal = ContextCompat.getColor(getContext(), R.color.medium_gray);
        mColorError = ContextCompat.getColor(getContext(), R.color.redalert);

        mEditText.setTextColor(mColorNormal);

        RXUtil.onClick(mNext, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoNextScreen();
            }
        });

        mEditText.setErrorState(false);
        mEditText.setOnEditTextHandleBackListener(new EditText.EditTextHanleBackListener() {
            @Override
            public boolean onHandleKeyboardBack(EditText ctrl, String text) {
                // Consume the keyboard back key
                return true;
            }
        });

        mEditText.requestFocus();
        // The cursor is hidden, and the watcher below moves the selection to the end whenever it
        // rewrites the text.
        mEditText.setCursorVisible(false);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every change, so a code marked red after a failed login turns gray as
                // soon as it is edited.
                mEditText.setTextColor(mColorNormal);

                // Keeps digits only, then the first six of them. For example, pasting "12-34 567"
                // gives "1234567" and then "123456".
                String code = CharMatcher.inRange('0', '9').retainFrom(s.toString());
                code = code.substring(0, Math.min(6, code.length()));

                // setText fires this watcher again. On that second pass the text already equals
                // the filtered code, so no further setText happens and the recursion stops.
                if (!s.toString().equals(code)) {
                    mEditText.setText(code);
                    mEditText.setSelection(code.length());
                }

                updateDoneButton();
            }
        });

        mEditText.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
                // Either the IME done action or a hardware enter key submits the code. Returning
                // false leaves the event to the default handling.
                if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                        ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    gotoNextScreen();
                }
                return false;
            }
        });
        updateDoneButton();

        return view;
    }

    private void gotoNextScreen() {
        // mNext is enabled only with six digits and is disabled while a login is pending, so short
        // codes and double submissions never reach loginV1.
        if (mNext.isEnabled()) {
            loginV1();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the phone number as stored by the activity. onEnter replaces it with an
        // internationally formatted version.
        mCopy.setText(Html.fromHtml(getString(R.string.intro_code, mRegisterActivity.getPhone())));
    }

    @Override
    public void onClick(GameOnHeader header, GameOnHeader.Position position) {
        if (position == GameOnHeader.Position.BACK) {
            mRegisterActivity.gotoPage(RegisterActivity.Page.PHONE);
        }
    }

    @Override
    public void onEnter() {
        super.onEnter();
        if (isAdded()) {
            // A number without a country code is parsed with US as the default region. If parsing
            // throws, a PhoneNumber carrying only the raw input is formatted instead.
            String raw = mRegisterActivity.getPhone();

            Phonenumber.PhoneNumber number;

            try {
                number = PhoneNumberUtil.getInstance().parse(raw, "US");
            } catch (Exception e) {
                number = new Phonenumber.PhoneNumber().setRawInput(raw);
            }

            String phone = PhoneNumberUtil.getInstance().format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            mCopy.setText(Html.fromHtml(getString(R.string.intro_code, phone)));
            // Clearing the field fires the watcher, which disables Next until six digits are
            // entered again.
            mEditText.setText("");
            Utils.openKeyboard(getContext());
        }
    }

    @Override
    public void onLeave() {
        super.onLeave();
        if (isAdded()) {
            Utils.closeKeyboard(getActivity());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Utils.closeKeyboard(getActivity());
    }

    private void updateDoneButton() {
        // The watcher caps the text at six digits, so this is true only for a complete code.
        boolean enabled =  (mEditText.getText().length() == 6);
        Log.i(TAG, "button enabled: %s", enabled);
        mNext.setEnabled(enabled);
    }

    private void loginV1() {
        // Next is disabled and the error styling is cleared before the request. doAfterTerminate
        // re-enables Next from the text length, whatever the outcome.
        showSpinner();
        mNext.setEnabled(false);
        mEditText.setErrorState(false);
        mEditText.setTextColor(mColorNormal);

        // bindToLifecycle ties the request to this fragment's lifecycle. observeOn moves the
        // callbacks to the main thread because they touch views. The subscriber is empty, so all
        // handling lives in the doOn callbacks.
        mAccount.loginV1(mRegisterActivity.getPhone(), mEditText.getText().toString())
                .compose(this.<User>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Toast.makeText(getActivity(), R.string.intro_code_error, Toast.LENGTH_SHORT).show();
                        Utils.openKeyboard(getActivity());
                        mEditText.setErrorState(true);
                        mEditText.setTextColor(mColorError);
                        // The failure is tagged with the current attempt number, before
                        // doAfterTerminate increments it.
                        Lytics.tagEvent("Register",
                                "Code Verified", "No",
                                "Attempts", Integer.toString(mAttempts),
                                "Source", ((RegisterActivity)mModelActivity).getSource());
                    }
                })
                .doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                        Lytics.tagEvent("Register",
                                "Code Verified", "Yes",
                                "Attempts", Integer.toString(mAttempts),
                                "Source", ((RegisterActivity) mModelActivity).getSource());
                        mEditText.setErrorState(false);
                        // Two keys in "gameon_prefs" are removed after a successful login, each
                        // through its own editor and apply.
                        SharedPreferences prefs = getActivity().getSharedPreferences("gameon_prefs", Context.MODE_PRIVATE);
                        prefs.edit().remove("mainactivity_first_time").apply();
                        prefs.edit().remove("huddles_entered").apply();

                        // Use the phone number as the Localytics customer ID
                        Localytics.setCustomerId(mRegisterActivity.getPhone());

                        // Register if successful and sign in if user already existed
                        if (!mAccount.getUser().isPresent() || mAccount.getUser().get().getAlias().isEmpty()) {
                            mRegisterActivity.gotoPage(RegisterActivity.Page.USER);
                        } else {
                            mRegisterActivity.signinSuccessful();
                        }
                    }
                })
                .doAfterTerminate(new Action0() {
                    @Override
                    public void call() {
                        // Runs after either doOnError or doOnCompleted, so the spinner is always
                        // hidden and the attempt count always advances.
                        hideSpinner();
                        updateDoneButton();
                        mAttempts++;
                    }
                })
                .subscribe(DefaultObserver.empty());
    }

    private void requestNewCode() {
        // Disabled right away so repeated taps don't send several requests. It is enabled again
        // after a successful send plus RESEND_TIMEOUT (15,000 ms), or at once when the send fails.
        mResendButton.setEnabled(false);

        String phone = mRegisterActivity.getPhone();
        Log.i(TAG, "Requesting code for phone# '%s'", phone);
        // Requests a new code for the same stored phone number, with the same lifecycle binding
        // and main-thread callbacks as loginV1.
        mAccount.requestCodeV1(phone)
                .compose(this.<Void>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On failure the resend view is enabled again at once, so the user can
                        // retry without waiting.
                        mResendButton.setEnabled(true);
                        mEditText.setErrorState(true);
                        Toast.makeText(getActivity(), R.string.intro_phone_error, Toast.LENGTH_SHORT).show();
                    }
                })
                .doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                        // The re-enable is posted through mHandler, so it runs RESEND_TIMEOUT
                        // (15,000 ms) after the send completes.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mResendButton.setEnabled(true);
                            }
                        }, RESEND_TIMEOUT);

                        Toast.makeText(getContext(), R.string.intro_code_sent, Toast.LENGTH_SHORT).show();
                    }
                }).subscribe(DefaultObserver.empty());
    }
}
