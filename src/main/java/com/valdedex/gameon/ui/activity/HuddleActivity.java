/*
 * Shows a single huddle as a collapsing header above a tabbed pager of chat, latest, scores and
 * about fragments. The header is itself a pager of live games followed by the huddle card.
 * onCreate reads the huddle or its id from the intent and builds views and adapters. onResume
 * subscribes to huddle, schedule, update and connection streams, whose callbacks feed the header
 * adapter and the subjects that fragments observe. Scrolling the current tab's list slides and
 * fades the header through translateTab and keeps the other tabs in step through propagateScroll,
 * while the soft keyboard collapses and later restores the header. Share, sticker and score-search
 * overlays stack over the tabs and are closed from onBackPressed, and an image received through
 * ACTION_SEND waits for storage permission before the share media fragment opens.
 */
package com.valdedex.gameon.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Article;
import com.valdedex.gameon.model.CategorizedSchedule;
import com.valdedex.gameon.model.Chat;
import com.valdedex.gameon.model.Event;
import com.valdedex.gameon.model.Game;
import com.valdedex.gameon.model.GameEvent;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.HuddleOperation;
import com.valdedex.gameon.model.Sticker;
import com.valdedex.gameon.model.StickerPair;
import com.valdedex.gameon.model.Topic;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.msg.Messaging;
import com.valdedex.gameon.ui.fragment.AboutFragment;
import com.valdedex.gameon.ui.fragment.ChatFragment;
import com.valdedex.gameon.ui.fragment.HuddleFragment;
import com.valdedex.gameon.ui.fragment.LatestFragment;
import com.valdedex.gameon.ui.fragment.ModelFragment;
import com.valdedex.gameon.ui.fragment.ScoresFragment;
import com.valdedex.gameon.ui.fragment.ShareLatestFragment;
import com.valdedex.gameon.ui.fragment.ShareMediaFragment;
import com.valdedex.gameon.ui.fragment.StickerFragment;
import com.valdedex.gameon.ui.supertooltips.ToolTipRelativeLayout;
import com.valdedex.gameon.ui.widget.DelaySmoothProgressBar;
import com.valdedex.gameon.ui.widget.DotsView;
import com.valdedex.gameon.ui.widget.GameHeaderItem;
import com.valdedex.gameon.ui.widget.GameOnHeader;
import com.valdedex.gameon.ui.widget.HeaderItem;
import com.valdedex.gameon.ui.widget.HuddleHeaderItem;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.Dialogs;
import com.valdedex.gameon.util.Dump;
import com.valdedex.gameon.util.EmptySubscription;
import com.valdedex.gameon.util.FilterUtil;
import com.valdedex.gameon.util.GetMediaFile;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.StringUtil;
import com.valdedex.gameon.util.UGCUtil;
import com.valdedex.gameon.util.Utils;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.github.ksoichiro.android.observablescrollview.Scrollable;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subscriptions.CompositeSubscription;

/**
 * Acts as the listener for its tab fragments and for the top GameOnHeader bar, so fragment
 * callbacks such as onScrollChanged, openStickerWheel and onArticleShare all come back here.
 */
public class HuddleActivity extends ModelActivity implements HuddleFragmentListener, GameOnHeader.Listener {

    private static final String TAG = HuddleActivity.class.getSimpleName();

    /**
     * Smallest drop in root height, in dp, that the global layout listener treats as an open soft
     * keyboard; any smaller drop counts as closed.
     */
    private static final int KEYBOARD_ESTIMATED_HEIGHT_DP = 100;

    /**
     * With 0.5 and a 200 px range, the header pager and dots fade out over the first 100 px of
     * travel, and the title fades in over the next 100 px.
     */
    private static final float HEADER_HIDE_THRESHOLD = 0.5f; //Value between 0 - 1, fraction of the flexible space

    /**
     * Sizes both TITLES and the fragment list in HuddleAdapter, so the TAB_ indexes below must
     * stay below it.
     */
    private static final int TAB_COUNT = 4;

    /**
     * Bundle key under which onSaveInstanceState stores the selected tab position.
     */
    private static final String TAB_SELECTED = "tabselected";

    /**
     * These indexes are positions in both the tab pager and HuddleAdapter's list; the chat
     * fragment at 0 is also fetched by index directly in dispatchKeyEvent and openStickerFragment.
     */
    private static final int TAB_CHAT = 0;
    private static final int TAB_LATEST = 1;
    private static final int TAB_SCORES = 2;
    private static final int TAB_ABOUT = 3;

    /**
     * Huddle on screen; null until it comes from the intent or from onHuddleUpdated, and most
     * header work is skipped while it is null.
     */
    private Huddle mHuddle;

    private GameOnHeader mGameOnHeader;

    /**
     * Content height taken on the first layout pass, before any keyboard is open, and used as the
     * baseline for keyboard detection.
     */
    private int mScreenHeight;

    private ScoresFragment mScoresOverlayFragment;

    /**
     * Stops openScoresSearch from stacking a second search overlay; cleared only by
     * closeScoresSearch.
     */
    private boolean mScoresSearchOpen;

    private LatestFragment mLatestFragment;

    private FrameLayout mHeader;

    private View mHeaderOverlay;

    private ImageView mHeaderImage;

    private ViewPager mHuddlePager;

    private TabLayout mHuddleTabs;

    private ViewPager mHeaderPager;

    private LayoutInflater mInflater;

    private HeaderAdapter mHeaderAdapter;

    private HuddleAdapter mHuddleAdapter;

    private ToolTipRelativeLayout mTipView;

    /**
     * Full header height in pixels, derived from the screen width in initViews.
     */
    private int mFlexibleSpaceHeight;

    private int mTabHeight;

    private int mGameOnHeaderHeight;

    /**
     * Must be non-empty for init to run; onCreate takes it from the parcelled huddle when one is
     * present.
     */
    private String mHuddleId;

    /**
     * -1 means no tab to restore in onResume.
     */
    private int mSelectedTab = -1;

    /**
     * Ensures the header pager jumps to its first page only on the first schedule update, not on
     * every later refresh.
     */
    private boolean mMovedHeaderAlready;

    private DotsView mDotsView;

    private View mRoot;

    private View mFragmentView;

    /**
     * Header scroll amount, as a positive number, saved when the keyboard opens so it can be
     * restored when the keyboard closes.
     */
    private int mSavedHeaderTransY = 0;

    private boolean mFirstResumeConsumed;

    /**
     * While true, translateTab ignores every call, so list scrolling cannot move the collapsed
     * header.
     */
    private boolean mKeyboardShowing;

    /**
     * Last connection state seen, so onConnectionChange acts only when the state actually flips.
     */
    private boolean mConnected;

    /**
     * Set by the first successful initHuddle so it starts the schedule subscription only once.
     */
    private boolean mIsHuddleInitialized;

    private boolean mShareMediaFragmentOpen;

    /**
     * Image waiting to be shared; non-null makes onResume try to open the share media fragment,
     * and closeShareMediaFragment clears it.
     */
    private Uri mSendImageUri;

    private String mMediaType;

    /**
     * Lets the layout listener capture mScreenHeight only once.
     */
    private boolean mScreenHeightInit;

    /**
     * True between checkPermissions starting a request and its result arriving; onResume skips the
     * share flow during that time.
     */
    private boolean mRequestingPermissions;

