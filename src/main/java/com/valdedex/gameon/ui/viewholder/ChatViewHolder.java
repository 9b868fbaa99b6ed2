/*
 * Abstract base for chat message rows. It holds the huddle, the current user's id and the adapter
 * listener, and binds the parts common to every message kind. These are the attribution strip
 * (timestamp, sender name, sender avatar), the "at" target shown by an arrow and a user avatar or
 * team logo, retrying a failed send, and scaling media to fit the screen. Subclasses call bind to
 * record the chat and then call these helpers with their own views. Avatar and admin state come
 * from the application-wide account and huddle controllers.
 */
package com.valdedex.gameon.ui.viewholder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.R;
import com.valdedex.gameon.model.At;
import com.valdedex.gameon.model.Chat;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.ui.adapter.ChatAdapter;
import com.valdedex.gameon.ui.widget.AvatarItem;
import com.valdedex.gameon.util.DateUtil;
import com.valdedex.gameon.util.RXUtil;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.koushikdutta.ion.Ion;

/**
 * ChatViewHolder represents a ViewHolder that handles the common view resources across a Chat in a RecyclerView.
 */
public abstract class ChatViewHolder extends GameOnViewHolder {
    @SuppressWarnings("unused")
    private static final String TAG = ChatViewHolder.class.getSimpleName();

    /**
     * Opacity for unsent messages; 0.6 means 60 percent opaque.
     */
    final protected float UNSENT_MSG_ALPHA = 0.6f;

    /**
     * Fixed bot user ids compared against a sender's id. Within this class only NEWS_BOT is
     * checked, in bindViaAttribution.
     */
    protected final String GAME_BOT =  "f84e075e-f180-4580-ae8b-33214b599995";
    protected final String GAMEON_BOT =  "d48d20bb-530a-4984-b788-e1cca998ea36";
    protected final String IMAGE_BOT = "b511c698-0aaa-4a38-9505-3a7ace4581fb";
    protected final String NEWS_BOT = "a5bd137f-962a-4711-910b-759455c3dc63";
    protected final String SETTINGS_BOT = "dbc12c98-107e-4807-af77-10bb7f7a72dc";
    protected final String VIDEO_BOT = "79af7fbc-e4a0-4599-80bd-93f50e60c2da";

    /**
     * The view lookups below run once in the constructor; the attribution strip, timestamp and
     * sender name may be null in layouts that lack those ids.
     */
    protected final TextView messageFrom;

    protected final TextView stampView;

    protected final View stampLayout;

    /**
     * May be null, since the constructor does not check it; Objects.equal in bindAvatars handles a
     * null id.
     */
    protected final String mUserId;
    protected final Huddle mHuddle;
    protected final ChatAdapter.Listener mListener;
    /**
     * The chat most recently passed to bind, or null before the first bind.
     */
    protected Chat mChat;

    /**
     * The arrow drawable as inflated, captured before any bind can replace it. bindAvatars
     * restores it after a green "at me" arrow was set on a recycled row.
     */
    private final Drawable mDefaultArrow;

    public ChatViewHolder(View itemView, Huddle huddle, String userId, ChatAdapter.Listener listener) {

        super(itemView);

        Preconditions.checkNotNull(itemView, "view == null");
        Preconditions.checkNotNull(huddle, "huddle == null");

        mHuddle = huddle;
        mUserId = userId;
        mListener = listener;

        messageFrom = (TextView) this.itemView.findViewById(R.id.msg_from);
        stampView = (TextView) this.itemView.findViewById(R.id.timestamp);
        stampLayout = this.itemView.findViewById(R.id.attribution);

        ImageView arrow = (ImageView) this.itemView.findViewById(R.id.arrow);
        mDefaultArrow = arrow != null ? arrow.getDrawable() : null;
    }

    //-----------------------------------------------------------------------------------------------
    // Public Methods

    public void bind(Chat chat){
        mChat = chat;
    }

    public Chat getChat(){ return mChat; }

