/*
 * Base class for the game-info screens: on creation it casts the hosting model activity to
 * GameInfoInterface and keeps it in mListener for subclasses, so the host must implement that
 * interface.
 */
package com.valdedex.gameon.ui.fragment;

import android.os.Bundle;

import com.valdedex.gameon.ui.activity.GameInfoInterface;

public class GameInfoFragment extends ModelFragment {
    private static final String TAG = GameInfoFragment.class.getSimpleName();

    protected GameInfoInterface mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mListener = (GameInfoInterface) mModelActivity;
    }
}
