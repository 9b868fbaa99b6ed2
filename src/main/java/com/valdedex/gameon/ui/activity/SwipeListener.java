package com.valdedex.gameon.ui.activity;

/**
 * Listener to notify that an item has been swiped.
 */
public interface SwipeListener {
    /**
     * Reports an item's start and end positions after a swipe.
     */
    void onSwiped(int fromPos, int toPos);
}
