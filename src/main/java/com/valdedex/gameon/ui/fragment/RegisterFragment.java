/*
 * Base for the registration screens, giving subclasses the hosting RegisterActivity for navigation
 * and phone access.
 */
package com.valdedex.gameon.ui.fragment;

import android.os.Bundle;

import com.valdedex.gameon.ui.activity.RegisterActivity;

public class RegisterFragment extends ModelFragment {
    private static final String TAG = RegisterFragment.class.getSimpleName();

    protected RegisterActivity mRegisterActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes every registration fragment is hosted by RegisterActivity.
        mRegisterActivity = (RegisterActivity) getActivity();
    }
}
