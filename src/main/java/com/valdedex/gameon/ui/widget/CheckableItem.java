package com.valdedex.gameon.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * A list item that can be checked. Each change of the checked state, and each bind, calls
 * renderChecked or renderUnchecked; the state also shows as android:state_checked in drawables.
 */
public abstract class CheckableItem extends RelativeLayout implements Checkable {

    private static final int[] STATE_CHECKED = { android.R.attr.state_checked };

    protected Context mContext;
    /** Set by enableCheckMode: the item is shown as one to pick. */
    protected boolean mCheckMode;
    private boolean mChecked;
    /** Pager position of the item, kept by the adapter that shows it. */
    private int mPosition;

    public CheckableItem(Context context) {
        this(context, null);
    }

    public CheckableItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckableItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public void enableCheckMode() {
        mCheckMode = true;
    }

    /** Renders the current checked state; subclasses call it once their views are bound. */
    public void bind() {
        render();
    }

    private void render() {
        if (mChecked) {
            renderChecked();
        } else {
            renderUnchecked();
        }
    }

    protected abstract void renderChecked();

    protected abstract void renderUnchecked();

    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;
        render();
        refreshDrawableState();
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(drawableState, STATE_CHECKED);
        }
        return drawableState;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        mPosition = position;
    }
}
