/*
 * Search bar widget that wraps an edit box, a cancel button and two dividers, all bound once
 * inflation finishes. Taps, focus and IME events move it between an enabled state (cursor,
 * keyboard, cancel button, activity collapse hook) and a disabled one, while each text change is
 * forwarded as a query. onCancel and onDisable both run disable, but only cancel clears the text
 * and hides the button; each then reports to the optional Listener.
 */
package com.valdedex.gameon.ui.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.valdedex.gameon.R;
import com.valdedex.gameon.ui.activity.ModelActivity;
import com.valdedex.gameon.util.RXUtil;
import com.valdedex.gameon.util.Utils;
import com.google.common.base.Preconditions;

public class SearchView extends RelativeLayout {
    private static final String TAG = SearchView.class.getSimpleName();
    private ModelActivity mModelActivity;

    private EditText mEditText;
    private View mCancelButton;
    private Listener mListener;
    private View mBotDivider;
    private View mTopDivider;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The host context must be a ModelActivity or this cast throws; the activity supplies
        // system services, the keyboard helpers and the collapse hook.
        mModelActivity = (ModelActivity) context;
    }

    public static SearchView inflate(Context context, ViewGroup parent) {
        Preconditions.checkNotNull(context, "context == null");
        return (SearchView) LayoutInflater.from(context).inflate(R.layout.searchview, parent, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Skipped in the layout editor, which leaves every child field null there.
        if (!isInEditMode()) {
            mEditText = (EditText) findViewById(R.id.searchbox);
            mCancelButton = findViewById(R.id.cancel);
            mBotDivider = findViewById(R.id.bottom_divider);
            mTopDivider = findViewById(R.id.top_divider);

            mEditText.setOnEditTextImeBackListener((editText, text) -> onDisable());
            mEditText.setOnEditorActionListener((v, actionId, event) -> {
                // Done or an Enter key ends editing but keeps the text; returning true consumes
                // every action, including ones that do nothing here.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    onDisable();
                }
                return true;
            });
            // Only gaining focus enables; losing focus is ignored, so disabling comes from back,
            // Done, cancel or the callback handed to the activity.
            mEditText.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    onEnable();
                }
            });

            RXUtil.onClick(mEditText, v ->
                onEnable()
            );

            mEditText.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count,
                        int after) {

                }

                @Override public void onTextChanged(CharSequence s, int start, int before,
                        int count) {

                }

                // Sends the whole current text rather than the edit, so a cleared box arrives as
                // an empty query.
                @Override public void afterTextChanged(Editable s) {
                    if (mListener != null) {
                        mListener.onQuery(s.toString());
                    }
                }
            });
            // This runs during inflation, before any listener can be set, so the reset reaches no
            // onQuery.
            mEditText.setText("");
            mEditText.setHint(R.string.search);

            // The cancel button stays hidden until onEnable shows it.
            mCancelButton.setVisibility(View.GONE);
            RXUtil.onClick(mCancelButton, v ->
                onCancel()
            );
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setCentered() {
        mEditText.setGravity(Gravity.CENTER);
    }

    public void setHint(String hint) {
        Preconditions.checkNotNull(hint, "hint == null");
        mEditText.setHint(hint);
    }

    public void onEnable() {
        mEditText.setCursorVisible(true);
        mEditText.setFocusableInTouchMode(true);
        mEditText.requestFocus();
        mCancelButton.setVisibility(View.VISIBLE);

        // The keyboard is requested through the input method service and again through
        // Utils.openKeyboard.
        InputMethodManager imm = (InputMethodManager) mModelActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);

        Utils.openKeyboard(mModelActivity);
        // Hands the activity a callback to onDisable together with the edit box and cancel button;
        // disable undoes this with clearKeyboardCollapse.
        mModelActivity.setKeyboardCollapse(() -> onDisable(), mEditText, mCancelButton);

        if (mListener != null) {
            mListener.onEnable(this);
        }
    }

    public void setFocused() {
        mEditText.setCursorVisible(true);
        mEditText.setFocusableInTouchMode(true);
        mEditText.requestFocus();
    }

    /**
     * Order matters for listeners: disable runs first, then clearing the text fires onQuery with
     * an empty string, and only after that does onCancel reach the listener.
     */
    public void onCancel() {
        disable();
        mEditText.setText("");
        mCancelButton.setVisibility(View.GONE);
        if (mListener != null) {
            mListener.onCancel(this);
        }
    }

    /**
     * Unlike onCancel, this keeps the typed text and the visible cancel button, and reports
     * onDisable instead.
     */
    final void onDisable() {
        disable();
        if (mListener != null) {
            mListener.onDisable(this);
        }
    }

    /**
     * Closes the keyboard and hides the cursor without notifying the listener; focus is not
     * cleared.
     */
    public void disable() {
        Utils.closeKeyboard(mModelActivity);
        mModelActivity.clearKeyboardCollapse();
        mEditText.setCursorVisible(false);
    }

    public void setDividerColor(int colorId) {
        final int color = ContextCompat.getColor(mModelActivity, colorId);
        mTopDivider.setBackgroundColor(color);
        mBotDivider.setBackgroundColor(color);
    }

    public void showDivider(boolean top, boolean bot) {
        mTopDivider.setVisibility(top ? View.VISIBLE : View.GONE);
        mBotDivider.setVisibility(bot ? View.VISIBLE : View.GONE);
    }

    public void setSearchLayoutColor(int colorId) {
        final int color = ContextCompat.getColor(mModelActivity, colorId);
        findViewById(R.id.search).setBackgroundColor(color);
    }

    public interface Listener {
        void onEnable(SearchView searchView);

        void onDisable(SearchView searchView);

        void onCancel(SearchView searchView);

        void onQuery(String query);
    }
}
