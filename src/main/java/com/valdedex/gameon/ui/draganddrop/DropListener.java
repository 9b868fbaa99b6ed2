package com.valdedex.gameon.ui.draganddrop;

/**
 * Callback for dropping a dragged list item.
 */
public interface DropListener {
    /**
     * The item at position {@code from} was dropped at position {@code to}.
     */
    void onDrop(int from, int to);
}
