/*
 * Adds to the AppCompat edit text a font loaded from an asset path given in XML, Back-key
 * callbacks that run before the IME handles the key, a custom error drawable state, and an
 * optional clear button drawn as the right compound drawable. The clear button is shown only while
 * the view is focused and holds text. The text watcher, setText, focus changes and the touch
 * handler all route through showClearButton and hideClearButton. Those methods swap the compound
 * drawables and keep the originals in mCachedDrawables so that hiding can put them back.
 */
package com.valdedex.gameon.ui.widget;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.valdedex.gameon.R;
import com.valdedex.gameon.util.Log;

import java.util.HashMap;
import java.util.Map;

public class EditText extends AppCompatEditText {

    /**
     * Interface definition for a callback to be invoked when the Back key is released while
     * this view has focus.
     */
    public interface EditTextImeBackListener {
        /**
         * Called when the Back button is tapped while this {@link android.widget.EditText} is in
         * focus.
         *
         * @param ctrl The disappearing view.
         * @param text The text contained within this view as of the event.
         */
        void onImeBack(EditText ctrl, String text);
    }

    public interface EditTextHanleBackListener {
        /**
         * Called when the Back button is tapped while this {@link android.widget.EditText} is in
         * focus.
         *
         * @param ctrl The disappearing view.
         * @param text The text contained within this view as of the event.
         * @return Whether or not your app handles the back event. If true, the event is
         *         consumed; otherwise it is dispatched as per normal.
         */
        boolean onHandleKeyboardBack(EditText ctrl, String text);
    }

    /**
     * Called from onTouchEvent after a tap on the clear button has already emptied the text and
     * before the button is hidden.
     */
    public interface OnClickClearButtonListener {
        void onClickClearButton(View view);
    }

    private final static String TAG = EditText.class.getSimpleName();

    /**
     * Shared by every instance and created by the first constructor call. It is keyed by asset
     * path, so Typeface.createFromAsset runs once per distinct path.
     */
    private static Map<String, Typeface> mTypefaces;

    /**
     * Added to the drawable state while mErrorState is true, so state-list drawables can match on
     * it.
     */
    private static final int[] STATE_ERROR = new int[] {R.attr.state_error};

    private boolean mErrorState;

    public EditText(final Context context) {
        this(context, null);
    }

