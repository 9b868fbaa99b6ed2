/*
 * Extends the platform button with a font loaded from an asset path, a checkable state, and custom
 * drawable states for connection, low stock and sold out. When connection handling is on, the
 * button follows the application's connection status. It reads the current value at construction,
 * subscribes to changes while attached to a window, and unsubscribes when detached. Each state
 * setter stores its flag and calls refreshDrawableState, which makes the framework rebuild the
 * state set through onCreateDrawableState. Clicks are wrapped so that, while connection handling
 * is on and the app is offline, a reconnect toast is shown instead of running the listener.
 */
package com.valdedex.gameon.ui.widget;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.Toast;

import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.R;
import com.valdedex.gameon.util.DefaultObserver;

import java.util.HashMap;
import java.util.Map;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class Button extends android.widget.Button implements Checkable {

    private final String TAG = Button.class.getSimpleName();
    private static final int[] STATE_CONNECTED = { R.attr.state_connected };
    private static final int[] STATE_CHECKED = { android.R.attr.state_checked };
    private static final int[] STATE_SOLDOUT = {R.attr.state_soldout};
    private static final int[] STATE_LOW = {R.attr.state_low};
    /**
     * Typeface cache shared by every instance and keyed by asset path, so each font asset is
     * created from assets once and then reused by later buttons.
     */
    private static Map<String, Typeface> mTypefaces;

    private Subscription mConnectionSub;
    private boolean mChecked;
    private boolean mConnectedState;
    /**
     * Read from the first Button styleable attribute. When false, the button behaves as connected
     * whatever the real connection state is.
     */
    private boolean mHandleConnectionState;
    private boolean mLowState;
    private boolean mSoldoutState;
    private Context mContext;

    public Button(Context context) {
        this(context, null);
    }

    public Button(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Button(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Layout previews skip font loading, attribute reads and the application lookup, so the
        // fields keep their defaults there.
        if (isInEditMode())
            return;

        //save context object
        mContext = context;

        setSelected(true);

        if(mTypefaces == null)
            mTypefaces = new HashMap<>();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextView);

        if(a != null) {
            // Index 0 of the TextView styleable is taken as a font asset path. A null value leaves
            // the default font.
            String assetPath = a.getString(0);

            if (assetPath != null) {
                Typeface typeface;

                if (mTypefaces.containsKey(assetPath)) {
                    typeface = mTypefaces.get(assetPath);
                } else {
                    AssetManager assets = context.getAssets();

                    typeface = Typeface.createFromAsset(assets, assetPath);
                    mTypefaces.put(assetPath, typeface);
                }

                setTypeface(typeface);
            }

            a.recycle();
        }

        TypedArray b = context.obtainStyledAttributes(attrs, R.styleable.Button);

        if(b != null) {
            mHandleConnectionState = b.getBoolean(0, false);

            b.recycle();
        }

        // Sets the state before any subscription exists. Because setConnectedState refreshes only
        // on a change and the field starts false, starting out disconnected causes no refresh.
        setConnectedState( GameOnApplication.getInstance().isConnected());

    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] drawableState;

        if (!isInEditMode()) {

            // The four extra slots leave room for up to four custom states merged below.
            drawableState = super.onCreateDrawableState(extraSpace + 4);
            // Not handling connection counts as connected, so such buttons always draw with the
            // connected look.
            if (mConnectedState || !mHandleConnectionState) {
                mergeDrawableStates(drawableState, STATE_CONNECTED);
            }
            if (isChecked()) {
                mergeDrawableStates(drawableState, STATE_CHECKED);
            }

            if (mLowState) {
                mergeDrawableStates(drawableState, STATE_LOW);
            }

            if (mSoldoutState) {
                mergeDrawableStates(drawableState, STATE_SOLDOUT);
            }
        } else {
            drawableState = super.onCreateDrawableState(extraSpace);
        }

        return drawableState;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
        refreshDrawableState();
    }

    public void toggle() {
        mChecked = !mChecked;
        refreshDrawableState();
    }

    public void setConnectedState(boolean state)
    {
        if(mConnectedState != state) {
            mConnectedState = state;
            refreshDrawableState();
        }
    }

    public void setHandleConnectionState(boolean state) {
        mHandleConnectionState = state;
        refreshDrawableState();
    }

    public void setLowState(boolean state) {
        mLowState = state;
        refreshDrawableState();
    }

    public void setSoldoutState(boolean state) {
        mSoldoutState = state;
        refreshDrawableState();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if(!isInEditMode()) {
            // Connection changes are moved to the main thread before doOnNext applies them,
            // because view state must be changed on that thread.
            mConnectionSub = GameOnApplication.getInstance().connectionChangeObs()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(isConnected -> setConnectedState(isConnected))
                    .subscribe(DefaultObserver.empty());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if(!isInEditMode())
            mConnectionSub.unsubscribe();
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {

        if (!isInEditMode()) {
            // Both flags are read when the click happens, not when the listener is set. A null
            // listener still produces the toast while offline.
            super.setOnClickListener(view -> {
                if (mHandleConnectionState && !mConnectedState)
                    Toast.makeText(mContext, R.string.reconnect_toast, Toast.LENGTH_SHORT).show();

                if ((!mHandleConnectionState || mConnectedState) && l != null)
                    l.onClick(view);
            });
        }
        else
            super.setOnClickListener(l);
    }
}
