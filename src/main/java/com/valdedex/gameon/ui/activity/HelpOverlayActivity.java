/*
 * Help overlay that renders a title and body from string resource ids passed as intent extras,
 * with HTML markup applied through Html.fromHtml. An optional HelpAction extra adds a tappable
 * action line: EMAIL opens the contact-us flow, while any other action is labelled as add-later
 * and, when tapped, returns RESULT_OK and closes. Without an action, the line is hidden. The close
 * button finishes without setting a result, so the caller sees the default RESULT_CANCELED.
 */
package com.valdedex.gameon.ui.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.View;

import com.valdedex.gameon.Constants;
import com.valdedex.gameon.R;
import com.valdedex.gameon.ui.widget.GameOnHeader;
import com.valdedex.gameon.ui.widget.TextView;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.RXUtil;

public class HelpOverlayActivity extends ModelActivity {

    private static final String TAG = HelpOverlayActivity.class.getSimpleName();

    private int mActionResId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_overlay);

        GameOnHeader header = (GameOnHeader) findViewById(R.id.header);
        header
                .setClearBackground()
                .showButton(GameOnHeader.Position.BACK, GameOnHeader.Type.CLOSE_WHITE)
                .setListener((gameOnHeader, position) -> {
                    if (position == GameOnHeader.Position.BACK) {
                        finish();
                    }
                });

        TextView helpTitle = (TextView) findViewById(R.id.help_title);
        // Both title and body must be passed as string resource ids; a missing extra becomes 0.
        helpTitle.setText(Html.fromHtml(getString(getIntent().getIntExtra("title", 0))));

        TextView body = (TextView) findViewById(R.id.help_body);
        body.setText(Html.fromHtml(getString(getIntent().getIntExtra("body", 0))));

        final Constants.HelpAction action = (Constants.HelpAction) getIntent().getSerializableExtra("action");

        TextView actionText = (TextView) findViewById(R.id.help_action);
        // GONE rather than INVISIBLE, so a missing action frees its layout space and the line
        // cannot be tapped.
        actionText.setVisibility(action == null ? View.GONE : View.VISIBLE);

        if (action != null) {
            switch (action) {
                case EMAIL:
                    mActionResId = R.string.help_email_support;
                    break;
                default:
                    mActionResId = R.string.help_add_later;
            }
            actionText.setText(mActionResId);
        }

        RXUtil.onClick(actionText, v -> {
            // EMAIL is handled here and leaves the screen open, while any other action is reported
            // to the caller as RESULT_OK.
            switch (action) {
                case EMAIL:
                    Launch.contactUs(this);
                    break;
                default:
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        });
    }

}
