/*
 * Plays an intro video behind the onboarding Get Started button and hosts a keyboard-setup
 * overlay. onCreate builds a VideoImageHelper from the video view, the error image and the video
 * URI. onResume and onPause start and stop playback through that helper, so it must exist before
 * the first resume. Get Started opens the landing screen and sets a flag on the app object, while
 * the tutorial text and the close button show and hide the overlay.
 */
package com.valdedex.gameon.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import com.valdedex.gameon.R;
import com.valdedex.gameon.ui.widget.Button;
import com.valdedex.gameon.ui.widget.TextView;
import com.valdedex.gameon.ui.widget.TextureVideoView;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.RXUtil;

public class OnboardStartActivity extends ModelActivity {
    /** log tag */
    private static final String TAG = OnboardStartActivity.class.getSimpleName();

    protected TextureVideoView mVideoView;
    private View mGetStarted;

    private View mEnableKeyboardLayout;
    private TextView mKeyboardText;
    private TextView mCloseButton;
    private Button mEnableKeyboardButton;

    private ImageView mBackgroundImage;

    private VideoImageHelper mVideoImageHelper;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboard_start);

        final View keyboard = findViewById(R.id.enable_keyboard_button);
        RXUtil.onClick(keyboard, v -> {
            Launch.enableKeyboardActivity(this);
        });

        mBackgroundImage = (ImageView) findViewById(R.id.video_error_image);

        mVideoView = (TextureVideoView) findViewById(R.id.video);
        mVideoView.setVisibility(View.VISIBLE);

        // Our main 'Get Started' button
        mGetStarted = findViewById(R.id.getstarted);
        RXUtil.onClick(mGetStarted, v -> {
            Launch.landingActivity(this);
            animateActivityLeft();
            // Records on the shared app object that the user pressed Get Started.
            mApp.setGetStarted(true);
        });

        mEnableKeyboardLayout = findViewById(R.id.enable_keyboard_frame);
        // Returning true marks every touch as handled, so taps don't fall through to the views
        // behind the overlay while it is visible.
        mEnableKeyboardLayout.setOnTouchListener((v, event) -> {
            // consume all touch events
            return true;
        });

        mKeyboardText = (TextView) findViewById(R.id.keyboard_tutorial_text);
        RXUtil.onClick(mKeyboardText, v -> {
            mEnableKeyboardLayout.setVisibility(View.VISIBLE);
        });

        mCloseButton = (TextView) findViewById(R.id.close_button);
        RXUtil.onClick(mCloseButton, v -> {
            mEnableKeyboardLayout.setVisibility(View.GONE);
        });

        // Must run after mEnableKeyboardLayout is assigned, because the setup looks up its
        // children inside that layout.
        setupKeyboardTutorial();

        // intro video from the raw resources
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/2131099655");

        mVideoImageHelper = new VideoImageHelper(this, mVideoView, mBackgroundImage, uri);
    }

    /**
     * Creates the handler, binds the overlay's enable button to enableKeyboard() and forces the
     * overlay's title and body text to white.
     */
    private void setupKeyboardTutorial() {
        mHandler = new Handler();

        mEnableKeyboardButton = (Button) mEnableKeyboardLayout.findViewById(R.id.enable_keyboard_button);
        RXUtil.onClick(mEnableKeyboardButton, v -> enableKeyboard());

        TextView enableKeyboardTitle = (TextView) mEnableKeyboardLayout.findViewById(R.id.enable_keyboard_title);
        enableKeyboardTitle.setTextColor(ContextCompat.getColor(this, R.color.white));

        TextView enableKeyboardText = (TextView) mEnableKeyboardLayout.findViewById(R.id.enable_keyboard_text);
        enableKeyboardText.setTextColor(ContextCompat.getColor(this, R.color.white));
    }

    // If this activity is resumed, start the video
    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including when returning from screens launched from here.
        mVideoImageHelper.startVideo();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the start in onResume, so the video stops while another activity is in front.
        mVideoImageHelper.stopVideo();
    }
}
