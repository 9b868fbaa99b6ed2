/*
 * An abstract checkable item that adds a public Event field for subclasses to fill. Both shorter
 * constructors chain to the three-argument one, which also stores the context in the inherited
 * mContext field.
 */
package com.valdedex.gameon.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.valdedex.gameon.model.Event;

public abstract class HeaderItem extends CheckableItem {
    private static final String TAG = HeaderItem.class.getSimpleName();
    public Event mEvent;

    public HeaderItem(Context context) {
        this(context, null);
    }

    public HeaderItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeaderItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }


}
