/*
 * Shows a tutorial or notice screen whose layout and texts come from the launching intent. Views
 * such as startsat, header and body are filled only if the chosen layout has them. A tap on the
 * content closes the screen once a minimum display time has passed, and open and close use the
 * same transition animation.
 */
package com.valdedex.gameon.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.valdedex.gameon.R;
import com.valdedex.gameon.ui.widget.TextView;
import com.valdedex.gameon.util.RXUtil;

public class TutorialActivity extends ModelActivity {
    /**
     * In milliseconds, compared with the time elapsed since mTutorialStartTime.
     */
    private static final long MIN_DISPLAY_TIME = 500;
    private long mTutorialStartTime;

    public static final String LAYOUT_EXTRA = "layout";

    static private final String TAG = TutorialActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The transition is set before super.onCreate so it applies to this activity's opening.
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // The intent must carry extras with a layout resource id under LAYOUT_EXTRA. A missing key
        // reads as 0, which is not a usable layout.
        setContentView(extras.getInt(LAYOUT_EXTRA));

        mTutorialStartTime = System.currentTimeMillis();

        View content = findViewById(R.id.content);

        TextView startsView = (TextView)findViewById(R.id.startsat);
        String startsTime = extras.getString("starts_at");
        // The start time falls back to "Shortly" when the intent gives no starts_at value.
        if (startsView != null) {
            String startsAt = getString(R.string.tutorial_downtime_notice_starts, (startsTime != null ? startsTime : "Shortly"));
            startsView.setText(startsAt);
        }

        TextView headerView = (TextView)findViewById(R.id.header);
        String header = extras.getString("title");
        if (headerView != null && header != null) {
            headerView.setText(header);
        }

        TextView bodyView = (TextView)findViewById(R.id.body);
        String body = extras.getString("body");
        if (bodyView != null && body != null) {
            bodyView.setText(body);
        }

        // ignore taps until the tutorial has been shown for a minimum time
        RXUtil.onClick(content, view -> {
            // The comparison is strict. A tap 400 ms or exactly 500 ms after creation is ignored,
            // while one at 600 ms closes the screen.
            if (System.currentTimeMillis() - mTutorialStartTime > MIN_DISPLAY_TIME) {
                finish();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }


}
