/*
 * Shows a huddle's chat as a reversed RecyclerView list, with position 0 (the newest message) at
 * the bottom, plus a comment box for posting text and sticker and UGC launchers drawn as compound
 * drawables on that box. Chat loading happens in initHuddle, which runs once per fragment when a
 * huddle is present; it is reached from the first onResume of a logged-in user, from onLogin or
 * from onHuddleUpdated. It marks the huddle read, subscribes to live and user-sent message
 * streams, shows cached history and fetches the first server page; older pages load when the
 * loading anchor scrolls into view. Scrolling drives the shared flexible header through
 * mTotalScrollY, and the visible chat position is saved when the fragment is hidden or its state
 * is saved. onDestroy caches up to LOAD_LIMIT messages and clears the stream subscriptions.
 */
package com.valdedex.gameon.ui.fragment;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.valdedex.gameon.R;
import com.valdedex.gameon.controller.HuddleController;
import com.valdedex.gameon.model.Chat;
import com.valdedex.gameon.model.ChatHistory;
import com.valdedex.gameon.model.Game;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.msg.Messaging;
import com.valdedex.gameon.ui.activity.HuddleActivity;
import com.valdedex.gameon.ui.activity.JumbotronUGCActivity;
import com.valdedex.gameon.ui.activity.UGCActivity;
import com.valdedex.gameon.ui.adapter.ChatAdapter;
import com.valdedex.gameon.ui.supertooltips.ToolTipRelativeLayout;
import com.valdedex.gameon.ui.viewholder.ChatViewHolder;
import com.valdedex.gameon.ui.widget.Button;
import com.valdedex.gameon.ui.widget.EditText;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.EmptySubscription;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.RXUtil;
import com.valdedex.gameon.util.StringUtil;
import com.valdedex.gameon.util.UGCUtil;
import com.valdedex.gameon.util.Utils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Listens to the adapter for avatar and reaction taps, and to the sticker panel so it can jump to
 * the newest message after a send and restore the sticker drawable when the panel closes.
 */
public class ChatFragment extends HuddleFragment implements ChatAdapter.Listener, StickerFragment.Listener {

    private static final String TAG = ChatFragment.class.getSimpleName();

    /**
     * Page size for server history and the cap on cached messages; the server is asked for
     * LOAD_LIMIT + 1 so that a 51st result shows older history still exists.
     */
    private static final int LOAD_LIMIT = 50;
    /**
     * Animation time for the sticker button
     */
    private static final int STICKER_ENTRY_DUR = 400;
    /**
     * Indexes into getCompoundDrawables(), whose array is ordered left, top, right, bottom; the
     * left slot holds the sticker icon and the right slot the camera icon.
     */
    private static final int DRAWABLE_LEFT = 0;
    private static final int DRAWABLE_RIGHT = 2;
    private static final float UI_ALPHA = 1f;
    /**
     * Bundle key for the first completely visible chat position, written in onSaveInstanceState
     * and read in scrollToSavedPosition.
     */
    private static final String LISTVIEW_POSITION = "listviewpos";
    /**
     * Shared by the UGCActivity and JumbotronUGCActivity launches; onActivityResult scrolls to the
     * newest message when either returns RESULT_OK.
     */
    private static final int UGC_REQUEST_CODE = 100;
    private FrameLayout mRoot;
    private RelativeLayout mChatLayout;
    private EditText mCommentView;
    private Button mPostButton;
    private ToolTipRelativeLayout mTipView;
    private View mSigninButton;
    private ChatAdapter mChatAdapter;
    private boolean mShowUGCSettingsButtons;
    /**
     * Set once by initHuddle; it stops a second initialization and keeps the existing adapter,
     * with its messages, when the view is recreated.
     */
    private boolean mIsHuddleInitialized;
    private boolean mResetHeaderScroll;
    /**
     * True while a history page request is running, so scroll events and initHuddle cannot start a
     * second request.
     */
    private boolean mBlockLoadMoreHistory;
    /**
     * Oldest message of the last page when that page reported more history; its creation date is
     * the cursor for the next page, and null means there is nothing older to load.
     */
    private Chat mLoadMoreChat;
    private boolean mShowHeader;
    private boolean mShowChatUi;
    private boolean mCommentOpen;
    private boolean mFilterMode;
    private boolean mIsPublic;
    /**
     * When true, the next global layout scrolls once to position 0, the newest message.
     */
    private boolean mGotoBottom;
    /**
     * Starts false, so the post button stays disabled until onConnectionChange reports a
     * connection.
     */
    private boolean mConnected;
    private Bundle mSavedInstanceState;
    private Optional<Huddle> mHuddle = Optional.absent();
    private Messaging mMessaging;
    private HuddleController mHuddleController;
    private final TimeInterpolator mInterpolator = new AccelerateDecelerateInterpolator();
    /**
     * Draft text kept while disconnected, because the box shows a connecting label until the
     * connection returns.
     */
    private String mSavedCommentText = null;
    /**
     * Net scroll distance accumulated by the scroll listener, clamped at 0; 0 means the list was
     * reset to the newest message.
     */
    private int mTotalScrollY = 0;
    private Subscription mTutorialSub = EmptySubscription.emptySubscription();
    private final CompositeSubscription mSubs = new CompositeSubscription();
    /**
     * Concurrent set that gathers each history page and each live batch not sent by this user.
     */
    private final Set<Chat> mMessages = Sets.newConcurrentHashSet();
    /**
     * Position and bottom offset of the first visible chat, captured in setUserVisibleHint when
     * the fragment is hidden.
     */
    private int mChatPosition;
    private int mChatOffset;
    private int mChatPadding;
    /**
     * Starts true, so the first visible hint does not rerun initCommentView before a hide has
     * happened.
     */
    private boolean mPreviousVisible = true;
    /**
     * Makes the login check and initHuddle in onResume run on the first resume only.
     */
    private boolean mFirstResumeConsumed;
    private boolean mShowedListView;
    /**
     * Gates the right-drawable hit test in the touch listener; only showStickerUGCButtons sets it,
     * and only when UGC posting is allowed.
     */
    private boolean mUGCButtonEnabled;

