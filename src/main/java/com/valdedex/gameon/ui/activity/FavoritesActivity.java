/*
 * Favorite-topics screen with a view mode and an edit mode, hosting a TopicsFragment that reports
 * selection changes back through its Listener. The header drives the mode: the TEXT button enters
 * edit mode, and R1 either saves or, with nothing changed, simply leaves edit mode. mEditMode and
 * mCanContinue are the shared state, and every change to either goes through reflectEditMode,
 * which redraws the header and sets the fragment's favorites column limit. Saving runs the
 * fragment's save stream, toasts the outcome, and returns to view mode whether it succeeded or
 * failed.
 */
package com.valdedex.gameon.ui.activity;

import android.os.Bundle;
import android.widget.Toast;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Topic;
import com.valdedex.gameon.ui.fragment.TopicsFragment;
import com.valdedex.gameon.ui.widget.GameOnHeader;
import com.valdedex.gameon.util.DefaultObserver;

import java.util.List;

public class FavoritesActivity extends ModelActivity implements TopicsFragment.Listener {
    private final String TAG = FavoritesActivity.class.getSimpleName();

    private boolean mEditMode;

    private GameOnHeader mHeader;
    private TopicsFragment mTopicsFragment;
    /**
     * True while the fragment reports unsaved changes; it decides whether R1 saves and whether its
     * check is drawn green.
     */
    private boolean mCanContinue;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_favorites);

        mHeader = (GameOnHeader) findViewById(R.id.header);
        mHeader.showBackButton()
                .setListener((gameOnHeader, position) -> {
                    if (position == GameOnHeader.Position.BACK) {
                        finish();
                    }
                    if (position == GameOnHeader.Position.R1) {

                        // R1 is only shown in edit mode, so outside it the press does nothing.
                        if(isEditMode()) {
                            if (mCanContinue) {
                                save();
                            } else {
                                setEditMode(false);
                            }
                        }
                    } else if (position == GameOnHeader.Position.TEXT) {
                        setEditMode(true);
                    }
                });

        mTopicsFragment = (TopicsFragment) getSupportFragmentManager().findFragmentById(R.id.topics_fragment);

        mTopicsFragment.setListener(this);

        // Must run after mTopicsFragment is set, since setEditMode calls into it; this call also
        // draws the initial view-mode header.
        setEditMode(false);
    }

    private void save() {
        mTopicsFragment.save()
                .doOnError(err -> {
                    Toast.makeText(this, R.string.topics_save_failure, Toast.LENGTH_SHORT).show();
                })
                .doOnNext((topics) -> {
                    mCanContinue = false;
                    Toast.makeText(this, R.string.topics_save_success, Toast.LENGTH_SHORT).show();
                })
                .doOnTerminate(() -> setEditMode(false))
                .subscribe(DefaultObserver.empty());
    }

    @Override
    public void onSelectionChanged(List<Topic> topics) {
        // Recomputed from the fragment rather than toggled, so undoing a change returns the check
        // to its light style.
        mCanContinue = mTopicsFragment.isChanged();
        reflectEditMode();
    }

    @Override
    public void finish() {
        super.finish();
        animateActivityRight();
    }

    private void setEditMode(boolean edit) {
        mEditMode = edit;
        mTopicsFragment.setEditMode(edit);
        reflectEditMode();
    }

    private void reflectEditMode() {
        // In edit mode, R1 shows a green check when there are changes and a light one otherwise,
        // and TEXT is hidden. View mode shows the EDIT button at TEXT and hides R1.
        if (mEditMode) {
            GameOnHeader.Type type = mCanContinue ?
                    GameOnHeader.Type.CHECK_GREEN :
                    GameOnHeader.Type.CHECK_LIGHT;
            mHeader
                    .showButton(GameOnHeader.Position.R1, type)
                    .setTitle(R.string.topic_header_pick_one)
                    .hideButton(GameOnHeader.Position.TEXT);

            mTopicsFragment.setMaxFavoritesColumns(-1);
        } else {
            mHeader
                    .showButton(GameOnHeader.Position.TEXT, GameOnHeader.Type.EDIT)
                    .setTitle(R.string.topics_favorites)
                    .hideButton(GameOnHeader.Position.R1);

            mTopicsFragment.setMaxFavoritesColumns(1);
        }
    }

    private boolean isEditMode() {
        return mEditMode;
    }

}
