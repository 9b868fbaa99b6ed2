/*
 * Shows the final registration screen. Its only action, a click on the letsgo view, calls the
 * activity's signinSuccessful to finish registration.
 */
package com.valdedex.gameon.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdedex.gameon.R;
import com.valdedex.gameon.util.RXUtil;

public class RegisterDoneFragment extends RegisterFragment {
    private static final String TAG = RegisterDoneFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reg_done, container, false);

        RXUtil.onClick(view.findViewById(R.id.letsgo), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RegisterCodeFragment makes this same call for a returning user whose alias is
                // already set.
                mRegisterActivity.signinSuccessful();
            }
        });

        return view;
    }
}
