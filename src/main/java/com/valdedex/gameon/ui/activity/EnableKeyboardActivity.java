/*
 * Screen that guides the user to turn on the app's keyboard. A button calls enableKeyboard, and
 * that button is disabled once the system's enabled input method list contains the app's keyboard
 * id. The check is posted on a Handler to run 250 ms after each resume and after window focus
 * changes. A two-value state, PICKING and SELECTED, makes the first focus change after
 * selectGameOnKeyboard skip the check and only return to SELECTED, while later focus changes
 * recheck. Both the header's back button and finish slide the screen out to the right.
 */
package com.valdedex.gameon.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.valdedex.gameon.R;
import com.valdedex.gameon.ui.widget.GameOnHeader;
import com.valdedex.gameon.util.RXUtil;

import java.util.List;

public class EnableKeyboardActivity extends ModelActivity {

    private static final String TAG = EnableKeyboardActivity.class.getSimpleName();

    private Handler mHandler;

    private Button mEnableKeyboardButton;
    private boolean mKeyboardEnabled;

    /**
     * Starts as SELECTED, so focus changes before any picker request trigger a recheck.
     */
    private int mState = SELECTED;
    private static final int PICKING = 0;
    private static final int SELECTED = 1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();

        setContentView(R.layout.activity_enable_keyboard);

        mEnableKeyboardButton = (Button) findViewById(R.id.enable_keyboard_button);

        RXUtil.onClick(mEnableKeyboardButton, v -> {
            enableKeyboard();
        });

        GameOnHeader header = (GameOnHeader) findViewById(R.id.header);
        header.setTitle(R.string.sticker_keyboard)
                .showBackButton()
                .showBottomDivider()
                .balance()
                .setListener((gameOnHeader, position) -> {
                    if (position == GameOnHeader.Position.BACK) {
                        finish();
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        mHandler.postDelayed(this::updateKeyboardButtons, 250);
    }

    @Override
    public void finish() {
        super.finish();
        animateActivityRight();
    }

    final void updateKeyboardButtons() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        List<InputMethodInfo> enabledImeList = imm.getEnabledInputMethodList();
        // Reset first, so a keyboard that was turned off since the last check turns the button
        // back on. The loop has no break, so a duplicate id in the list only sets true again.
        mKeyboardEnabled = false;
        for (InputMethodInfo ime : enabledImeList) {
            if (ime.getId().equals(mApp.getKeyboardId())) {
                mKeyboardEnabled = true;
            }
        }
        mEnableKeyboardButton.setEnabled(!mKeyboardEnabled);
    }

    @Override
    public void selectGameOnKeyboard(String callingActivity) {
        mState = PICKING;
        super.selectGameOnKeyboard(callingActivity);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // A focus change while PICKING only moves the state back, and the next change runs the
        // check. Example: selectGameOnKeyboard sets PICKING, the first focus change sets SELECTED
        // without a check, and a second one posts updateKeyboardButtons after 250 ms.
        if (mState == PICKING) {
            mState = SELECTED;
        } else if (mState == SELECTED) {
            mHandler.postDelayed(this::updateKeyboardButtons, 250);
        }
    }
}
