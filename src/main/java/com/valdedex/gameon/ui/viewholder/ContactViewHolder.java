/*
 * Binds a User to a contact row whose root view is a ContactItem. It picks the avatar or an
 * add/remove placeholder icon, then chooses the two name lines from whether the user is a
 * placeholder, pending, or a known contact in the account controller. It finally shows an add or
 * remove action when asked. bindCompact is a shorter path that only binds the item and its avatar,
 * and bindEmpty binds nothing.
 */
package com.valdedex.gameon.ui.viewholder;

import android.view.View;
import android.widget.ImageView;

import com.valdedex.gameon.R;
import com.valdedex.gameon.controller.AccountController;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.ui.widget.AvatarItem;
import com.valdedex.gameon.ui.widget.ContactItem;
import com.valdedex.gameon.ui.widget.TextView;
import com.valdedex.gameon.util.RXUtil;
import com.valdedex.gameon.util.StringUtil;
import com.google.common.base.Preconditions;

/**
 * ContactViewHolder is a ViewHolder that binds to view associated with its contact.
 */
public class ContactViewHolder extends GameOnViewHolder {

    // Private Fields

    @SuppressWarnings("unused")
    private static final String TAG = ContactViewHolder.class.getSimpleName();

    // Public Constructors

    public ContactViewHolder(View itemView) {
        super(itemView);
    }

    // Public Methods

    public void bind(AccountController account, User user, View.OnClickListener listener, boolean showAction, boolean isRemove) {

        Preconditions.checkNotNull(account, "account == null");
        Preconditions.checkNotNull(user, "user == null");

        ContactItem contactItem = (ContactItem) itemView;
        contactItem.bind(user);
        AvatarItem indicator = (AvatarItem) itemView.findViewById(R.id.avataritem);
        ImageView emptyIndicator = (ImageView) itemView.findViewById(R.id.add_user_avatar);

        // Placeholder users get a blank add or remove icon instead of an avatar, and the row
        // becomes clickable regardless of showAction.
        if (user.isPlaceholder()) {
            indicator.setVisibility(View.GONE);
            emptyIndicator.setVisibility(View.VISIBLE);
            RXUtil.onClick(itemView, listener);

            // An accepted placeholder shows the remove-style blank avatar; any other placeholder
            // shows the add-style one.
            if(user.isAccepted()){
                emptyIndicator.setImageResource(R.drawable.icon_blank_avatar_remove_list);
            } else {
                emptyIndicator.setImageResource(R.drawable.icon_blank_avatar_add_list);
            }
        } else {

            emptyIndicator.setVisibility(View.GONE);
            indicator.setVisibility(View.VISIBLE);

            indicator.bind(user, AvatarItem.State.PLAIN);
        }

        TextView topName = (TextView) itemView.findViewById(R.id.contact_name);
        TextView bottomName = (TextView) itemView.findViewById(R.id.user_phone);
        // Both lines are reset to VISIBLE first because the branches below only hide them, and a
        // recycled row may have had one hidden.
        topName.setVisibility(View.VISIBLE);
        bottomName.setVisibility(View.VISIBLE);

        // Returns the matching contact, or null when the user is not one; this drives every name
        // choice below.
        User contact = account.isContact(user);

        if (user.isPlaceholder()) {
            topName.setText(user.getAlias());
            bottomName.setVisibility(View.GONE);
        } else if (user.isPending()) {
            if (contact != null) {
                topName.setText(contact.getFullNameOrAlias());
                bottomName.setText(user.getFormattedPhone());
            } else {
                topName.setText(user.getObscuredPhone());
                bottomName.setVisibility(View.GONE);
            }
        } else {
            // With no alias, a known contact shows the contact's full name over their phone. With
            // an alias it shows the alias over the contact's name, and a stranger shows the alias
            // over an obscured phone.
            if (StringUtil.isEmpty(user.getAlias()) && contact != null) {
                topName.setText(contact.getFullName());
                bottomName.setText(contact.getFormattedPhone());
            } else if (contact != null) {
                topName.setText(user.getAlias());
                bottomName.setText(contact.getFullNameOrAlias());
            } else {
                topName.setText(user.getAlias());
                bottomName.setText(user.getObscuredPhone());
            }
        }

        // Indicators
        ImageView remove = (ImageView) itemView.findViewById(R.id.contact_remove);
        ImageView add = (ImageView) itemView.findViewById(R.id.contact_add);

        // isRemove picks which one of the two action icons shows; the listener is attached to the
        // whole row, not to the icon.
        if (showAction) {
            remove.setVisibility(isRemove ? View.VISIBLE : View.GONE);
            add.setVisibility(isRemove ? View.GONE : View.VISIBLE);
            RXUtil.onClick(itemView, listener);
        } else {
            remove.setVisibility(View.GONE);
            add.setVisibility(View.GONE);
        }
    }

    /**
     * Always shows the avatar, which may have been hidden by a placeholder bind on a recycled row,
     * and attaches the listener to the whole item.
     */
    public void bindCompact(User user, View.OnClickListener listener) {
        Preconditions.checkNotNull(user, "user == null");
        ContactItem item = (ContactItem)itemView;
        item.bind(user);
        RXUtil.onClick(item, listener);
        AvatarItem avatar = (AvatarItem) itemView.findViewById(R.id.avataritem);
        avatar.setVisibility(View.VISIBLE);
        avatar.bind(user, AvatarItem.State.PLAIN);
    }

    public void bindEmpty(){
    }

}
