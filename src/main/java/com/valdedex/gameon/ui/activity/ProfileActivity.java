package com.valdedex.gameon.ui.activity;

import android.os.Bundle;

import com.valdedex.gameon.R;

/**
 * A screen that displays a user profile.
 */
public class ProfileActivity extends ModelActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All profile content comes from the layout; this activity adds no behavior of its own.
        setContentView(R.layout.activity_profile);
    }
}