    /**
     * Bind the attribution layout (only visible when the chat is marked as an attribution).
     *
     * @param chat the message to bind to the view
     * @param fromMe true if this chat was sent from the current user, false otherwise
     */
    public void bindAttribution(Chat chat, boolean fromMe) {
        Preconditions.checkNotNull(chat, "chat == null");

        // The timestamp is only filled in when the strip is visible, so a non-attribution row can
        // keep an old timestamp text while hidden.
        stampLayout.setVisibility(chat.isAttribution() ? View.VISIBLE : View.GONE);
        if (chat.isAttribution()) {
            stampView.setText(DateUtil.getRelativeTime(
                    itemView.getContext(),
                    chat.getCreatedAtDate()));
        }

        // Own messages never show a sender name or touch the avatar; others' messages show the
        // alias only when there is a sender.
        if (!fromMe) {
            messageFrom.setVisibility(chat.getFrom() != null ? View.VISIBLE : View.GONE);

            if (chat.getFrom() != null) {
                messageFrom.setText(chat.getFrom().getAlias());
                // Runs after the plain alias is set so it can overwrite the name with the "via"
                // form.
                if (chat.getType() != null) {
                    bindViaAttribution(chat);
                }
            }

            AvatarItem avatar = (AvatarItem) itemView.findViewById(R.id.avataritem);
            if (avatar != null) {
                // INVISIBLE rather than GONE keeps the avatar's space, so consecutive messages
                // from one sender stay aligned.
                avatar.setVisibility(chat.isAttribution() ? View.VISIBLE : View.INVISIBLE);

                if (chat.isAttribution()) {
                    setFromAvatar(chat, avatar, chat.getFrom());
                }
            }
        }
        else {
            messageFrom.setVisibility(View.GONE);
        }
    }

    // Private Methods

    private void bindViaAttribution(Chat chat) {

        // Requires chat.getFrom() to be non-null; bindAttribution only calls this after checking
        // that. The name becomes "<alias> <via_news text>" only for news chats whose sender is not
        // the news bot itself.
        String type = chat.getType();

        final String fromId = chat.getFrom().getId();
        final String fromAlias = chat.getFrom().getAlias();

        if ("news".equals(type) && !NEWS_BOT.equals(fromId)) {
            String via = fromAlias + ' ' + itemView.getResources().getString(R.string.via_news);
            messageFrom.setText(via);
        }
    }

    /**
     * Bind a message to this View. This binds to a view (passed in) instead of the itemView so as to
     * remove the cast and allow the view to maintain their own view holder styles.
     *
     * @param chat the chat to bind
     * @param view the view to bind the message to
     */
    protected void bindAvatars(Chat chat, View view) {
        // Every target view is first set to GONE, so a recycled row never keeps the previous
        // chat's target. Each view is optional and skipped when the layout lacks it.
        Preconditions.checkNotNull(chat, "chat == null");
        Preconditions.checkNotNull(view, "view == null");

        ImageView arrowView = (ImageView) view.findViewById(R.id.arrow);
        AvatarItem fromAvatarView = (AvatarItem) view.findViewById(R.id.avataritem);
        View toView = view.findViewById(R.id.to);
        AvatarItem toAvatarView = (AvatarItem) view.findViewById(R.id.to_avatar);
        ImageView toTeamView = (ImageView) view.findViewById(R.id.to_team);

        User fromUser = chat.getFrom();

        if (fromAvatarView != null) {
            setFromAvatar(chat, fromAvatarView, fromUser);
        }

        if (toView != null) {
            toView.setVisibility(View.GONE);
        }

        if (arrowView != null) {
            arrowView.setVisibility(View.GONE);
        }

        if (toTeamView != null) {
            toTeamView.setVisibility(View.GONE);
        }

        if (toAvatarView != null) {
            toAvatarView.setVisibility(View.GONE);
        }

        At at = chat.getAt();

        if (at != null) {
            // A user target is shown only if that user has an avatar URL and the layout has a to
            // view; otherwise the team branch is tried.
            if (at.isUser() && at.getUser().getAvatarURL() != null && toView != null) {
                GameOnApplication application = GameOnApplication.getInstance();

                boolean isMe = Objects.equal(at.getUser().getId(), mUserId);
                toView.setVisibility(View.VISIBLE);
                if (toAvatarView != null) {
                    toAvatarView.setVisibility(View.VISIBLE);

                    // The target is looked up by id in the account controller. When it cannot be
                    // resolved, a placeholder is shown instead of the partial user from the chat.
                    Optional<User> user = application.account().resolveUser(at.getUser().getId());
                    if (user.isPresent()) {
                        boolean isAdmin = application.huddles().isHuddleAdmin(mHuddle.getId(), user.get());

                        toAvatarView.bind(user.get(), isAdmin);
                    } else {
                        toAvatarView.setPlaceholder();
                    }
                }
                if (arrowView != null) {
                    arrowView.setVisibility(View.VISIBLE);
                    // A green arrow marks messages aimed at the current user; all other targets
                    // get the default arrow.
                    if (isMe) {
                        arrowView.setImageResource(R.drawable.sticker_atuser_icon_green);
                    } else {
                        arrowView.setImageDrawable(mDefaultArrow);
                    }
                }
            } else if (at.isTeam() && toView != null) {
                toView.setVisibility(View.VISIBLE);
                if (arrowView != null) {
                    arrowView.setVisibility(View.VISIBLE);
                    arrowView.setImageDrawable(mDefaultArrow);
                }
                if (toTeamView != null) {
                    toTeamView.setVisibility(View.VISIBLE);

                    String url = at.getTeam().getLogoURL();
                    // Ion shows the team placeholder drawable until the logo URL loads.
                    Ion.with(toTeamView).placeholder(R.drawable.team_placeholder).load(url);
                }
            }
        }
    }

