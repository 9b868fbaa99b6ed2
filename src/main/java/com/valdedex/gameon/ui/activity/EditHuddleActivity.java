/*
 * Runs the create-or-edit screen for a huddle as a three-page pager of topics, details and members
 * fragments, which the user cannot swipe between. In create mode the header's R1 button walks
 * forward through the pages, and on the last page it creates the huddle and then saves its
 * members. In edit mode the screen opens on the page chosen by the launching extras, and R1 saves
 * only that page. updateHeader redraws the header buttons and title from the current page and
 * fragment state, and it runs again after navigation, fragment callbacks and failed creates. Each
 * save is an Rx stream bound to the activity lifecycle: it shows a spinner, delivers results on
 * the main thread and usually ends by finishing the activity.
 */
package com.valdedex.gameon.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Toast;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.Topic;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.ui.adapter.GOFragmentPagerAdapter;
import com.valdedex.gameon.ui.fragment.HuddleDetailsFragment;
import com.valdedex.gameon.ui.fragment.MembersFragment;
import com.valdedex.gameon.ui.fragment.TopicsFragment;
import com.valdedex.gameon.ui.widget.EditText;
import com.valdedex.gameon.ui.widget.GameOnHeader;
import com.valdedex.gameon.ui.widget.GameOnHeader.Position;
import com.valdedex.gameon.ui.widget.GameOnHeader.Type;
import com.valdedex.gameon.ui.widget.NoSwipeViewPager;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.Lytics;
import com.valdedex.gameon.util.StringUtil;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * The fragments and the header call back into this activity through the four listener interfaces,
 * and each callback ends up redrawing the header or starting a save.
 */
