/*
 * Shows a huddle's members together with the device contacts in one list, lets the user tick
 * contacts, and builds the request that adds them as members or admins or removes them. onCreate
 * reads the arguments and the cached admin and member lists, onViewStateRestored builds the
 * adapter, and onResume loads contacts and subscribes to member and admin updates. Contacts are
 * stripped of anyone already a member or admin, and search filters what is left. Ticks build up in
 * mSelection through adapter callbacks, and save turns them into phone numbers for one of three
 * requests chosen by the admin and remove flags.
 */
package com.valdedex.gameon.ui.fragment;

import android.Manifest;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.ui.activity.EditHuddleActivity;
import com.valdedex.gameon.ui.adapter.MembersAdapter;
import com.valdedex.gameon.ui.viewholder.ContactViewHolder;
import com.valdedex.gameon.ui.widget.ContactItem;
import com.valdedex.gameon.ui.widget.SearchView;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.StringUtil;
import com.valdedex.gameon.util.TransformUtil;
import com.valdedex.gameon.util.Utils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class MembersFragment extends ModelFragment implements MembersAdapter.Listener, MembersInterface {

    private final String TAG = MembersFragment.class.getSimpleName();

    private Huddle mHuddle;

    /**
     * mSelection holds users ticked in the adapter; mContacts holds device contacts and, after
     * removeMembersFromContacts, only those who are neither members nor admins.
     */
    private List<User> mAdmins = Lists.newArrayList();
    private List<User> mMembers = Lists.newArrayList();
    private List<User> mSelection = Lists.newArrayList();
    private List<User> mContacts = Lists.newArrayList();

    private MembersAdapter mAdapter;
    private RecyclerView mRecycler;

    /**
     * Read once from the arguments; mIsAdmin and mIsRemove also pick the adapter mode and the
     * branch taken in save.
     */
    private boolean mIsNewHuddle;
    private boolean mIsAdmin;
    private boolean mIsRemove;

    private SearchView mSearchView;
    private View mNoResults;
    /**
     * True while search mode is on; filterGuests with an empty query then shows an empty list
     * instead of every contact.
     */
    private boolean mSearch;

    /**
     * Set through setCheckPermissions and cleared once a READ_CONTACTS permission result arrives,
     * so the request is made at most until then.
     */
    private boolean mCheckPermissions;

    /**
     * The huddle must be non-null; onCreate checks it again because the arguments are read back
     * from the Bundle there.
     */
    public static MembersFragment newInstance(Huddle huddle, boolean isNew, boolean isAdmin, boolean isRemove) {
        Preconditions.checkNotNull(huddle, "huddle == null");

        Bundle args = new Bundle();
        args.putParcelable("huddle", huddle);
        args.putBoolean("is_new", isNew);
        args.putBoolean("is_remove", isRemove);
        args.putBoolean("is_admin", isAdmin);

        MembersFragment f = new MembersFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() == null) {
            throw new IllegalArgumentException("Missing required parameter Huddle");
        }

        mHuddle = getArguments().getParcelable("huddle");
        Preconditions.checkNotNull(mHuddle, "huddle == null");

        // Lists.newArrayList copies into new lists, so later reassignment or edits here leave the
        // cached lists untouched.
        mAdmins = Lists.newArrayList(mApp.huddles().getHuddleAdmins(mHuddle.getId()));
        mMembers = Lists.newArrayList(mApp.huddles().getHuddleMembers(mHuddle.getId()));
        mIsAdmin = getArguments().getBoolean("is_admin");
        mIsNewHuddle = getArguments().getBoolean("is_new");
        mIsRemove = getArguments().getBoolean("is_remove");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_members, container, false);

        mRecycler = (RecyclerView) v.findViewById(R.id.recyclerview);
        mNoResults = v.findViewById(R.id.noresults);
        mSearchView = (SearchView) v.findViewById(R.id.search);

        mSearchView.setHint(getString(R.string.edit_huddle_search_contacts));
        mSearchView.setListener(mSearchListener);

        return v;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        hideNoResults();

        // The adapter is rebuilt each time view state is restored, since mRecycler only exists
        // after onCreateView.
        mAdapter = new MembersAdapter(mModelActivity, mAccount, mIsAdmin, true, mIsRemove);

        mRecycler.setLayoutManager(new LinearLayoutManager(mModelActivity));
        mRecycler.setHasFixedSize(true);
        mRecycler.addItemDecoration(new MembersItemDecoration(mModelActivity));
        mRecycler.setAdapter(mAdapter);

        mAdapter.setListener(this);
        //show current members if anything is there
        mAdapter.updateMembers(mMembers);

        // The spinner stays up until the contacts request in onResume terminates, on success or
        // error.
        showSpinner();
    }

    @Override
    public void onResume() {
        super.onResume();

        //this will ask for permission if it wasn't previously asked
        if (mCheckPermissions) {
            checkPermissions();
        }

        // Runs on every resume: pair.first replaces mContacts, members and admins are stripped
        // out, and the full remaining list is shown; an error shows a toast, and the spinner is
        // hidden either way.
        subscribeGetContactsObs().observeOn(AndroidSchedulers.mainThread())
                .doOnNext(pair -> {
                    mContacts = pair.first;
                    removeMembersFromContacts();
                    filterGuests(null);
                })
                .doOnError(throwable -> {
                    contactsError();
                })
                .doAfterTerminate(() -> hideSpinner()).subscribe(DefaultObserver.empty());

        // Updates are only subscribed for a huddle that has an id, and admin updates only in admin
        // mode.
        if (mHuddle != null && !StringUtil.isEmpty(mHuddle.getId())) {
            subscribeHuddleMembers(mHuddle.getId());

            if (mIsAdmin) {
                subscribeHuddleAdmins(mHuddle.getId());
            }
        }
    }

    @Override
    public void onHuddleMembers(List<User> members) {
        // Equal lists skip the redraw; contacts are recomputed only if they have already loaded,
        // otherwise the contacts handler in onResume does it when they arrive.
        if (!members.equals(mMembers)) {
            mMembers = Lists.newArrayList(members);
            mAdapter.updateMembers(members);

            if (!mContacts.isEmpty()) {
                removeMembersFromContacts();
                filterGuests(null);

            }
        } else {
            Log.d(TAG, "members haven't changed");
        }
    }
    
    /**
     * orig keeps a snapshot taken before removal, and retainAll reduces it to contacts who are
     * also members, matched by equals. Example: contacts [A, B, C] and members [B] leave mContacts
     * as [A, C] and orig as [B]; if member B has no alias it takes contact B's first and last
     * name. Lists.transform returns a lazy view, so the renaming runs on the User objects in
     * mMembers as the adapter reads them.
     */
    private void removeMembersFromContacts() {
        List<User> orig = Lists.newArrayList(mContacts);
        mContacts.removeAll(mMembers);
        mContacts.removeAll(mAdmins);
        orig.retainAll(mMembers);
        //members without an alias take the name stored in contacts
        List<User> owed = Lists.transform(mMembers, contact -> {
            int idx = orig.indexOf(contact);
            if (idx != -1 && StringUtil.isEmpty(contact.getAlias())) {
                User user = orig.get(idx);
                contact.setFirstName(user.getFirstName());
                contact.setLastName(user.getLastName());
            }
            return contact;
        });
        mAdapter.updateMembers(owed);
    }

    /**
     * A non-empty query lists matching contacts and shows the no-results view when none match. An
     * empty or null query shows an empty list in search mode and all contacts otherwise; that
     * branch checks mAdapter because it is only built in onViewStateRestored.
     */
    private void filterGuests(String query) {
        hideNoResults();

        if (!StringUtil.isEmpty(query)) {
            List<User> data = Lists.newArrayList();
            for (User user : mContacts) {
                if (Utils.userContainsString(user, query)) {
                    data.add(user);
                }
            }
            mAdapter.replaceData(true, data);

            if (data.size() == 0) {
                showNoResults();
            }
        } else {
            if (mAdapter != null) {
                mAdapter.replaceData(mSearch, mSearch ? Collections.emptyList() : mContacts);
            }
        }
    }

    @Override
    public void updateSelection(User user, boolean isSelected) {
        Preconditions.checkNotNull(user, "user == null");

        if (isSelected) {
            mSelection.add(user);
        } else {
            mSelection.remove(user);
        }
    }

    @Override
    public void unselectedUser(User user, int position) {
        Preconditions.checkNotNull(user, "user == null");
        LinearLayoutManager llm = (LinearLayoutManager) mRecycler.getLayoutManager();
        ContactItem view = (ContactItem) llm.findViewByPosition(position);

        if (view != null) {
            view.setChecked(false);
        }
    }

    private void showNoResults() {
        mNoResults.setVisibility(View.VISIBLE);
    }

    private void hideNoResults() {
        mNoResults.setVisibility(View.GONE);
    }

    private void contactsError() {
        Toast.makeText(mModelActivity, "Failed to get contacts", Toast.LENGTH_LONG).show();
    }

    public void checkPermissions() {
        // Uses request code 5 and asks only when the app lacks the contacts permission.
        if (!mApp.haveContactsPermission()) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 5);
        }
    }

    //lets this fragment check permissions when it resumes
    public void setCheckPermissions(boolean check) {
        mCheckPermissions = check;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The adapter is refreshed for any permission result, but the flag is cleared only when
        // the first permission is READ_CONTACTS.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (permissions.length > 0 && permissions[0].equals(Manifest.permission.READ_CONTACTS)) {
            //don't check permissions anymore
            mCheckPermissions = false;
        }

        mAdapter.notifyDataSetChanged();
    }

    private SearchView.Listener mSearchListener = new SearchView.Listener() {
        @Override
        public void onEnable(SearchView view) {
            // Repeated enable events do nothing once search mode is on.
            if (!mSearch) {
                mSearch = true;
                startSearch();
            }
        }

        @Override
        public void onCancel(SearchView view) {
            mSearch = false;
            stopSearch();
        }

        @Override
        public void onQuery(String query) {
            filterGuests(query);
        }

        @Override
        public void onDisable(SearchView view) {
        }
    };


    /**
     * Hides the host's header when it is an EditHuddleActivity, then, with mSearch already true,
     * empties the list until a query arrives.
     */
    private void startSearch() {
        if (mModelActivity instanceof EditHuddleActivity) {
            ((EditHuddleActivity) mModelActivity).toggleHeader(false);
        }

        filterGuests(null);
    }

    /**
     * Restores the header and, with mSearch false, shows every remaining contact again.
     */
    private void stopSearch() {
        if (mModelActivity instanceof EditHuddleActivity) {
            ((EditHuddleActivity) mModelActivity).toggleHeader(true);
        }

        filterGuests(null);
    }

    /**
     * Draws a divider under each contact row that is followed by another contact row, inset by the
     * small margin for placeholder users and the large one otherwise.
     */
    private class MembersItemDecoration extends RecyclerView.ItemDecoration {

        private int mMargin;
        private int mMarginLarge;
        private Drawable mDivider;

        public MembersItemDecoration(Context context) {
            mDivider = ContextCompat.getDrawable(context, R.drawable.line_divider);
            mMargin = context.getResources().getDimensionPixelOffset(R.dimen.huddle_adapter_side_margin);
            mMarginLarge = context.getResources().getDimensionPixelOffset(R.dimen.huddle_adapter_side_margin_large);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left;
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // Example: a child bottom of 200 px, a bottom margin of 0 and a 2 px divider give
                // a line from 200 to 202.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + mDivider.getIntrinsicHeight();

                //don't draw line at the end if it's the last view
                if (i != childCount - 1) {
                    View next = parent.getChildAt(i + 1);
                    RecyclerView.ViewHolder vh = parent.getChildViewHolder(child);
                    RecyclerView.ViewHolder vhNext = parent.getChildViewHolder(next);

                    //only draw dividers between two contact rows
                    if (vh instanceof ContactViewHolder && vhNext instanceof ContactViewHolder) {
                        ContactItem item = (ContactItem) vh.itemView;
                        User user = item.getUser();
                        if (user.isPlaceholder()) {
                            left = parent.getPaddingLeft() + mMargin;
                        } else {
                            left = parent.getPaddingLeft() + mMarginLarge;
                        }

                        mDivider.setBounds(left, top, right, bottom);
                        mDivider.draw(c);
                    }
                }
            }
        }
    }


    @Override
    public void cancel() {
        mSelection.clear();
    }

    @Override
    public void clear() {
        mSelection.clear();
    }

    @Override
    public boolean isChanged() {
        // Changed means at least one user is ticked.
        return !mSelection.isEmpty();
    }

    @Override
    public List<User> getSelection() {
        // Returns the live list, so callers see later ticks and clears.
        return mSelection;
    }

    @Override
    public Observable<List<User>> save(String huddleId) {
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        Observable<List<User>> o = null;

        // Admin mode takes precedence over remove mode. An empty selection is sent as an empty
        // phone collection. In every branch the spinner is hidden when the request ends, on
        // success or error, and mAdmins or mMembers is replaced by the list the server returns.
        if (mIsAdmin) {
            Collection<String> phones = Utils.collectionOrEmpty(TransformUtil.transformUsersToPhones(mSelection));
            o = mApp.huddles().addHuddleAdminsObs(mHuddle.getId(), phones)
                    .doOnNext(admins -> {
                        mApp.huddles().setHuddleAdmins(mHuddle.getId(), admins);
                        mAdmins = admins;
                    })
                    .doAfterTerminate(() -> {
                        hideSpinner();
                    });
        } else if (mIsRemove){
            Collection<String> phones = Utils.collectionOrEmpty(TransformUtil.transformUsersToPhones(mSelection));
            o = mApp.huddles().removeHuddleMembersObs(mHuddle.getId(), phones)
                    .doOnNext(removed -> {
                        mApp.huddles().setHuddleMembers(mHuddle.getId(), removed);
                        mMembers = removed;
                    })
                    .doAfterTerminate(() -> {
                        hideSpinner();
                    });
        } else {
            Collection<String> phones = Utils.collectionOrEmpty(TransformUtil.transformUsersToPhones(mSelection));
            o = mApp.huddles().addHuddleMembersObs(huddleId, phones)
                    .doOnNext(members -> {
                        mApp.huddles().setHuddleMembers(huddleId, members);
                        mMembers = members;
                    })
                    .doAfterTerminate(() -> {
                        hideSpinner();
                    });
        }

        return o;
    }
}
