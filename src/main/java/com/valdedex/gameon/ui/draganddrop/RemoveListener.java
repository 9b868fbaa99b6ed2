package com.valdedex.gameon.ui.draganddrop;

/**
 * Callback for removing a list item.
 */
public interface RemoveListener {
    /**
     * The item at position {@code which} was removed.
     */
    void onRemove(int which);
}
