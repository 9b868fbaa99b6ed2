/*
 * Lets the signed-in user change which teams they follow, then sends the changes through the
 * account. A working selection set starts from the followed teams, and the user adds or removes
 * teams from it by checking rows. A toggle switches the list between the current selection
 * (SELECTION) and search results or recommendations (PICK). Most actions end in filterTeams, which
 * rebuilds the adapter and refreshes the count and save button. Saving compares the selection with
 * the followed set, sends follow and unfollow ids, and finishes with RESULT_OK on success.
 */
package com.valdedex.gameon.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Team;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.ui.widget.EditText;
import com.valdedex.gameon.ui.widget.TeamItem;
import com.valdedex.gameon.ui.widget.TextView;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.RXUtil;
import com.valdedex.gameon.util.SortUtil;
import com.valdedex.gameon.util.TransformUtil;
import com.valdedex.gameon.util.Utils;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public class MyTeamsEditActivity extends ModelActivity {
    private final String TAG = MyTeamsEditActivity.class.getSimpleName();
    /**
     * Teams currently checked, changed in place by row clicks and by followed-team emissions;
     * compared with mOriginalTeams to enable saving and to build the diff.
     */
    private final Set<Team> mSelection = Sets.newHashSet();
    /**
     * Followed teams from the last emission; empty until the followed-teams stream delivers, so
     * any checked team enables save until then.
     */
    private Set<Team> mOriginalTeams = Collections.emptySet();
    private MyTeamsEditAdapter mAdapter;

    private TextView mCount;
    private ImageView mIcon;
    private EditText mSearchBox;
    private LinearLayout mToggle;
    private ListView mListView;
    private Button mSaveButton;
    private View mNoResults;

    /**
     * Set only by updateToggleView, which forces PICK whenever the selection is empty.
     */
    private Mode mMode;
    /**
     * True while the search box is being edited; while set, the adapter shows no recommendations
     * for an empty list.
     */
    private boolean mSearch;
    /**
     * Starts as an empty subscription so onDestroy can unsubscribe even if save was never pressed.
     */
    private Subscription mFollowSub = Subscriptions.empty();
    private Optional<User> mUser;
    /**
     * Null when no search is running; doAfterTerminate clears it, and a new query unsubscribes a
     * running search so its late results cannot replace newer ones.
     */
    private Subscription mSearchSub;
    /**
     * Absent until the recommended-teams stream emits; the adapter uses it only as a fallback for
     * an empty list.
     */
    private Optional<Collection<Team>> mRecommendedTeams = Optional.absent();

    private enum Mode {
        PICK, SELECTION
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUser = mAccount.getUser();
        if (!mUser.isPresent()) {
            finish(); // Nothing to edit without a user
        } else {
            setContentView(R.layout.activity_myteams_edit);

            mSearchBox = (EditText) findViewById(R.id.search);
            mToggle = (LinearLayout) findViewById(R.id.toggle);
            mIcon = (ImageView) findViewById(R.id.icon);
            mCount = (TextView) findViewById(R.id.count);
            mListView = (ListView) findViewById(android.R.id.list);
            View cancelButton = findViewById(R.id.cancel);
            mSaveButton = (Button) findViewById(R.id.save);
            mNoResults = findViewById(R.id.noresults);

            // Starts disabled because the selection and the original set are both empty.
            mSaveButton.setEnabled(false);
            hideNoResults();
            mAdapter = new MyTeamsEditAdapter(this);
            mCount.setText(String.format("%d", mSelection.size()));
            mAdapter.replaceData(Collections.<Team>emptyList());

            mListView.setAdapter(mAdapter);
            Utils.observeViewTree(mListView, (observable) -> filterTeams());
            // Only team rows reach this listener, since the adapter's isEnabled rejects section
            // rows; the row view must implement Checkable, as TeamItem rows are cast to it.
            mListView.setOnItemClickListener((parent, view, position, id) -> {
                Team team = (Team) mAdapter.getItem(position);

                Checkable item = (Checkable) view;
                item.toggle();
                if (item.isChecked()) {
                    addSelection(team);
                } else {
                    removeSelection(team);
                }

                mCount.setText(String.format("%d", mSelection.size()));
                updateSaveButton();
            });

            // The search box only takes focus and shows a cursor once it is tapped
            mSearchBox.setFocusable(false);
            mSearchBox.setFocusableInTouchMode(false);
            // Tapping the unfocusable box is what switches into search mode.
            RXUtil.onClick(mSearchBox, v -> {
                enableSearch();
            });
            // Only the Done action leaves search, but returning true consumes every editor action.
            mSearchBox.setOnEditorActionListener((textView, actionId, keyEvent) -> {
                Log.i(TAG, "actionId: %d", actionId);
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    disableSearch();
                }
                return true;
            });
            mSearchBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    // Non-empty text switches to PICK so results are visible; clearing the text
                    // does not switch back.
                    if (charSequence.length() > 0) {
                        updateToggleView(Mode.PICK);
                    }
                    filterTeams();
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
            // Leaving the keyboard with the back key also ends search mode.
            mSearchBox.setOnEditTextImeBackListener((ctrl, text) -> disableSearch());
            RXUtil.onClick(mToggle, v -> toggleView());
            RXUtil.onClick(cancelButton, v -> {
                finish();
            });
            RXUtil.onClick(mSaveButton, v -> {
                saveFollowTeams();
            });

            // With an empty selection, updateToggleView turns SELECTION into PICK, and with an
            // empty query filterTeams leaves the list empty until the streams in onResume emit.
            updatePage();
            updateToggleView(Mode.SELECTION);

            filterTeams();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Recommended teams
        mApp.sports().getRecommendedTeamsObs().compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(teams -> {
                    // A null emission becomes absent, so the adapter falls back to nothing.
                    mRecommendedTeams = Optional.fromNullable(teams);
                    filterTeams(); // refresh the list once loaded
                })
                .subscribe(DefaultObserver.empty());

        // Update list with followed teams, then filter to set
        mApp.sports().getFollowedTeamsObs().compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(teams -> {
                    // The followed set is the baseline for the save diff; teams new to it are
                    // merged into the selection so already-followed teams start checked.
                    Set<Team> previous = mOriginalTeams;
                    mOriginalTeams = Sets.newHashSet(teams);
                    // Example: previous {A} and new {A,B} adds only B, so a followed team the user
                    // already unchecked (A) stays unchecked; teams dropped from the followed set
                    // stay selected.
                    mSelection.addAll(Sets.difference(mOriginalTeams, previous));

                    filterTeams(); // refresh the list once loaded
                })
                .subscribe(DefaultObserver.empty());
    }

    @Override
    public void onDestroy() {
        // The other streams are bound to the lifecycle, so only the save subscription is released
        // by hand.
        mFollowSub.unsubscribe();

        super.onDestroy();
    }

    /**
     * Focusable-in-touch-mode is set before requestFocus because the box was made unfocusable; the
     * keyboard collapse is hooked to disableSearch so hiding it ends search mode.
     */
    private void enableSearch() {
        mSearch = true;
        updateToggleView(Mode.PICK);
        mSearchBox.setCursorVisible(true);
        mSearchBox.setFocusableInTouchMode(true);
        mSearchBox.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mSearchBox, InputMethodManager.SHOW_IMPLICIT);
        filterTeams();

        setKeyboardCollapse(this::disableSearch, mSearchBox);
    }

    final void disableSearch() {
        // Clearing the flag lets the adapter show recommendations again for an empty list.
        mSearch = false;
        Utils.closeKeyboard(this);
        mSearchBox.setCursorVisible(false);
        filterTeams();

        clearKeyboardCollapse();
    }

    /**
     * SELECTION lists the sorted selection; PICK with text runs a search, and PICK with no text
     * gives the adapter an empty list, which it may fill with recommendations. Search results
     * arrive later, after updatePage has already run.
     */
    private void filterTeams() {
        hideNoResults();
        String query = mSearchBox.getText().toString();
        if (mMode == Mode.SELECTION) {
            // Copied into a list so it can be sorted without touching the set.
            List<Team> teams = Lists.newArrayList(mSelection);
            SortUtil.teams(teams);
            mAdapter.replaceData(teams);
        } else {
            if (!query.isEmpty()) {
                if (mSearchSub != null) {
                    mSearchSub.unsubscribe();
                    Log.i(TAG, "canceled search");
                }
                // The search runs on the computation scheduler, and results are handled on the
                // main thread where the adapter and views may be changed.
                mSearchSub = mApp.sports().searchTeamsObs(query)
                        .subscribeOn(Schedulers.computation()) // search on a background thread
                        .observeOn(AndroidSchedulers.mainThread()) // handle response on ui thread
                        .doOnNext(teams -> {
                            mAdapter.replaceData(teams);
                            // The no-results view is hidden at the start of every filterTeams
                            // call, so it only reflects the latest search.
                            if (teams.isEmpty()) {
                                showNoResults();
                            }
                        })
                        .doAfterTerminate(() -> {
                            mSearchSub = null;
                        })
                        .subscribe(DefaultObserver.empty());
            } else {
                mAdapter.replaceData(Collections.<Team>emptyList());
            }
        }

        updatePage();
    }

    private void addSelection(Team team) {
        mSelection.add(team);

        filterTeams();
    }

    private void removeSelection(Team team) {
        mSelection.remove(team);
        // The selection view would be empty, so the list returns to picking.
        if (mSelection.isEmpty()) {
            updateToggleView(Mode.PICK);
        }

        filterTeams();
    }

    /**
     * Switching to SELECTION closes the search. Switching to PICK reopens it only if text remains.
     * An empty selection keeps PICK whichever way the toggle goes.
     */
    private void toggleView() {
        updateToggleView(mMode == Mode.SELECTION ? Mode.PICK : Mode.SELECTION);

        if (mMode == Mode.SELECTION) {
            disableSearch();
        } else if (mSearchBox.getText().length() > 0) {
            enableSearch();
        }

        filterTeams();
    }

    /**
     * Example: with no teams selected, updateToggleView(SELECTION) still results in PICK and the
     * white search-bar styling.
     */
    private void updateToggleView(Mode mode) {
        mMode = mode;
        if (mSelection.isEmpty()) {
            mMode = Mode.PICK;
        }

        if (mMode == Mode.PICK) {
            mToggle.setBackgroundResource(R.drawable.shape_search_bar);
            mCount.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            mIcon.setImageResource(R.drawable.subscriptions_icon_white);
        } else {
            mToggle.setBackgroundResource(R.drawable.shape_white_box);
            mCount.setTextColor(ContextCompat.getColor(this, R.color.gameon_green));
            mIcon.setImageResource(R.drawable.subscriptions_icon);
        }
    }

    private void updatePage() {
        mCount.setText(String.format("%d", mSelection.size()));
        updateSaveButton();
    }

    private void updateSaveButton() {
        // Example: original {A,B}, selection {B,C} enables save; checking A and unchecking C again
        // disables it.
        mSaveButton.setEnabled(!Utils.equal(mSelection, mOriginalTeams));
    }

    private void saveFollowTeams() {
        // Example: selection {B,C}, original {A,B} gives follow {C} and unfollow {A}.
        Set<Team> followTeams = Sets.difference(mSelection, mOriginalTeams);
        Set<Team> unfollowTeams = Sets.difference(mOriginalTeams, mSelection);
        Log.i(TAG, "Follow teams: %s", followTeams);
        Log.i(TAG, "Unfollow teams: %s", unfollowTeams);

        save(TransformUtil.teamsToIds(followTeams), TransformUtil.teamsToIds(unfollowTeams));
    }

    /**
     * Empty or null id collections become absent, so the account call only receives lists that
     * hold at least one id.
     */
    private void save(Collection<String> follow, Collection<String> unfollow) {
        Optional<Collection<String>> add;
        if (follow != null && !follow.isEmpty()) {
            add = Optional.fromNullable(follow);
        } else {
            add = Optional.absent();
        }

        Optional<Collection<String>> remove;
        if (unfollow != null && !unfollow.isEmpty()) {
            remove = Optional.fromNullable(unfollow);
        } else {
            remove = Optional.absent();
        }

        // The spinner is hidden only on error; on success the activity finishes instead.
        showSpinner();
        // Kept in mFollowSub so onDestroy can cancel a save still in flight.
        mFollowSub = mAccount.followTeams(add, remove).compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(err -> {
                    Toast.makeText(this, getString(R.string.myteams_updated_teams_failed), Toast.LENGTH_SHORT).show();
                    hideSpinner();
                })
                .doOnCompleted(() -> {
                    Toast.makeText(this, getString(R.string.myteams_updated_teams), Toast.LENGTH_SHORT).show();
                    Intent returnIntent = new Intent();
                    // An empty intent with RESULT_OK tells the caller the followed teams changed.
                    setResult(RESULT_OK, returnIntent);
                    finish();
                })
                .subscribe(DefaultObserver.empty());
    }

    private void showNoResults() {
        mNoResults.setVisibility(View.VISIBLE);
    }

    private void hideNoResults() {
        mNoResults.setVisibility(View.GONE);
    }

    /**
     * Holds a flat list in which a section title string is followed by its Team objects; the class
     * of each item picks its row layout.
     */
    private class MyTeamsEditAdapter extends BaseAdapter {
        /**
         * View types must stay in the range 0 to TYPE_COUNT - 1 for ListView recycling.
         */
        private static final int TYPE_COUNT = 3;
        private static final int HEADER_VIEWTYPE = 0;
        private static final int SECTION_VIEWTYPE = 1;
        private static final int TEAM_VIEWTYPE = 2;

        private final List<Object> mList = Lists.newArrayList();
        private final LayoutInflater mInflater;

        public MyTeamsEditAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Example: three teams give four rows, the title plus the teams; no teams while not
         * searching gives the recommendations title plus the recommended teams, if loaded.
         */
        public void replaceData(Collection<Team> teams) {
            mList.clear();

            if (!teams.isEmpty()) {
                mList.add(getResources().getString(R.string.edit_huddle_teams)); // Team Section
                mList.addAll(teams); // Value
            } else if (!mSearch && mRecommendedTeams.isPresent()) {
                mList.add(getString(R.string.team_recommendations)); // Team Section
                mList.addAll(mRecommendedTeams.get()); // Value
            }

            notifyDataSetChanged();
        }

        @Override
        public boolean isEnabled(int position) {
            // Only team rows are clickable; section titles are not.
            return getItemViewType(position) == TEAM_VIEWTYPE;
        }

        @Override
        public int getItemViewType(int position) {
            Object obj = getItem(position);
            // ImageView items map to the header type, strings to section titles, teams to team
            // rows, and any other class to -1.
            return obj instanceof ImageView ? HEADER_VIEWTYPE :
                    obj instanceof String ? SECTION_VIEWTYPE :
                            obj instanceof Team ? TEAM_VIEWTYPE :
                                    -1;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_COUNT;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever replaceData rebuilds the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object obj = getItem(position);
            int type = getItemViewType(position);

            switch (type) {
                case HEADER_VIEWTYPE: {
                    // ListView only passes back a recycled view of the same type, so an existing
                    // view can be reused as is.
                    if (convertView == null) {
                        convertView = mInflater.inflate(R.layout.subscription_header, parent, false);
                    }

                    break;
                }
                case SECTION_VIEWTYPE: {
                    if (convertView == null) {
                        convertView = mInflater.inflate(R.layout.left_section_header, parent, false);
                    }

                    TextView text = (TextView) convertView.findViewById(R.id.section_text);
                    text.setText((String) obj);

                    break;
                }
                case TEAM_VIEWTYPE: {
                    if (convertView == null) {
                        convertView = mInflater.inflate(R.layout.team_item, parent, false);
                    }

                    TeamItem item = (TeamItem) convertView;
                    Team team = (Team) obj;
                    item.enableCheckMode();
                    item.bind(team, false);
                    // The checked state comes from mSelection rather than the recycled view, so a
                    // reused row never keeps another team's check mark.
                    item.setChecked(mSelection.contains(team));
                    // Keeping the row unfocusable lets taps reach the ListView's item click
                    // listener.
                    item.setFocusable(false);
                    item.setFocusableInTouchMode(false);

                    break;
                }
                default: {
                    break;
                }
            }

            return convertView;
        }
    }
}
