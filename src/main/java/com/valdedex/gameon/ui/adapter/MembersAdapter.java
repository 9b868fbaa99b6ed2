/*
 * Builds the member-picker list as one flat mList of mixed rows: Section headers, User rows,
 * String letter headers and a placeholder Object that becomes the selected-users strip.
 * getItemViewType maps each entry's class to a view type, and onCreateViewHolder and
 * onBindViewHolder turn that type into a layout and a binding. Selection state lives in mSelected,
 * which is shared with the two nested adapters (a compact horizontal one and an expanded vertical
 * one) that draw the selected strip. Tapping a row or a chip goes through addSelection or
 * removeSelection, which edit mSelected through whichever nested adapter matches the title
 * section's expanded state and then tell the Listener. updateMembers must run before replaceData
 * for member rows to appear, since only replaceData rebuilds mList and notifies.
 */
package com.valdedex.gameon.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.valdedex.gameon.R;
import com.valdedex.gameon.controller.AccountController;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.section.ContactsSection;
import com.valdedex.gameon.section.MembersSection;
import com.valdedex.gameon.section.Section;
import com.valdedex.gameon.section.SelectedSection;
import com.valdedex.gameon.ui.viewholder.ContactViewHolder;
import com.valdedex.gameon.ui.viewholder.EmptyViewHolder;
import com.valdedex.gameon.ui.viewholder.GameOnViewHolder;
import com.valdedex.gameon.ui.viewholder.SectionViewHolder;
import com.valdedex.gameon.ui.viewholder.SelectedUsersViewHolder;
import com.valdedex.gameon.ui.widget.ContactItem;
import com.valdedex.gameon.ui.widget.SectionView;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.SortUtil;
import com.valdedex.gameon.util.StringUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class MembersAdapter extends RecyclerView.Adapter<GameOnViewHolder> {

    private static final String TAG = MembersAdapter.class.getSimpleName();

    /**
     * View types are also reused by the nested adapters, where EMPTY_USER_VIEWTYPE marks their
     * trailing placeholder slot.
     */
    private static final int SECTION_VIEWTYPE = 0;
    private static final int LETTER_SECTION_VIEWTYPE = 1;
    private static final int CONTACT_VIEWTYPE = 2;
    private static final int SELECTED_VIEWTYPE = 3;
    private static final int EMPTY_USER_VIEWTYPE = 4;
    private static final int TYPE_COUNT = EMPTY_USER_VIEWTYPE + 1;

    /**
     * Upper bound on mSelected, enforced only in mUserListener. The same number is formatted into
     * the limit toast.
     */
    private static final int MAX_USERS = 30;


    // collection of headers and contacts
    private List<Object> mList = Lists.newArrayList();
    /**
     * Shared with HorizontalAdapter and SimpleMembersAdapter, which read it by position; new picks
     * are inserted at index 0, so it is newest first.
     */
    private List<User> mSelected = Lists.newArrayList();
    /**
     * Sorted copy set by updateMembers; it is read only when replaceData calls addMembers.
     */
    private List<User> mMembers = Lists.newArrayList();

    /**
     * Its isExpanded() decides which nested adapter performs inserts and removals, and which
     * layout the selected strip shows on bind.
     */
    private final Section mTitleSection;
    private final Section mContactsSection;
    private final Section mMembersSection;
    /**
     * Carries the same pending string as its label; onBindViewHolder matches on that label to give
     * this header a different divider.
     */
    private final Section mPendingMembersSection;

    private Context mContext;
    private AccountController mAccount;
    private Listener mListener;


    /**
     * When not removing, the members block is shown only if this is true and mMembers is
     * non-empty.
     */
    private boolean mIsAdmin;
    private boolean mIsEdit;
    private boolean mIsRemove;
    /**
     * Result of sortHuddleMembersPending in updateMembers; when false, addMembers skips the
     * pending-header scan.
     */
    private boolean mPendingMembers;


    private HorizontalAdapter mSelectedAdapter;
    private SimpleMembersAdapter mExpandedSelectedAdapter;
    /**
     * Holder of the most recently created selected-users row, kept so mActionListener can expand
     * or collapse it; it stays null until that row is first created.
     */
    private SelectedUsersViewHolder mSelectedHolder;

    public MembersAdapter(Context context, AccountController account, boolean isAdmin, boolean isEdit, boolean isRemove) {
        Preconditions.checkNotNull(context, "context == null");

        mContext = context;
        mAccount = account;
        mIsAdmin = isAdmin;
        mIsEdit = isEdit;
        mIsRemove = isRemove;

        // The title section is the only one created with the COLLAPSED action; the others use
        // NONE.
        mContactsSection = new ContactsSection(mContext).setAction(Section.Action.NONE);
        mTitleSection = new SelectedSection(mContext).setAction(Section.Action.COLLAPSED);
        mMembersSection = new MembersSection(mContext).setAction(Section.Action.NONE);
        mPendingMembersSection = new Section(context.getString(R.string.pending)).setAction(Section.Action.NONE);

        if (!isEdit) {
            // Outside edit mode the members header is given the all-members label instead of the
            // one MembersSection sets.
            mMembersSection.label = mContext.getString(R.string.all_members);
        }

        // Both nested adapters are inner classes, so they read this adapter's mSelected, mContext,
        // mAccount and listeners directly.
        mSelectedAdapter = new HorizontalAdapter();
        mExpandedSelectedAdapter = new SimpleMembersAdapter();
    }

    @Override
    public GameOnViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId = getLayoutForView(viewType);
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        final View root = inflater.inflate(layoutId, parent, false);

        GameOnViewHolder holder;
        switch (viewType) {
            case CONTACT_VIEWTYPE:
                holder = new ContactViewHolder(root);
                break;

            case SECTION_VIEWTYPE:
                // Section-type roots come from section_view, so this cast depends on
                // getLayoutForView returning that layout for this type.
                SectionView section = (SectionView)root;
                section.showDivider(true, true);
                holder = new SectionViewHolder(root);
                break;
            case LETTER_SECTION_VIEWTYPE:
                holder = new SectionViewHolder(root);
                break;
            case SELECTED_VIEWTYPE:
                holder = new SelectedUsersViewHolder(root, mExpandedSelectedAdapter, mSelectedAdapter);
                // Keeps a reference for later expand and collapse calls. If the row is recreated,
                // the newer holder replaces the older one.
                mSelectedHolder = (SelectedUsersViewHolder)holder;
                break;
            // Unknown types get the zero-height row_noheight layout from getLayoutForView, so they
            // take no space.
            default:
                Log.e(TAG, "Unsupported viewType: " + viewType);
                holder = new EmptyViewHolder(root);
                break;

        }
        return holder;
    }

    @Override
    public void onBindViewHolder(GameOnViewHolder holder, int position) {
        Object obj = mList.get(position);
        // bind data to views
        if (holder instanceof ContactViewHolder) {
            User user = (User)obj;
            if (mMembers.contains(user) && StringUtil.isEmpty(user.getAlias()) && !StringUtil.isEmpty(user.getId())) {
            }
            ContactViewHolder cvh = (ContactViewHolder)holder;
            // Rows are bound with mUserListener, so a tap toggles selection; the edit and remove
            // flags are passed on to the holder.
            cvh.bind(mAccount, user, mUserListener, mIsEdit, mIsRemove);
            ContactItem item = (ContactItem)cvh.itemView;
            // The checked state is set on every bind from mSelected, so a recycled row never keeps
            // the previous user's check mark.
            item.setChecked(mSelected.contains(user));
        }

        else if (holder instanceof SectionViewHolder) {
            if (obj instanceof String) {
                String section = (String)obj;
                SectionViewHolder svh = (SectionViewHolder)holder;
                // String entries are the single-letter headers that sortContacts adds.
                svh.bindLetter(section);
            }
            else {
                Section section = (Section)obj;
                // Both branches set the divider because section views are recycled. Without the
                // else branch, a view last used for the pending header would keep its reduced
                // divider under another header.
                if (mContext.getString(R.string.pending).equals(section.label)) {
                    SectionView view = (SectionView)((SectionViewHolder)holder).itemView;
                    view.showDivider(true, false);
                }
                else {
                    ((SectionView)((SectionViewHolder)holder).itemView).showDivider(true, true);
                }
                SectionViewHolder svh = (SectionViewHolder)holder;
                // mActionListener is attached to every section header; it reacts only by expanding
                // or collapsing mSelectedHolder.
                svh.bind(section, true, mActionListener);
            }
        }
        else if (holder instanceof SelectedUsersViewHolder) {
            SelectedUsersViewHolder svh = (SelectedUsersViewHolder)holder;
            // Re-bound with the current selection and expansion state whenever
            // notifyDataSetChanged runs on this adapter.
            svh.bind(mSelected, mTitleSection.isExpanded());
        }
        else {
            Log.e(TAG, "unknown ViewHolder: " + holder);
        }
    }

    /**
     * Maps view types to layouts; any other type falls back to the zero-height row.
     */
    private int getLayoutForView(int viewType) {
        int layoutId;
        switch (viewType) {
            case SECTION_VIEWTYPE:
                layoutId = R.layout.section_view;
                break;
            case LETTER_SECTION_VIEWTYPE:
                layoutId = R.layout.letter_section_header;
                break;
            case CONTACT_VIEWTYPE:
                layoutId = R.layout.row_contact_item;
                break;
            case SELECTED_VIEWTYPE:
                layoutId = R.layout.row_selected_users;
                break;
            default:
                layoutId = R.layout.row_noheight;
        }
        return layoutId;
    }

    @Override
    public int getItemViewType(int position) {
        Object obj = mList.get(position);
        // Tests run in order Section, User, String, and anything else becomes SELECTED_VIEWTYPE.
        // This is how the bare new Object() added in replaceData turns into the selected-users
        // row.
        return obj instanceof Section ? SECTION_VIEWTYPE : obj instanceof User ? CONTACT_VIEWTYPE : obj instanceof String ? LETTER_SECTION_VIEWTYPE : SELECTED_VIEWTYPE;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public void setListener(Listener l) {
        Preconditions.checkNotNull(l, "listener == null");
        mListener = l;
    }

    /**
     * Sorting happens on a copy, so the caller's list keeps its order. Nothing is redrawn here; a
     * later replaceData call is needed.
     */
    public void updateMembers(List<User> members) {
        Preconditions.checkNotNull(members, "members == null");
        List<User> sortedMembers = new ArrayList<>(members);
        mPendingMembers = SortUtil.sortHuddleMembersPending(sortedMembers);
        mMembers = new ArrayList<>(sortedMembers);
    }

    /**
     * Rebuilds mList from scratch and redraws everything. Search mode shows the given contacts
     * with no headers. Edit mode builds the title section and selected strip, then members and
     * contacts. With neither flag, the list is left empty.
     */
    public void replaceData(boolean isSearch, List<User> contacts) {
        // content has changed.
        mList.clear();

        if (isSearch) {
            mList.addAll(contacts);
        }
        else {
            //
            // Section: Selected
            //
            if (mIsEdit) {
                mList.add(mTitleSection);
                // Placeholder entry that getItemViewType maps to the selected-users strip directly
                // under the title section.
                mList.add(new Object());
                // all members
                if (mIsRemove) {
                    mList.add(mMembersSection);
                    addMembers();
                }
                else {
                    // only add member section if is admin
                    if (mIsAdmin && !mMembers.isEmpty()) {
                        mList.add(mMembersSection);
                        addMembers();
                    }
                    // list of contacts
                    mList.add(mContactsSection);
                    sortContacts(contacts);
                }

            }
        }
        notifyDataSetChanged();
    }

    /**
     * The grouping call's result is not returned but contacts is read straight after, so the
     * grouping happens in the passed list. Each user's full name must be non-empty, because
     * charAt(0) is read.
     */
    private void sortContacts(List<User> contacts) {
        SortUtil.groupAndSortContacts(contacts);
        User user;
        char section;
        for (int i = 0; i < contacts.size(); i++) {
            user = contacts.get(i);
            // users without an id get a letter header
            if (!user.hasId()) {
                section = user.getFullName().toUpperCase().charAt(0);
                boolean add_section = true;
                // get previous header
                if (i > 0) {
                    User prev = contacts.get(i-1);
                    char nextSection = prev.getFullName().toUpperCase().charAt(0);
                    // do not add a header because it is identical to the previous
                    if (!prev.hasId() && section == nextSection) {
                        add_section = false;
                    }
                    else {
                        add_section = true;
                    }
                }
                // add only if not the same as previous
                if (add_section) {
                    mList.add(Character.toString(section));
                }
            }
            // add user
            mList.add(user);
        }
    }

    /**
     * When pending members exist, one pending header is inserted just before the first member
     * whose isPending() is true. Later pending members follow it with no further header.
     */
    private void addMembers() {
        boolean addedPendingSection = false;
        if (mPendingMembers) {
            for (User member : mMembers) {
                if (member.isPending() && !addedPendingSection) {
                    addedPendingSection = true;
                    mList.add(mPendingMembersSection);
                }
                mList.add(member);
            }
        }
        else {
            mList.addAll(mMembers);
        }
    }

    /**
     * Only the adapter matching the current expansion state inserts into mSelected and animates
     * the change. The other is fully refreshed so it shows the same list when the strip is
     * toggled.
     */
    private void addSelection(User user) {
        // we are expanded?
        // un-expanded view is smaller since there are less views...
        if (mTitleSection.isExpanded()) {
            // add item to expanded layout
            mExpandedSelectedAdapter.addSelection(user);
            mSelectedAdapter.notifyDataSetChanged();
        }
        else {
            // add item to mini-adapter
            mSelectedAdapter.addSelection(user);
            mExpandedSelectedAdapter.notifyDataSetChanged();
        }
        // notify listener of change
        if (mListener != null) {
            mListener.updateSelection(user, true);
        }
    }

    private void removeSelection(User user) {
        // Returns -1 when the user is not selected. Both nested removeSelection methods ignore -1,
        // but the Listener is still told the user was deselected.
        int idx = mSelected.indexOf(user);
        if (mTitleSection.isExpanded()) {
            Log.d(TAG, "expanded removing");
            mExpandedSelectedAdapter.removeSelection(idx);
            mSelectedAdapter.notifyDataSetChanged();
        }
        else {
            Log.d(TAG, "collapsed removing");
            mSelectedAdapter.removeSelection(idx);
            mExpandedSelectedAdapter.notifyDataSetChanged();
        }
        if (mListener != null) {
            mListener.updateSelection(user, false);
        }
    }


    /**
     * updateSelection reports every add or remove. unselectedUser reports a chip removal together
     * with the user's position in mList.
     */
    public static interface Listener {
        void updateSelection(User user, boolean isSelected);
        void unselectedUser(User user, int position);
    }

    /**
     * Adapter for Horizontal list of images
     */
    public class HorizontalAdapter extends RecyclerView.Adapter<ContactViewHolder> {

        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (viewType == EMPTY_USER_VIEWTYPE) {
                view = LayoutInflater.from(mContext).inflate(R.layout.row_contact_empty, parent, false);
            }
            else {
                view = LayoutInflater.from(mContext).inflate(R.layout.row_contact_item_small, parent, false);
            }
            return new ContactViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ContactViewHolder holder, int position) {
            if (holder.getItemViewType() == EMPTY_USER_VIEWTYPE) {
                holder.bindEmpty();
            }
            else {
                User user = mSelected.get(position);
                holder.bindCompact(user, mSelectedListener);
            }
        }

        @Override
        public int getItemCount() {
            // add extra space for non-selected text
            return mSelected.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // not selected yet
            if (mSelected.isEmpty()) {
                return EMPTY_USER_VIEWTYPE;
            }
            else {
                return position == mSelected.size() ? EMPTY_USER_VIEWTYPE : CONTACT_VIEWTYPE;
            }
        }

        public void addSelection(User user) {
            mSelected.add(0, user);
            notifyItemInserted(0);
            // The range change makes every remaining row re-bind, since each one's position in
            // mSelected moved up by one.
            notifyItemRangeChanged(0, getItemCount());
        }

        public void removeSelection(int idx) {
            // Guards both -1 from indexOf and a stale index past the end of the list.
            if (idx > -1 && idx < mSelected.size()) {
                mSelected.remove(idx);
                notifyItemRemoved(idx);
                notifyItemRangeChanged(idx, getItemCount());
            }
        }
    }


    /**
     * Adapter for Vertical list of images
     */
    public class SimpleMembersAdapter extends RecyclerView.Adapter<ContactViewHolder> {

        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (viewType == EMPTY_USER_VIEWTYPE) {
                view = LayoutInflater.from(mContext).inflate(R.layout.row_contact_empty, parent, false);
            }
            else {
                view = LayoutInflater.from(mContext).inflate(R.layout.row_contact_item, parent, false);
            }
            return new ContactViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ContactViewHolder holder, int position) {
            if (holder.getItemViewType() == EMPTY_USER_VIEWTYPE) {
                holder.bindEmpty();
            }
            else {
                User user = mSelected.get(position);
                // Expanded rows reuse the full contact binding with mSelectedListener, and are
                // always shown checked since every entry here is selected.
                holder.bind(mAccount, user, mSelectedListener, true, mIsRemove);
                ContactItem item = (ContactItem)holder.itemView;
                item.setChecked(true);
            }
        }

        @Override
        public int getItemCount() {
            // add extra space
            return mSelected.size() + 1;
        }

        public void addSelection(User user) {
            mSelected.add(0, user);
            notifyItemInserted(0);
            notifyItemRangeChanged(0, getItemCount());
        }

        public void removeSelection(int idx) {
            if (idx != -1 &&
                    idx < mSelected.size()) {
                mSelected.remove(idx);
                notifyItemRemoved(idx);
                notifyItemRangeChanged(idx, getItemCount());
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Same layout as HorizontalAdapter: the selected users, then one trailing empty slot,
            // which is also the only item when nothing is selected.
            return mSelected.isEmpty() ? EMPTY_USER_VIEWTYPE : position == mSelected.size() ? EMPTY_USER_VIEWTYPE : CONTACT_VIEWTYPE;
        }
    }

    //
    // contact clicked
    //
    private View.OnClickListener mUserListener = view -> {
        final ContactItem contact = (ContactItem)view;
        // resolve user
        User user = contact.getUser();
        // toggle check box
        contact.toggle();

        // selecting or
        // deseselecting
        if (contact.isChecked()) {
            if (mSelected.size() < MAX_USERS) {
                addSelection(user);
            }
            else {
                contact.setChecked(false);
                Toast.makeText(mContext, mContext.getResources().getString(R.string.create_huddle_max_guests_reached, MAX_USERS), Toast.LENGTH_SHORT).show();
            }
        }
        // remove
        else {
            removeSelection(user);
        }
    };

    private View.OnClickListener mSelectedListener = view -> {
        // remove the selection
        // this will shrink the adapter
        final ContactItem contact = (ContactItem)view;
        // resolve user
        final User user = contact.getUser();

        // Removing a chip shrinks the strip first. Then the user's position in the main list is
        // looked up so the host can update that row; -1 means the user is not listed and nothing
        // is reported.
        removeSelection(user);

        // search the contacts to find this user
        int idx = mList.indexOf(user);
        if (idx != -1 && mListener != null) {
            mListener.unselectedUser(user, idx);
        }
    };


    //
    // clicked section
    //
    private SectionView.OnClickActionListener mActionListener = (viewId, section) -> {
        Log.d(TAG, "clicked section: " + section);
        // Every section header shares this listener, and it acts on whatever isExpanded() the
        // clicked section reports at the time of the click.
        if (mSelectedHolder != null) {
            if (section.isExpanded()) {
                mSelectedHolder.expand();
            }
            else {
                mSelectedHolder.collapse();
            }
        }
    };
}
