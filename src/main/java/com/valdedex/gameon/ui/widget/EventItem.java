/*
 * Base for checkable rows that carry an Event. It adds a corner-modifier image that is made
 * visible in check mode before the parent binding runs.
 */
package com.valdedex.gameon.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Event;

public abstract class EventItem extends CheckableItem {
    private final static String TAG = EventItem.class.getSimpleName();

    protected ImageView mCornerModifier;

    public Event mEvent;

    public EventItem(Context context) {
        this(context, null);
    }

    public EventItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EventItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    @Override
    public void bind() {
        mCornerModifier = (ImageView) findViewById(R.id.corner_modifier);

        // The corner view is optional in the layout. This only makes it visible and never hides
        // it.
        if (mCheckMode && mCornerModifier != null) {
            mCornerModifier.setVisibility(View.VISIBLE);
        }

        super.bind();
    }
}
