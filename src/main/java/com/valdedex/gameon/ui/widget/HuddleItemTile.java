/*
 * A huddle tile whose bottom divider can be shown or hidden. inflate builds it from the
 * huddle_item_title layout, and the rest of its behaviour comes from the base class.
 */
package com.valdedex.gameon.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdedex.gameon.R;

public class HuddleItemTile extends BaseHuddleItem {
    private final String TAG = HuddleItemTile.class.getSimpleName();

    /* === Constructors === */

    public HuddleItemTile(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public HuddleItemTile(final Context context) {
        this(context, null, 0);
    }

    public HuddleItemTile(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Not attached to parent; the caller adds the view itself.
     */
    public static HuddleItemTile inflate(final Context context, final ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final HuddleItemTile huddle = (HuddleItemTile) inflater
                .inflate(R.layout.huddle_item_title, parent, false);
        return huddle;
    }

    /**
     * Looks the divider up on each call; GONE also drops the space it took, unlike INVISIBLE.
     */
    public void showBottomDivider(final boolean show) {
        final View bottomDivider = findViewById(R.id.bottom_divider);
        bottomDivider.setVisibility(show ? View.VISIBLE : View.GONE);
    }

}
