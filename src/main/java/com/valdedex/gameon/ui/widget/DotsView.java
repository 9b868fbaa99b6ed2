/*
 * Builds a horizontal row of equal-sized dot views centred at the bottom and marks one dot as
 * selected by enabling only that child. All children are rebuilt whenever the count changes. Size,
 * margin, drawable and count come from XML attributes with dimension defaults, and setCount can
 * change the count later. On a count change, visibility is set twice: first by setSelection from
 * the selection, then by setCount's own low-count rule, which is the one that remains.
 */
package com.valdedex.gameon.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.valdedex.gameon.R;
import com.valdedex.gameon.util.Log;
import com.google.common.base.Preconditions;

/**
 * Shows a row of dots on screen, one of which can be selected.
 */
public class DotsView extends LinearLayout {

    private static final int MAX_DOTS_NUMBER = 20;
    private static final String TAG = DotsView.class.getSimpleName();

    private int mDotCount;
    private int mDotSize;
    private int mDotMargin;
    private int mDotResId;
    private int mDotSelection;
    /**
     * With the default of true, a row of one or no dots is hidden, and mGoneOnOneCount chooses
     * GONE over INVISIBLE.
     */
    private boolean mHideOnLowCount = true;
    private boolean mGoneOnOneCount;

    public DotsView(Context context) {
        this(context, null);
    }

    public DotsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DotsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (isInEditMode())
            return;


        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DotsView);
        float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, getResources().getDisplayMetrics());

        // The defaults are the dimension resources multiplied by the pixels-per-dp factor.
        // Attributes at index 1 and 2 replace them when present.
        mDotSize = (int) (getResources().getDimension(R.dimen.default_dot_size) * density);
        mDotMargin = (int) (getResources().getDimension(R.dimen.default_dot_margin) * density);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);


        if(typedArray != null) {
            mDotResId = typedArray.getResourceId(3, R.drawable.green_dot);
            mDotSize = typedArray.getDimensionPixelSize(1, mDotSize);
            mDotMargin = typedArray.getDimensionPixelSize(2, mDotMargin);
            mDotCount = typedArray.getInt(0, 1);

            // Counts outside 1 to 19 fall back to 19, so either 25 or 0 becomes 19.
            if(mDotCount <= 0 || mDotCount >= MAX_DOTS_NUMBER)
            {
                Log.e(TAG, "Invalid number of dots %d. Number so be > 0 and < %d, setting dot count to %d", mDotCount, MAX_DOTS_NUMBER, MAX_DOTS_NUMBER -1);
                mDotCount = MAX_DOTS_NUMBER -1;
            }

            createDots(context);

            typedArray.recycle();
        }
    }

    /**
     * Sets number of dots
     * @param dotCount Number of dots to display
     */
    public void setCount(int dotCount) {
        // Unlike the constructor, this clamps to 0..20, so 25 becomes 20 and -3 becomes 0. The
        // visibility rule below uses the unclamped argument.
        mDotCount = Math.max(0, Math.min(dotCount, MAX_DOTS_NUMBER));

        createDots(getContext());

        if(mHideOnLowCount)
            setVisibility((dotCount <= 1) ? (mGoneOnOneCount) ? GONE : INVISIBLE : VISIBLE);
        else
            setVisibility((dotCount <= 0) ? GONE : VISIBLE);
    }

    public int getCount()
    {
        return mDotCount;
    }

    public void setHideOnOneDot(boolean makeGone){
        // Also turns low-count hiding back on if setShowOnOneDot had turned it off.
        mHideOnLowCount = true;
        mGoneOnOneCount = makeGone;
    }

    public void setShowOnOneDot(){
        mHideOnLowCount = false;
    }

    /**
     * Existing dots keep their drawable; the new one is used only when createDots next runs, for
     * example from setCount.
     */
    public void setDotResource(int dotResId){
        mDotResId = dotResId;
    }

    private void createDots(Context context) {
        Preconditions.checkNotNull(context, "context == null");

        removeAllViews();

        LinearLayout.LayoutParams viewParams;
        View dot;

        for(int index = 0; index < mDotCount; index++) {
            dot = new View(context);

            viewParams = new LinearLayout.LayoutParams(mDotSize, mDotSize);

            // Only the gaps between dots get a margin and the last dot has none, so n dots span
            // n*size + (n-1)*margin pixels.
            if(index < mDotCount -1 )
                viewParams.rightMargin = mDotMargin;

            dot.setBackground(ResourcesCompat.getDrawable(context.getResources(), mDotResId, null));
            dot.setLayoutParams(viewParams);
            addView(dot);
        }

        // Applies the stored selection to the newly created children.
        setSelection(mDotSelection);
    }

    /**
     * Sets the index of selected dot
     * @param index Index of selected dot; if it is out of range, no dot is selected
     */
    public void setSelection(int index) {
        int maxDots = Math.min(mDotCount, MAX_DOTS_NUMBER);

        try
        {
            Preconditions.checkElementIndex(index, maxDots, "position out of range: " + index);
        }
        catch (IndexOutOfBoundsException e) {
            // An index past the end becomes maxDots, which matches no child, so no dot is enabled;
            // with 5 dots, index 7 becomes 5. A negative index is kept and makes the view GONE
            // below.
            if (index > 0) {
                Log.e(TAG, "invalid index: %d, setting selected dot to %d", index, maxDots);
                index = maxDots;
            }
        }

        mDotSelection = index;
        int dotCount = getChildCount();

        setVisibility((dotCount < 1 || mDotSelection < 0) ? GONE : VISIBLE );


        View item;

        for(int i = 0; i < dotCount; i++){

            item = getChildAt(i);
            // Only the selected child is enabled, so the dot drawable can style the selected dot
            // through its enabled state.
            item.setEnabled( i == mDotSelection);
        }
    }
}
