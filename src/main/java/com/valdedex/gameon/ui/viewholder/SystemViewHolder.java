/*
 * Binds system-event chat rows. The sender line always shows the bot-settings label, and the
 * avatar comes from the sender's URL or a bot-settings default. bind checks for a system message
 * after the base binding, then bindSystem fills in the header, the avatar and the event text.
 */
package com.valdedex.gameon.ui.viewholder;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Chat;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.HuddleEvent;
import com.valdedex.gameon.ui.adapter.ChatAdapter;
import com.valdedex.gameon.ui.widget.AvatarItem;
import com.valdedex.gameon.util.StringUtil;
import com.google.common.base.Preconditions;

public class SystemViewHolder extends ChatViewHolder {

    private static final String TAG = SystemViewHolder.class.getSimpleName();

    public SystemViewHolder(final View itemView, final Huddle huddle, final String userId, final ChatAdapter.Listener listener) {
        super(itemView, huddle, userId, listener);
    }

    @Override
    public void bind(final Chat chat) {
        Preconditions.checkNotNull(chat, "chat == null");
        super.bind(chat);
        if (!chat.isSystem()) {
            throw new IllegalArgumentException("SystemViewHolder must bind to system message!");
        }

        bindSystem(chat);
    }

    private void bindSystem(final Chat chat) {
        Preconditions.checkNotNull(chat, "chat == null");


        final TextView tv = (TextView)itemView.findViewById(R.id.msg_from);
        tv.setText(itemView.getContext().getString(R.string.bot_settings));
        tv.setVisibility(View.VISIBLE);

        final AvatarItem ai = (AvatarItem) itemView.findViewById(R.id.avataritem);
        // Falls back to the bot-settings avatar when there is no sender or the sender has no
        // avatar URL.
        if (chat.getFrom() != null && chat.getFrom().getAvatarURL() != null) {
            ai.bind(chat.getFrom().getAvatarURL(), null, null);
        } else {
            ai.bindAsBotSettings();
        }

        final HuddleEvent he = chat.getHuddleEvent();
        final TextView message = (TextView)itemView.findViewById(R.id.msg);
        final Resources r = itemView.getContext().getResources();
        // Checked in this order: rename, user left, user joined. Only the first match sets the
        // text, and any other event leaves the message view's text unchanged.
        if (chat.nameChanged()) {
            message.setText(StringUtil.getStringWithHtml(r, R.string.chat_name_changed, he.getHuddleName()));
        } else if (chat.userDeleted()) {
            message.setText(StringUtil.getStringWithHtml(r, R.string.chat_left_huddle, he.getUser().getAlias()));
        } else if (chat.userJoined()) {
            message.setText(StringUtil.getStringWithHtml(r, R.string.chat_joined_huddle, he.getUser().getAlias()));
        }
    }
}