    private ShareMediaFragment mShareMediaFragment;

    private ShareLatestFragment mShareLatestFragment;

    /**
     * Live games shown in the header; updateHuddleEvents swaps in a mutable list, which
     * onMetroUpdate then appends to.
     */
    private List<Event> mHeaderEvents = Collections.emptyList();

    /**
     * Live, scheduled and closed games of this huddle, in that order, as last built by
     * updateHuddleEvents.
     */
    private List<Event> mHuddleEvents = Collections.emptyList();

    private final CompositeSubscription mSubs = new CompositeSubscription();

    private Subscription mTutorialSub = EmptySubscription.emptySubscription();

    private DelaySmoothProgressBar mSendingIndicator;

    /**
     * Number of sends still in progress; the sending indicator shows while it is above zero.
     */
    private int mSpinnerRefcount;

    private StickerFragment mStickerFragment;

    private Messaging mMessaging;

    /**
     * Replays the latest event list to the scores fragment and any other subscriber of
     * huddleEventsObs.
     */
    private BehaviorSubject<List<Event>> mScoresObservable = BehaviorSubject.create();

    private BehaviorSubject<HuddleOperation> mHuddleUpdateObservable = BehaviorSubject.create();

    /**
     * Last operation passed to huddleUpdateOperation, used as the start item of huddleUpdateObs.
     */
    private HuddleOperation mHuddleUpdateOperation;

    private static int STATUSBAR_VIS = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A parcelled huddle wins over the plain huddleId extra because its id replaces the one
        // read first.
        Bundle args = getIntent().getExtras();
        if(args != null) {
            mHuddleId = args.getString("huddleId");

            mHuddle = args.getParcelable("huddle");

            if (mHuddle != null) {
                mHuddleId = mHuddle.getId();
            }

            // Runs before init so that a shared image URI is already stored when onResume first
            // runs.
            checkSharedImage();

            // With no usable id the activity cannot show anything, so control falls through to
            // finish.
            if (!StringUtil.isEmpty(mHuddleId)) {
                init();
                // A huddle just made opens with its confirmation screen on top.
                if (savedInstanceState == null && args.getBoolean("new_huddle")) {
                    Launch.huddleCreatedActivity(this, mHuddle);
                }
                return;
            }
        }

        if (savedInstanceState != null) {
            mSelectedTab = savedInstanceState.getInt(TAB_SELECTED, -1);
        }

        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Runs when an existing instance gets a new intent, such as another share; the image is
        // only stored here and opened by the onResume that follows.
        super.onNewIntent(intent);
        // checkSendMediaActivity reads the share from getIntent().
        setIntent(intent);

        mMediaType = intent.getType();

        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            if (mMediaType != null && checkHandleImage(intent)) {
                mSendImageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            }

