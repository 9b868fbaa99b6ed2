package com.valdedex.gameon.ui.draganddrop;

import android.view.View;
import android.widget.ListView;

/**
 * Callbacks for dragging list items.
 */
public interface DragListener {
    /**
     * Returns whether the item at {@code position} may be dragged.
     */
    boolean canDrag(int position, View v, int x, int y);

    /**
     * Paired callbacks around a drag of the item at position, with v as its row view.
     */
    void onStartDrag(int position, View v);
    void onStopDrag(int position, View v);

    void onDrag(int x, int y, ListView listView);
}
