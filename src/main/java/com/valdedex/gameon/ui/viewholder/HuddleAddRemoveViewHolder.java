/*
 * Shows one action button for a huddle, based on the viewer's role. Admin is checked before
 * membership, so an admin who is also a member gets the red button with the delete string. A plain
 * member gets the red button with the remove-from-my-huddles string, and anyone else sees only the
 * add button. The same listener goes to whichever button is visible through RXUtil.onClick, so one
 * listener serves all three cases.
 */
package com.valdedex.gameon.ui.viewholder;

import android.view.View;

import com.valdedex.gameon.R;
import com.valdedex.gameon.ui.widget.Button;
import com.valdedex.gameon.util.RXUtil;
import com.google.common.base.Preconditions;

public class HuddleAddRemoveViewHolder extends GameOnViewHolder {

    public HuddleAddRemoveViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * listener must be non-null; isMember matters only when isAdmin is false.
     */
    public void bind(View.OnClickListener listener, boolean isAdmin, boolean isMember) {
        Preconditions.checkNotNull(listener, "listener == null");

        Button addButton = (Button) itemView.findViewById(R.id.button);
        Button removeDeleteButton = (Button) itemView.findViewById(R.id.button_red);

        if (isAdmin) {
            // admin
            addButton.setVisibility(View.GONE);
            removeDeleteButton.setText(itemView.getContext().getString(R.string.huddle_delete_title));
            removeDeleteButton.setVisibility(View.VISIBLE);
            RXUtil.onClick(removeDeleteButton, listener);
        } else if (isMember) {
            // member
            addButton.setVisibility(View.GONE);
            removeDeleteButton.setText(itemView.getContext().getString(R.string.huddle_remove_my_huddles));
            removeDeleteButton.setVisibility(View.VISIBLE);
            RXUtil.onClick(removeDeleteButton, listener);
        } else {
            // non-member
            addButton.setVisibility(View.VISIBLE);
            RXUtil.onClick(addButton, listener);
            removeDeleteButton.setVisibility(View.GONE);
        }
    }
}