    /**
     * A null user gets a placeholder and no click handler. Otherwise the avatar shows the user
     * with their admin badge for this huddle, and a click reports both the chat and the user to
     * the adapter listener.
     */
    protected void setFromAvatar(final Chat chat, AvatarItem item, final User user) {
        Preconditions.checkNotNull(chat, "chat == null");
        Preconditions.checkNotNull(item, "item == null");

        if (user != null) {
            boolean isAdmin = GameOnApplication.getInstance().huddles().isHuddleAdmin(mHuddle.getId(), user);
            item.bind(user, isAdmin);
            RXUtil.onClick(item, new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    // The listener is optional, so the click is ignored when none was supplied.
                    if (mListener != null)
                        mListener.onPressAvatar(chat, user);
                }
            });
        }
        else {
            item.setPlaceholder();
        }
    }

    /**
     * Does nothing unless the chat is marked as a send failure. It then resends through the
     * messaging controller with the flag true and hides the retry control right away.
     */
    protected void retrySending(Chat chat, View retryView) {

        Preconditions.checkNotNull(chat, "chat == null");
        Preconditions.checkNotNull(retryView, "retryView == null");

        if (chat.isSendFailure()) {
            GameOnApplication.getInstance().messaging().sendChat(mHuddle, chat, true);
            retryView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the view's size from the media's pixel size. It starts at the sticker_height dimension
     * and scales the width by the aspect ratio, clamping the width to the room the screen leaves.
     * Example: with getDP() returning 2, a 1080 px wide screen and a 96 px avatar, maxWidth = 1080
     * - 100 - 192 - 20 = 768. With a 300 px sticker height, a 1600x900 image gives 533x300. A
     * 3200x900 image would need 1067, so it clamps to 768x216.
     */
    protected void resizeViewForMedia(View view, int width, int height) {

        Preconditions.checkNotNull(view, "view == null");

        GameOnApplication application = GameOnApplication.getInstance();

        WindowManager wm = (WindowManager)view.getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics appMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(appMetrics);

        float dp = application.getDP();
        float padding = 10 * dp;
        float arrow = 10 * dp;
        float avataritem = application.getResources().getDimension(R.dimen.avatar_size);

        // Reserves five paddings, two avatar widths and one arrow width from the screen width.
        float maxWidth = (float) ( appMetrics.widthPixels - padding * 5 - avataritem * 2 - arrow );

        // Floats avoid integer division. A height of 0 gives an infinite aspect, which clamps the
        // width to maxWidth and makes the height 0.
        float aspect = (float) width / (float) height;

        float maxh = itemView.getContext().getResources().getDimension(R.dimen.sticker_height);
        float maxw = maxh * aspect;

        if (maxw > maxWidth) {
            maxw = maxWidth;
            maxh = maxw / aspect;
        }

        ViewGroup.LayoutParams params = view.getLayoutParams();

        // Casting truncates toward zero, so the final size can be up to one pixel below the
        // computed values.
        params.width = (int) maxw;
        params.height = (int) maxh;

        view.setLayoutParams(params);
    }
}