public class EditHuddleActivity extends ModelActivity 
        implements HuddleDetailsFragment.Listener, TopicsFragment.Listener, EditText.OnClickClearButtonListener, GameOnHeader.Listener {
    private static final String TAG = EditHuddleActivity.class.getSimpleName();
    /**
     * These page indexes must match the order in which EditHuddlePagerAdapter adds its fragments
     * (topics, details, members).
     */
    private static final int TOPICS_POSITION = 0;
    private static final int DETAILS_POSITION = 1;
    private static final int MEMBERS_POSITION = 2;
    
    public EditHuddleActivity() {
    }
    
    /**
     * Read from the account in onCreate; if no user is present the activity finishes before
     * building any views.
     */
    private Optional<User> mUser;
    
    /**
     * Starts absent and is filled from the "huddle" extra. If it is still absent, onCreate
     * replaces it with a blank Huddle, and onCreateHuddleSuccess later replaces that with the
     * created huddle, so code after onCreate calls get() on it.
     */
    private Optional<Huddle> mHuddle = Optional.absent();
   
    /**
     * The pager is disabled in initAdapter, so pages change only through setCurrentItem calls in
     * this class.
     */
    private NoSwipeViewPager mPager;

    private EditHuddlePagerAdapter mAdapter;
    
    private GameOnHeader mHeader;
    
    /**
     * All three fragment fields are assigned as a side effect of constructing
     * EditHuddlePagerAdapter.
     */
    private HuddleDetailsFragment mDetailsFragment;
    private TopicsFragment mTopicsFragment;
    private MembersFragment mMembersFragment;
    
    /**
     * Chooses which page an existing huddle opens on and which title it gets; getResultCode also
     * maps each value to a code.
     */
    public enum EditType {
        TOPICS,
        DETAILS,
        MEMBERS
    }
    
    /**
     * True when no huddle came in the extras, which switches the header, R1 and back handling into
     * the step-by-step create flow.
     */
    private boolean mIsNewHuddle;
    private boolean mIsAdmin;
    /**
     * Passed to MembersFragment, and in edit mode it takes priority over mIsAdmin when choosing
     * the members page title.
     */
    private boolean mIsRemove;

    private CompositeSubscription mSubs = new CompositeSubscription();
    
    /**
     * Read from the "huddle_edit" extra; onCreate and updateHeader only switch on it when editing
     * an existing huddle.
     */
    private EditType mEditType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mUser = mAccount.getUser();
        
        if (!mUser.isPresent()) {
            finish();
        } else {
            setContentView(R.layout.activity_edit_huddle);
    
            Bundle args = getIntent().getExtras();
            if (args != null) {
                // The parcelable may be missing, and fromNullable turns that into an absent value
                // rather than a null.
                mHuddle = Optional.fromNullable( (Huddle) args.getParcelable("huddle") );
                mIsAdmin = args.getBoolean("is_admin");
                mIsRemove = args.getBoolean("is_remove");
                mEditType = (EditType) args.getSerializable("huddle_edit");
            }
            
            mIsNewHuddle = !mHuddle.isPresent();
            
            if (mIsNewHuddle) {
                Huddle h = new Huddle();
                mHuddle = Optional.of(h);
            }
            
            // Must run after mHuddle and mIsNewHuddle are final, because the adapter constructor
            // passes both into every fragment.
            initAdapter();
            
            if (!mIsNewHuddle) {
                // Set the pager to the correct view
                int pagerPosition;
                // Maps the requested EditType to a page index, so for example MEMBERS becomes 2;
                // any other value falls back to the topics page.
                switch (mEditType) {
                    case TOPICS:
                        pagerPosition = TOPICS_POSITION;
                        break;
                        
                    case DETAILS:
                        pagerPosition = DETAILS_POSITION;
                        break;
                        
                    case MEMBERS:
                        pagerPosition = MEMBERS_POSITION;
                        break;
                        
                    default:
                        pagerPosition = TOPICS_POSITION;    
                }
                mPager.setCurrentItem(pagerPosition);
                
                // In edit mode the header is only drawn here for the members page, and that page
                // also has its permission check turned on.
                if (pagerPosition == MEMBERS_POSITION) {
                    updateHeader();
                    
                    mMembersFragment.setCheckPermissions(true);
                }
            } else {
                updateHeader();
            }
            
        }
    }

    /**
     * Looks up the header lazily on first call and sets this activity as its listener. In create
     * mode it shows a forward arrow that is green and enabled only when the current page can
     * advance. In edit mode it shows a check button for saving. After that, edit mode overwrites
     * the title according to mEditType.
     */
    private void updateHeader() {
        int currentItem = mPager.getCurrentItem();
        
        if (mHeader == null) {
            mHeader = (GameOnHeader)findViewById(R.id.header);    
        }
        
        mHeader.setListener(this);
        
        if (mIsNewHuddle) {
            switch (currentItem) {
                case TOPICS_POSITION: {
                    mHeader
                        .showButton(Position.R1, mTopicsFragment.isChanged() ? Type.ARROW_FWD_GREEN : Type.ARROW_FWD_LIGHT)
                        .setEnabled(Position.R1, mTopicsFragment.isChanged())
                        .showButton(Position.BACK, Type.CLOSE_DARK)
                        .setTitle(getString(R.string.create_huddle_add_topics));
                    break;
                }
                    
                case DETAILS_POSITION: {
                    mHeader
                        .showButton(Position.R1, mDetailsFragment.canAdvance() ? Type.ARROW_FWD_GREEN : Type.ARROW_FWD_LIGHT)
                        .setEnabled(Position.R1, mDetailsFragment.canAdvance())
                        .showBackButton()
                        .setTitle(getString(R.string.huddle_details));
                    break;
                }
                    
                case MEMBERS_POSITION: {
                    mHeader
                        .showButton(Position.R1, Type.CHECK_GREEN)
                        .setEnabled(Position.R1, true)
                        .showBackButton()
                        .setTitle(mHuddle.isPresent() && mHuddle.get().isPublicValue() ?  getString(R.string.invite_friends) : getString(R.string.add_members));
                    break;
                }
                    
                default:
                    break;
            }
        } else {
            mHeader.showButton(Position.BACK, Type.CLOSE_DARK);
            
            if (currentItem == DETAILS_POSITION) {
                // Editing a Huddle, always show the CHECK_GREEN as enabled unless there is nothing to save
                // Check the Huddle Details Fragment detail state
                boolean hasResumed = mDetailsFragment.hasResumed();
                boolean isChanged = mDetailsFragment.isChanged();
    
                // Saving is enabled until the details fragment has resumed; after that it needs a
                // change. For example, hasResumed=true with isChanged=false gives a light,
                // disabled check.
                boolean save = !hasResumed || (hasResumed && isChanged);
                mHeader
                    .showButton(Position.R1, save ? Type.CHECK_GREEN : Type.CHECK_LIGHT)
                    .setEnabled(Position.R1, save);
            } else if (currentItem == TOPICS_POSITION) {

                // Saving topics needs at least one selected topic; an empty selection shows the
                // light check and disables R1.
                boolean enabled = !mTopicsFragment.getSelection().isEmpty();
               
                mHeader
                    .showButton(Position.R1, enabled ? Type.CHECK_GREEN : Type.CHECK_LIGHT)
                    .setEnabled(Position.R1, enabled);
            } else {
                mHeader
                    .showButton(Position.R1, Type.CHECK_GREEN)
                    .setEnabled(Position.R1, true);
            }
            
        }

        
        if (!mIsNewHuddle) {
            switch (mEditType) {
                case TOPICS:
                    mHeader.setTitle(getString(R.string.edit_huddle_topics));
                    break;
                    
                case DETAILS:
                    mHeader.setTitle(getString(R.string.edit_huddle_details));
                    break;
                    
                case MEMBERS:
                    // The remove flag wins over the admin flag, so remove plus admin still shows
                    // "remove members".
                    mHeader.setTitle(mIsRemove ? getString(R.string.remove_members) : mIsAdmin ? getString(R.string.add_admins) : getString(R.string.add_members));
                    break;
            }

        }
        
    }
    
    /**
     * Relies on mHeader having been set by an earlier updateHeader call.
     */
    public void toggleHeader(boolean isVisible) {
        mHeader.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Creates the adapter, and with it all three fragments, then attaches it to the pager with
     * swiping turned off.
     */
    private void initAdapter() {
        
        mAdapter = new EditHuddlePagerAdapter(getSupportFragmentManager());
        mPager = (NoSwipeViewPager) findViewById(R.id.edit_huddle_pager);
        mPager.setEnabled(false);
        mPager.setAdapter(mAdapter);
        mPager.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void onDestroy() {
        mSubs.clear();
        super.onDestroy();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // Only the first permission in the result is checked, and its grant result is passed on
        // when it is the camera permission.
        if (mDetailsFragment != null && permissions.length > 0 && permissions[0].equals(android.Manifest.permission.CAMERA)) {
            mDetailsFragment.updatePermissions(grantResults[0]);
        }
        
    }
    
    /**
     * Gives each EditType its own fixed result code: 505, 506 or 507.
     */
    public static int getResultCode(EditType type) {
        int code = 0;
        
        switch (type) {
            case TOPICS:
                code = 505;
                break;
                
            case DETAILS:
                code = 506;
                break;
                
            case MEMBERS:
                code = 507;
                break; 
        }
        
        return code;
    }
    
    /**
     * When editing, or on the first create page, back behaves as usual. Otherwise it clears the
     * current page's fragment and steps back one page; for example, from members (2) it clears the
     * members fragment and shows details (1).
     */
    @Override
    public void onBackPressed() {
        int currentItem = mPager.getCurrentItem();
        
        Log.d(TAG,"index: " + currentItem);
        if (currentItem == TOPICS_POSITION || !mIsNewHuddle) {
            super.onBackPressed();
        } else {
            if (currentItem == MEMBERS_POSITION) {
                mMembersFragment.clear();
            } else {
                mDetailsFragment.clear();
            }
            mPager.setCurrentItem(--currentItem);
            updateHeader();
        }
    }

    /**
     * BACK in create mode steps back one page without clearing that fragment (unlike
     * onBackPressed), and it finishes the activity on the first page or when editing. R1 either
     * advances, creates, or saves the current edit page.
     */
    @Override
    public void onClick(GameOnHeader view, Position position) {
        int currentItem = mPager.getCurrentItem();

        if (Position.BACK.equals(position)) {
            if (mIsNewHuddle) {
                if (currentItem == TOPICS_POSITION) {
                    finish();
                } else {
                    mPager.setCurrentItem(currentItem-1);
                }
            } else {
                finish();
            }
            
        } else if (Position.R1.equals(position)) {
            if (mIsNewHuddle) {
                switch (currentItem) {
                    case TOPICS_POSITION:
                        mPager.setCurrentItem(1);
                        break;
                        
                    case DETAILS_POSITION:
                        
                        mPager.setCurrentItem(2);
                        // Moving onto the members page during creation triggers that fragment's
                        // permission check.
                        mMembersFragment.checkPermissions();
                        break;
                        
                    case MEMBERS_POSITION:
    
                        // Members can only be saved once the huddle exists, so updateMembers runs
                        // as the success action, after onCreateHuddleSuccess has stored the
                        // created huddle and its id. The return skips the header redraw, which
                        // would otherwise turn R1 back on during the save.
                        createHuddle(this::updateMembers);
                        
                        return;
                        
                    default:
                        
                }
            } else {
                switch (currentItem) {
                    case TOPICS_POSITION:
                        updateFollows();
                        break;
                        
                    case DETAILS_POSITION:
                        updateHuddle();
                        break;
                        
                    case MEMBERS_POSITION:
                        updateMembers();
                        break;
                        
                    default:
                        
                }
                // Every edit save either finishes the activity or starts a stream that finishes
                // it, so the header is not redrawn here.
                return;
            }

        } else {
            Log.e(TAG, "unknown position: " + position + " skipping click...");
        }
        
        // Runs after every header click except ones that have started a save.
        updateHeader();
    }
    
    @Override
    public void onClickClearButton(View view) {
        // Clear-button clicks from EditText fields are only handled on the details page.
        if (mPager.getCurrentItem() == DETAILS_POSITION) {
            mDetailsFragment.onClickClearButton(view);
        }
    }
    
    @Override
    public void onSelectionChanged(List<Topic> selection) {
        // A null selection throws here instead of reaching updateHeader.
        Preconditions.checkNotNull(selection, "topics == null");
        updateHeader();
    }

    @Override
    public void huddleDetailsUpdated() {
        updateHeader();
    }
    
    /**
     * Turns R1 off so the same save cannot be started again while it runs. With no topic changes
     * the activity just finishes with no result set. On success the returned follows are written
     * to the app's huddle store before the success handler finishes the activity.
     */
    private void updateFollows() {
        mHeader.setEnabled(Position.R1, false);
        if (mTopicsFragment != null && mTopicsFragment.isChanged()) {
            showSpinner();

            mTopicsFragment.saveHuddle(mHuddle.get())
                .compose(this.bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(err -> onTopicsFailure())
                .doOnNext(follows -> {
                    mApp.huddles().setHuddleFollows(mHuddle.get().getId(), follows);
                    onTopicsSuccess();
                })
                .doAfterTerminate(this::hideSpinner)
                .subscribe(DefaultObserver.empty());
            
        } else {
            finish();
        }
    }
    
    /**
     * R1 stays off only until failure: onCreateHuddleFailure redraws the header, and that turns R1
     * back on for the members page so the user can retry. The success handler runs before
     * onSuccessAction, so that action sees the new huddle in mHuddle.
     */
    private void createHuddle(Action0 onSuccessAction) {
        mHeader.setEnabled(Position.R1, false);
        if (mDetailsFragment != null) {
            showSpinner();
         
            mDetailsFragment.create()
                    .compose(this.bindToLifecycle())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError(err -> onCreateHuddleFailure())
                    .doOnNext(huddle -> {
                        onCreateHuddleSuccess(huddle);
                        onSuccessAction.call();
                    })
                    .doAfterTerminate(this::hideSpinner)
                    .subscribe(DefaultObserver.empty());
         
        } else {
            Log.e(TAG, "Error we've lost the DetailsFragment");
            onCreateHuddleFailure();
        }
    }
    /**
     * If the details fragment has no changes, the activity finishes without calling save. The
     * spinner is hidden after the stream ends, whether it succeeds or fails.
     */
    private void updateHuddle() {
        mHeader.setEnabled(Position.R1, false);
        if (mDetailsFragment != null && mDetailsFragment.isChanged()) {
            showSpinner();
            
            mDetailsFragment.save()
                .compose(this.bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onHuddleSuccess)
                .doOnError(e -> onHuddleFailure())
                .doAfterTerminate(this::hideSpinner)
                .subscribe(DefaultObserver.empty());
                 
        } else {
            finish();
        }
    }
    
    /**
     * The members save runs on a new thread, and its results are delivered on the main thread.
     * Without member changes, a newly created huddle still opens its huddle screen before this
     * activity finishes, and R1 is not turned off in that case.
     */
    final void updateMembers() {
        if (mMembersFragment != null && mMembersFragment.isChanged()) {
            mHeader.setEnabled(Position.R1, false);
            showSpinner();
            
            mMembersFragment.save(mHuddle.get().getId())
                .compose(this.bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(err -> onMembersFailure())
                .doOnNext(this::onMembersSuccess)
                .doAfterTerminate(this::hideSpinner)
                .subscribe(DefaultObserver.empty());
        } else {
            if (mIsNewHuddle) {
                Launch.huddleActivityCreated(this, mHuddle.get(), true);
            }
            finish();
        }
    }
    
    /**
     * Finishes without calling setResult, unlike the success path.
     */
    private void onTopicsFailure() {
        Toast.makeText(this, getString(R.string.edit_huddle_topics_failed), Toast.LENGTH_LONG).show();
        finish();
    }
    
    /**
     * The analytics event is sent after finish(), which does not stop the rest of this method, and
     * it reports how many topics were selected.
     */
    private void onTopicsSuccess() {
        
        Toast.makeText(this, R.string.edit_huddle_topics_success, Toast.LENGTH_SHORT).show();

        setResult(RESULT_OK);
        finish();

        Lytics.tagEvent("Edit Huddle",
                        "Huddle ID", mHuddle.get().getId(),
                        "Huddle Name", mHuddle.get().getName(),
                        "Huddle Type", mHuddle.get().isPublic() ? "Public" : "Private",
                        "Set Topics", Integer.toString(mTopicsFragment.getSelection().size()));
      
    }
    
    /**
     * The activity stays open on the current page, so creation can be tried again.
     */
    private void onCreateHuddleFailure() {
        updateHeader();

        Toast.makeText(this, getString(R.string.create_huddle_failed), Toast.LENGTH_LONG).show();
    }
    
    /**
     * Redraws the header and then finishes, so the edit ends after one failed save.
     */
    private void onHuddleFailure() {
        updateHeader();

        Toast.makeText(this, getString(R.string.edit_huddle_update_failed), Toast.LENGTH_LONG).show();

        finish();
    }
 
    /**
     * Swaps the blank local huddle for the one returned by create, so later code uses its id.
     * Topic changes are then saved against the new huddle in a separate stream that has no spinner
     * and that the members save does not wait for.
     */
    private void onCreateHuddleSuccess(Huddle huddle) {
        
        Toast.makeText(this, R.string.create_huddle_success, Toast.LENGTH_LONG).show();

        mHuddle = Optional.of(huddle);
        
        Lytics.tagEvent("Create Huddle",
                        "Huddle ID", mHuddle.get().getId(),
                        "Huddle Name", mHuddle.get().getName(),
                        "Members", Integer.toString(mMembersFragment.getSelection().size()),
                        "Topics", Integer.toString(mTopicsFragment.getSelection().size()),
                        "Description", !StringUtil.isEmpty(mHuddle.get().getDescription()) ? "Yes" : "No",
                        "Huddle Type", mHuddle.get().isPublic() ? "Public" : "Private");

        // We now have a Huddle!
        if (mTopicsFragment.isChanged()) {

            // Save it in the background, no need to pause the member addition for it
            mTopicsFragment.saveHuddle(mHuddle.get())
                .compose(this.bindToLifecycle())
                .subscribe(DefaultObserver.empty());
        } else {
            Log.e(TAG, "topics not changed!");
        }

    }
    
    /**
     * Marks the edit as successful for the caller and closes the screen.
     */
    final void onHuddleSuccess(Huddle huddle) {
        
        Toast.makeText(this, getString(R.string.edit_huddle_update_success), Toast.LENGTH_LONG).show();
        
        setResult(RESULT_OK);
        
        finish();
    }
    
    /**
     * Even after a failed members save, a newly created huddle is opened, because the huddle
     * itself already exists.
     */
    private void onMembersFailure() {
        
        Toast.makeText(this, mIsAdmin ?  getString(R.string.edit_huddle_admins_failed) : getString(R.string.edit_huddle_members_failed), Toast.LENGTH_LONG).show();
        if (mIsNewHuddle) {
            Launch.huddleActivityCreated(this, mHuddle.get(), true);
        }
        finish();
    }
    
    /**
     * A new huddle opens its huddle screen; an edit instead logs how many members or admins the
     * save returned.
     */
    final void onMembersSuccess(List<User> remainingMembers) {
        
        Toast.makeText(this, mIsAdmin ?  getString(R.string.edit_huddle_admins_success) : getString(R.string.edit_huddle_members_success), Toast.LENGTH_LONG).show();
        
        if (mIsNewHuddle) {
            Launch.huddleActivityCreated(this, mHuddle.get(), true);
        } else {
            String memberOrAdmins = mIsAdmin ? "Set Admins" : "Set Members";
            Lytics.tagEvent("Edit Huddle",
                    "Huddle ID", mHuddle.get().getId(),
                    "Huddle Name", mHuddle.get().getName(),
                    "Huddle Type", mHuddle.get().isPublic() ? "Public" : "Private", 
                    memberOrAdmins, Integer.toString(remainingMembers.size()));
        }
        finish();
    }
 
    /**
     * Builds the three fragments once, in page order, and returns the same instances from getItem.
     * Only the topics and details fragments get this activity as their listener.
     */
    private class EditHuddlePagerAdapter extends GOFragmentPagerAdapter {
        private final List<Fragment> fragments = Lists.newArrayList();
        
        
        public EditHuddlePagerAdapter(FragmentManager fm) {
            super(fm);
                    
            // Every fragment receives the huddle and the create flag, so both must be set before
            // the adapter is constructed.
            mTopicsFragment = TopicsFragment.newInstance(mHuddle.get(), mIsNewHuddle, R.string.following);
            mTopicsFragment.setListener(EditHuddleActivity.this);
            mTopicsFragment.setEditMode(true);
            fragments.add(mTopicsFragment);
            
            mDetailsFragment = HuddleDetailsFragment.newInstance(mHuddle.get(), mIsNewHuddle);
            mDetailsFragment.setListener(EditHuddleActivity.this);
            fragments.add(mDetailsFragment);
            
            mMembersFragment = MembersFragment.newInstance(mHuddle.get(), mIsNewHuddle, mIsAdmin, mIsRemove);
            fragments.add(mMembersFragment);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

    }

}
