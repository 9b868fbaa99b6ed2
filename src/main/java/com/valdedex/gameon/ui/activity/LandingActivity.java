/*
 * Landing screen that hosts a header fragment (R.id.header) and a huddle list fragment (R.id.list)
 * in a scroll view under a SwipeRefreshLayout. The refresh listener asks each attached fragment to
 * load, and doneLoading stops the spinner. On creation it also asks the shop to check incomplete
 * purchases. On each resume it resizes the header view to a height derived from the screen width.
 */
package com.valdedex.gameon.ui.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.valdedex.gameon.R;
import com.valdedex.gameon.ui.fragment.LandingHeaderFragment;
import com.valdedex.gameon.ui.fragment.LandingHuddlesFragment;

/**
 * Shows the landing header and the huddle list
 */

public class LandingActivity extends ModelActivity {

    private static final String TAG = LandingActivity.class.getSimpleName();

    private SwipeRefreshLayout mRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_landing);

        mRefresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
        // The swipe gesture starts disabled, so the listener below runs only once refreshing has
        // been enabled.
        mRefresh.setEnabled(false);
        mRefresh.setOnRefreshListener(() -> {
            LandingHuddlesFragment huddlesFragment = (LandingHuddlesFragment) getSupportFragmentManager().findFragmentById(R.id.list);
            // The isAdded check skips a fragment that is missing or not attached to this activity,
            // so load is called only on attached fragments.
            if (huddlesFragment != null && huddlesFragment.isAdded()) {
                huddlesFragment.load();
            }
            LandingHeaderFragment headerFragment = (LandingHeaderFragment) getSupportFragmentManager().findFragmentById(R.id.header);
            if (headerFragment != null && headerFragment.isAdded()) {
                headerFragment.load();
            }
        });

        // check incomplete purchases
        mApp.shop().checkIncompletePurchases(false);

        // keep child views from taking focus
        ((ScrollView)findViewById(R.id.scrollview)).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * Not called within this class; it ends the spinner that a swipe started.
     */
    public void doneLoading() {
        mRefresh.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the header height follows the current screen width, for example
        // after a rotation.
        LandingHeaderFragment fragment = (LandingHeaderFragment) getSupportFragmentManager().findFragmentById(R.id.header);
        if (fragment != null) {
            View view = fragment.getView();

            if (view != null) {
                DisplayMetrics dm = getResources().getDisplayMetrics();
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                // roughly 16:9 aspect
                lp.height = (int) (dm.widthPixels / 1.77f);
                view.setLayoutParams(lp);
            }
        }
    }

}
