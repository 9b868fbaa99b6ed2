/*
 * Shows selected users either as a horizontal strip or as a vertical list, each with its own
 * adapter supplied to the constructor. bind sets up both recyclers and picks which one is visible;
 * expand and collapse then swap their visibility. expand and collapse read the recycler fields
 * assigned in bind, so bind must run first.
 */
package com.valdedex.gameon.ui.viewholder;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.ui.adapter.MembersAdapter;
import com.google.common.base.Preconditions;

import java.util.List;

public class SelectedUsersViewHolder extends GameOnViewHolder {

    private static final String TAG = SelectedUsersViewHolder.class.getSimpleName();

    private RecyclerView mHorizontalRecycler;
    private RecyclerView mVerticalRecycler;

    private MembersAdapter.SimpleMembersAdapter mMembersAdapter;
    private MembersAdapter.HorizontalAdapter mSelectedAdapter;

    public SelectedUsersViewHolder(View itemView,
                                   MembersAdapter.SimpleMembersAdapter adapter,
                                   MembersAdapter.HorizontalAdapter selectedAdapter) {
        super(itemView);

        Preconditions.checkNotNull(adapter, "adapter == null");
        Preconditions.checkNotNull(selectedAdapter, "selectedAdapter == null");

        mMembersAdapter = adapter;
        mSelectedAdapter = selectedAdapter;
    }

    /**
     * The two visibilities are always opposite. When isExpanded is true, the vertical list shows
     * and the horizontal strip is GONE.
     */
    public void bind(List<User> selectedUsers, boolean isExpanded) {

        Preconditions.checkNotNull(selectedUsers, "users == null");

        // Setup selected members list
        mHorizontalRecycler = (RecyclerView) itemView.findViewById(R.id.horizontal_recyclerview);
        mHorizontalRecycler.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
        mHorizontalRecycler.setAdapter(mSelectedAdapter);
        mHorizontalRecycler.setVisibility(isExpanded ? View.GONE : View.VISIBLE);

        // Setup members list
        mVerticalRecycler = (RecyclerView) itemView.findViewById(R.id.vertical_recyclerview);
        mVerticalRecycler.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
        mVerticalRecycler.setAdapter(mMembersAdapter);
        mVerticalRecycler.setVisibility(isExpanded ? View.VISIBLE : View.GONE);

        // Both adapters are told that positions 0 through size-1 were inserted. For three selected
        // users, each gets notifyItemRangeInserted(0, 3). An empty list sends no notification.
        if (!selectedUsers.isEmpty()) {
            mMembersAdapter.notifyItemRangeInserted(0, selectedUsers.size());
            mSelectedAdapter.notifyItemRangeInserted(0, selectedUsers.size());
        }

    }

    public void expand() {
        mVerticalRecycler.setVisibility(View.VISIBLE);
        mHorizontalRecycler.setVisibility(View.GONE);
    }

    public void collapse() {
        mVerticalRecycler.setVisibility(View.GONE);
        mHorizontalRecycler.setVisibility(View.VISIBLE);
    }
}
