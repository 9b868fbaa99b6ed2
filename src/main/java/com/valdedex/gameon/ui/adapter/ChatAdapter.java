/*
 * Feeds a RecyclerView with a huddle's chat messages. A master list, kept sorted newest first with
 * send-status NONE entries at the end, is edited through binary-search inserts and replacements. A
 * displayed list is then derived from it: the same list, or in filter mode an immutable copy
 * holding only non-chat items, admin posts and the user's own posts. Each add with at least one
 * valid message reruns a pass that sets attribution and pill shapes on every message before the
 * displayed list is rebuilt. A dummy spinner chat dated one millisecond before an anchor message
 * marks where older history is loading.
 */
package com.valdedex.gameon.ui.adapter;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.R;
import com.valdedex.gameon.controller.AccountController;
import com.valdedex.gameon.model.Chat;
import com.valdedex.gameon.model.Event;
import com.valdedex.gameon.model.Game;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.Team;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.ui.activity.HuddleActivity;
import com.valdedex.gameon.ui.viewholder.ChatViewHolder;
import com.valdedex.gameon.ui.viewholder.EmptyViewHolder;
import com.valdedex.gameon.ui.viewholder.EventViewHolder;
import com.valdedex.gameon.ui.viewholder.GameOnViewHolder;
import com.valdedex.gameon.ui.viewholder.NewsViewHolder;
import com.valdedex.gameon.ui.viewholder.SpinnerViewHolder;
import com.valdedex.gameon.ui.viewholder.StickerViewHolder;
import com.valdedex.gameon.ui.viewholder.SystemViewHolder;
import com.valdedex.gameon.ui.viewholder.TextViewHolder;
import com.valdedex.gameon.ui.viewholder.ThumbViewHolder;
import com.valdedex.gameon.util.Log;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class ChatAdapter extends RecyclerView.Adapter<GameOnViewHolder> {

    private static final String TAG = ChatAdapter.class.getSimpleName();

    /**
     * Row kinds returned by getItemViewType, each mapped to a layout in getLayoutForView and a
     * holder class in onCreateViewHolder. Each mine/guest pair shares one holder class and differs
     * only in layout. HIGHLIGHT_VIEWTYPE works out to 12, so all values 0 to 13 are distinct.
     */
    private static final int NEWS_MINE_VIEWTYPE = 11;
    private static final int NEWS_VIEWTYPE = 10;
    private static final int EVENT_VIEWTYPE = 8;
    private static final int IMAGE_GUEST_VIEWTYPE = 5;
    private static final int IMAGE_MINE_VIEWTYPE = 4;
    private static final int VIDEO_MINE_VIEWTYPE = 6;
    private static final int VIDEO_GUEST_VIEWTYPE = 7;
    private static final int STICKER_GUEST_VIEWTYPE = 3;
    private static final int STICKER_MINE_VIEWTYPE = 2;
    private static final int TEXT_GUEST_VIEWTYPE = 1;
    private static final int TEXT_MINE_VIEWTYPE = 0;
    private static final int SYSTEM_VIEWTYPE = 9;
    private static final int SPINNER_VIEWTYPE = 13;
    private static final int HIGHLIGHT_VIEWTYPE = NEWS_VIEWTYPE + 2;
    private static final int VIEWTYPES = SPINNER_VIEWTYPE + 1;

    /**
     * Passed into each chat view holder when it is created.
     */
    public interface Listener {
        void onPressAvatar(Chat chat, User user);

        void onPressReaction(Chat chat, int pos);
    }

    private final HuddleActivity mActivity;
    private final View mContent;
    private final LayoutInflater mInflater;
    private final float mAvatarSize;
    private final GameOnApplication mApp;
    private final AccountController mAccount;
    private Huddle mHuddle;
    private String mUserId;
    private Map<String, Team> mTeams = Collections.emptyMap();
    /**
     * Master list of accepted messages, sorted by mChatComparator. Binary search stays valid only
     * while every insert and removal goes through replaceInternal or removeInternal.
     */
    private List<Chat> mChatList = Lists.newArrayList();
    /**
     * Rows the RecyclerView shows: the same object as mChatList outside filter mode, or a filtered
     * immutable snapshot inside it, rebuilt by filterAndNotifyChanged.
     */
    private List<Chat> mCurrentList = Collections.emptyList();
    private boolean mFilterMode;
    private Listener mListener;
    /**
     * Message the spinner is placed against; mLoadingAnchorPosition is its index in mChatList, or
     * NO_POSITION when unset or absent, recomputed on each filter pass.
     */
    private Chat mLoadingAnchorChat;
    private int mLoadingAnchorPosition = RecyclerView.NO_POSITION;
    /**
     * Single reused placeholder; its fixed id lets replaceInternal match an earlier copy of it by
     * id.
     */
    private Chat mDummySpinnerChat;

    public ChatAdapter(HuddleActivity activity, View content) {
        Preconditions.checkNotNull(activity, "activity == null");
        Preconditions.checkNotNull(content, "content == null");
        mActivity = activity;
        mContent = content;
        mInflater = LayoutInflater.from(mActivity);
        final Resources resources = mActivity.getResources();
        mAvatarSize = resources.getDimension(R.dimen.avatar_size);
        mApp = GameOnApplication.getInstance();
        mAccount = mApp.account();
        mDummySpinnerChat = new Chat();
        mDummySpinnerChat.setId("_spinner_");
        mDummySpinnerChat.setType("_spinner_");
    }

    /**
     * Holders already created keep the Huddle passed to their constructor. It must be set before
     * system join or delete messages arrive or filter mode is used, since both dereference it.
     */
    public void setHuddle(Huddle huddle) {
        Preconditions.checkNotNull(huddle, "huddle == null");
        mHuddle = huddle;
        notifyDataSetChanged();
    }

    /**
     * A Game contributes both its home and away teams, a Team contributes itself, and other events
     * are skipped. A team id seen twice keeps the last entry written, and the result is an
     * immutable copy.
     */
    public void setHuddleTeams(Map<String, Event> events) {
        Preconditions.checkNotNull(events, "events == null");
        final Map<String, Team> huddleTeams = Maps.newHashMap();
        for (final Map.Entry<String, Event> entry : events.entrySet()) {
            if (entry.getValue() instanceof Game) {
                huddleTeams.put(((Game) entry.getValue()).getHomeTeam().getId(), ((Game) entry.getValue()).getHomeTeam());
                huddleTeams.put(((Game) entry.getValue()).getAwayTeam().getId(), ((Game) entry.getValue()).getAwayTeam());
            } else if (entry.getValue() instanceof Team) {
                huddleTeams.put(entry.getValue().getId(), (Team) entry.getValue());
            }
        }
        mTeams = ImmutableMap.copyOf(huddleTeams);
        notifyDataSetChanged();
    }

    /**
     * Triggers no refresh; the id is read by later view-type, attribution and filter calls and
     * captured by holders created afterwards.
     */
    public void setUser(String userId) {
        Preconditions.checkNotNull(userId, "userId == null");
        mUserId = userId;
    }

    /**
     * Holders receive the listener at creation, so it should be set before the first rows are
     * built.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Looks in the displayed list by equals, so in filter mode a hidden message yields -1.
     */
    public int getPositionForItem(Object obj) {
        return mCurrentList.indexOf(obj);
    }

    /**
     * Returns null past the end instead of throwing, which lets getItemViewType fall back to an
     * empty row; a negative position still throws.
     */
    public Chat getItem(int position) {
        return position < mCurrentList.size() ? mCurrentList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return mCurrentList.size();
    }

    @Override
    public GameOnViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final int layoutResId = getLayoutForView(viewType);
        final View view = mInflater.inflate(layoutResId, parent, false);
        GameOnViewHolder holder;
        switch (viewType) {
            case TEXT_MINE_VIEWTYPE:
            case TEXT_GUEST_VIEWTYPE:
                holder = new TextViewHolder(view, mHuddle, mUserId, mListener);
                break;
            case STICKER_MINE_VIEWTYPE:
            case STICKER_GUEST_VIEWTYPE:
                holder = new StickerViewHolder(view, mHuddle, mUserId, mListener);
                break;
            case IMAGE_MINE_VIEWTYPE:
            case IMAGE_GUEST_VIEWTYPE:
            case VIDEO_MINE_VIEWTYPE:
            case VIDEO_GUEST_VIEWTYPE:
                holder = new ThumbViewHolder(view, mHuddle, mUserId, mListener);
                break;
            case NEWS_VIEWTYPE:
            case NEWS_MINE_VIEWTYPE:
            case HIGHLIGHT_VIEWTYPE:
                holder = new NewsViewHolder(view, mHuddle, mUserId, mListener);
                break;
            case EVENT_VIEWTYPE:
                holder = new EventViewHolder(view, mHuddle, mUserId, mListener);
                break;
            case SYSTEM_VIEWTYPE:
                holder = new SystemViewHolder(view, mHuddle, mUserId, mListener);
                break;
            case SPINNER_VIEWTYPE:
                holder = new SpinnerViewHolder(view);
                break;
            default:
                holder = new EmptyViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(GameOnViewHolder holder, int position) {
        if (holder instanceof EmptyViewHolder) {
            ((EmptyViewHolder) holder).bind();
        } else if (!(holder instanceof SpinnerViewHolder)) {
            ChatViewHolder chatHolder = (ChatViewHolder) holder;
            Chat chat = mCurrentList.get(position);
            chatHolder.bindAttribution(chat, chat.isFromMe(mUserId));
            chatHolder.bind(chat);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int viewtype = -1;
        final Chat chat = getItem(position);
        if (chat != null) {
            final boolean fromMe = chat.isFromMe(mUserId);
            if (chat.isText()) {
                viewtype = fromMe ? TEXT_MINE_VIEWTYPE : TEXT_GUEST_VIEWTYPE;
            } else if (chat.isSticker()) {
                viewtype = fromMe ? STICKER_MINE_VIEWTYPE : STICKER_GUEST_VIEWTYPE;
            } else if (chat.isUGCImage()) {
                viewtype = fromMe ? IMAGE_MINE_VIEWTYPE : IMAGE_GUEST_VIEWTYPE;
            } else if (chat.isUGCVideo()) {
                viewtype = fromMe ? VIDEO_MINE_VIEWTYPE : VIDEO_GUEST_VIEWTYPE;
            } else if (chat.isNews() || chat.isAd()) {
                viewtype = fromMe ? NEWS_MINE_VIEWTYPE : NEWS_VIEWTYPE;
            } else if (chat.isEvent()) {
                viewtype = EVENT_VIEWTYPE;
            } else if (chat.isSystem()) {
                viewtype = SYSTEM_VIEWTYPE;
            } else if (chat.isVideo()) {
                viewtype = HIGHLIGHT_VIEWTYPE;
            } else if (chat.isSpinner()) {
                viewtype = SPINNER_VIEWTYPE;
            }
        }
        return viewtype;
    }

    /**
     * Any unlisted type gets the zero-height row; highlights reuse the news layout.
     */
    private int getLayoutForView(int viewtype) {
        int resource = R.layout.row_noheight;
        switch (viewtype) {
            case TEXT_MINE_VIEWTYPE:
                resource = R.layout.row_chat_me;
                break;
            case TEXT_GUEST_VIEWTYPE:
                resource = R.layout.row_chat_guest;
                break;
            case STICKER_MINE_VIEWTYPE:
                resource = R.layout.row_chat_sticker_right;
                break;
            case STICKER_GUEST_VIEWTYPE:
                resource = R.layout.row_chat_sticker_left;
                break;
            case IMAGE_MINE_VIEWTYPE:
            case VIDEO_MINE_VIEWTYPE:
                resource = R.layout.row_chat_thumb_right;
                break;
            case IMAGE_GUEST_VIEWTYPE:
            case VIDEO_GUEST_VIEWTYPE:
                resource = R.layout.row_chat_thumb_left;
                break;
            case NEWS_VIEWTYPE:
            case HIGHLIGHT_VIEWTYPE:
                resource = R.layout.row_chat_news;
                break;
            case NEWS_MINE_VIEWTYPE:
                resource = R.layout.row_chat_news_me;
                break;
            case EVENT_VIEWTYPE:
                resource = R.layout.row_chat_event;
                break;
            case SYSTEM_VIEWTYPE:
                resource = R.layout.row_chat_system;
                break;
            case SPINNER_VIEWTYPE:
                resource = R.layout.row_chat_spinner;
                break;
        }
        return resource;
    }

    /**
     * filterAndNotifyChanged already notifies when filtering is turned on; the second notification
     * covers turning it off, where the list is only swapped back.
     */
    public void setFilterMode(boolean mode) {
        if (mFilterMode != mode) {
            mFilterMode = mode;
            filterAndNotifyChanged();
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the live master list, not a copy, so edits made through it skip the sorting and
     * notifications the adapter's own methods perform.
     */
    public List<Chat> getSortedMessages() {
        return mChatList;
    }

    /**
     * The filtered list is a separate copy, so it must be rebuilt after clearing; the anchor
     * position also drops to NO_POSITION.
     */
    public void clear() {
        mChatList.clear();
        filterAndNotifyChanged();
        notifyDataSetChanged();
    }

    /**
     * Valid messages are counted, but only those whose send status is not SUCCESS are inserted or
     * replaced. If any were valid, pills and attribution are recomputed over the whole list and
     * every row is marked changed.
     */
    public void add(Collection<Chat> messages) {
        Preconditions.checkNotNull(messages, "messages == null");

        // Filter invalid messages.
        int added = 0;
        for (Chat message : messages) {
            if (validMessage(message)) {
                ++added;
                if (message.getSendStatus() != Chat.SendStatus.SUCCESS) {
                    replaceInternal(message);
                }
            } else {
                Log.i(TAG, "Invalid chat: %s", message);
            }
        }
        Log.i(TAG, "Adding %d messages to huddle", added);
        if (added > 0) {
            applyTimestamps(mChatList);
            filterAndNotifyChanged();
            notifyItemRangeChanged(0, getItemCount());
        }
    }

    /**
     * compareTrueFirst(rsending, lsending) is negative when only rhs has status NONE, putting lhs
     * first; the date comparison is reversed so a message created at second 5 precedes one created
     * at second 0.
     */
    private final Comparator<Chat> mChatComparator = (lhs, rhs) -> {
        // Messages with send status NONE sort last; otherwise newest first.
        boolean lsending = lhs.getSendStatus() == Chat.SendStatus.NONE;
        boolean rsending = rhs.getSendStatus() == Chat.SendStatus.NONE;
        int cmp = ComparisonChain.start().compareTrueFirst(rsending, lsending).result();
        if (cmp == 0) {
            cmp = rhs.getCreatedAtDate().compareTo(lhs.getCreatedAtDate().toInstant());
        }
        return cmp;
    };

    /**
     * The scan drops an earlier copy with the same id but stops at the first NONE entry, so only
     * the leading non-NONE entries are checked. The notify calls use mChatList indices, which are
     * row positions only when mCurrentList is the same list, outside filter mode.
     */
    private void replaceInternal(Chat message) {
        for (int i = 0; i < mChatList.size(); i++) {
            Chat chat = mChatList.get(i);
            if (chat.getSendStatus() == Chat.SendStatus.NONE) {
                break;
            } else {
                if (chat.getId().equals(message.getId())) {
                    mChatList.remove(i);
                    notifyItemRemoved(i);
                    notifyItemRangeChanged(i, getItemCount());
                    break;
                }
            }
        }
        // A non-negative result means an entry compares equal, with the same NONE-or-not group and
        // the same creation instant, and it is overwritten if it has the same id; otherwise the
        // message is inserted there, or at ~index for a negative result.
        int index = Collections.binarySearch(mChatList, message, mChatComparator);
        if (index >= 0 && Objects.equal(mChatList.get(index).getId(), message.getId())) {
            mChatList.set(index, message);
            notifyItemChanged(index);
        } else {
            // For example, a binarySearch result of -3 gives insertion point 2.
            int at = index >= 0 ? index : ~index;
            mChatList.add(at, message);
            notifyItemInserted(at);
        }
    }

    /**
     * The entry removed is whichever one binarySearch lands on, matched by status group and
     * creation time rather than id; nothing happens if none compares equal.
     */
    private void removeInternal(Chat message) {
        int index = Collections.binarySearch(mChatList, message, mChatComparator);
        if (index >= 0) {
            mChatList.remove(index);
            notifyItemRemoved(index);
            notifyItemRangeChanged(index, getItemCount());
        }
    }

    /**
     * Moves nothing itself; the position is recomputed on the next filter pass.
     */
    public void setLoadingAnchorChat(Chat message) {
        mLoadingAnchorChat = message;
    }

    public int getLoadingAnchorPosition() {
        return mLoadingAnchorPosition;
    }

    /**
     * Searches mChatList, so in filter mode the index can differ from the anchor's row. indexOf
     * gives -1 when absent, the same value as NO_POSITION.
     */
    private void calculateAnchorPosition() {
        if (mLoadingAnchorChat != null) {
            mLoadingAnchorPosition = mChatList.indexOf(mLoadingAnchorChat);
        } else {
            mLoadingAnchorPosition = RecyclerView.NO_POSITION;
        }
    }

    /**
     * withDurationAdded(-1L, 1) subtracts one millisecond, so an anchor at t ms puts the spinner
     * at t-1, directly after the anchor in newest-first order when both share a status group.
     */
    public void showLoadingSpinner() {
        if (mLoadingAnchorChat != null) {
            DateTime next = mLoadingAnchorChat.getCreatedAtDate().withDurationAdded(-1L, 1);
            mDummySpinnerChat.setCreatedAt(next.toString());
            replaceInternal(mDummySpinnerChat);
            updateLoadingSpinner();
        }
    }

    /**
     * Finds the spinner by comparator position, so it works only while its creation time is the
     * one set by the last showLoadingSpinner.
     */
    public void hideLoadingSpinner() {
        removeInternal(mDummySpinnerChat);
        updateLoadingSpinner();
    }

    /**
     * Rebuilds the displayed list and anchor position; it notifies only in filter mode.
     */
    public void updateLoadingSpinner() {
        filterAndNotifyChanged();
    }

    /**
     * In filter mode a message stays if it is not a chat post, if its sender is an admin of this
     * huddle, or if it is the user's own. The snapshot must be rebuilt after any change to
     * mChatList; outside filter mode callers send their own notifications.
     */
    private void filterAndNotifyChanged() {
        if (mFilterMode) {
            mCurrentList = ImmutableList.copyOf(Collections2.filter(mChatList, chat ->
                            !chat.isChat() ||
                            (chat.getFrom() != null && mApp.huddles().isHuddleAdmin(mHuddle.getId(), chat.getFrom())) ||
                            chat.isFromMe(mUserId)
            ));
            notifyDataSetChanged();
        } else {
            mCurrentList = mChatList;
        }

        calculateAnchorPosition();
    }

    /**
     * Anything outside these kinds is rejected and logged by add.
     */
    private boolean validMessage(Chat chat) {
        Preconditions.checkNotNull(chat, "chat == null");
        boolean valid = false;

        if (chat.isText()) {
            valid = true;
        } else if (chat.isSticker()) {
            valid = true;
        } else if (chat.isUGC()) {
            valid = true;
        } else if (chat.isNews()) {
            valid = true;
        } else if (chat.isEvent()) {
            valid = true;
        } else if (isValidSystemMessage(chat)) {
            valid = true;
        } else if (chat.isVideo()) {
            valid = true;
        } else if (chat.isAd()) {
            valid = true;
        }

        return valid;
    }

    /**
     * Joins and deletions pass only in a huddle that is not public; name changes always pass.
     */
    private boolean isValidSystemMessage(Chat chat) {
        Preconditions.checkNotNull(chat, "chat == null");
        boolean valid = false;
        if (!chat.isSystem()) {
            valid = false;
        } else if (chat.userJoined() && !mHuddle.isPublicValue()) {
            valid = true;
        } else if (chat.nameChanged()) {
            valid = true;
        } else if (chat.userDeleted() && !mHuddle.isPublicValue()) {
            valid = true;
        }

        return valid;
    }

    /**
     * Walks from the last index to the first, so status-NONE entries come first and then messages
     * from oldest to newest, each compared with the one visited just before it. Consecutive text
     * or UGC posts by one sender form a run shaped TOP, MIDDLE..., BOTTOM.
     */
    private void applyTimestamps(List<Chat> chatList) {
        Preconditions.checkNotNull(chatList, "chats == null");

        long lastMessageTime = 0;
        long lastTimestamp = 0;
        Chat.PillType lastPillType = Chat.PillType.DEFAULT;
        Chat lastMessage = null;
        String lastTextMemberId = null;
        for (int i = chatList.size() - 1; i >= 0; i--) {
            Chat msg = chatList.get(i);
            if (msg.getFrom() != null) {
                boolean attribute = false;
                if (msg.isSticker()) {
                    // Every sticker displays the attribution.
                    attribute = true;
                } else if (!Objects.equal(msg.getFrom().getId(), lastTextMemberId)) {
                    // Sender differs from the previous text or UGC poster; lastTextMemberId is
                    // null after any other kind, so the next message starts a new run.
                    attribute = true;
                } else if (msg.isEvent() || msg.isNews() || msg.isAd() || msg.isSystem() || msg.isVideo()) {
                    // These message kinds always display the attribution.
                    attribute = true;
                }
                msg.setAttribution(attribute);

                if (!attribute) {
                    // This is the case where the same person makes consecutive posts.
                    if (lastMessage != null && Objects.equal(lastMessage.getFrom().getId(), msg.getFrom().getId())) {
                        // lastPillType keeps the previous pill before it changes so a time gap
                        // below can undo it. Three quick texts by another user give TOP, then
                        // TOP-BOTTOM, then TOP-MIDDLE-BOTTOM.
                        lastPillType = lastMessage.getPillType();
                        if (lastMessage.getPillType().equals(Chat.PillType.BOTTOM)) {
                            lastMessage.setPillType(Chat.PillType.MIDDLE);
                        } else {
                            lastMessage.setPillType(Chat.PillType.TOP);
                        }
                        msg.setPillType(Chat.PillType.BOTTOM);
                    }
                } else {
                    // This is the case when the user changes.
                    if (lastMessage != null) {
                        // Records the previous pill unchanged, so a restore below writes back the
                        // same value.
                        lastPillType = lastMessage.getPillType();
                    }
                }
            }

            // Times are whole seconds. A gap is long for the first message, more than 60 s after
            // the previous one, or more than 300 s after the last reset point. Another user's
            // texts at T, T+30 and T+100 give TOP, BOTTOM, DEFAULT, since T+100 exceeds T+90.
            long messageTime = msg.getCreatedAtDate().getMillis() / 1000;
            boolean isLongInterval = (lastMessage == null || messageTime > (lastMessageTime + (60 /* min */))
                    || messageTime > (lastTimestamp + (60 * 5)));
            // Overrides the attribution chosen above: own messages never show it; others show it
            // after a long gap or if already attributed.
            msg.setAttribution(!msg.isFromMe(mUserId) && (isLongInterval || msg.isAttribution()));

            // A long gap before another user's message ends the run: the previous message regains
            // its earlier pill, this one becomes DEFAULT, and the 300-second window restarts here.
            // Own messages never restart it.
            if (isLongInterval && !msg.isFromMe(mUserId)) {
                if (lastMessage != null) {
                    lastMessage.setPillType(lastPillType);
                }
                lastTimestamp = messageTime;
                msg.setPillType(Chat.PillType.DEFAULT);
            }
            lastMessageTime = messageTime;
            lastMessage = msg;

            // Only text and UGC with a sender carry a run forward; any other kind clears it.
            if ((msg.isText() || msg.isUGC()) && msg.getFrom() != null) {
                lastTextMemberId = msg.getFrom().getId();
            } else {
                lastTextMemberId = null;
            }
        }
    }
}