    /**
     * huddleId must be non-null or checkNotNull throws a NullPointerException; huddle may be null,
     * because onCreate wraps it in an Optional; pos is stored under "scroll_y".
     */
    public static ChatFragment newInstance(String huddleId, Huddle huddle, int pos) {
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        Bundle args = new Bundle();
        args.putString("huddleId", huddleId);
        args.putInt("scroll_y", pos);
        args.putParcelable("huddle", huddle);
        ChatFragment fragment = new ChatFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMessaging = mApp.messaging();
        mHuddleController = mApp.huddles();
        // getParcelable returns null when no huddle was passed, and that yields Optional.absent()
        // until onHuddleUpdated supplies one.
        mHuddle = Optional.fromNullable(getArguments().<Huddle>getParcelable("huddle"));
        // Kept so scrollToSavedPosition can restore the list after cached history has been added.
        mSavedInstanceState = savedInstanceState;
    }

    /**
     * Both onAttach overloads exist because older platform versions call the Activity form and
     * newer ones call the Context form; the check only logs, and initChatAdapter still casts
     * mModelActivity to HuddleActivity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(mModelActivity instanceof HuddleActivity)) {
            Log.e(TAG, "Parent Activity of ChatFragment is not HuddleActivity");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(mModelActivity instanceof HuddleActivity)) {
            Log.e(TAG, "Parent Activity of ChatFragment is not HuddleActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // View references are looked up here; the RecyclerView and its layout manager are
        // inherited fields set up by HuddleFragment.
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        mRoot = (FrameLayout) view.findViewById(R.id.root);
        mChatLayout = (RelativeLayout) view.findViewById(R.id.chat_layout);
        mCommentView = (EditText) view.findViewById(R.id.comment);
        mPostButton = (Button) view.findViewById(R.id.post);
        mTipView = (ToolTipRelativeLayout) view.findViewById(R.id.tipview);
        mSigninButton = view.findViewById(R.id.signin_button);
        return view;
    }

    /**
     * Order matters: the comment view and buttons must exist before initVisibility hides them, and
     * the adapter must be attached before showListView can reveal the list.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        addRecyclerMargin();
        initCommentView();
        initButtons();
        initChatAdapter();
        initVisibility();
    }

    /**
     * The box starts unfocusable so that a tap reaches the click handler, which opens the box,
     * instead of raising the keyboard directly; setUserVisibleHint calls this again when the
     * fragment becomes visible.
     */
    private void initCommentView() {
        mChatPadding = getResources().getDimensionPixelOffset(R.dimen.chat_comment_padding);
        mCommentView.setFocusable(false);
        mCommentView.setFocusableInTouchMode(false);
        // Opening registers a keyboard-collapse callback, inherited from HuddleFragment, which
        // closes the box and then unregisters itself.
        RXUtil.onClick(mCommentView, v -> {
            if (!mCommentOpen) {
                animateOpenCommentBox();
                setKeyboardCollapse(() -> {
                    animateCloseCommentBox();
                    clearKeyboardCollapse();
                }, mCommentView, mPostButton);
            }
        });
        mCommentView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Posting needs a huddle, a connection and non-blank text.
                updatePostButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The IME back key closes the box the same way a keyboard collapse does.
        mCommentView.setOnEditTextImeBackListener((ctrl, text) -> {
            animateCloseCommentBox();
            clearKeyboardCollapse();
        });
        // On ACTION_UP with the box closed, this hit-tests the compound drawables. For example,
        // with getRight() 1080, a right icon 48 wide and padding 8, a rawX of 1016 or more opens
        // UGCActivity. With getLeft() 0 and a left icon 48 wide, a rawX of 64 or less opens the
        // sticker wheel. Returning true consumes the event, so the click handler does not also
        // open the box.
        mCommentView.setOnTouchListener((v, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                if (!mCommentOpen) {
                    Drawable rD = mCommentView.getCompoundDrawables()[DRAWABLE_RIGHT];
                    Drawable lD = mCommentView.getCompoundDrawables()[DRAWABLE_LEFT];
                    // The right-icon tap is honored only while mUGCButtonEnabled is set; otherwise
                    // a tap falls through to the left-icon check.
                    if (rD != null && mUGCButtonEnabled && (motionEvent.getRawX() >= (mCommentView.getRight() - rD.getBounds().width() - (mCommentView.getCompoundDrawablePadding() * 2)))) {
                        Intent ugcIntent = new Intent(mModelActivity, UGCActivity.class);
                        ugcIntent.putExtra("huddleId", mHuddleId);
                        startActivityForResult(ugcIntent, UGC_REQUEST_CODE);
                        return true;
                    } else {
                        if (lD != null && motionEvent.getRawX() <= (mCommentView.getLeft() + lD.getBounds().width() + (mCommentView.getCompoundDrawablePadding() * 2))) {
                            showStickerWheel();
                            return true;
                        }
                    }
                }
            }
            return false;
        });
    }

    private void initButtons() {
        // Nothing happens while no huddle is known; blank text is not sent, but the box is still
        // cleared and closed.
        RXUtil.onClick(mPostButton, (v) -> {
            if (mHuddle.isPresent()) {
                String msg = mCommentView.getText().toString();
                if (isValidComment(msg)) {
                    mApp.messaging()
                        .sendMessage(mHuddle.get(), Optional.absent(), Optional.absent(), Optional.of(msg), Optional.absent(), Optional.absent(),Optional.absent());
                    // jump back to the newest message
                    mTotalScrollY = 0;
                    updateFlexibleSpace(0, mRoot, true);
                    mLayoutManager.scrollToPositionWithOffset(0, 0);
                }
                mCommentView.setText("");
                animateCloseCommentBox();
                clearKeyboardCollapse();
            }
        });
        RXUtil.onClick(mSigninButton, v -> Launch.registerActivity(mModelActivity, "Huddle", true));
        // update button depending on login status
        mSigninButton.setVisibility(mAccount.isLogin() ? View.GONE : View.VISIBLE);
    }

    /**
     * The adapter is created only before the huddle is initialized, so a recreated view reuses it;
     * the layout manager, decoration and scroll listener are attached to the new RecyclerView on
     * every call. Reverse layout places adapter position 0 at the bottom.
     */
    private void initChatAdapter() {
        if (!mIsHuddleInitialized) {
            mChatAdapter = new ChatAdapter((HuddleActivity) mModelActivity, mRoot);
            mChatAdapter.setListener(this);
        }
        mLayoutManager.setReverseLayout(true);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mChatAdapter);
        mRecyclerView.addItemDecoration(new ChatDecoration());
        mRecyclerView.addOnScrollListener(mChatScrollListener);
    }

    /**
     * Everything starts hidden, and the list stays INVISIBLE until showListView runs after history
     * loads; an already initialized huddle shows it at once.
     */
    private void initVisibility() {
        mShowedListView = false;
        mTipView.setVisibility(View.VISIBLE);
        mPostButton.setVisibility(View.GONE);
        mCommentView.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.INVISIBLE);
        hideStickerUGCButtons();
        hideFilterButton();
        if (mIsHuddleInitialized) {
            showListView();
        }
    }

    /**
     * When the fragment becomes visible after being hidden, the comment view is set up again and
     * the header is reset now, or on the next onResume through mShowHeader if there is no view
     * yet. When it is hidden, the scroll position is saved.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && !mPreviousVisible) {
            mPreviousVisible = true;
            if (mCommentView != null) {
                initCommentView();
            }
            // set flag to update flexible space next time onResume is called
            if (getView() != null) {
                mShowHeader = false;
                updateFlexibleSpace(0, getView(), true);
            } else {
                mShowHeader = true;
            }
        } else {
            if (!isVisibleToUser) {
                if (mLayoutManager != null && mRecyclerView != null) {
                    // save off current chat list scroll position
                    mChatPosition = mLayoutManager.findFirstVisibleItemPosition();
                    // The offset is measured from the list's inner bottom. For example, a list
                    // bottom of 1600 with padding 0 and an item bottom of 1500 gives 100; position
                    // 0 keeps offset 0.
                    mChatOffset = 0;
                    if (mChatPosition > 0) {
                        View v = mLayoutManager.findViewByPosition(mChatPosition);
                        mChatOffset = v == null ? mChatOffset : mChatOffset + (mRecyclerView.getBottom() - mRecyclerView.getPaddingBottom() - v.getBottom());
                    }
                    Log.d(TAG, "saving chat position -- mChatPosition: %d, mChatOffset: %d", mChatPosition, mChatOffset);
                }
                // check if we should reset the scroll position next time mRecyclerView is visible
                if (mPreviousVisible && mTotalScrollY != 0) {
                    // Clearing the flag stops onScrolled from moving the header until the list is
                    // scrolled back to a total of 0.
                    mResetHeaderScroll = false;
                }
                mPreviousVisible = false;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mLayoutManager != null) {
            Log.i(TAG, "getFirstVisiblePosition: %d", mLayoutManager.findFirstCompletelyVisibleItemPosition());
            // Saves findFirstCompletelyVisibleItemPosition(), which is RecyclerView.NO_POSITION
            // (-1) when no item is fully visible.
            outState.putInt(LISTVIEW_POSITION, mLayoutManager.findFirstCompletelyVisibleItemPosition());
        }
    }


    @Override
    public void onLogin() {
        Optional<User> user = mAccount.getUser();
        // The adapter gets the user's id, or an empty string when no user is present.
        mChatAdapter.setUser(user.isPresent() ? user.get().getId() : "");
        if (mHuddle.isPresent()) {
            initHuddle();
        }
        if (mSigninButton != null) {
            mSigninButton.setVisibility(View.GONE);
        }
        // If there is no view yet, mShowChatUi defers showChatUi to the next onResume.
        mShowChatUi = true;
        if (getView() != null) {
            showChatUi();
        }
    }

    private void initHuddle() {
        // Runs only once per fragment; later calls return without doing anything. Live and
        // user-sent streams are subscribed first, then cached history is shown, and then the
        // newest server page is requested with a null date, which clears the adapter when it
        // arrives.
        if (mHuddle.isPresent() && !mIsHuddleInitialized) {
            clearReadMessages();
            mIsHuddleInitialized = true;
            mIsPublic = mHuddle.get().isPublicValue();
            mChatAdapter.setHuddle(mHuddle.get());
            mShowUGCSettingsButtons = UGCUtil.canPostUGC(mHuddle.get());
            // This listener stays registered for every layout pass but acts only when mGotoBottom
            // is set.
            mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                if (mGotoBottom) {
                    mGotoBottom = false;
                    mLayoutManager.scrollToPosition(0);
                }
            });
            subscribeLiveMessages(mHuddleId);
            subscribeUserMessages();
            loadChatHistory(mHuddleId);
            loadMoreHistory(null);
        }
    }

    /**
     * Each message the user sends sets the sending indicator from its status and is added with
     * scrollToEnd, so the list jumps to the newest message.
     */
    private void subscribeUserMessages() {
        mSubs.add(
            mMessaging.userSendMessagesObs()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(chat -> {
                    Log.i(TAG, "**** user message: %s", chat);
                    if (chat.getSendStatus() == Chat.SendStatus.SENDING) {
                        showSending();
                    } else {
                        hideSending();
                    }
                    addMessages(Collections.singleton(chat), true);
                })
                .subscribe(DefaultObserver.empty())
        );
    }

    /**
     * The first chat of each batch decides the sending indicator; an empty batch would make
     * Iterables.get throw IndexOutOfBoundsException. Batches from other users are also recorded in
     * mMessages, and every batch is added without forcing a scroll.
     */
    private void subscribeLiveMessages(String huddleId) {
        mSubs.add(
            mMessaging.huddleMessageLiveObs(huddleId)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(msgs -> {
                    Log.i(TAG, "**** HuddleActivity received live messages: %s", msgs);
                    Chat chat = Iterables.get(msgs, 0);
                    Log.i(TAG, "first chat sending status: %s", chat.isSentByUser());
                    if (chat.isSentByUser()) {
                        if (chat.isSending()) {
                            showSending();
                        } else {
                            hideSending();
                        }
                    } else {
                        mMessages.addAll(msgs);
                    }
                    Log.i(TAG, "Call addMessages from huddleMessageLiveObs");
                    addMessages(msgs, false);
                })
                .subscribe(DefaultObserver.empty())
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful UGC or reaction post, the list jumps to the newest message.
        if (requestCode == UGC_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            data.getType().equals("image");
            mLayoutManager.scrollToPosition(0);
        }
    }

    @Override
    public void setScrollY(int scrollY, int threshold) {
        // do nothing
    }


    @Override
    public int getScrollValue() {
        return mTotalScrollY;
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // do nothing
    }

    /**
     * Keeps the reading position while messages are inserted. It records the first visible item
     * and the gap between that item's bottom and the list's inner bottom; after the add, it
     * scrolls that same chat back to the same gap. For example, an inner bottom of 1600 and an
     * item bottom of 1400 give a gap of 200. When scrollToEnd is set or the view already sits at
     * position 0, it jumps to the newest message instead.
     */
    private void addMessages(Collection<Chat> messages, boolean scrollToEnd) {
        int index = mLayoutManager.findFirstVisibleItemPosition();
        Chat chat = null;
        int bottom = 0;
        // An index of -1 (empty list) or 0 records no anchor, so no delayed restore is scheduled.
        if (index > 0) {
            View v = mLayoutManager.findViewByPosition(index);
            chat = mChatAdapter.getItem(index);
            int recyclerBottom = mRecyclerView.getBottom() - mRecyclerView.getPaddingBottom() - mRecyclerView.getTop();
            if (v != null) {
                bottom += recyclerBottom - v.getBottom();
            }
        }
        long start = System.currentTimeMillis();
        mChatAdapter.add(messages);
        Log.i(TAG, "addMessages elapsed: %dms", System.currentTimeMillis() - start);
        if (scrollToEnd || index == 0) {
            mLayoutManager.scrollToPositionWithOffset(0, 0);
            mTotalScrollY = 0;
            updateFlexibleSpace(0, mRoot, true);
        } else {
            if (index > -1 && chat != null) {
                int pos = mChatAdapter.getPositionForItem(chat);
                if (pos >= 0) {
                    final int finalBottom = bottom;
                    // The restore waits 250 ms, presumably for the inserted items to lay out, and
                    // runs only if the anchored chat is still in the adapter.
                    mRecyclerView.postDelayed(() -> mLayoutManager.scrollToPositionWithOffset(pos, finalBottom), 250);
                }
            }
        }
        // Messages are marked read only while this activity is visible and the app is in the
        // foreground.
        if (mApp.isActivityVisible(mModelActivity) && mApp.isForeground()) {
            clearReadMessages();
        }
    }

    /**
     * Adds without moving the scroll position or marking messages read; loadChatHistory uses it
     * for cached messages.
     */
    private void addMessages(Collection<Chat> messages) {
        mChatAdapter.add(messages);
    }

    private void stopTimestampUpdate() {
        mHandler.removeCallbacks(timestampRunnable);
    }

    /**
     * Removing pending callbacks first keeps a single refresh loop, even when onResume runs again.
     */
    private void restartTimestampUpdate() {
        stopTimestampUpdate();
        mHandler.post(timestampRunnable);
    }

    /**
     * Redraws all rows once a minute, presumably so displayed times stay current, and reposts
     * itself until stopTimestampUpdate removes it.
     */
    private final Runnable timestampRunnable = new Runnable() {
        @Override
        public void run() {
            if (mRecyclerView != null) {
                mChatAdapter.notifyDataSetChanged();
            }
            mHandler.postDelayed(timestampRunnable, 60000);
        }
    };

    /**
     * Null or whitespace-only text is invalid; for example, "  " fails and " hi " passes.
     */
    private boolean isValidComment(String msg) {
        return msg != null && !msg.trim().isEmpty();
    }

    private void updatePostButtonState() {
        mPostButton.setEnabled(mHuddle.isPresent()
            && mConnected
            && isValidComment(mCommentView.getText().toString()));
    }

    /**
     * The login check and initHuddle run on the first resume only; a logged-out user is
     * initialized later through onLogin. The inherited subscriptions, timestamp refresh and read
     * marking run on every resume that has a huddle id.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!mFirstResumeConsumed) {
            mFirstResumeConsumed = true;
            if (mAccount.isLogin()) {
                // initialize everything right away if the user is logged in, otherwise
                // wait for the login to load chats
                Optional<User> user = mAccount.getUser();
                mChatAdapter.setUser(user.isPresent() ? user.get().getId() : "");
                initHuddle();
            }
        }
        if (!StringUtil.isEmpty(mHuddleId)) {
            subscribeHuddle(mHuddleId);
            subscribeConnectionChange();
            subscribeLogin();
            subscribeLogout();
            startTutorials();
            restartTimestampUpdate();
            clearReadMessages();
        }
        if (mShowHeader) {
            mShowHeader = false;
            updateFlexibleSpace(0, mRoot, true);
        }
        if (mShowChatUi) {
            showChatUi();
            mShowChatUi = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Tutorials keep running when a tutorial activity was launched, because that launch is
        // what paused this fragment.
        if (!mTutorials.didLaunchTutorialActivity()) {
            stopTutorials();
        }
        stopTimestampUpdate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Caches the newest messages, then drops the streams held in mSubs; the history page
        // request is instead bound to the lifecycle.
        saveChatHistory();
        mSubs.clear();
    }

    @Override
    public void onHuddleUpdated(Huddle huddle) {
        mHuddle = Optional.of(huddle);
        // After the first initialization this only replaces mHuddle, because initHuddle returns
        // early.
        initHuddle();
    }

    /**
     * Requires a listener to open the wheel. The left drawable fades out, turns 360 degrees and
     * slides half the root's width, while the comment text fades out over 200 ms.
     */
    private void showStickerWheel() {
        if (mListener != null) {
            Drawable stickerButton = mCommentView.getCompoundDrawables()[DRAWABLE_LEFT];
            PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofFloat("alpha", 0f);
            PropertyValuesHolder pvhRotate = PropertyValuesHolder.ofFloat("rotationBy", 360f);
            PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("translationX", mRoot.getWidth() / 2);
            ObjectAnimator animator3 = ObjectAnimator.ofPropertyValuesHolder(stickerButton, pvhAlpha, pvhRotate, pvhX);
            animator3.setTarget(stickerButton);
            animator3.setDuration(STICKER_ENTRY_DUR);
            animator3.setInterpolator(mInterpolator);
            animator3.start();
            mCommentView.animate()
                .alpha(0)
                .setDuration(200);
            mListener.openStickerWheel();
        }
    }

    @Override
    public void onSentSticker(boolean isRecent, String id, String bundleId) {
        // jump back to the newest message
        mTotalScrollY = 0;
        updateFlexibleSpace(0, mRoot, true);
        if (mLayoutManager != null) {
            mLayoutManager.scrollToPositionWithOffset(0, 0);
        }
    }

    @Override
    public void onExitStickers() {
        // Reverses showStickerWheel, bringing the drawable back to full alpha at its origin and
        // fading the comment text back in over 600 ms.
        Drawable stickerButton = mCommentView.getCompoundDrawables()[DRAWABLE_LEFT];
        PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofFloat("alpha", 1f);
        PropertyValuesHolder pvhRotate = PropertyValuesHolder.ofFloat("rotationBy", -360f);
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("translationX", 0f);
        ObjectAnimator animator3 = ObjectAnimator.ofPropertyValuesHolder(stickerButton, pvhAlpha, pvhRotate, pvhX);
        animator3.setTarget(stickerButton);
        animator3.setDuration(STICKER_ENTRY_DUR);
        animator3.setStartDelay(0);
        animator3.setInterpolator(mInterpolator);
        animator3.start();
        mCommentView.animate()
            .alpha(UI_ALPHA)
            .setStartDelay(0)
            .setDuration(600)
            .setInterpolator(mInterpolator);
    }

    /**
     * Caches the first LOAD_LIMIT entries of the adapter's sorted list; for example, 120 messages
     * save 50 and 10 messages save 10.
     */
    private void saveChatHistory() {
        if (!StringUtil.isEmpty(mHuddleId) && mChatAdapter != null) {
            List<Chat> chats = mChatAdapter.getSortedMessages();
            int end = Math.min(LOAD_LIMIT, chats.size());
            Log.i(TAG, "Saving %d chathistory messages", end);
            ChatHistory.saveCacheHistoryAsync(mHuddleId, chats.subList(0, end));
        }
    }

    /**
     * Makes the box focusable, shows the keyboard, widens the right padding to
     * chat_comment_padding and removes the drawables, so the icon hit tests cannot fire while
     * typing.
     */
    private void animateOpenCommentBox() {
        mCommentOpen = true;
        mCommentView.setCursorVisible(true);
        mCommentView.setFocusableInTouchMode(true);
        mCommentView.requestFocus();
        int leftPadding = getResources().getDimensionPixelOffset(R.dimen.default_padding);
        int paddingTop = getResources().getDimensionPixelOffset(R.dimen.default_padding_0_5x);
        mCommentView.setPadding(leftPadding, paddingTop, mChatPadding, paddingTop);
        InputMethodManager imm = (InputMethodManager) mModelActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mCommentView, InputMethodManager.SHOW_IMPLICIT);
        hideStickerUGCButtons();
        mPostButton.setVisibility(View.VISIBLE);
        hideFilterButton();
        updatePostButtonState();
    }

    /**
     * Public because it also runs on keyboard collapse, IME back, disconnection and after a post;
     * it restores even side padding and the drawables.
     */
    public void animateCloseCommentBox() {
        mCommentOpen = false;
        Utils.closeKeyboard(mModelActivity);
        mCommentView.setCursorVisible(false);
        int paddingSide = getResources().getDimensionPixelOffset(R.dimen.default_padding);
        int paddingTop = getResources().getDimensionPixelOffset(R.dimen.default_padding_0_5x);
        mCommentView.setPadding(paddingSide, paddingTop, paddingSide, paddingTop);
        mPostButton.setVisibility(View.GONE);
        showStickerUGCButtons();
        showFilterButton();
    }

    private void hideStickerUGCButtons() {
        mUGCButtonEnabled = false;
        mCommentView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    /**
     * Leaves the drawables untouched while the box is open. The camera icon appears only when UGC
     * posting is allowed; in the sticker-only branch, mUGCButtonEnabled stays as
     * hideStickerUGCButtons left it.
     */
    private void showStickerUGCButtons() {
        if (mShowUGCSettingsButtons && !mCommentOpen) {
            mUGCButtonEnabled = true;
            mCommentView.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.icon_footer_sticker,
                0,
                R.drawable.camera_input_icon,
                0);
        } else if (!mCommentOpen) {
            mCommentView.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.icon_footer_sticker,
                0,
                0,
                0);
        }
    }

    private void hideFilterButton() {
    }

    private void showFilterButton() {
        if (mIsPublic) {
        }
    }

    /**
     * Runs its body once per view; it is called after cached or server history arrives and from
     * initVisibility, and it reveals the comment UI only for a logged-in user.
     */
    private void showListView() {
        if (!mShowedListView) {
            mShowedListView = true;
            mRecyclerView.setVisibility(View.VISIBLE);
            if (mAccount.isLogin()) {
                showChatUi();
            }
        }
    }

    private void showChatUi() {
        mCommentView.setVisibility(View.VISIBLE);
        showStickerUGCButtons();
        showFilterButton();
        startTutorials();
    }

    private void togglePublicFilter() {
    }

    private void startTutorials() {
    }

    private void stopTutorials() {
        mTutorialSub.unsubscribe();
    }

    /**
     * onScrolled accumulates -dy, clamped at 0. For example, dy values of -30 and then -20 give
     * 50, and a following +80 clamps to 0, which sets mResetHeaderScroll. The header follows the
     * scroll only while that flag is set.
     */
    private final RecyclerView.OnScrollListener mChatScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            View view = getView();
            if (view != null) {
                mTotalScrollY -= dy;
                if (mTotalScrollY < 0) mTotalScrollY = 0;
                if (mTotalScrollY == 0) mResetHeaderScroll = true;
                if (mResetHeaderScroll) updateFlexibleSpace(mTotalScrollY, view, false);
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // While older history exists and no request is running, any scroll state change loads
            // the next page once the loading anchor's position is between the first and last
            // visible positions.
            if (mLoadMoreChat != null && !mBlockLoadMoreHistory) {
                int pos = mChatAdapter.getLoadingAnchorPosition();
                if (pos >= mLayoutManager.findFirstVisibleItemPosition() &&
                    pos <= mLayoutManager.findLastVisibleItemPosition()) {
                    loadMoreHistory(mLoadMoreChat.getCreatedAtDate());
                }
            } else {
                if (newState == RecyclerView.SCROLL_STATE_IDLE && mListener != null) {
                    int lastVisible = mLayoutManager.findLastVisibleItemPosition();
                    int lastMsgIdx = mChatAdapter.getItemCount();
                    boolean canScrollUp = mRecyclerView.canScrollVertically(-1);
                    boolean canScrollDown = mRecyclerView.canScrollVertically(1);
                    int transY = mListener.getHeaderTranslation();
                    // When idle with nothing more to load, the header snaps. At the oldest item
                    // (last visible equals itemCount - 1) with no room to scroll up, it moves to
                    // mFlexibleSpaceHeight. At the bottom with no room to scroll down, it resets
                    // to 0.
                    if (lastVisible == lastMsgIdx - 1 && !canScrollUp && transY != -mFlexibleSpaceHeight) {
                        updateFlexibleSpace(mFlexibleSpaceHeight, mRoot, true);
                    } else if (!canScrollDown && transY != 0) {
                        mTotalScrollY = 0;
                        updateFlexibleSpace(0, mRoot, true);
                    }
                }
            }
        }
    };

    @Override
    public void onConnectionChange(boolean connected) {
        super.onConnectionChange(connected);
        // Repeated reports of the same state are ignored. On disconnect, the draft is saved, the
        // connecting label is shown, the box is closed and disabled. On reconnect, the saved draft
        // is put back.
        if (mConnected != connected) {
            mConnected = connected;
            if (!connected) {
                mSavedCommentText = mCommentView.getText().toString();
                mCommentView.setText(R.string.chat_connecting);
                animateCloseCommentBox();
                clearKeyboardCollapse();
            } else if (mSavedCommentText != null) {
                mCommentView.setText(mSavedCommentText);
            }
            mCommentView.setEnabled(connected);
            updatePostButtonState();
        }
    }

    /**
     * Both indicator calls do nothing when no listener is attached.
     */
    public void showSending() {
        if (mListener != null) {
            mListener.showSendingIndicator(true);
        }
    }

    public void hideSending() {
        if (mListener != null) {
            mListener.showSendingIndicator(false);
        }
    }

    @Override
    public void onPressAvatar(Chat chat, User user) {
        // Avatar taps are forwarded only in public huddles.
        if (mHuddle.isPresent() && mHuddle.get().isPublicValue() && mListener != null) {
            mListener.onPressAvatar(chat, user);
        }
    }

    @Override
    public void onPressReaction(Chat chat, int type) {
        // Builds the reaction screen from the chat's game event, with the title in
        // away-versus-home order, for example "AAA vs BBB", and both scores taken from the teams'
        // match stats.
        Game game = chat.getGameEvent().getGame();
        Intent intent = new Intent(mModelActivity, JumbotronUGCActivity.class);
        intent.putExtra("huddleId", mHuddleId);
        intent.putExtra("reaction_type", type);
        intent.putExtra("reaction_teams",
                        game.getAwayTeam().getAlias() + " vs " + game.getHomeTeam().getAlias());
        intent.putExtra("reaction_home_score", game.getHomeTeam().getMatchStats().getScore());
        intent.putExtra("reaction_away_score", game.getAwayTeam().getMatchStats().getScore());
        intent.putExtra("reaction_time", chat.getCreatedAt());
        intent.putExtra("reaction_detail", chat.getGameEvent().getDetail());
        startActivityForResult(intent, UGC_REQUEST_CODE);
    }

    /**
     * A null date requests the newest page. The request waits for the first true value from the
     * connection stream, asks for LOAD_LIMIT + 1 chats and drops a null result. doAfterTerminate
     * then clears the spinner and the block flag, and shows the list on success or error.
     */
    private void loadMoreHistory(DateTime date) {
        if (!mBlockLoadMoreHistory) {
            mBlockLoadMoreHistory = true;
            showSending();
            mChatAdapter.showLoadingSpinner();
            mApp.connectionChangeObs()
                .compose(bindToLifecycle())
                .filter(connection -> connection)
                .first()
                // request one extra message to know whether more history exists
                .flatMap(connection -> mHuddleController.loadHuddleHistoryObs(mHuddleId, date, LOAD_LIMIT + 1))
                .filter(chats -> chats != null)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(chats -> onHistoryLoaded(chats, date == null))
                .doAfterTerminate(() -> {
                    hideSending();
                    mChatAdapter.hideLoadingSpinner();
                    mBlockLoadMoreHistory = false;
                    showListView();
                })
                .subscribe(DefaultObserver.empty());
        }
    }

    /**
     * For example, 51 results set more to true, keep 50 and make the 50th the next cursor, while
     * 30 results keep all 30 and clear mLoadMoreChat. The first page replaces the cached messages
     * and deletes the cache, and the last chat of the page becomes the loading anchor.
     */
    private void onHistoryLoaded(List<Chat> msgs, boolean firstTime) {
        boolean more = msgs.size() > LOAD_LIMIT;
        List<Chat> list = msgs.subList(0, Math.min(msgs.size(), LOAD_LIMIT));
        mLoadMoreChat = more ? list.get(list.size() - 1) : null;
        mMessages.addAll(list);
        if (firstTime) {
            mChatAdapter.clear();
            ChatHistory.clearCacheHistoryAsync(mHuddleId);
        }
        mChatAdapter.add(list);
        if (!list.isEmpty()) {
            mChatAdapter.setLoadingAnchorChat(list.get(list.size() - 1));
        }
    }

    private void clearReadMessages() {
        // Nothing is marked while the huddle is still absent.
        if (mHuddle.isPresent()) {
            mHuddleController.markHuddleRead(mHuddle.get());
        }
    }

    /**
     * An empty cache is filtered out, so the list stays hidden until the server page arrives; the
     * sending indicator is hidden either way when the stream ends.
     */
    private void loadChatHistory(String huddleId) {
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        showSending();
        mSubs.add(
            ChatHistory.loadCacheHistoryObs(huddleId)
                .filter(chats -> !chats.isEmpty())
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(chats -> {
                    Log.mainThread(TAG);
                    Log.i(TAG, "Loaded %d chathistory messages", chats.size());
                    addMessages(chats);
                    showListView();
                    scrollToSavedPosition();
                })
                .doOnTerminate(() -> hideSending())
                .subscribe(DefaultObserver.empty())
        );
    }

    private void scrollToSavedPosition() {
        // Restores only from a saved instance state that carries the key; a fresh start keeps the
        // list at the newest message.
        if (mSavedInstanceState != null && mSavedInstanceState.containsKey(LISTVIEW_POSITION)) {
            final int position = mSavedInstanceState.getInt(LISTVIEW_POSITION);
            mLayoutManager.scrollToPosition(position);
        }
    }

    /**
     * Sets top spacing between rows. The last adapter item, which sits at the top of the reversed
     * list, and rows that start a group get chat_margin_divider. Rows whose pill type is BOTTOM or
     * MIDDLE and that are not attributions get chat_margin_between.
     */
    private class ChatDecoration extends RecyclerView.ItemDecoration {
        private int mChatMargin;
        private int mChatGroupMargin;

        public ChatDecoration() {
            mChatMargin = getResources().getDimensionPixelOffset(R.dimen.chat_margin_divider);
            mChatGroupMargin = getResources().getDimensionPixelOffset(R.dimen.chat_margin_between);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int adapterIdx = parent.getChildAdapterPosition(view);
            RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
            if (adapterIdx == parent.getAdapter().getItemCount() - 1) {
                outRect.top = mChatMargin;
            } else {
                if (holder instanceof ChatViewHolder) {
                    ChatViewHolder chatViewHolder = (ChatViewHolder) holder;
                    Chat chat = chatViewHolder.getChat();
                    Chat.PillType pillType = chat.getPillType();
                    if (chat.isAttribution() || (pillType != Chat.PillType.BOTTOM && pillType != Chat.PillType.MIDDLE)) {
                        outRect.top = mChatMargin;
                    } else {
                        outRect.top = mChatGroupMargin;
                    }
                } else {
                    outRect.top = mChatMargin;
                }
            }
        }
    }
}
