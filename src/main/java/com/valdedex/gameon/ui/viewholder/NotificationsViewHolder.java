/*
 * Binds a notification settings row with three switches. Each switch is enabled and set from the
 * saved preferences, then wired so that each later toggle reaches the listener. Each switch's
 * state is applied before this bind's own listener is attached.
 */
package com.valdedex.gameon.ui.viewholder;

import android.view.View;
import android.widget.Switch;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.HuddlePreferences;
import com.valdedex.gameon.ui.adapter.AboutAdapter;
import com.google.common.base.Preconditions;

public class NotificationsViewHolder extends GameOnViewHolder {

    private static final String TAG = NotificationsViewHolder.class.getSimpleName();

    public NotificationsViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Preconditions throws NullPointerException on a null argument, before any view is touched.
     * The switches are looked up again on every call, and each call replaces their change
     * listeners.
     */
    public void bind(HuddlePreferences preferences, AboutAdapter.Listener listener) {

        Preconditions.checkNotNull(preferences, "preferences == null");
        Preconditions.checkNotNull(listener, "listener == null");

        Switch gameSwitch = (Switch) itemView.findViewById(R.id.gamestart_switch);
        gameSwitch.setEnabled(true);
        gameSwitch.setChecked(preferences.isGameStart());
        gameSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            listener.onGameStartToggle(isChecked);
        });

        Switch userMessagesSwitch = (Switch) itemView.findViewById(R.id.usermessagesswitch);
        userMessagesSwitch.setEnabled(true);
        userMessagesSwitch.setChecked(preferences.isUserMessages());
        userMessagesSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            listener.onUserMessagesToggle(isChecked);
        });

        Switch adminMessagesSwitch = (Switch) itemView.findViewById(R.id.adminmessagesswitch);
        adminMessagesSwitch.setEnabled(true);
        adminMessagesSwitch.setChecked(preferences.isAdminMessages());
        adminMessagesSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            listener.onAdminMessagesToggle(isChecked);
        });
    }
}
