/*
 * List item for a user whose add and remove icons switch between two images depending on the
 * checked state. The switching happens in render hooks overridden from CheckableItem.
 */
package com.valdedex.gameon.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.User;
import com.google.common.base.Preconditions;

public class ContactItem extends CheckableItem {

    private static final String TAG = ContactItem.class.getSimpleName();

    private User mUser;
    private ImageView mContactAdd;
    private ImageView mContactRemove;

    public ContactItem(Context context) {
        this(context, null);
    }

    public ContactItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContactItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Stores the user and looks up the icon child views, so it must run after those children
     * exist. Until then, both render methods change nothing because both fields are null.
     */
    public void bind(User user){
        Preconditions.checkNotNull(user, "user == null");

        mUser = user;

        mContactRemove = (ImageView)findViewById(R.id.contact_remove);
        mContactAdd = (ImageView)findViewById(R.id.contact_add);
    }

    @Override
    protected void renderUnchecked(){
        // A layout may lack either icon, so each icon is updated only if it was found.
        if(mContactAdd != null)
            mContactAdd.setImageResource(R.drawable.icon_add_list);

        if(mContactRemove != null)
            mContactRemove.setImageResource(R.drawable.icon_remove_circle_list);
    }

    @Override
    protected void renderChecked(){
        if(mContactAdd != null)
            mContactAdd.setImageResource(R.drawable.icon_added_list);

        if(mContactRemove != null)
            mContactRemove.setImageResource(R.drawable.icon_remove_list);
    }

    public User getUser(){
        return mUser;
    }
}