    public EditText(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        if (mTypefaces == null) {
            mTypefaces = new HashMap<String, Typeface>();
        }

        // In the layout editor, where isInEditMode() is true, the styled attributes, asset fonts
        // and clear-button wiring are all skipped.
        if (!isInEditMode()) {
            final TypedArray array =
                    context.obtainStyledAttributes(attrs, R.styleable.TextView);
            if (array != null) {
                // Index 0 of R.styleable.TextView is read as the font's asset path; when it is
                // absent, the default typeface is kept.
                final String typefaceAssetPath = array.getString(0);

                if (typefaceAssetPath != null) {
                    Typeface typeface = null;

                    if (mTypefaces.containsKey(typefaceAssetPath)) {
                        typeface = mTypefaces.get(typefaceAssetPath);
                    } else {
                        AssetManager assets = context.getAssets();
                        typeface = Typeface.createFromAsset(assets, typefaceAssetPath);
                        mTypefaces.put(typefaceAssetPath, typeface);
                    }

                    setTypeface(typeface);
                }

                // The clear button stays off unless index 6 is true. Indices 4 and 5 supply the
                // button and spacer drawables, and either may be null.
                mClearButtonEnabled = array.getBoolean(6, false);
                mClearButton = array.getDrawable(4);
                mClearSpacer = array.getDrawable(5);

                Log.i(TAG, "mClearButtonEnabled: %s", mClearButtonEnabled);
                Log.i(TAG, "mClearButton: %s", mClearButton);
                Log.i(TAG, "mClearSpacer: %s", mClearSpacer);

                // IMPORTANT: remember to always call this method after you are done with the
                // array. It lets Android "manage" the memory allocated for it.
                array.recycle();
            }

            // Initialize the clear EditText control.
            hideClearButton();

            // An empty buffer hides the button and any other length shows it, but showClearButton
            // still does nothing unless the feature is enabled and the view is focused.
            addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() == 0) {
                        hideClearButton();
                    } else {
                        showClearButton();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the Back key's ACTION_UP is intercepted. The IME-back callback runs first and
        // cannot consume the event; a true result from the handle-back listener is the only way to
        // skip the superclass call.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (mOnImeBack != null) {
                    mOnImeBack.onImeBack(this, this.getText().toString());
                }
    
                if (mOnHandleBack != null
                        && mOnHandleBack.onHandleKeyboardBack(this, this.getText().toString())) {
                    return true;
                }
            }
        }
    
        return super.onKeyPreIme(keyCode, event);
    }

    private EditTextImeBackListener mOnImeBack;
    private EditTextHanleBackListener mOnHandleBack;

    public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
        mOnImeBack = listener;
    }

    public void setOnEditTextHandleBackListener(EditTextHanleBackListener listener) {
        mOnHandleBack = listener;
    }

    /**
     * Sets the EditText's error state.
     */
    public void setErrorState(boolean error) {
        if (mErrorState != error) {
            mErrorState = error;
            refreshDrawableState();
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot so that mergeDrawableStates has room to append STATE_ERROR.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mErrorState) {
            mergeDrawableStates(drawableState, STATE_ERROR);
        }
        return drawableState;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Programmatic text changes update the button only while the view is focused; an unfocused
        // view waits for onFocusChanged. Null or empty text hides the button.
        if (isFocused()) {
            if (text == null || text.length() == 0) {
                hideClearButton();
            } else {
                showClearButton();
            }
        }
    }

    private boolean mClearButtonEnabled;

    /** Drawable to use as the clear button. */
    private Drawable mClearButton;

    /** Drawable to use as the clear button spacer. */
    private Drawable mClearSpacer;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mClearButton != null && isFocused()) {
            final int x = (int) event.getX();
            final int y = (int) event.getY();
            final Rect bounds = mClearButton.getBounds();

            // The x test reduces to x >= viewWidth - 1.5 * buttonWidth - paddingRight. For
            // example, a 300 px view with a 40 px button and 10 px padding accepts x >= 230. The y
            // band spans twice the button height around the vertical centre, so a 100 px tall view
            // accepts 10..90.
            if (event.getAction() == MotionEvent.ACTION_DOWN
                    && x >= (getRight() - bounds.width() * 1.5 - getPaddingRight() - getLeft())
                    && y >= (getHeight() / 2 - bounds.height())
                    && y <= (getHeight() / 2 + bounds.height())) {
                setText("");
                // The event is turned into a cancel and consumed by returning true, so the
                // superclass never receives it.
                event.setAction(MotionEvent.ACTION_CANCEL);
                if (mOnClickClearButtonListner != null) {
                    mOnClickClearButtonListner.onClickClearButton(this);
                }
                hideClearButton();
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    private OnClickClearButtonListener mOnClickClearButtonListner;

    public void setOnClickClearButtonListener(OnClickClearButtonListener listener) {
        mOnClickClearButtonListner = listener;
    }

    /**
     * Compound drawables captured before the clear button takes the right slot; null means no
     * snapshot is held. Each hide discards the snapshot, so the next show captures the drawables
     * current at that time.
     */
    private Drawable[] mCachedDrawables;

    private void showClearButton() {
        if (mClearButtonEnabled && mClearButton != null && isFocused()) {
            if (mCachedDrawables == null) {
                mCachedDrawables = getCompoundDrawables();
            }

            if (mClearSpacer != null)
                mClearSpacer.setBounds(0, 0, mClearSpacer.getIntrinsicWidth(), mClearSpacer.getIntrinsicHeight());
            // setCompoundDrawables draws with each drawable's existing bounds, so the bounds are
            // set here to the intrinsic size.
            mClearButton.setBounds(0, 0, mClearButton.getIntrinsicWidth(), mClearButton.getIntrinsicHeight());

            // Gravity is compared by exact equality, so a combined value such as CENTER_HORIZONTAL
            // | TOP does not count as centred. When centred, the spacer fills an empty left slot
            // while the clear button holds the right.
            final boolean center = getGravity() == Gravity.CENTER ||
                            getGravity() == Gravity.CENTER_HORIZONTAL;

            setCompoundDrawables(
                    (mCachedDrawables[0] != null) ? mCachedDrawables[0] : (center ? mClearSpacer : null),
                    mCachedDrawables[1],
                    mClearButton,
                    mCachedDrawables[3]
            );
        }
    }

    /**
     * Restores the snapshot, or the current drawables if no snapshot exists, filling empty left
     * and right slots with the spacer when centred. It runs whenever the feature is enabled,
     * focused or not.
     */
    private void hideClearButton() {
        if (mClearButtonEnabled) {
            if (mClearSpacer != null)
                mClearSpacer.setBounds(0, 0, mClearSpacer.getIntrinsicWidth(), mClearSpacer.getIntrinsicHeight());

            final boolean center = getGravity() == Gravity.CENTER ||
                            getGravity() == Gravity.CENTER_HORIZONTAL;

            if (mCachedDrawables == null) {
                mCachedDrawables = getCompoundDrawables();
            }

            final Drawable left = (mCachedDrawables[0] != null) ? mCachedDrawables[0] : (center ? mClearSpacer : null);
            final Drawable right = (mCachedDrawables[2] != null) ? mCachedDrawables[2] : (center ? mClearSpacer : null);

            setCompoundDrawables(
                    left,
                    mCachedDrawables[1],
                    right,
                    mCachedDrawables[3]
            );

            mCachedDrawables = null;
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Losing focus always hides the button; gaining focus shows it only when text is present.
        if (mClearButtonEnabled) {
            if (!focused) {
                hideClearButton();
            } else if (getText().length() > 0) {
                showClearButton();
            }
        }
    }

}
