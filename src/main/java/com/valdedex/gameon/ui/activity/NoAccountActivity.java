/*
 * Shows a sign-up prompt. Sign up opens registration with this screen's "source" extra and closes
 * the prompt; later just closes it.
 */
package com.valdedex.gameon.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.valdedex.gameon.R;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.RXUtil;

public class NoAccountActivity extends ModelActivity {
    /** log tag */
    private static final String TAG = NoAccountActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noaccount);

        RXUtil.onClick(findViewById(R.id.signup), v -> {
            // If the "source" extra is absent, getStringExtra returns null and null is forwarded.
            Launch.registerActivity(this, getIntent().getStringExtra("source"), true);
            finish();
        });

        RXUtil.onClick(findViewById(R.id.later), v -> {
            finish();

        });

     }
}
