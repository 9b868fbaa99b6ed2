/*
 * Renders one text chat message in a chat list row, with different styling for the current user's
 * messages and everyone else's. bind checks that the chat is non-null and is text, runs the parent
 * bind, and then picks a branch by comparing the sender with mUserId. Both branches choose a pill
 * background from the chat's PillType and set the message text. The sender's branch also dims the
 * row while the message is sending or after it fails, and shows a retry view.
 */
package com.valdedex.gameon.ui.viewholder;

import android.view.View;
import android.widget.TextView;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Chat;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.ui.adapter.ChatAdapter;
import com.valdedex.gameon.util.RXUtil;
import com.google.common.base.Preconditions;

public class TextViewHolder extends ChatViewHolder {
    private static final String TAG = TextViewHolder.class.getSimpleName();

    public TextViewHolder(View itemView, Huddle huddle, String userId, ChatAdapter.Listener listener) {
        super(itemView, huddle, userId, listener);
    }

    @Override
    public void bind(Chat chat) {
        Preconditions.checkNotNull(chat, "chat == null");
        super.bind(chat);

        // This check runs after super.bind, so the parent has already bound the row before a
        // non-text chat raises the exception.
        if (!chat.isText()) {
            throw new IllegalArgumentException("TextViewHolder must bind to text!");
        }

        boolean fromMe = chat.isFromMe(mUserId);
        if (fromMe) {
            bindMeText(chat);
        } else {
            bindGuestText(chat);
        }
    }

    private void bindMeText(Chat chat) {
        Preconditions.checkNotNull(chat, "chat == null");

        boolean sendError = chat.isSendFailure();
        // Full opacity applies only when the message is neither sending nor failed. For example,
        // isSending true gives 0.6.
        itemView.setAlpha(!chat.isSending() && !sendError ? 1.0f : 0.6f);
        TextView message = (TextView) itemView.findViewById(R.id.msg);
        View retryView = itemView.findViewById(R.id.taptoretry);
        retryView.setVisibility(!sendError ? View.GONE : View.VISIBLE);
        // The row click is wired on every bind, whatever the send state, and it passes the retry
        // view to the parent's retrySending.
        RXUtil.onClick(itemView, v -> retrySending(chat, retryView));
        Chat.PillType type = chat.getPillType();
        // BOTTOM, TOP and MIDDLE map to the matching green pill. Any other value gets the plain
        // green pill, including null, because each equals call is made on the constant.
        message.setBackgroundResource(Chat.PillType.BOTTOM.equals(type) ? R.drawable.pill_green_bottom : Chat.PillType.TOP.equals(type) ? R.drawable.pill_green_top : Chat.PillType.MIDDLE.equals(type) ? R.drawable.pill_green_middle : R.drawable.pill_green);
        message.setText(chat.getText());
        // Asks for a new layout pass after the background and text change, so the view is measured
        // again for the new content.
        message.requestLayout();
    }

    private void bindGuestText(Chat chat) {
        Preconditions.checkNotNull(chat, "chat == null");
        TextView message = (TextView) itemView.findViewById(R.id.msg);
        Chat.PillType type = chat.getPillType();
        // Uses the same position mapping as the sender's bubble but with white drawables. The
        // fallback is pill_white_text_bg.
        message.setBackgroundResource(Chat.PillType.BOTTOM.equals(type) ? R.drawable.pill_white_bottom : Chat.PillType.TOP.equals(type) ? R.drawable.pill_white_top : Chat.PillType.MIDDLE.equals(type) ? R.drawable.pill_white_middle : R.drawable.pill_white_text_bg);
        message.setText(chat.getText());
        message.requestLayout();
    }
}
