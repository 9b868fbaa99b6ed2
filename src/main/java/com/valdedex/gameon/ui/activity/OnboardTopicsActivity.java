/*
 * Lets the user edit topics during onboarding and saves them before moving to the landing screen.
 * The embedded TopicsFragment reports selection changes, which set mCanContinue and recolour the
 * header's check button. Tapping that button runs save() only while mCanContinue is true. Saving
 * shows a spinner, and both the success and failure paths hide it, show a toast and launch the
 * landing screen, so a failed save never blocks onboarding.
 */
package com.valdedex.gameon.ui.activity;

import android.os.Bundle;
import android.widget.Toast;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Topic;
import com.valdedex.gameon.ui.fragment.TopicsFragment;
import com.valdedex.gameon.ui.widget.GameOnHeader;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.Launch;

import java.util.Collections;
import java.util.List;

/**
 * A modal screen that asks users to choose topics.
 */
public class OnboardTopicsActivity extends ModelActivity
        implements TopicsFragment.Listener, GameOnHeader.Listener {
    /** log tag */
    private final String TAG = OnboardTopicsActivity.class.getSimpleName();

  /** our header */
    private GameOnHeader mHeader;

    /** the topics picker */
    private TopicsFragment mTopicsFragment;

    /** enable save button? */
    private boolean mCanContinue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_onboard_topics);

        // on-screen header
        mHeader = (GameOnHeader) findViewById(R.id.header);
        // The check button starts light, which matches the initial false value of mCanContinue.
        mHeader.setTitle(R.string.topic_header_pick_one)
                .setListener(this)
                .setDividerColor(R.color.light_gray)
                .showBackButton()
                .showButton(GameOnHeader.Position.R1, GameOnHeader.Type.CHECK_LIGHT);

        mTopicsFragment = (TopicsFragment) getSupportFragmentManager().
                findFragmentById(R.id.topics_fragment);
        mTopicsFragment.setListener(this);
        mTopicsFragment.setEditMode(true);
    }

    @Override
    public void onClick(GameOnHeader header, GameOnHeader.Position position) {
        if (position == GameOnHeader.Position.BACK) {
            finish();
            animateActivityRight();
        } else if (position == GameOnHeader.Position.R1 && mCanContinue) {
            save();
        }
    }

    /** save the new/changed topics and move on to the next screen. */
    private void save() {
        showSpinner();
        // Errors are handled in doOnError, so the empty observer only has to start the
        // subscription. doOnNext runs once for each emitted value, so onSaveSuccess fires once per
        // emission.
        mTopicsFragment.save()
                .doOnError(err -> onSaveFailure())
                .doOnNext(topics -> onSaveSuccess())
                .subscribe(DefaultObserver.empty());
    }

    /** saved - move on to the landing screen. */
    private void onSaveSuccess() {
        hideSpinner();

        Toast.makeText(this,
                R.string.topics_save_success,
                Toast.LENGTH_SHORT)
                .show();

        // toggle button state
        onSelectionChanged(Collections.emptyList());

        Launch.landingActivity(this);
        animateActivityLeft();
    }

    /** save failed - move on to the landing screen anyway */
    private void onSaveFailure() {
        hideSpinner();

        // let's go with the old topics
        Toast.makeText(this,
                R.string.topics_save_failure,
                Toast.LENGTH_LONG)
                .show();

        Launch.landingActivity(this);
        animateActivityLeft();
    }

    @Override
    public void onSelectionChanged(final List<Topic> topics) {
      // The topics argument is never read, so the empty list passed after a successful save still
      // gives whatever isChanged() reports. For example, true makes mCanContinue true and turns R1
      // CHECK_GREEN, while false reverts R1 to CHECK_LIGHT and its taps are ignored.
      mCanContinue = mTopicsFragment.isChanged();
      final GameOnHeader.Type type = (mCanContinue) ? GameOnHeader.Type.CHECK_GREEN :
              GameOnHeader.Type.CHECK_LIGHT;
      mHeader.showButton(GameOnHeader.Position.R1, type);
    }
}
