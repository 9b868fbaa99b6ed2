/*
 * Confirmation screen shown after a huddle is created. It reads the Huddle parcelable stored under
 * "huddle" in the intent extras and finishes at once if the extras or the huddle are missing;
 * otherwise it builds the view. The view shows the avatar, the name, and a public or private icon
 * with a matching label. The share button appears only for public huddles, and the go button
 * simply closes the screen.
 */
package com.valdedex.gameon.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.ui.widget.Button;
import com.valdedex.gameon.ui.widget.TextView;
import com.valdedex.gameon.util.RXUtil;
import com.koushikdutta.ion.Ion;

/**
 * Activity for confirming creation of a new huddle
 */

public class HuddleCreatedActivity extends ModelActivity {

    private static final String TAG = HuddleCreatedActivity.class.getSimpleName();

    private Huddle mHuddle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        if (extras == null) {
            finish();
        } else {
            // getParcelable gives null when the key is absent, so this check and the one on extras
            // keep initView from dereferencing a null mHuddle.
            mHuddle = (Huddle) extras.getParcelable("huddle");

            if (mHuddle == null) {
                finish();
            } else {
                initView();
            }
        }
    }

    private void initView() {
        setContentView(R.layout.activity_huddle_created);

        ImageView avatar = (ImageView) findViewById(R.id.avatar);
        // The placeholder drawable stays in the view until the avatar URL finishes loading.
        Ion.with(avatar).placeholder(R.drawable.icon_landing_add_huddle).load(mHuddle.getAvatarURL());

        TextView name = (TextView) findViewById(R.id.huddle_name);
        name.setText(mHuddle.getName());

        ImageView icon = (ImageView) findViewById(R.id.huddle_icon);
        icon.setImageResource(mHuddle.isPublicValue() ? R.drawable.icon_huddle_public : R.drawable.icon_huddle_private);

        TextView iconText = (TextView) findViewById(R.id.icon_text);
        iconText.setText(mHuddle.isPublicValue() ? getString(R.string.public_huddle) : getString(R.string.private_huddle));

        Button shareButton = (Button) findViewById(R.id.share_button);
        // GONE rather than INVISIBLE, so a private huddle leaves no empty space where the button
        // would be.
        shareButton.setVisibility(mHuddle.isPublicValue() ? View.VISIBLE : View.GONE);
        RXUtil.onClick(shareButton, view -> shareHuddle(mHuddle));

        Button goButton = (Button) findViewById(R.id.go_button);
        RXUtil.onClick(goButton, view -> finish());
    }

}