            checkPermissions();
        }
    }

    /**
     * Views come first because the scroll listener and adapters use them, and the adapters need
     * mHuddleId and mHuddle to build the tab fragments.
     */
    private void init() {
        mMessaging = mApp.messaging();

        initViews();
        initScrollListener();
        initFragments();
        initAdapters();
        initVisibility();
    }

    private void initFragments() {
        mShareMediaFragment = new ShareMediaFragment();
    }

    private void initViews() {
        setContentView(R.layout.activity_huddle);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // For a 1080 px wide screen this gives 610 px of header height.
        mFlexibleSpaceHeight = (int)(dm.widthPixels / 1.77f);
        mTabHeight = getResources().getDimensionPixelOffset(R.dimen.tabbar_height);
        mGameOnHeaderHeight = getResources().getDimensionPixelOffset(R.dimen.gameon_header_height);

        mRoot = findViewById(R.id.root);
        // Detects the soft keyboard by comparing the current root height with the height captured
        // on the first layout pass.
        mRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!mScreenHeightInit) {
                    mScreenHeightInit = true;
                    mScreenHeight = getScreenHeight();
                }

                int heightDiff = mScreenHeight - mRoot.getHeight();

                int pagerIdx = mHuddlePager.getCurrentItem();

                // At density 3 the threshold is 300 px, so a 1800 px screen whose root shrinks to
                // 1000 px (diff 800) counts as having the keyboard open.
                if (heightDiff >= mApp.getDPInt(KEYBOARD_ESTIMATED_HEIGHT_DP)) {
                    //keyboard is showing
                    if (!mKeyboardShowing && pagerIdx == TAB_CHAT) {
                        Log.d(TAG, "keyboard showing collapsing header");

                        //first save header position, then collapse header
                        if (mHeader != null) {
                            // Translation is negative while collapsed, so -200 is stored as 200,
                            // which is the scroll value translateTab needs to reproduce it.
                            mSavedHeaderTransY = (int)-mHeader.getTranslationY();
                        }

                        // Must run before mKeyboardShowing is set, because translateTab does
                        // nothing once that flag is true.
                        translateTab(getFlexibleSpace(), false);

                        mKeyboardShowing = true;
                    }
                } else {
                    //keyboard is not showing
                    if (mKeyboardShowing) {
                        HuddleFragment fragment = (HuddleFragment) mHuddleAdapter.getItem(pagerIdx);
                        fragment.getScrollValue();

                        // Cleared before translateTab for the same reason, so the restore call is
                        // not ignored.
                        mKeyboardShowing = false;

                        Log.d(TAG, "keyboard was showing and just closed, move header to previous position");

                        translateTab(mSavedHeaderTransY, false);
                    }
                }
            }
        });

        mGameOnHeader = (GameOnHeader)findViewById(R.id.header);
        mGameOnHeader.setListener(this)
                .showBackButton(true)
                .setColorBackground(android.R.color.transparent)
                .setTextColor(R.color.white)
                .disableTitleAnimateLayout(true, false);

        mHuddleTabs = (TabLayout)findViewById(R.id.tabbar);
        mHeader = (FrameLayout)findViewById(R.id.huddle_header);
        mHeaderOverlay = findViewById(R.id.header_overlay);
        mHuddlePager = (ViewPager)findViewById(R.id.viewpager);
        mHeaderPager = (ViewPager)findViewById(R.id.header_pager);
        mHeaderImage = (ImageView)findViewById(R.id.header_image);
        mFragmentView = findViewById(R.id.overlay_fragments);
        mTipView = (ToolTipRelativeLayout)findViewById(R.id.tipview);
        mDotsView = (DotsView)findViewById(R.id.dots);
        mDotsView.setDotResource(R.drawable.white_dot);

        FrameLayout.LayoutParams dotsParams = (FrameLayout.LayoutParams) mDotsView.getLayoutParams();
        // Raises the page dots by the tab bar height.
        dotsParams.bottomMargin += mTabHeight;
        mDotsView.setLayoutParams(dotsParams);

        // ADJUST_RESIZE makes the root shrink when the keyboard opens, which is what the height
        // check in the layout listener depends on.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        mInflater = LayoutInflater.from(this);

        mSendingIndicator = (DelaySmoothProgressBar) findViewById(R.id.sending_indicator);
        mSendingIndicator.setSmoothProgressDrawableInterpolator(new AccelerateInterpolator(3));
    }

    private void initScrollListener() {
        // On the tab bar's layout the header is reset to its fully expanded position.
        ScrollUtils.addOnGlobalLayoutListener(mHuddleTabs, new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "layout listener for HuddleTabs...");
                translateTab(0, false);
            }
        });
    }

    private void initAdapters() {
        mHuddleAdapter = new HuddleAdapter(getSupportFragmentManager());
        mHuddlePager.setAdapter(mHuddleAdapter);
        // A limit above the four tabs keeps every tab fragment and its view alive, so
        // propagateScroll can scroll tabs that are not visible.
        mHuddlePager.setOffscreenPageLimit(10);
        mHuddlePager.addOnPageChangeListener(mTabChangeListener);

        mHuddleTabs.setupWithViewPager(mHuddlePager);

        mHeaderAdapter = new HeaderAdapter();
        // The listener is attached before the adapter so dots and sticker teams follow every
        // header page change from the start.
        mHeaderPager.addOnPageChangeListener(mPageChangeListener);
        mHeaderPager.setAdapter(mHeaderAdapter);
    }

    private void initVisibility() {
        mTipView.setVisibility(View.VISIBLE);
        mFragmentView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mHeaderPager.getLayoutParams();
        // Places the header pager below the top bar and the status bar.
        params.topMargin = mGameOnHeaderHeight + mStatusBarHeight;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read from the tab layout at save time because mSelectedTab is not kept current while
        // tabs change.
        mSelectedTab = mHuddleTabs.getSelectedTabPosition();
        Log.i(TAG, "getSelectedTab: %d", mSelectedTab);

        outState.putInt(TAB_SELECTED, mSelectedTab);
    }

    @Override
    public void finish() {
        super.finish();

        // Every exit, including back, logout and deletion dialogs, goes through this override.
        animateActivityRight();
    }

    @Override
    public void onLogin() {
        if (mHuddle != null) {
            initHuddle();
        }
    }

    @Override
    public void onLogout() {
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Empty arrays are what the platform delivers when the request was interrupted; like a
        // denial, that ends the activity only when it was opened as a share.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if ((permissions.length == 0 && grantResults.length == 0) || grantResults[0] == PackageManager.PERMISSION_DENIED) {
            if (checkSendMediaActivity()) {
                Toast.makeText(this, R.string.chat_share_media_permission_required, Toast.LENGTH_LONG).show();
                finish();
            }
        }

        // Lets the next onResume go on with the pending share.
        mRequestingPermissions = false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A matching key event carries a sticker id in its characters and is sent straight to the
        // huddle as a sticker-only message.
        if (isKeyboardSendStickerEvent(event)) {

            String stickerId = event.getCharacters();

            Log.d(TAG, "Sending Sticker id: " + stickerId);

            Sticker sticker = new Sticker();
            sticker.setId(stickerId);

            // The sticker's pack is attached only when the shop knows the id; otherwise the
            // sticker is sent with its id alone.
            Optional<StickerPair> pair = mApp.shop().getStickerPair(stickerId);
            if (pair.isPresent()) {
                sticker.setStickerPackId(pair.get().pack().getId());
            }

            // Without messaging or a huddle the event is not consumed and goes to the default
            // dispatch.
            if (mMessaging != null && mHuddle != null) {
                ChatFragment fragment = (ChatFragment) mHuddleAdapter.getItem(0);
                fragment.animateCloseCommentBox();

                mMessaging.sendMessage(
                        mHuddle,
                        Optional.absent(),
                        Optional.absent(),
                        Optional.absent(),
                        Optional.of(sticker),
                        Optional.absent(),
                        Optional.absent()
                );

                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    private boolean isKeyboardSendStickerEvent(KeyEvent event) {
        // Only multi-character events with an unknown key code, from the keyboard source and with
        // exactly flags 4919, count as sticker sends.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE && event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN) {
            if (event.getSource() == InputDevice.SOURCE_KEYBOARD && event.getFlags() == 4919) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true for any type containing "image/". For subtypes other than png, jpg, jpeg or
     * gif, the type is rebuilt from the text after the last dot of the stream Uri's last path
     * segment. For example, ".../photo.webp" gives "image/webp", and a name with no dot gives
     * "image/png". The intent type must not be null.
     */
    private boolean checkHandleImage(Intent intent) {
        boolean foundImage = false;

        String mediaType = intent.getType();
        Bundle bundle = intent.getExtras();

        if (mediaType.contains("image/")) {
            foundImage = true;

            if (!mediaType.equals("image/png") && !mediaType.equals("image/jpg")
                    && !mediaType.equals("image/jpeg") && !mediaType.equals("image/gif")) {
                if (bundle.getParcelable(Intent.EXTRA_STREAM) != null) {
                    Uri uri = (Uri)bundle.getParcelable(Intent.EXTRA_STREAM);
                    int numDots = uri.getLastPathSegment().split("\\.").length;
                    if (numDots > 1) {
                        mediaType = "image/" + uri.getLastPathSegment().split("\\.")[numDots-1];
                    } else {
                        mediaType = "image/png";
                    }
                }
            }

            // The media type is only overwritten for image shares, so other types keep the value
            // set earlier.
            mMediaType = mediaType;
        }

        return foundImage;
    }

    private boolean checkSharedImage() {
        // Only an ACTION_SEND intent with a type whose type contains "image/" stores the stream
        // URI for sharing.
        if (checkSendMediaActivity() && checkHandleImage(getIntent())) {
            mSendImageUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);

            Log.i(TAG, "Share received mediatype: %s", mMediaType);
            Log.i(TAG, "Share received imageUri: %s", mSendImageUri);

            return true;
        }

        return false;
    }

    private boolean checkSendMediaActivity() {
        // Always reads the current intent, which onNewIntent replaces, so it reflects the latest
        // share.
        Log.i(TAG, "Intent: %s", getIntent());
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        return (Intent.ACTION_SEND.equals(action) && type != null);
    }

    private void initHuddle() {
        if (mHuddle != null) {
            Huddle huddle = mHuddle;

            if (mLatestFragment != null && mLatestFragment.isAdded()) {
                mLatestFragment.setHuddle(huddle);
            }

            mHeaderAdapter.replaceData(mHeaderEvents);
            mGameOnHeader.setTitle(huddle.getName());

            float transY = mHeader.getTranslationY();
            // The title shows only when the header sits exactly at its fully collapsed position,
            // such as after a restore while collapsed.
            mGameOnHeader.showTitle(transY == -getFlexibleSpace());

            // The R1 button shows a check when the user is subscribed and a plus otherwise;
            // tapping it opens huddle options through onClick.
            if (huddle.isSubscribedValue()) {
                mGameOnHeader.showButton(GameOnHeader.Position.R1, GameOnHeader.Type.CHECK_WHITE_CIRCLE);
            } else {
                mGameOnHeader.showButton(GameOnHeader.Position.R1, GameOnHeader.Type.PLUS_GREEN_CIRCLE);
            }

            updateHeaderImage();

            // The first initialization starts the schedule subscription here, since onResume may
            // have run before the huddle was known.
            if (!mIsHuddleInitialized) {
                subscribeHuddleSchedule();
            }

            mIsHuddleInitialized = true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Deletion of this huddle by the user's huddle operations is reported to
        // onUserHuddlesOperation.
        subscribeUserHuddlesOperations();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the first resume runs initHuddle here; later refreshes come from onLogin and
        // onHuddleUpdated.
        if (!mFirstResumeConsumed) {
            mFirstResumeConsumed = true;

            if (mAccount.isLogin()) {
                initHuddle();
            }
        }

        setHeaderSize();

        // Every resume subscribes again to the huddle, connection, login, logout, metro, schedule,
        // update and follow streams for this id.
        if (!StringUtil.isEmpty(mHuddleId)) {
            subscribeHuddle(mHuddleId);
            subscribeConnectionChange();
            subscribeLogin();
            subscribeLogout();
            subscribeMetro();
            subscribeHuddleSchedule();
            subscribeHuddleUpdate();
            subscribeHuddleFollows(mHuddleId);
            updateHuddleHeader();

            startTutorials();
        }

        // When checkPermissions starts a request, the rest waits; closing the permission dialog
        // resumes the activity and this block runs again.
        if (mSendImageUri != null) {
            checkPermissions();

            if (!mRequestingPermissions) {
                if (mApp.haveWriteStoragePermission()) {
                    if (mHuddle != null) {
                        // When UGCUtil.canPostUGC rejects the huddle, the pending image is dropped
                        // with a toast instead of opening the share screen.
                        if (UGCUtil.canPostUGC(mHuddle)) {
                            //send images
                            openShareMediaFragment();
                        } else {
                            mSendImageUri = null;
                            Toast.makeText(this, R.string.chat_share_image_not_owner, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.chat_share_media_permission_required, Toast.LENGTH_LONG).show();
                }
            }
        }

        // Re-selects a tab only when one was recorded, leaving the pager's own position otherwise.
        if (mSelectedTab != -1) {
            mHuddlePager.setCurrentItem(mSelectedTab);
        }
    }

    /**
     * Applies the width-derived header height to the overlay, image and header frame, and fits the
     * header pager between the top bar, tabs and dots.
     */
    private void setHeaderSize() {
        if (mHeaderOverlay != null) {
            ViewGroup.LayoutParams params = mHeaderOverlay.getLayoutParams();
            params.height = mFlexibleSpaceHeight;
            mHeaderOverlay.setLayoutParams(params);
        }

        if (mHeaderImage != null) {
            ViewGroup.LayoutParams params = mHeaderImage.getLayoutParams();
            params.height = mFlexibleSpaceHeight;
            mHeaderImage.setLayoutParams(params);
        }

        if (mHeader != null) {
            ViewGroup.LayoutParams params = mHeader.getLayoutParams();
            params.height = mFlexibleSpaceHeight;
            mHeader.setLayoutParams(params);
        }

        if (mHeaderPager != null) {
            ViewGroup.LayoutParams params = mHeaderPager.getLayoutParams();
            // The dots view measures 0 before its first layout, so on the first resume the pager
            // may get the larger height.
            int totalDotsHeight = mDotsView.getHeight() + getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny) * 2;
            // With 610 px of header, a 168 px top bar, 144 px of tabs and 60 px for the dots and
            // margins, the pager gets 238 px.
            params.height = mFlexibleSpaceHeight - mGameOnHeaderHeight - mTabHeight - totalDotsHeight;

            Log.d(TAG, "headerSize: " + params.height + ", reduced from " + (mFlexibleSpaceHeight - mGameOnHeaderHeight - mTabHeight));
            mHeaderPager.setLayoutParams(params);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Tutorials keep running when a tutorial activity was launched, since that launch is what
        // paused this one.
        if (!mTutorials.didLaunchTutorialActivity()) {
            stopTutorials();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ends every subscription held in mSubs when the activity is destroyed.
        mSubs.clear();
    }

    @Override
    public void onBackPressed() {
        // The share media overlay is not on the back stack, so it is checked first through its
        // flag.
        if (mShareMediaFragmentOpen) {
            closeShareMediaFragment(true);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // The oldest back stack entry decides which overlay closes; sticker overlays are
            // pushed with no name and fall to the last branch.
            FragmentManager.BackStackEntry entry = getSupportFragmentManager().getBackStackEntryAt(0);
            if (ShareLatestFragment.class.getSimpleName().equals(entry.getName())) {
                closeShareLatestFragment();
            } else if (ScoresFragment.class.getSimpleName().equals(entry.getName())){
                closeScoresSearch();
            } else {
                closeStickerFragment();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Each call adds another schedule subscription bound to the lifecycle; results reach
     * updateHuddleEvents on the main thread.
     */
    private void subscribeHuddleSchedule() {
        mApp.sports()
                .getHuddleScheduleObs(mHuddleId)
                .compose(this.<CategorizedSchedule>bindToLifecycle())
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1<CategorizedSchedule>() {
                    @Override
                    public void call(CategorizedSchedule schedule) {
                        updateHuddleEvents(schedule);
                    }
                })
                .subscribe(DefaultObserver.<CategorizedSchedule>empty());
    }

    /**
     * Huddle edits arrive on the main thread and go to huddleUpdateOperation.
     */
    private void subscribeHuddleUpdate() {
        mApp.huddles()
                .huddleUpdateObs(mHuddleId)
                .compose(this.<HuddleOperation>bindToLifecycle())
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1<HuddleOperation>() {
                    @Override
                    public void call(HuddleOperation op) {
                        huddleUpdateOperation(op);
                    }
                })
                .subscribe(DefaultObserver.<HuddleOperation>empty());
    }

    private void updateHeaderImage() {
        // A failed load, which gives a null bitmap, shows a gray background. Otherwise a mutable
        // copy is shown; the loaded bitmap stays in Ion's cache, which other views draw from.
        Ion.with(HuddleActivity.this).load(mHuddle.getAvatarURL()).asBitmap().setCallback(new FutureCallback<Bitmap>() {
            @Override
            public void onCompleted(Exception e, Bitmap result) {
                if (result == null) {
                    mHeaderImage.setBackgroundColor(ContextCompat.getColor(HuddleActivity.this, R.color.gray));
                } else {
                    //Show a mutable copy and leave the loaded bitmap to Ion
                    Bitmap copyBM = result.copy(result.getConfig(), true);

                    mHeaderImage.setImageBitmap(copyBM);
                }
            }
        });
    }

    final void updateHuddleEvents(CategorizedSchedule schedule) {
        // Live games take priority over scheduled ones for the header's next-game slot, and closed
        // games go only into the full list.
        List<Game> liveGames = schedule.getLive().getList();
        List<Game> upcomingGames = schedule.getScheduled().getList();
        mHuddleEvents = ImmutableList.<Event>builder()
                .addAll(liveGames)
                .addAll(upcomingGames)
                .addAll(schedule.getClosed().getList())
                .build();

        // With two live games and three scheduled, the first live game becomes the next game and
        // its last play is pushed to its header item; with no live games the first scheduled one
        // is used; with neither it is cleared.
        if (liveGames.isEmpty() && upcomingGames.isEmpty()) {
            mHeaderAdapter.setNextGame(null);
        } else if (!liveGames.isEmpty()) {
            mHeaderAdapter.setNextGame(liveGames.get(0));
            mHeaderAdapter.onGameEventUpdate(liveGames.get(0).getLastPlay());
            subscribeLiveGame(liveGames);
        } else {
            mHeaderAdapter.setNextGame(upcomingGames.get(0));
        }

        // Only live games become header pages; replaceData appends the huddle card after them as
        // the last page.
        mHeaderEvents = Lists.<Event>newArrayList(liveGames);
        mHeaderAdapter.replaceData(mHeaderEvents);
        mHeaderAdapter.invalidateViews();

        //move the header pager to the first page only once
        if (!mMovedHeaderAlready) {
            mMovedHeaderAlready = true;

            mHeaderPager.setCurrentItem(0);
            mDotsView.setSelection(0);
        }

        // The full list goes to the scores subject after the header is updated.
        mScoresObservable.onNext(mHuddleEvents);
    }

    /**
     * The last operation is kept for huddleUpdateObs. Only update operations with data are
     * applied, and only once the huddle is loaded, as the load brings the huddle as saved. Each
     * field is copied only when present: a non-empty name or avatar, or a non-null description or
     * public flag.
     */
    final void huddleUpdateOperation(HuddleOperation operation) {
        Preconditions.checkNotNull(operation, "operation == null");

        // Every operation is stored, even ones that are not applied, so huddleUpdateObs starts
        // with the latest.
        mHuddleUpdateOperation = operation;

        Huddle updatedHuddle = operation.getData();
        if (operation.isUpdate() && updatedHuddle != null && mHuddle != null) {
            // Subscribers are told before the local huddle copy is changed.
            mHuddleUpdateObservable.onNext(mHuddleUpdateOperation);

            if (!StringUtil.isEmpty(updatedHuddle.getName())) {
                mHuddle.setName(updatedHuddle.getName());
                mHeaderAdapter.invalidateViews();
                mGameOnHeader.setTitle(updatedHuddle.getName());
            }
            if (!StringUtil.isEmpty(updatedHuddle.getAvatarURL())) {
                mHuddle.setAvatarURL(updatedHuddle.getAvatarURL());
                updateHeaderImage();
            }
            if (updatedHuddle.getDescription() != null) {
                mHuddle.setDescription(updatedHuddle.getDescription());
            }
            if (updatedHuddle.isPublic() != null) {
                mHuddle.setPublic(updatedHuddle.isPublicValue());
                mHeaderAdapter.invalidateViews();
            }
        }
    }

    private void startTutorials() {
    }

    private void stopTutorials() {
        // Unsubscribes the tutorial subscription; closing overlays calls startTutorials again.
        mTutorialSub.unsubscribe();
    }

    @Override
    public void onSent(String id) {
        // A sent share closes the overlay with animation and clears the pending image.
        closeShareMediaFragment(true);
    }

    @Override
    public void onCancel() {
        closeShareMediaFragment(true);

        // When the activity was opened only to share, cancelling ends it, with a toast if storage
        // permission is still missing.
        if (checkSendMediaActivity()) {
            if (!mApp.haveWriteStoragePermission()) {
                Toast.makeText(this, R.string.chat_share_media_permission_required, Toast.LENGTH_LONG).show();
            }

            finish();
        }
    }

    private void openShareMediaFragment() {
        if (!mShareMediaFragmentOpen) {
            // Both files are created for the pending image's media type, the second one as the
            // thumbnail.
            Optional<String> mediaPath = Utils.createOutputMediaFile(this, null, mMediaType, false);
            Optional<String> thumbPath = Utils.createOutputMediaFile(this, null, mMediaType, true);

            Log.i(TAG, "thumb path: %s", thumbPath);

            // Without a thumbnail path the pending image is dropped and nothing opens.
            if (!thumbPath.isPresent()) {
                mSendImageUri = null;
            } else {
                // The shared content is copied into the app's media file before the fragment reads
                // it from media_path.
                GetMediaFile.copyUriToFile(this, mSendImageUri, mediaPath.get());

                Utils.closeKeyboard(this);

                Bundle b = new Bundle();

                // "External" marks the media as coming from another app's share.
                String openType = "External";
                b.putString("huddleId", mHuddleId);
                b.putString("media_path", mediaPath.get());
                b.putString("media_type", mMediaType);
                b.putString("thumb_path", thumbPath.get());
                b.putString("source", openType);

                b.putString("thumb_type", "image/jpeg");

                Log.i(TAG, "Sending bundle: %s", b);

                mShareMediaFragment.setArguments(b);

                stopTutorials();

                FragmentManager fm = getSupportFragmentManager();
                // Added without a back stack entry, so onBackPressed finds it through
                // mShareMediaFragmentOpen; executePendingTransactions attaches it before the flag
                // is set.
                fm.beginTransaction()
                        .setCustomAnimations(R.anim.activity_open_enter, R.anim.activity_open_exit,
                                R.anim.activity_open_enter, R.anim.activity_open_exit)
                        .add(R.id.overlay_fragments, mShareMediaFragment)
                        .commitAllowingStateLoss();
                fm.executePendingTransactions();

                mShareMediaFragmentOpen = true;
            }
        }
    }

    private void closeShareMediaFragment(boolean animate) {
        if (mShareMediaFragmentOpen) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (animate) {
                ft.setCustomAnimations(R.anim.activity_open_enter, R.anim.activity_open_exit,
                                             R.anim.activity_open_enter, R.anim.activity_open_exit);
            }
            ft.remove(mShareMediaFragment).commitAllowingStateLoss();
            mShareMediaFragmentOpen = false;
        }

        // Cleared even when no overlay was open, so onResume does not try to open the share again.
        mSendImageUri = null;
    }


    private void openShareLatestFragment(Article article) {
        if (mHuddle != null) {
            stopTutorials();

            mShareLatestFragment = ShareLatestFragment.newInstance(mHuddle, article);
            // The back stack name is what onBackPressed matches to route back presses here.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.overlay_fragments, mShareLatestFragment)
                    .addToBackStack(ShareLatestFragment.class.getSimpleName())
                    .setTransition(FragmentTransaction.TRANSIT_NONE)
                    .commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    private void closeShareLatestFragment() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0 &&
                mShareLatestFragment != null &&
                mShareLatestFragment.isAdded()) {
            // Once resumed, the fragment closes itself, first closing its own huddle list if open;
            // otherwise it is removed directly with a transaction.
            if (hasResumed()) {
                if (mShareLatestFragment.shareHuddlesOpen()) {
                    mShareLatestFragment.closeShareHuddles();
                } else {
                    mShareLatestFragment.closeFragment();
                }
            } else {
                getSupportFragmentManager().beginTransaction()
                        .remove(mShareLatestFragment)
                        .commit();
            }

            startTutorials();
        }
    }

    private void openStickerFragment() {
        if (mHuddle != null) {
            stopTutorials();

            // A new instance each time; its listener is the chat fragment at tab 0, set after the
            // transaction runs.
            mStickerFragment = new StickerFragment();

            Bundle b = new Bundle();
            b.putParcelable("huddle", mHuddle);
            mStickerFragment.setArguments(b);

            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction()
                    .add(R.id.overlay_fragments, mStickerFragment)
                    .addToBackStack(null)
                    .setTransition(FragmentTransaction.TRANSIT_NONE)
                    .commitAllowingStateLoss();
            fm.executePendingTransactions();

            mStickerFragment.setListener((StickerFragment.Listener)mHuddleAdapter.getItem(0));

            // Teams come from the header page that is currently selected.
            setStickerFragmentTeams();
        }
    }

    private void closeStickerFragment() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0 &&
                mStickerFragment != null &&
                mStickerFragment.isAdded()) {

            // Once resumed, the fragment runs its own back handling; otherwise it is removed with
            // a transaction.
            if (hasResumed()) {
                mStickerFragment.back();

            } else {
                getSupportFragmentManager().beginTransaction().remove(mStickerFragment).commit();
            }

            startTutorials();
        }
    }

    private void setStickerFragmentTeams() {
        // The last header page is the huddle card, so only earlier game pages give teams; with two
        // games and the huddle, pages 0 and 1 set teams and page 2 does not.
        if (!mHeaderEvents.isEmpty() && mStickerFragment != null) {
            int pos = mHeaderPager.getCurrentItem();

            if (pos != mHeaderAdapter.getCount() - 1) {
                //not huddle info tab
                Event object = mHeaderAdapter.getItem(pos);

                if (object instanceof Game) {
                    Game game = (Game)object;
                    mStickerFragment.setTeams(game.getAwayTeam(), game.getHomeTeam());
                }
            }
        }
    }

    private void checkPermissions() {
        boolean sd = mApp.haveWriteStoragePermission();

        // Only WRITE_EXTERNAL_STORAGE is requested, with request code 1, and only when it is not
        // already held.
        if (!sd) {
            List<String> permsList = Lists.newArrayList();
            permsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            String[] permsArray = permsList.toArray(new String[permsList.size()]);

            // Set before the request so the onResume running at the same time skips the share
            // flow.
            mRequestingPermissions = true;

            ActivityCompat.requestPermissions(this, permsArray, 1);
        }
    }

    @Override
    public void onHuddleUpdated(Huddle huddle) {
        // A null huddle is ignored; otherwise the new object replaces the current one and the
        // views are refreshed from it.
        if (huddle != null) {
            mHuddle = huddle;

            if (mHuddle == null) {
                Log.i(TAG, "*** HUDDLE STILL NOT PRESENT!");

                Dialogs.showHuddleDeletedDialog(this, new Action0() {
                    @Override
                    public void call() {
                        finish();
                    }
                });
            } else {
                initHuddle();
            }
        }
    }

    @Override
    public void onHuddleFollows(List<Topic> topics) {
        // Follow lists before the adapter exists are dropped.
        if (mHeaderAdapter != null) {
            mHeaderAdapter.setFollows(topics);
        }
    }

    @Override
    public void onUserHuddlesOperation(HuddleOperation op) {
        // Only a deletion of this huddle, matched by id, is handled.
        if (op.isDelete() && op.getData() != null) {
            if (Objects.equal(op.getData().getId(), mHuddleId)) {
                // While the screen is showing, the user gets a dialog; otherwise the activity
                // quietly finishes.
                if (mApp.isActivityVisible(this) || mApp.getLastActivity().equals(this)) {
                    if (mHuddle != null) {
                        if (mHuddle.isPublicValue()) {
                            Log.d(TAG, "public huddle checking if it exists...");

                            // For a public huddle the dialog appears only if the existence check
                            // fails with an error.
                            mApp.huddles()
                                    .checkHuddleExistsObs(mHuddle.getId())
                                    .subscribeOn(Schedulers.computation())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .doOnError(new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {
                                            Dialogs.showHuddleDeletedDialog(HuddleActivity.this, new Action0() {
                                                @Override
                                                public void call() {
                                                    finish();
                                                }
                                            });
                                        }
                                    })
                                    .subscribe(DefaultObserver.empty());
                        } else {
                            // For a private huddle the deletion is taken as final and the dialog
                            // shows at once.
                            Log.d(TAG, "private huddle removing user...");
                            Dialogs.showHuddleDeletedDialog(this, new Action0() {
                                @Override
                                public void call() {
                                    finish();
                                }
                            });
                        }
                    }
                } else {
                    finish();
                }
            }
        }
    }

    @Override
    public void onMetroNext(List<Game> events) {
        // Metro updates refresh game pages and may add new live games of this huddle.
        mHeaderAdapter.onMetroUpdate(events);
    }

    @Override
    public void onGameEventUpdate(GameEvent gameEvent) {
        mHeaderAdapter.onGameEventUpdate(gameEvent);
    }

    @Override
    public void onClick(GameOnHeader header, GameOnHeader.Position pos) {
        // The back button finishes; any other header button opens huddle options when a huddle is
        // known.
        if (pos == GameOnHeader.Position.BACK) {
            finish();
        } else {
            if (mHuddle != null) {
                Launch.huddleOptionsActivity(this, mHuddle);
            }
        }
    }

    private void updateHuddleHeader() {
        if (mHeaderAdapter != null) {
            mHeaderAdapter.updateGameHeader();
        }
    }

    @Override
    public void onConnectionChange(boolean isConnected) {
        super.onConnectionChange(isConnected);

        // Repeated reports of the same state are ignored.
        if (mConnected != isConnected) {
            mConnected = isConnected;

            if (!isConnected) {
                // Losing the connection closes any sticker overlay.
                closeStickerFragment();
                clearKeyboardCollapse();
            }
        }
    }

    @Override
    public void onPressAvatar(Chat chat, User user) {
        // Reporting is only offered in public huddles; the huddle name is passed as an empty
        // string when it is null.
        if (mHuddle != null && mHuddle.isPublicValue()) {
            Intent intent = new Intent(this, ReportActivity.class);
            intent.putExtra("huddleId", mHuddleId);
            intent.putExtra("huddle_name", StringUtil.stringOrEmpty(mHuddle.getName()));
            intent.putExtra("user", user);

            startActivity(intent);
        }
    }

    @Override
    public void openStickerWheel() {
        openStickerFragment();
    }

    @Override
    public void onArticleShare(Article article) {
        openShareLatestFragment(article);
    }

    @Override
    public boolean openScoresSearch() {
        if (mHuddle != null) {
            if (!mScoresSearchOpen) {
                mScoresSearchOpen = true;

                stopTutorials();

                Bundle args = new Bundle();
                args.putSerializable("level", ScoresFragment.Level.SEARCH);
                args.putString("settitle", getString(R.string.scores));
                args.putString("huddleId", mHuddle.getId());

                mScoresOverlayFragment = new ScoresFragment();
                mScoresOverlayFragment.setArguments(args);

                getSupportFragmentManager().beginTransaction()
                        .add(R.id.overlay_fragments, mScoresOverlayFragment)
                        .addToBackStack(ScoresFragment.class.getSimpleName())
                        .setTransition(FragmentTransaction.TRANSIT_NONE)
                        .commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();

                return true;
            }
        }

        return false;
    }

    @Override
    public void closeScoresSearch() {
        // The open flag is cleared only when the overlay is actually on the back stack.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0 &&
                mScoresOverlayFragment != null &&
                mScoresOverlayFragment.isAdded()) {

            if (hasResumed()) {
                mScoresOverlayFragment.closeFragment();
            } else {
                getSupportFragmentManager().beginTransaction()
                        .remove(mScoresOverlayFragment)
                        .commitAllowingStateLoss();
            }

            mScoresSearchOpen = false;

            startTutorials();
        }
    }

    private int getScreenHeight() {
        return findViewById(android.R.id.content).getHeight();
    }

    public int getFlexibleSpace() {
        // The distance the header can travel; with 610 px of header, 144 px of tabs, a 168 px top
        // bar and a 72 px status bar it is 226 px.
        return mFlexibleSpaceHeight - mTabHeight - mGameOnHeaderHeight - mStatusBarHeight;
    }

    @Override
    public int getHeaderTranslation() {
        // Zero when fully expanded and down to minus the flexible space when fully collapsed.
        return mHeader == null ? 0 : (int)mHeader.getTranslationY();
    }

    @Override
    public void onScrollChanged(int scrollY, Scrollable s, boolean shouldAnimate) {
        HuddleFragment fragment = (HuddleFragment)mHuddleAdapter.getItem(mHuddlePager.getCurrentItem());
        if (fragment != null) {
            View view = fragment.getView();
            if (view != null) {
                // Only react to scrolls of the current tab's list
                Scrollable s1 = (Scrollable) view.findViewById(R.id.recyclerview);
                if (s1 != null && s1 == s) {
                    // Clamped so a long list does not push the header past collapse; with 226 px
                    // of flexible space, a scroll of 900 becomes 226.
                    int adjustedScrollY = Math.min(scrollY, getFlexibleSpace());

                    translateTab(adjustedScrollY, shouldAnimate);
                    propagateScroll(adjustedScrollY);
                }
            }
        }
    }

    private void translateTab(int scrollY, boolean animated) {
        // Does nothing while the keyboard is open, so the header stays collapsed.
        if (!mKeyboardShowing) {
            float flexibleRange = getFlexibleSpace();

            // Translate tab toolbar
            float headerTranslationY = ScrollUtils.getFloat(-scrollY, -flexibleRange, 0);
            // With a 200 px range and scrollY 60, translation is -60 and alpha is 1 - 60/100 =
            // 0.4; at scrollY 150 alpha clamps to 0.
            float alphaVal = 1 + headerTranslationY / (flexibleRange * HEADER_HIDE_THRESHOLD);
            float alpha = ScrollUtils.getFloat(alphaVal, 0, 1);

            // With the same range, scrollY 60 gives -0.4, clamped to 0, while scrollY 150 gives
            // 0.5, so the title fades in only after halfway.
            float titleAlphaVal = -1 + headerTranslationY / (-flexibleRange * HEADER_HIDE_THRESHOLD);
            float titleAlpha = ScrollUtils.getFloat(titleAlphaVal, 0, 1);

            // Animated moves take 400 ms for the header layers and 500 ms for the fades.
            if (animated) {
                mHeader.animate().translationY(headerTranslationY).setDuration(400);
                mHeaderImage.animate().translationY(headerTranslationY).setDuration(400);
                mHeaderOverlay.animate().translationY(headerTranslationY).setDuration(400);
                mHeaderPager.animate().alpha(alpha).setDuration(500);
                mDotsView.animate().alpha(alpha).setDuration(500);
            } else {
                mHeader.setTranslationY(headerTranslationY);
                mHeaderImage.setTranslationY(headerTranslationY);
                mHeaderOverlay.setTranslationY(headerTranslationY);
                mHeaderPager.setAlpha(alpha);
                mDotsView.setAlpha(alpha);
            }

            mGameOnHeader.setTitleAlpha(titleAlpha);

            // The title is shown only past the halfway point and only when a huddle is known to
            // supply it.
            if (headerTranslationY < HEADER_HIDE_THRESHOLD * -flexibleRange && mHuddle != null) {
                mGameOnHeader.showTitle(true);
            } else {
                mGameOnHeader.showTitle(false);
            }
        }
    }

    private void propagateScroll(int scrollY) {
        // Stored in the adapter, then copied to every other tab so that switching tabs keeps the
        // list in line with the header.
        mHuddleAdapter.setScrollY(scrollY);
        // Sync the scroll position of the other tabs
        for (int i = 0; i < mHuddleAdapter.getCount(); i++) {
            if (i != mHuddlePager.getCurrentItem()) {
                HuddleFragment f = (HuddleFragment) mHuddleAdapter.getItem(i);
                if (f != null) {
                    // initScrollY is set even on fragments without a view, while an actual scroll
                    // is applied only when a view exists.
                    f.initScrollY(scrollY);
                    // Also scroll the fragment if its view exists
                    View view = f.getView();
                    if (view != null) {
                        f.setScrollY(scrollY, mFlexibleSpaceHeight);
                    }
                }
            }
        }
    }

    public Observable<List<Event>> huddleEventsObs() {
        // Subscribers get the current list first; once the subject has emitted, they also get that
        // same list again from the subject's replay.
        return mScoresObservable.asObservable().startWith(mHuddleEvents);
    }

    public Observable<HuddleOperation> huddleUpdateObs() {
        // Before any operation arrives, the first item delivered is null.
        return mHuddleUpdateObservable.asObservable().startWith(mHuddleUpdateOperation);
    }

    @Override
    public void showSendingIndicator(boolean show) {
        // Two sends starting give 2 and the bar shows; one finishing gives 1 and it stays; the
        // second finishing gives 0 and it hides.
        mSpinnerRefcount += show ? 1 : -1;
        Log.i(TAG, "mSpinnerRefcount: %d", mSpinnerRefcount);
        if (mSpinnerRefcount > 0) {
            mSendingIndicator.show();
        } else {
            mSendingIndicator.hide();
        }
    }

    /**
     * Header pages, one per live game followed by the huddle card, with each event's view kept in
     * mItems while the pager holds it.
     */
    private class HeaderAdapter extends PagerAdapter {
        private final String TAG = HeaderAdapter.class.getSimpleName();

        /**
         * Keyed by event, so page views are found again by the event they show.
         */
        private final Map<Event, HeaderItem> mItems = Maps.newHashMap();

        private List<Event> mHeaderObjects = Lists.newArrayList();

        /**
         * Game shown as next on the huddle card; null when there is none.
         */
        private Game mNextUpcoming;

        private List<Topic> mFollows = Lists.newArrayList();

        HeaderAdapter() {
        }

        public void replaceData(List<Event> list) {
            // The list is copied, so later changes to it do not reach the pager until replaceData
            // runs again.
            Dump.events(list, "Header");

            mHeaderObjects.clear();
            mHeaderObjects.addAll(list);
            // The huddle card is always the last page when a huddle is known.
            if (mHuddle != null) {
                mHeaderObjects.add(mHuddle);
            }

            notifyDataSetChanged();
            // Dots are set to show even with one page, and their count follows the page count
            // including the huddle card.
            mDotsView.setShowOnOneDot();
            mDotsView.setCount(mHeaderObjects.size());
        }

        void onMetroUpdate(List<Game> events) {
            // More than one page means at least one game page beside the huddle card.
            if(mHeaderObjects.size() > 1) {
                invalidateViews();

                //reload the schedule when any game has completed
                final List<Game> completed = FilterUtil.completedGames(events);
                // A completed game reloads the whole schedule so it moves out of the live list.
                if (completed.size() > 0) {
                    subscribeHuddleSchedule();
                }
            }

            //add live games of this huddle's schedule that are not in the header yet
            List<Game> live = FilterUtil.liveGames(events);
            if (live.size() > 0) {
                // Keeps only live games from this huddle's schedule that are not in the header
                // yet; with live A and B, schedule A, B, C and header A, only B is added.
                live.retainAll(mHuddleEvents);
                live.removeAll(mHeaderEvents);

                if (live.size() > 0) {
                    mHeaderEvents.addAll(live);
                    replaceData(mHeaderEvents);
                    subscribeLiveGame(live);
                }
            }
        }

        void onGameEventUpdate(GameEvent gameEvent) {
            if(gameEvent != null) {
                if (mHeaderObjects.size() > 1) {
                    for (Event event : mHeaderObjects) {
                        // The game id comes from the embedded game when present, otherwise from
                        // the event's own game id field.
                        String id = gameEvent.getGame() != null ? gameEvent.getGame().getId() : gameEvent.getGameId();
                        if (event.getId().equals(id)) {
                            // The play is stored on the game, so instantiateItem can apply it
                            // again if the page view is rebuilt.
                            if (event instanceof Game) {
                                ((Game) event).setLastPlay(gameEvent);
                            }

                            GameHeaderItem item = (GameHeaderItem) mItems.get(event);
                            if (item != null) {
                                item.setGameEvent(gameEvent);
                            }
                        }
                    }
                }
            }
        }

        void updateGameHeader() {
            // Only redraws game pages that already have a view, leaving the huddle card as it is.
            if(mHeaderObjects.size() > 1) {
                for (Event event : mHeaderObjects) {
                    if (event instanceof Game) {
                        if (mItems.get(event) instanceof GameHeaderItem) {
                            GameHeaderItem item = (GameHeaderItem) mItems.get(event);
                            if (item != null) {
                                item.invalidate();
                            }
                        }
                    }
                }
            }
        }

        public void setNextGame(Game nextUpcoming) {
            if(mNextUpcoming == null || nextUpcoming != mNextUpcoming) {
                mNextUpcoming = nextUpcoming;
                invalidateViews();
            }
        }

        public void setFollows(List<Topic> follows) {
            // Requires a non-null list; an empty current list always accepts the new one.
            Preconditions.checkNotNull(follows, "topics == null");

            if (mFollows.isEmpty() || !mFollows.equals(follows)) {
                mFollows = follows;
                invalidateViews();
            }
        }

        public Event getItem(int position) {
            // Returns null for positions past the last page.
            return position < mHeaderObjects.size() ? mHeaderObjects.get(position) : null;
        }

        public void invalidateViews() {
            for (View v : mItems.values()) {
                // Only the huddle card re-binds its data; game pages just redraw.
                if (v instanceof HuddleHeaderItem) {
                    ((HuddleHeaderItem) v).bind(mHuddle, mNextUpcoming, mFollows);
                }
                v.invalidate();
            }
        }

        @Override
        public int getItemPosition(Object obj) {
            HeaderItem item = (HeaderItem)obj;

            int index = mHeaderObjects.indexOf(item.mEvent);
            if (index < 0)
                index = PagerAdapter.POSITION_NONE;
            else if (index == item.getPosition())
                index = PagerAdapter.POSITION_UNCHANGED;

            Log.i(TAG, "return %d for item pos:%d %s", index, item.getPosition(), item.mEvent);
            if (index >= 0) {
                item.setPosition(index);
            }
            return index;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Event obj = mHeaderObjects.get(position);
            Log.i(TAG, "pos: %d for obj %s", position, obj);

            HeaderItem item = mItems.get(obj);
            if (item == null) {
                if (obj instanceof Game) {
                    GameHeaderItem gameItem = (GameHeaderItem)mInflater.inflate(R.layout.game_header_item, container, false);

                    Game game = (Game)obj;
                    gameItem.bind(game, mHuddle, true);

                    // Reapplies the last known play so a rebuilt page shows it right away.
                    if (game.getLastPlay() != null) {
                        gameItem.setGameEvent(game.getLastPlay());
                    }

                    item = gameItem;
                } else if (obj instanceof Huddle) {
                    HuddleHeaderItem huddleItem = (HuddleHeaderItem)mInflater.inflate(R.layout.huddle_header_item, container, false);
                    huddleItem.bind((Huddle)obj, mNextUpcoming, mFollows);
                    item = huddleItem;
                } else {
                    Log.e(TAG, "instantiating unknown event: " + obj);
                    item = new GameHeaderItem(HuddleActivity.this);
                }

                mItems.put(obj, item);

                item.setPosition(position);
                item.mEvent = obj;
            }

            container.addView(item);

            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object obj) {
            HeaderItem item = (HeaderItem)obj;

            Log.i(TAG, "pos: %d obj: %s", position, item.mEvent);

            container.removeView(item);

            mItems.remove(item.mEvent);
        }

        @Override
        public int getCount() {
            return mHeaderObjects.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }

    /**
     * Serves the four tab fragments built in its constructor.
     */
    private class HuddleAdapter extends FragmentPagerAdapter {
        private final String TITLES[] = new String[TAB_COUNT];

        private ImmutableList<ModelFragment> mFragments;

        /**
         * Latest scroll value from propagateScroll; the constructor passes its value at build
         * time, which is 0.
         */
        private int mScrollY;

        /**
         * Builds one fragment instance per tab up front, or takes the one restored after a
         * recreate, and getItem always returns these same instances. mHuddleId and mHuddle must
         * already be set when this runs. mScrollY is still 0 here.
         */
        public HuddleAdapter(FragmentManager fm) {
            super(fm);

            populateTitles();

            ImmutableList.Builder<ModelFragment> b = ImmutableList.builder();
            for (int i = 0; i < TAB_COUNT; ++i) {
                ModelFragment r = null;
                switch(i) {
                    case TAB_CHAT:
                        r = ChatFragment.newInstance(mHuddleId, mHuddle, mScrollY);
                        break;
                    case TAB_LATEST:
                        r = LatestFragment.newInstance(mHuddleId, mScrollY);
                        // Kept so initHuddle can hand the huddle to the latest tab.
                        mLatestFragment = (LatestFragment)r;
                        break;
                    case TAB_SCORES:
                        r = ScoresFragment.newInstance(mHuddleId, mScrollY);
                        break;
                    case TAB_ABOUT:
                        r = AboutFragment.newInstance(mHuddleId, mScrollY);
                        break;
                }
                // After a recreate, the pager shows the fragment that the manager restored under
                // the pager's tag for this tab, so that one is kept in place of the new one.
                Fragment restored = fm.findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i);
                if (restored != null) {
                    r = (ModelFragment) restored;
                    if (i == TAB_LATEST) {
                        mLatestFragment = (LatestFragment) r;
                    }
                }
                b.add(r);
            }

            mFragments = b.build();
        }

        @Override
        public Fragment getItem(int position) {
          return mFragments.get(position);
        }

        @Override
        public int getCount() {
          return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
          return TITLES[position];
        }

        public void setScrollY(int scrollY) {
          mScrollY = scrollY;
        }

        private void populateTitles() {
            TITLES[TAB_CHAT] = getString(R.string.chat);
            TITLES[TAB_LATEST] = getString(R.string.latest);
            TITLES[TAB_SCORES] = getString(R.string.scores);
            TITLES[TAB_ABOUT] = getString(R.string.about);
        }
    }

    /**
     * The sending indicator is visible only on the chat tab.
     */
    private final ViewPager.OnPageChangeListener mTabChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            mSendingIndicator.setVisibility(position == TAB_CHAT ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Header page changes update the sticker overlay's teams and move the dot selection to match.
     */
    private final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            setStickerFragmentTeams();
            mDotsView.setSelection(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
}
