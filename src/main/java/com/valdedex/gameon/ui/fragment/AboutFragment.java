/*
 * Shows the about page of one huddle in a RecyclerView and lets the user join, leave or delete it
 * and change its notification preferences. onResume subscribes to the huddle, admin, member,
 * follow and preference streams through the HuddleFragment base. Each callback stores what
 * arrived, sets mDataLoaded and hands the data to AboutAdapter. The adapter calls back through the
 * Listener methods for edits, toggles and the join/leave button. Toggles change mPreferences in
 * place, and pausing or hiding the page sends it only if it differs from the snapshot in
 * mInitialPreferences.
 */
package com.valdedex.gameon.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.R;
import com.valdedex.gameon.model.ChatHistory;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.HuddlePreferences;
import com.valdedex.gameon.model.Topic;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.section.AdminsSection;
import com.valdedex.gameon.section.DetailsSection;
import com.valdedex.gameon.section.FollowingSection;
import com.valdedex.gameon.section.Section;
import com.valdedex.gameon.ui.activity.EditHuddleActivity;
import com.valdedex.gameon.ui.adapter.AboutAdapter;
import com.valdedex.gameon.ui.viewholder.ContactViewHolder;
import com.valdedex.gameon.ui.viewholder.SectionViewHolder;
import com.valdedex.gameon.ui.viewholder.TopicViewHolder;
import com.valdedex.gameon.ui.widget.ContactItem;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.StringUtil;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AboutFragment extends HuddleFragment implements AboutAdapter.Listener {

    private static final String TAG = AboutFragment.class.getSimpleName();

    /**
     * Absent until onHuddleUpdated runs. The edit, join, leave and delete paths call get() without
     * a check, so they need the huddle to have arrived first.
     */
    private Optional<Huddle> mHuddle = Optional.absent();
    /**
     * The live preferences object: the toggle callbacks mutate it directly, and the same instance
     * is given to the adapter.
     */
    private Optional<HuddlePreferences> mPreferences = Optional.absent();

    /**
     * A separate copy made by updateInitialPreferences, so toggles on mPreferences do not change
     * it and equals can detect an edit. It stays null until the first preferences arrive, which
     * keeps onPause from sending anything.
     */
    private HuddlePreferences mInitialPreferences;
    private AboutAdapter mAdapter;
    /**
     * Read from the arguments in onCreate; if it is null or empty, onResume starts no
     * subscriptions at all.
     */
    private String mHuddleId;

    // Draws dividers below rows: none between topics, indented ones between contacts.
    private class AboutItemDecoration extends RecyclerView.ItemDecoration {

        /**
         * Indent used for placeholder contacts and rows next to the pending section; mMarginLarge
         * indents dividers under real users.
         */
        private int mMargin;
        private int mMarginLarge;

        private Drawable mDivider;

        public AboutItemDecoration(Context context) {
            mDivider = ContextCompat.getDrawable(context, R.drawable.line_divider);

            mMargin = context.getResources().getDimensionPixelOffset(R.dimen.huddle_adapter_side_margin);
            mMarginLarge = context.getResources().getDimensionPixelOffset(R.dimen.huddle_adapter_side_margin_large);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left, top, right, bottom;

            // Every divider ends at the right padding; only its left edge varies by row pair.
            right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The divider sits just below the child's bottom margin and is as tall as the
                // drawable's intrinsic height.
                top = child.getBottom() + params.bottomMargin;
                bottom = top + mDivider.getIntrinsicHeight();

                // The last visible child has no neighbour to compare with, so it always gets a
                // divider from the left padding.
                if (i == childCount - 1) {
                    left = parent.getPaddingLeft();
                } else {
                    View nextChild = parent.getChildAt(i + 1);
                    RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
                    RecyclerView.ViewHolder next = parent.getChildViewHolder(nextChild);

                    // A topic followed by another topic gets no divider; a topic followed by any
                    // other row gets a full-width one.
                    if (holder instanceof TopicViewHolder) {
                        if (next instanceof TopicViewHolder) {
                            continue;
                        } else {
                            left = parent.getPaddingLeft();
                        }
                    } else if (holder instanceof ContactViewHolder && next instanceof ContactViewHolder) {
                        // Casts the row's view to ContactItem. The indent depends on the upper
                        // row's user: a placeholder gets mMargin, any other user gets
                        // mMarginLarge.
                        ContactItem item = (ContactItem) holder.itemView;
                        User user = item.getUser();

                        if (user.isPlaceholder()) {
                            left = parent.getPaddingLeft() + mMargin;
                        } else {
                            left = parent.getPaddingLeft() + mMarginLarge;
                        }
                    } else if ((holder instanceof SectionViewHolder && next instanceof ContactViewHolder) ||
                               (holder instanceof ContactViewHolder && next instanceof SectionViewHolder)) {
                        // Boundary between a section header and a contact; the section used is
                        // whichever row of the pair is the header.
                        Section section;

                        if (holder instanceof SectionViewHolder) {
                            section = ((SectionViewHolder) holder).getSection();
                        } else {
                            section = ((SectionViewHolder) next).getSection();
                        }

                        // Matches the header by its localized "pending" label. A pending header
                        // above a contact gets no divider, while a contact above a pending header
                        // gets an mMargin indent. Every other section gets a full-width divider.
                        if (section != null && getString(R.string.pending).equals(section.label)) {
                            if (holder instanceof ContactViewHolder) {
                                left = parent.getPaddingLeft() + mMargin;
                            } else {
                                continue;
                            }
                        } else {
                            left = parent.getPaddingLeft();
                        }
                    } else {
                        left = parent.getPaddingLeft();
                    }
                }

                // One drawable is shared by every row, so its bounds are reset before each draw.
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
    }

    public static AboutFragment newInstance(String huddleId, int scrollY) {
        // A null id throws NullPointerException here, not later in onCreate.
        Preconditions.checkNotNull(huddleId, "huddleId == null");

        Bundle args = new Bundle();
        args.putString("huddleId", huddleId);
        args.putInt("scroll_y", scrollY);

        AboutFragment fragment = new AboutFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read here so the id is already set before onResume needs it.
        mHuddleId = getArguments().getString("huddleId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        addRecyclerMargin();
        initAdapter();
    }

    private void initAdapter() {
        GameOnApplication app = GameOnApplication.getInstance();
        app.account().getUser();

        // The adapter is kept across view re-creation, so data it already holds survives, while
        // the listener is set again each time.
        if (mAdapter == null) {
            mAdapter = new AboutAdapter(mModelActivity, mAccount, new View(mModelActivity));
        }
        mAdapter.setListener(this);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addItemDecoration(new AboutItemDecoration(mModelActivity));
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!StringUtil.isEmpty(mHuddleId)) {
            subscribeConnectionChange();
            subscribeLogin();
            subscribeLogout();

            subscribeHuddle(mHuddleId);
            subscribeHuddleAdmins(mHuddleId);

            // On the first resume mHuddle is still absent, so these two wait for onHuddleUpdated.
            // On later resumes the cached huddle lets them start at once.
            if (mHuddle.isPresent() && mHuddle.get().isSubscribedValue()) {
                subscribeHuddlePreferences(mHuddleId);
            }

            if (mHuddle.isPresent() && !mHuddle.get().isPublicValue()) {
                subscribeHuddleMembers(mHuddleId);
            }

            subscribeHuddleFollows(mHuddleId);

            // Contacts are fetched only when the account holds none, and the whole list is redrawn
            // on the main thread when they come.
            if (mAccount.getContacts(getContext()) == null) {
                subscribeGetContactsObs()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(pair -> mAdapter.notifyDataSetChanged())
                        .subscribe(DefaultObserver.empty());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Preferences are sent only when a snapshot exists and the live object no longer equals
        // it. For example, turning game start off and back on leaves them equal, so nothing is
        // sent.
        if (mHuddle.isPresent() && mInitialPreferences != null &&
            mPreferences.isPresent() && !mPreferences.get().equals(mInitialPreferences)) {
            updateHuddlePreferences();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Same check when the page stops being visible to the user, which can happen while the
        // fragment itself stays resumed.
        if (!isVisibleToUser && mHuddle.isPresent() && mInitialPreferences != null &&
            mPreferences.isPresent() && !mPreferences.get().equals(mInitialPreferences)) {
            updateHuddlePreferences();
        }
    }

    /**
     * Passing true joins the huddle and false leaves it. On success the local huddle's subscribed
     * flag is updated and the activity is told, and a join also starts the preference stream.
     * doOnTerminate refreshes the adapter after success or error, so on failure it shows the
     * unchanged huddle again.
     */
    private void joinLeaveHuddle(boolean subscribe) {
        mApp.huddles().joinLeaveHuddleObs(mHuddle.get(), subscribe, "Huddle About")
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(error -> {
                    String msg = subscribe ? getString(R.string.huddle_subscribe_failure) :
                                    getString(R.string.huddle_remove_failure);
                    Toast.makeText(mModelActivity, msg, Toast.LENGTH_LONG).show();
                })
                .doOnNext(huddle -> {
                    mHuddle.get().setSubscribed(subscribe);
                    mModelActivity.onHuddleUpdated(mHuddle.get());

                    if (subscribe) {
                        subscribeHuddlePreferences(mHuddleId);
                    }
                })
                .doOnCompleted(() -> {
                    String msg = subscribe ? getString(R.string.huddle_subscribe_success) :
                                    getString(R.string.huddle_unsubscribe_success);
                    Toast.makeText(mModelActivity, msg, Toast.LENGTH_LONG).show();
                })
                .doOnTerminate(() -> mAdapter.setHuddle(mHuddle.get()))
                .subscribe(DefaultObserver.empty());
    }

    private void deleteHuddle() {
        // Local chat history is removed before the server call, so it is gone even if the removal
        // then fails.
        ChatHistory.deleteChannel(mHuddle.get().getId());

        mApp.huddles().removeHuddleObs(mHuddle.get(), "Huddle About")
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(error -> {
                    Toast.makeText(mModelActivity, R.string.huddle_removed_failure, Toast.LENGTH_LONG).show();
                })
                .doOnCompleted(() -> {
                    Toast.makeText(mModelActivity, R.string.huddle_removed_success, Toast.LENGTH_LONG).show();
                    // Only a completed removal leaves the screen for the landing activity; an
                    // error only shows a toast.
                    Launch.landingActivity(mModelActivity);
                })
                .subscribe(DefaultObserver.empty());
    }

    /**
     * The snapshot is replaced with the preferences the server returns, so the next pause does not
     * send them again. A failure only logs, which leaves the snapshot unchanged so the next pause
     * tries again.
     */
    private void updateHuddlePreferences() {
        mApp.huddles().updateHuddlePreferencesObs(mHuddle.get(), mPreferences.get())
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(error -> Log.e(TAG, "failed to update huddle preferences"))
                .doOnNext(preferences -> updateInitialPreferences(preferences))
                .doOnCompleted(() -> Log.d(TAG, "updated huddle preferences successfully"))
                .subscribe(DefaultObserver.empty());
    }

    ///////////////////////////////////////////////////////////////////////////
    // HuddleFragment Implementation
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onHuddleUpdated(Huddle huddle) {
        mHuddle = Optional.of(huddle);

        mDataLoaded = true;
        mAdapter.setHuddle(huddle);

        // Members are loaded only for non-public huddles, and preferences only for huddles the
        // user is subscribed to.
        if (!huddle.isPublicValue()) {
            subscribeHuddleMembers(mHuddleId);
        }

        if (huddle.isSubscribedValue()) {
            subscribeHuddlePreferences(mHuddleId);
        }
    }

    @Override
    public void onHuddleAdmins(List<User> admins) {
        mDataLoaded = true;
        mAdapter.setAdmins(admins);
    }

    @Override
    public void onHuddleMembers(List<User> members) {
        mDataLoaded = true;
        mAdapter.setMembers(members);
    }

    @Override
    public void onHuddleFollows(List<Topic> topics) {
        mDataLoaded = true;
        mAdapter.setTopics(topics);
    }

    @Override
    public void onHuddlePreferences(HuddlePreferences preferences) {
        // Incoming preferences replace the live object and reset the snapshot, so local toggles
        // not yet sent are discarded.
        mPreferences = Optional.of(preferences);
        updateInitialPreferences(preferences);

        mDataLoaded = true;
        mAdapter.setPreferences(preferences);
    }

    final void updateInitialPreferences(HuddlePreferences preferences) {
        // Copies the five flags one by one. A flag not copied here keeps its default in the
        // snapshot, and that default is what the equals check in onPause would see.
        mInitialPreferences = new HuddlePreferences();
        mInitialPreferences.setAdminMessages(preferences.isAdminMessages());
        mInitialPreferences.setUserMessages(preferences.isUserMessages());
        mInitialPreferences.setGameStart(preferences.isGameStart());
        mInitialPreferences.setAdminPosts(preferences.isAdminPosts());
        mInitialPreferences.setSpecialEvents(preferences.isSpecialEvents());
    }

    ///////////////////////////////////////////////////////////////////////////
    // AboutAdapter Implementation
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onEditPressed(Section section) {
        // Each section type opens the editor at its matching EditType and passes the user's admin
        // flag. Any other section does nothing.
        if (section instanceof AdminsSection) {
            Launch.editHuddleActivity(mModelActivity, mHuddle.get(), mHuddle.get().isAdminValue(), false,
                    EditHuddleActivity.EditType.MEMBERS);
        } else if (section instanceof DetailsSection) {
            Launch.editHuddleActivity(mModelActivity, mHuddle.get(), mHuddle.get().isAdminValue(), false,
                    EditHuddleActivity.EditType.DETAILS);
        } else if (section instanceof FollowingSection) {
            Launch.editHuddleActivity(mModelActivity, mHuddle.get(), mHuddle.get().isAdminValue(), false,
                    EditHuddleActivity.EditType.TOPICS);
        }
    }

    @Override
    public void onEditMembers(boolean isRemove) {
        // Always passes false for the admin argument; isRemove is passed through as given.
        Launch.editHuddleActivity(mModelActivity, mHuddle.get(), false, isRemove, EditHuddleActivity.EditType.MEMBERS);
    }

    @Override
    public void onAddRemovePressed(View v) {
        // A user who is not logged in is sent to the no-account screen. A subscribed user is asked
        // to confirm leaving or deleting, and anyone else joins at once.
        if (mAccount.isLogin()) {
            if (mHuddle.get().isSubscribedValue()) {
                confirmDeleteHuddleDialog();
            } else {
                joinLeaveHuddle(true);
            }
        } else {
            Launch.noAccountActivity(mModelActivity, "Huddle About");
        }
    }

    private void confirmDeleteHuddleDialog() {
        List<User> admins = mApp.huddles().getHuddleAdmins(mHuddle.get().getId());
        // Delete is chosen only for an admin when the cached admin list has exactly one entry.
        // With one admin, Yes calls deleteHuddle. With two admins, the dialog uses the remove
        // wording and Yes calls joinLeaveHuddle(false).
        boolean deleteHuddle = (mAccount.isLogin() && mHuddle.get().isAdminValue() && admins.size() == 1);

        new AlertDialog.Builder(mModelActivity)
                .setTitle(deleteHuddle ? R.string.dialog_delete_huddle_confirm_title :
                                R.string.dialog_remove_huddle_confirm_title)
                .setMessage(deleteHuddle ? R.string.dialog_delete_huddle_confirm_body :
                                R.string.dialog_remove_huddle_confirm_body)
                .setPositiveButton(R.string.yes,
                        (dialog, which) -> {
                            if (deleteHuddle) {
                                deleteHuddle();
                            } else {
                                joinLeaveHuddle(false);
                            }
                        })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    @Override
    public void onGameStartToggle(boolean enabled) {
        // Changes only the live preferences; nothing is sent until the page pauses or is hidden. A
        // toggle made before preferences arrive is logged and dropped.
        if (mPreferences.isPresent()) {
            mPreferences.get().setGameStart(enabled);
        } else {
            Log.e(TAG, "Toggled game start before preferences arrived!");
        }
    }

    @Override
    public void onUserMessagesToggle(boolean enabled) {
        // Same rule as the game start toggle, applied to user messages.
        if (mPreferences.isPresent()) {
            mPreferences.get().setUserMessages(enabled);
        } else {
            Log.e(TAG, "Toggled messages before preferences arrived!");
        }
    }

    @Override
    public void onAdminMessagesToggle(boolean enabled) {
        // Same rule as the game start toggle, applied to admin messages.
        if (mPreferences.isPresent()) {
            mPreferences.get().setAdminMessages(enabled);
        } else {
            Log.e(TAG, "Toggled admin before preferences arrived!");
        }
    }
}
