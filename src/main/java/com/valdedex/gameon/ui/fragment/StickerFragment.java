/*
 * A full-screen sticker picker shown over a huddle. A wheel of sticker packs drives two sticker
 * wheels that take turns being active. Tapping a sticker sends it to the huddle, and long-pressing
 * starts a drag onto user or team targets laid out in a grid. onCreateView builds the pack list
 * from the shop plus a local "Recent" pack, restores the last pack from preferences, and waits for
 * the pack wheel's layout before it builds targets and plays the entry animations. Picking a pack
 * slides the active sticker wheel down and slides the other one up with the new pack's stickers.
 * Recent sticker ids, the last pack id and each pack's last-selected sticker are stored in shared
 * preferences as JSON. back() saves the choices, plays the exit animations and pops the back stack
 * after EXIT_DURATION.
 */
package com.valdedex.gameon.ui.fragment;

import android.animation.TimeInterpolator;
import android.content.ClipData;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.Sticker;
import com.valdedex.gameon.model.StickerPack;
import com.valdedex.gameon.model.Team;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.ui.adapter.PackAdapter;
import com.valdedex.gameon.ui.adapter.StickerAdapter;
import com.valdedex.gameon.ui.easing.CubicEaseInInterpolator;
import com.valdedex.gameon.ui.easing.CubicEaseOutInterpolator;
import com.valdedex.gameon.ui.supertooltips.ToolTipRelativeLayout;
import com.valdedex.gameon.ui.widget.PackItem;
import com.valdedex.gameon.ui.widget.StickerItem;
import com.valdedex.gameon.ui.widget.TextView;
import com.valdedex.gameon.ui.widget.WheelView;
import com.valdedex.gameon.util.CropSquareTransform;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.EmptySubscription;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.RXUtil;
import com.valdedex.gameon.util.RoundAvatarTransform;
import com.valdedex.gameon.util.Utils;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.reflect.TypeToken;
import com.koushikdutta.ion.Ion;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import rx.Subscription;
import rx.functions.Action0;

/**
 * Extends ModelFragment to receive huddle, member and admin callbacks. It is also the drag
 * listener that getTargetView installs on every target view.
 */
public class StickerFragment extends ModelFragment implements View.OnDragListener {

    /**
     * onExitStickers fires when the exit animation starts. onSentSticker fires after each send by
     * tap or by drop, with isRecent true only when the current pack is mRecentPack.
     */
    public interface Listener {
        void onExitStickers();
        void onSentSticker(boolean isRecent, String stickerId, String packName);
    }

    private static final String TAG = StickerFragment.class.getSimpleName();

    private static final boolean ENABLE_SEND_USERS = false;
    private static final boolean ENABLE_DRAG_AND_DROP = true;


    /**
     * Layout percentages used by initTargetView: top padding is a percent of the avatar width, and
     * row padding is a percent of the target area width on each side.
     */
    private static final int PADDING_TOP_PCT = 10;
    private static final int ROW_PADDINGH_PCT = 5;

    /**
     * Rows hold at most five avatars. Row gutter is 20% and item height is 150% of the avatar
     * width, so a 60px avatar gets a 90px item and a 12px gutter.
     */
    private static final int MAX_ITEMS_PER_ROW = 5;
    private static final int ITEM_GUTTERV_PCT = 20;
    private static final int ITEM_HEIGHT_OF_WIDTH_PCT = 150;


    /**
     * Vertical offsets in dp, converted to px in onCreateView and added to each wheel's upward
     * slide; a positive value leaves the wheel lower.
     */
    private static final int PACKWHEEL_VERT_OFFSET_DP = 0;
    private static final int STICKERWHEEL_VERT_OFFSET_DP = 20;

    /**
     * Animation durations in milliseconds.
     */
    private static final int ENTER_DURATION = 500;
    private static final int EXIT_DURATION = 400;
    private static final int STICKERWHEEL_CHANGE_DURATION = 300;

    /**
     * Background alpha at rest and while a sticker is being dragged.
     */
    private static final float BACK_START_ALPHA = 0.85f;
    private static final float BACK_DRAG_ALPHA = 0.95f;

    /**
     * Applied by animateDragStart and undone by the DRAG_END values in animateDragEnded. The Y
     * shifts are relative (translationYBy) and are reversed by negating the same constant, so each
     * start/end pair must keep the same magnitude or the wheels drift.
     */
    private static final float DRAG_START_SICKERS_ALPHA = 0.1f;
    private static final float DRAG_START_PACK_ALPHA = 0.1f;
    private static final float DRAG_START_CANCEL_ALPHA = 0f;
    private static final float DRAG_START_TARGETS_ALPHA = 1.0f;
    private static final int DRAG_START_DURATION = 200;
    private static final int DRAG_STICKERS_TRANS_Y = 150;
    private static final int DRAG_PACKS_TRANS_Y = 400;

    private static final float DRAG_END_STICKERS_ALPHA = 1.0f;
    private static final float DRAG_END_PACK_ALPHA = 1.0f;
    private static final float DRAG_END_CANCEL_ALPHA = 1.0f;
    private static final float DRAG_END_TARGETS_ALPHA = 0f;
    private static final int DRAG_END_DURATION = 200;

    /**
     * The pack title stays visible for TITLE_DURATION ms before titleFader fades it.
     */
    private static final int TITLE_DURATION = 1400;
    private static final int TITLE_FADEOUT_DURATION = 300;
    private static final int TITLE_FADEIN_DURATION = 150;

    /**
     * Scale applied to a target while the drag shadow hovers over it.
     */
    private static final float DROP_SCALE_FACTOR = 1.75F;

    /**
     * Gson types for the recent-id list and the pack-to-sticker map kept in preferences.
     */
    private final Type STRINGLIST_TYPE = new TypeToken<List<String>>(){}.getType();
    private final Type PACKSTICKER_TYPE = new TypeToken<HashMap<String,String>>(){}.getType();

    private LayoutInflater mInflater;

    private FrameLayout mContent;

    private View mBack;
    private RelativeLayout mTargetView;
    private TextView mTooManyGuests;
    private WheelView mStickerWheel1;
    private WheelView mStickerWheel2;
    private WheelView mStickerWheel;
    private StickerAdapter mStickerAdapter;
    private StickerAdapter mStickerAdapter1;
    private StickerAdapter mStickerAdapter2;
    private WheelView mPacksWheel;
    private TextView mPackTitle;
    private ToolTipRelativeLayout mTipView;

    private Handler mHandler;
    private List<User> mTargetUsers;
    private List<Team> mTeams = Collections.emptyList();
    private StickerPack mCurrentPack;

    /**
     * Pack id last handled by the pack wheel's selection listener. It starts null, so the first
     * selection of any pack runs onPackSelected.
     */
    private String mLastPackIdSelected;
    private View mCancelButton;
    private Huddle mHuddle;
    private View mShopView;

    private PackAdapter mPackAdapter;
    /**
     * Wheel offsets in px, and the title's laid-out Y, captured once layout has run.
     */
    private float mPackWheelOffsetPx;
    private float mStickerWheelOffsetPx;
    private int mPackTitleY;

    private List<StickerPack> mPackList;
    /**
     * Maps a pack id to the id of the sticker last centered in that pack's wheel.
     * mStickerItemListener fills it, onPackSelected reads it, and back() saves it.
     */
    private HashMap<String, String> mPackStickers;

    private Listener mListener;

    /**
     * One-shot guard so that a second tap during the exit animation does not send a second
     * message. back() also sets it. Nothing resets it, because the fragment leaves after back().
     */
    private boolean mStickerSelected;

    /**
     * Recent sticker ids with the newest first, capped at 20 by addRecentSticker; loaded in
     * onCreate.
     */
    private List<String> mRecentStickers = Collections.emptyList();

    private final TimeInterpolator mInterpolator = new AccelerateDecelerateInterpolator();
    /**
     * Wheels move up with an ease-in curve and down with an ease-out curve.
     */
    private final TimeInterpolator mWheelUpInterpolator = new CubicEaseInInterpolator();
    private final TimeInterpolator mWheelDownInterpolator = new CubicEaseOutInterpolator();

    /**
     * Starts as an empty subscription so dismissTutorial can unsubscribe before any tutorial has
     * run.
     */
    private Subscription mTutorialSub = EmptySubscription.emptySubscription();

    // this is to use when searching for the id - not added or sent
    private final Sticker mSearchSticker = new Sticker();
    /**
     * Local pack listing recent stickers. initPacks refills it and appends it to mPackList; its id
     * "recent" is what getLastPackSelected maps back to it.
     */
    private final StickerPack mRecentPack = new StickerPack();

    /**
     * Created mutable because updateTargetView clears it in place.
     */
    public StickerFragment() {
        mTargetUsers = Lists.newArrayList();
    }

    /**
     * Recent ids and per-pack choices load here, before onCreateView, because initPacks needs
     * mRecentStickers and onPackSelected needs mPackStickers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInflater = LayoutInflater.from(getContext());
        mHandler = new Handler();
        mRecentStickers = getRecentStickers();
        loadPackStickerChoices();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContent = (FrameLayout) inflater.inflate(R.layout.fragment_sticker, container, false);

        mBack = mContent.findViewById(R.id.background);
        // The background starts transparent; animateBackIn fades it to BACK_START_ALPHA.
        mBack.setAlpha(0F);

        mTooManyGuests = (TextView) mContent.findViewById(R.id.too_many_guests);
        mTargetView = (RelativeLayout) mContent.findViewById(R.id.targets);
        mStickerWheel1 = (WheelView) mContent.findViewById(R.id.stickerwheel1);
        mStickerWheel2 = (WheelView) mContent.findViewById(R.id.stickerwheel2);
        mPacksWheel = (WheelView) mContent.findViewById(R.id.packwheel);
        mCancelButton = mContent.findViewById(R.id.cancel);
        mShopView = mContent.findViewById(R.id.shoplayout);
        mPackTitle = (TextView) mContent.findViewById(R.id.packtitle);
        mTipView = (ToolTipRelativeLayout) mContent.findViewById(R.id.tipview);

        mTooManyGuests.setVisibility(View.GONE);
        mPackWheelOffsetPx = PACKWHEEL_VERT_OFFSET_DP * mApp.getDP();
        mStickerWheelOffsetPx = STICKERWHEEL_VERT_OFFSET_DP * mApp.getDP();
        mPackTitle.setAlpha(0F);

        // Stores the title's laid-out Y so animateTitleUp can slide it from the bottom of the
        // content back to this spot.
        Utils.observeViewTree(mPackTitle, v -> {
            mPackTitleY = (int) mPackTitle.getY();
        });

        // Tapping the background or cancel exits through back(); the shop area opens the shop
        // activity.
        RXUtil.onClick(mBack,   v -> back());
        RXUtil.onClick(mCancelButton, v -> back());
        RXUtil.onClick(mShopView, v -> Launch.shopActivity(getContext(), "Sticker Shop"));

        //================= SET PACKS =====================
        initPacks();

        //now get the pack im going to show first
        Optional<String> startPackId = getLastPackSelected();
        // Start pack resolution: a saved "recent" maps to mRecentPack and any other saved id is
        // looked up in the shop. If nothing is saved or the lookup is absent, the first list entry
        // is used. The list is never empty because initPacks always appends mRecentPack.
        Optional<StickerPack> startPack = Optional.absent();
        if ( startPackId.isPresent() ) {
            if ( startPackId.get().equals("recent") ) {
                startPack = Optional.of(mRecentPack);
            } else {
                startPack = mApp.shop().getPack(startPackId.get());
            }
        }
        if ( !startPack.isPresent() ) {
            startPack = Optional.of(mPackList.get(0));
        }

        mCurrentPack = startPack.get();
        mPackTitle.setText(mCurrentPack.getName());

        mPacksWheel.setAlpha(0F);
        // indexOf depends on StickerPack.equals to find the current pack in the list.
        mPacksWheel.setSelection(mPackList.indexOf(mCurrentPack));
        mPacksWheel.setInfiniteScroll(true);
        mPackAdapter = new PackAdapter(getContext(), mPackList);
        mPacksWheel.setAdapter(mPackAdapter);
        mPacksWheel.setVibration(mApp.isWheelVibrationEnabled());
        mPacksWheel.setItemScale(1.0F);
        mPacksWheel.setScrollSnap(true);

        mPacksWheel.setUnselectedSize(0.55F);
        mPacksWheel.setUnselectedAlpha(0.7F);
        mPacksWheel.setMaxVisibleItems(7);

        mPacksWheel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Ignores selection callbacks that arrive after the fragment is detached.
                if ( !isAdded() ) {
                    return;
                }

                //if selected is current, no need to do redo stickers
                String packid = mPackList.get(position).getId();

                // Rebuilds the stickers only when the selected pack id changes, so re-selecting
                // the same pack (for example from onResume's setSelection) does nothing.
                if ( !Objects.equal(mLastPackIdSelected,packid) ) {
                    mLastPackIdSelected = packid;
                    onPackSelected(((PackItem) view).getPack());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        //==================== SET STICKERS =======================
        mStickerAdapter1 = new StickerAdapter(mApp, startPack.get().getStickers());
        mStickerAdapter2 = new StickerAdapter(mApp, startPack.get().getStickers());
        initStickerWheel(mStickerWheel1,mStickerAdapter1);
        initStickerWheel(mStickerWheel2,mStickerAdapter2);
        mStickerWheel = mStickerWheel1;
        mStickerAdapter = mStickerAdapter1;


        // Target layout and entry animations need measured view sizes, so they wait for the pack
        // wheel's layout pass.
        Utils.observeViewTree(mPacksWheel, v -> {
            initTargetView();
            enterFragmentAnimations();
        });

        return mContent;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //bind to huddle and get load admins/members of huddle
        Bundle args = getArguments();
        // The "huddle" parcelable is required when arguments exist; checkNotNull throws with
        // "huddle == null" if it is missing. Without arguments, no huddle is bound.
        if ( args != null ) {
            mHuddle = args.getParcelable("huddle");
            Preconditions.checkNotNull(mHuddle, "huddle == null");
            subscribeHuddle(mHuddle.getId());
            subscribeHuddleAdmins(mHuddle.getId());
            subscribeHuddleMembers(mHuddle.getId());

            updateTargetView();
        }
    }

    /**
     * Member and admin changes both rebuild the target grid.
     */
    @Override
    public void onHuddleMembers(List<User> members) {
        updateTargetView();
    }

    @Override
    public void onHuddleAdmins(List<User> admins) {
        updateTargetView();
    }

    @Override
    public void onResume() {
        super.onResume();

        //listen to changes in shop
        mApp.shop().packUpdatesObs()
                .compose(bindToLifecycle())
                .doOnNext(pack -> {
                    initPacks();
                    mPackAdapter.replaceData(mPackList);

                    int i = mPackList.indexOf(mCurrentPack);
                    boolean reset = i < 0;
                    i = reset ? 0 : i;

                    mPacksWheel.setSelection(i);
                    if (reset) {
                        onPackSelected(mPackList.get(i));
                    }
                })
                .subscribe(DefaultObserver.empty());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any tutorial subscription as the fragment is destroyed.
        dismissTutorial();
    }

    /**
     * Takes the shop's enabled packs and appends mRecentPack last, refreshing its stickers from
     * the current recent ids. It runs in onCreateView and on each shop update.
     */
    private void initPacks() {
        mPackList = mApp.shop().getEnabledPacks();

        mRecentPack.setName("Recent");
        mRecentPack.setId("recent");
        mRecentPack.setBaseURL("android.resource://"+getContext().getPackageName());
        mRecentPack.setWheelIcon("2130837830");
        mRecentPack.setStickerList(mApp.shop().getStickersForIds(mRecentStickers));
        mPackList.add(mRecentPack);
    }

    public void setListener(Listener l) {
        mListener = l;
    }

    /**
     * Sets mStickerSelected first so later sticker taps, and the restore in ACTION_DRAG_ENDED, are
     * suppressed during the exit. The fragment pops itself only if it is still attached when the
     * exit callback runs.
     */
    public void back() {
        mStickerSelected = true;
        dismissTutorial();
        savePackStickerChoice();
        exitFragmentAnimations(() -> {
            if (getActivity() != null && isAdded()) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                if (fm != null) {
                    fm.popBackStackImmediate();
                }
            }
        });
    }

    /**
     * Shared setup for both sticker wheels: infinite snapping scroll, five visible items, tap to
     * send and long-press to drag.
     */
    private void initStickerWheel(WheelView wheel, StickerAdapter adapter){

        wheel.setInfiniteScroll(true);
        wheel.setItemScale(1.2F);
        wheel.setVibration(mApp.isWheelVibrationEnabled());
        wheel.setScrollSnap(true);
        wheel.setMaxVisibleItems(5);

        wheel.setAdapter(adapter);
        wheel.setOnItemClickListener((parent, view, position, id) -> {
            dismissTutorial();
            // The guard allows one send per visit. The sticker from the item view is stamped with
            // its id and the current pack id, so the adapter's own Sticker instance is changed.
            // The message carries only the sticker and goes to the huddle.
            if ( !mStickerSelected ) {
                mStickerSelected = true;
                StickerItem item = (StickerItem) view;
                String stickerId = item.getSticker().getId();
                Sticker sticker = item.getSticker();
                sticker.setId(stickerId);
                sticker.setStickerPackId(mCurrentPack.getId());

                mApp.messaging().sendMessage(mHuddle, Optional.absent(), Optional.absent(), Optional.absent(),  Optional.of(sticker), Optional.absent(), Optional.absent());

                // Records the id as recent, notifies the listener, then leaves through back().
                addRecentSticker(stickerId);

                if (mListener != null) {
                    boolean isRecent = mCurrentPack.equals(mRecentPack);
                    mListener.onSentSticker(isRecent, stickerId, mCurrentPack.getName());
                }

                back();
            }
        });
        wheel.setOnItemLongClickListener((parent, view, position, id) -> {
            dismissTutorial();
            // A drag starts only if there is at least one user or team target. The ClipData text
            // carries the sticker id that ACTION_DROP reads back, and the item view is the local
            // state. Returning true consumes the long press even when no drag starts.
            if ( canLongClick() ) {
                ClipData data = ClipData.newPlainText("sticker", ((StickerItem) view).getSticker().getId());
                View.DragShadowBuilder dragShadowBuilder = new MyDragShadowBuilder(view);
                view.startDrag(data, dragShadowBuilder, view, 0);
                animateDragStart();
            }
            return true;
        });
    }

    /**
     * True when there is at least one guest user or team; each team entry counts, including null
     * ones.
     */
    private boolean canLongClick() {
        return mTargetUsers.size() + mTeams.size() > 0;
    }

    /**
     * Slides the active wheel down, then switches mStickerWheel and mStickerAdapter to the other
     * pair, fills it with the new pack, picks the start sticker and slides it up with no delay.
     */
    private void onPackSelected(StickerPack pack) {
        //animate down pack sticker list
        animateStickersDown();
        mCurrentPack = pack;
        String packid = mCurrentPack.getId();
        // Both toggles must flip together so each wheel stays paired with its own adapter.
        mStickerAdapter = (mStickerAdapter == mStickerAdapter1) ? mStickerAdapter2 : mStickerAdapter1 ;
        mStickerWheel = (mStickerWheel == mStickerWheel1) ? mStickerWheel2 : mStickerWheel1 ;
        mStickerWheel.setLongClickable(true);

        //save to preferences..
        saveLastPackSelected(packid);
        mPackTitle.setText(pack.getName());
        animateTitleFadeInOut();

        String startStrickerId = null;
        if ( mPackStickers.containsKey(packid) ) {
            startStrickerId = mPackStickers.get(packid);
        }

        // The adapter is filled before setSelection, so the start index refers to the new pack's
        // stickers.
        mStickerAdapter.replaceData(pack.getStickers());

        int startStickerIndex = 0;
        // The Recent wheel does not wrap, and its start index is the saved id's position in
        // mRecentStickers. Other packs use a binary search by id, which assumes pack.getStickers()
        // is sorted by id. Example: ids a, c, f with saved c give 1; a saved d gives -3, which is
        // reset to 0.
        if ( pack.equals(mRecentPack) ) {
            mStickerWheel.setInfiniteScroll(false);
            startStickerIndex = mRecentStickers.indexOf(startStrickerId);
        } else {
            mStickerWheel.setInfiniteScroll(true);
            if ( startStrickerId != null ) {
                mSearchSticker.setId(startStrickerId);
                startStickerIndex = Collections.binarySearch(pack.getStickers(), mSearchSticker, (lhs, rhs) -> lhs.getId().compareTo(rhs.getId()));
            }
        }
        if ( startStickerIndex < 0 ) {
            startStickerIndex = 0;
        }
        mStickerWheel.setSelection(startStickerIndex);
        animateStickersUp(0);
        // Installed after the selection is set; from then on the listener records the centered
        // sticker for this pack.
        mStickerWheel.setOnItemSelectedListener(mStickerItemListener);
    }

    /**
     * Empties the guest list, then rebuilds the target grid from it and mTeams.
     */
    private void updateTargetView() {
        mTargetUsers.clear();

        if ( !ENABLE_SEND_USERS ) {
            if ( !mHuddle.isPublicValue() ) {
            }
        }

        initTargetView();
    }

    @Override
    public void onHuddleUpdated(Huddle huddle) {
        updateTargetView();
    }

    /**
     * Stores a new list of the teams. The grid is rebuilt now only while attached; otherwise
     * onCreateView's layout callback builds it. Null teams are skipped when placed but still widen
     * the row.
     */
    public void setTeams(Team ... teams) {
        mTeams = Lists.newArrayList(teams);
        if ( isAdded() ) {
            initTargetView();
        }
    }

    /**
     * Waits again for the pack wheel's layout. The stickers and title start
     * STICKERWHEEL_CHANGE_DURATION (300ms) after the pack wheel, and the background fades in
     * alongside.
     */
    private void enterFragmentAnimations() {
        Utils.observeViewTree(mPacksWheel, v -> {
            animatePacksUp();
            animateStickersUp(STICKERWHEEL_CHANGE_DURATION);
            animateTitleUp(STICKERWHEEL_CHANGE_DURATION);
            animateBackIn();
        });
    }

    /**
     * The listener hears about the exit before any animation starts. The callback is posted at
     * EXIT_DURATION (400ms), after the 200ms title and 300ms sticker animations have finished.
     */
    private void exitFragmentAnimations(Action0 callback) {

        if ( mListener != null ) {
            mListener.onExitStickers();
        }

        animatePacksDown();
        animateStickersDown();
        animateTitleDown();
        animateBackOut();
        mCancelButton.animate().alpha(0F).setInterpolator(mInterpolator).setDuration(EXIT_DURATION);
        mHandler.postDelayed(() -> callback.call(), EXIT_DURATION);
    }

    /**
     * Cancels any pending fade, puts the title at the content bottom, then slides it up by bottom
     * minus mPackTitleY so it ends at its laid-out Y. For example, bottom 1800 and Y 1200 give a
     * move of -600. startTutorial runs when the slide ends, and a fade-out is scheduled
     * TITLE_DURATION later.
     */
    private void animateTitleUp(int delay) {
        mHandler.removeCallbacks(titleFader);
        mPackTitle.setY(mContent.getBottom());
        mPackTitle.setAlpha(0F);
        mPackTitle.animate()
                .setDuration(200)
                .setStartDelay(delay)
                .setInterpolator(mInterpolator)
                .alpha(1F)
                .translationYBy(-(mContent.getBottom() - mPackTitleY))
                .withEndAction(() -> startTutorial());
        mHandler.postDelayed(titleFader, TITLE_DURATION);
    }

    final void startTutorial() {
    }

    /**
     * Unsubscribes the tutorial; calling it again or before any tutorial is harmless because the
     * field starts as an empty subscription.
     */
    private void dismissTutorial() {
        mTutorialSub.unsubscribe();
    }

    /**
     * Unlike animateTitleUp, this uses an absolute translationY toward the content bottom while
     * fading out.
     */
    private void animateTitleDown() {
        mHandler.removeCallbacks(titleFader);
        mPackTitle.animate()
                .setDuration(200)
                .setStartDelay(0)
                .setInterpolator(mInterpolator)
                .alpha(0F)
                .translationY(mContent.getBottom());
        mHandler.postDelayed(titleFader, TITLE_DURATION);
    }

    /**
     * Starts just below the content and moves up by its own height minus the offset. It ends at Y
     * = contentHeight - wheelHeight + offset, which with the zero offset sits flush with the
     * bottom.
     */
    private void animatePacksUp() {
        mPacksWheel.setY(mContent.getHeight());
        mPacksWheel.setVisibility(View.VISIBLE);
        mPacksWheel.setAlpha(0F);
        mPacksWheel.animate()
                .setDuration(200)
                .alpha(1.0F)
                .setInterpolator(mWheelUpInterpolator)
                .translationYBy(-mPacksWheel.getHeight() + mPackWheelOffsetPx);
    }

    private void animatePacksDown() {
        // Cancels any running enter animation first so the two animations do not compete on the
        // same properties.
        mPacksWheel.animate().cancel();
        mPacksWheel.animate()
                .setDuration(EXIT_DURATION)
                .setStartDelay(0)
                .translationY(mContent.getHeight())
                .alpha(0F)
                .setInterpolator(mWheelDownInterpolator);
    }

    /**
     * Ends stacked above the pack wheel, lowered by the offset: Y = contentHeight - stickerHeight
     * - packHeight + offset. For example, 1920 - 300 - 200 + 40 gives 1460.
     */
    private void animateStickersUp(int delay) {
        float packWheelHeight = mPacksWheel.getHeight();
        float stickerWheelHeight = mStickerWheel.getHeight();

        mStickerWheel.setVisibility(View.VISIBLE);
        mStickerWheel.setY(mContent.getHeight());
        mStickerWheel.setAlpha(0F);
        mStickerWheel.animate()
                .setDuration(STICKERWHEEL_CHANGE_DURATION)
                .setStartDelay(delay)
                .setInterpolator(mWheelUpInterpolator)
                .alpha(1.0F)
                .translationYBy(-stickerWheelHeight - packWheelHeight + mStickerWheelOffsetPx);
    }

    private void animateStickersDown() {
        // The end action hides this captured view, not mStickerWheel, because onPackSelected
        // switches mStickerWheel to the other wheel right after calling this.
        final View view = mStickerWheel;
        mStickerWheel.animate().cancel();
        mStickerWheel.setAlpha(1.0F);
        mStickerWheel.animate()
                .setDuration(STICKERWHEEL_CHANGE_DURATION)
                .setStartDelay(0)
                .withEndAction(() -> {
                        view.setVisibility(View.INVISIBLE);
                })
                .alpha(0F)
                .translationY(mContent.getHeight())
                .setInterpolator(mWheelDownInterpolator);
    }

    /**
     * Resets to transparent before fading in so a re-entry always starts from 0.
     */
    private void animateBackIn() {
        mBack.setAlpha(0F);
        mBack.animate().alpha(BACK_START_ALPHA).setDuration(ENTER_DURATION).setInterpolator(mInterpolator);
    }

    private void animateBackOut() {
        mBack.animate().alpha(0).setDuration(EXIT_DURATION).setInterpolator(mInterpolator);
    }

    /**
     * Every title animation removes and re-posts this runnable, so only the latest schedule fades
     * the title.
     */
    private final Runnable titleFader = () -> {
        animateTitleFadeOut();
    };

    /**
     * Fades the title in for a pack change and schedules its fade-out TITLE_DURATION later.
     */
    private void animateTitleFadeInOut() {
        mHandler.removeCallbacks(titleFader);
        mPackTitle.animate().setStartDelay(0).alpha(1.0F).setDuration(TITLE_FADEIN_DURATION).setInterpolator(mInterpolator);
        mHandler.postDelayed(titleFader, TITLE_DURATION);
    }

    final void animateTitleFadeOut() {
        mPackTitle.animate().alpha(0F).setStartDelay(0).setDuration(TITLE_FADEOUT_DURATION).setInterpolator(mInterpolator);
    }

    /**
     * Fades the wheels, title and cancel button, pushes both wheels down by fixed px amounts, and
     * slides the target grid down by its own height from where initTargetView parked it. With more
     * than 15 guest users it shows the limit message, and initTargetView lays out no guests in
     * that case.
     */
    private void animateDragStart() {
        mHandler.removeCallbacks(titleFader);
        mCancelButton.animate().alpha(DRAG_START_CANCEL_ALPHA).setInterpolator(mInterpolator).setDuration(DRAG_START_DURATION);
        mPacksWheel.animate().alpha(DRAG_START_PACK_ALPHA).setInterpolator(mInterpolator).setDuration(DRAG_START_DURATION).translationYBy(DRAG_PACKS_TRANS_Y);
        mStickerWheel.animate().setStartDelay(0).alpha(DRAG_START_SICKERS_ALPHA).setDuration(DRAG_START_DURATION).setInterpolator(mInterpolator).translationYBy(DRAG_STICKERS_TRANS_Y);
        mTargetView.animate().alpha(DRAG_START_TARGETS_ALPHA).setInterpolator(mInterpolator).setDuration(DRAG_START_DURATION).translationYBy(mTargetView.getHeight());
        mPackTitle.animate().alpha(0F).setDuration(DRAG_START_DURATION).setInterpolator(mInterpolator);
        mBack.animate().alpha(BACK_DRAG_ALPHA).setInterpolator(mInterpolator).setDuration(DRAG_START_DURATION);

        if ( mTargetUsers.size() > 15 ) {
            mTooManyGuests.setVisibility(View.VISIBLE);
            CharSequence text = Html.fromHtml(getString(R.string.sticker_sending_disabled, 15));
            mTooManyGuests.setText(text);
            mTooManyGuests.animate().alpha(1F).setInterpolator(mInterpolator).setDuration(DRAG_START_DURATION);
        } else {
            mTooManyGuests.setVisibility(View.GONE);
        }
    }

    /**
     * Reverses animateDragStart with the same deltas negated and restores the cancel button and
     * background alpha.
     */
    private void animateDragEnded() {
        mCancelButton.animate().setInterpolator(mInterpolator).alpha(DRAG_END_CANCEL_ALPHA).setDuration(DRAG_END_DURATION);
        mPacksWheel.animate().alpha(DRAG_END_PACK_ALPHA).setInterpolator(mInterpolator).setDuration(DRAG_END_DURATION).translationYBy(-DRAG_PACKS_TRANS_Y);
        mStickerWheel.animate().setStartDelay(0).alpha(DRAG_END_STICKERS_ALPHA).setInterpolator(mInterpolator).setDuration(DRAG_END_DURATION).translationYBy(-DRAG_STICKERS_TRANS_Y);
        mTargetView.animate().alpha(DRAG_END_TARGETS_ALPHA).setInterpolator(mInterpolator).setDuration(DRAG_END_DURATION).translationYBy(-mTargetView.getHeight());
        mTooManyGuests.animate().alpha(0F).setInterpolator(mInterpolator).setDuration(DRAG_END_DURATION);
        mBack.animate().alpha(BACK_START_ALPHA).setInterpolator(mInterpolator).setDuration(DRAG_END_DURATION);
    }

    /**
     * Lays out guest rows from the bottom up and a team row above them, all centred. Example with
     * width 1000 and avatar 100: row width 900, outer width 180, gutter 80, height 150, row height
     * 170. Seven guests and one team give three rows and startY 390; guests 5 and 6 sit at y 390
     * from x 360, guests 0 to 4 at y 220 from x 90, and the team at y 30 after the extra gutter
     * subtraction.
     */
    private void initTargetView() {

        if ( mTargetView != null ) {
            mContent.setClipChildren(false);
            mTargetView.removeAllViews();

            int itemWidth = (int) getContext().getResources().getDimension(R.dimen.avatar_size);
            int parentWidth = mTargetView.getWidth();
            int maxRowWidth = parentWidth - ( parentWidth * ROW_PADDINGH_PCT) * 2 / 100;
            int maxItemOuterWidth = maxRowWidth / MAX_ITEMS_PER_ROW;
            int itemGutter = maxItemOuterWidth - itemWidth;
            int itemHeight = ( itemWidth * ITEM_HEIGHT_OF_WIDTH_PCT ) / 100;
            int paddingTop = (itemWidth * PADDING_TOP_PCT) / 100;

            int guestCount = mTargetUsers.size();
            // More than 15 guests lays out no guest rows, matching the message that
            // animateDragStart shows.
            if ( guestCount > 15 ) {
                guestCount = 0;
            }
            int guestRows = (guestCount + MAX_ITEMS_PER_ROW - 1) / MAX_ITEMS_PER_ROW;
            int rows = guestRows + ((mTeams.size() > 0) ? 1:0);
            int rowGutter = (itemWidth * ITEM_GUTTERV_PCT) / 100;
            int rowHeight = itemHeight + rowGutter;
            int startY = rows * rowHeight - itemHeight + paddingTop + rowGutter;
            for ( int r = guestRows - 1; r >= 0; r-- ) {
                int startIndex = r * MAX_ITEMS_PER_ROW;
                int maxIndex = Math.min(guestCount, (r + 1) * MAX_ITEMS_PER_ROW);
                int items = maxIndex - startIndex;
                int startX = (parentWidth - itemWidth * items - (items - 1) * itemGutter) / 2;
                for ( int i = startIndex; i < maxIndex; i++ ) {
                    User t = mTargetUsers.get(i);
                    addTarget(t, startX, startY, itemWidth, itemHeight);
                    startX += itemWidth + itemGutter;
                }
                startY -= rowHeight;
            }
            //subtract again for a teams row
            startY -= rowGutter;
            int teams = mTeams.size();
            if ( teams > 0 ) {
                // Teams use twice the guest gutter between items.
                int gutter = itemGutter * 2;
                int startX = (parentWidth - itemWidth * teams - (teams - 1) * gutter) / 2;
                for ( int i = 0; i < teams; i++ ) {
                    Team t = mTeams.get(i);
                    if ( t != null ) {
                        addTarget(t, startX, startY, itemWidth, itemHeight);
                        startX += itemWidth + gutter;
                    }
                }
            }

            // Hidden and, after layout, moved above the top edge by its full height so
            // animateDragStart can slide it into view.
            mTargetView.setAlpha(0F);
            Utils.observeViewTree(mTargetView, v -> {
                mTargetView.setY(-mTargetView.getHeight());
            });
        }
    }

    /**
     * Places the view absolutely in the RelativeLayout using left and top margins.
     */
    private void addTarget(Object obj, int x, int y, int w, int h) {
        View view = getTargetView(obj);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        params.leftMargin = x;
        params.topMargin = y;
        mTargetView.addView(view, params);
    }

    /**
     * The tag keeps the Team or User so onDrag knows whom to send to. Anything that is not a Team
     * is cast to User. User avatars are cropped square and rounded; team logos are loaded
     * unchanged.
     */
    private View getTargetView(Object obj) {
        LinearLayout child = (LinearLayout) mInflater.inflate(R.layout.target_item, null, false);
        ImageView imageView = (ImageView) child.findViewById(R.id.image);
        TextView nameView = (TextView) child.findViewById(R.id.name);
        child.setOnDragListener(this);
        child.setTag(obj);

        if ( obj instanceof Team ) {
            Team team = (Team) obj;
            nameView.setText(team.getAlias());
            Ion.with(imageView)
                    .placeholder(R.drawable.team_placeholder)
                    .error(R.drawable.team_placeholder)
                    .load(team.getLogoURL());
        } else {
            User user = (User) obj;
            nameView.setText(user.getAlias());
            Ion.with(imageView)
                    .placeholder(R.drawable.team_placeholder)
                    .error(R.drawable.team_placeholder)
                    .transform(CropSquareTransform.singleton())
                    .transform(RoundAvatarTransform.singleton())
                    .load(user.getAvatarURL());
        }
        return child;
    }

    /**
     * Returns true for every action so each target keeps receiving the events of the current drag.
     */
    @Override
    public boolean onDrag(View v, DragEvent event) {
        switch(event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                break;
            case DragEvent.ACTION_DROP:
                // Invoked when the dragged shadow is dropped over the listener's
                // View.
                String stickerId = event.getClipData().getItemAt(0).getText().toString();
                Sticker sticker = new Sticker();
                sticker.setId(stickerId);
                sticker.setStickerPackId(mCurrentPack.getId());

                Object obj = v.getTag();
                if ( obj instanceof Team ) {
                    mApp.messaging().sendMessage(mHuddle, Optional.absent(), Optional.of((Team) obj), Optional.absent(),  Optional.of(sticker), Optional.absent(), Optional.absent());
                } else if ( obj instanceof User ) {
                    mApp.messaging().sendMessage(mHuddle, Optional.of((User) obj), Optional.absent(), Optional.absent(),  Optional.of(sticker), Optional.absent(), Optional.absent());
                }
                addRecentSticker(stickerId);
                if (mListener != null) {
                    boolean isRecent = mCurrentPack.equals(mRecentPack);
                    mListener.onSentSticker(isRecent, stickerId, mCurrentPack.getName());
                }
                back();
                // falls through to reset the target's scale
            case DragEvent.ACTION_DRAG_EXITED:
                v.animate().setDuration(200).scaleX(1.0F).scaleY(1.0F).setInterpolator(mInterpolator);
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                // Skipped once back() has set mStickerSelected, so a successful drop plays the
                // exit animation instead of restoring the drag layout.
                if ( !mStickerSelected ) {
                    animateDragEnded();
                }
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                // Brings the hovered target to the front so its enlarged form draws over
                // neighbours, then scales it after the next layout pass.
                mTargetView.bringChildToFront(v);
                mTargetView.requestLayout();
                mTargetView.invalidate();
                Utils.observeViewTree(mTargetView, view -> {
                    v.animate().setDuration(100).scaleX(DROP_SCALE_FACTOR).scaleY(DROP_SCALE_FACTOR);
                });
                break;
        }
        return true;
    }

    /**
     * A missing key defaults to "[]", which gives an empty list.
     */
    private List<String> getRecentStickers() {
        SharedPreferences mPrefs = getContext().getSharedPreferences("gameon_prefs", Context.MODE_PRIVATE);
        String json = mPrefs.getString("recent_sticker_ids", "[]");
        return Utils.newGson().fromJson(json, STRINGLIST_TYPE);
    }

    private void saveRecentStickers(List<String> list) {
        SharedPreferences mPrefs = getContext().getSharedPreferences("gameon_prefs", Context.MODE_PRIVATE);
        String json = Utils.newGson().toJson(list, STRINGLIST_TYPE);
        mPrefs.edit().putString("recent_sticker_ids",json).apply();
    }

    /**
     * An id already present is ignored and not moved to the front. A new id goes to the front, and
     * the oldest entries are dropped above 20; for example, a 21st id removes the last one. The
     * list is saved only when it changes.
     */
    private void addRecentSticker(String stickerid) {

        if ( !mRecentStickers.contains(stickerid) ) {
            mRecentStickers.add(0, stickerid);
            while ( mRecentStickers.size() > 20 ) {
                mRecentStickers.remove(mRecentStickers.size() - 1);
            }
            saveRecentStickers(mRecentStickers);
        }
    }

    /**
     * Absent when no pack has been saved yet, which makes onCreateView fall back to the first
     * pack.
     */
    private Optional<String> getLastPackSelected() {
        return Optional.fromNullable(getContext().getSharedPreferences("gameon_prefs", Context.MODE_PRIVATE).getString("pack_id_last",null));
    }

    private void saveLastPackSelected(String lastPackId) {
        SharedPreferences mPrefs = getContext().getSharedPreferences("gameon_prefs", Context.MODE_PRIVATE);
        mPrefs.edit().putString("pack_id_last",lastPackId).apply();
    }

    /**
     * A missing key or a null value falls back to an empty map.
     */
    private void loadPackStickerChoices() {
        SharedPreferences mPrefs = getContext().getSharedPreferences("gameon_prefs", Context.MODE_PRIVATE);
        if ( mPrefs.contains("packsticker_choices_ids") ) {
            String json = mPrefs.getString("packsticker_choices_ids", null);
            if ( json != null ) {
                mPackStickers = Utils.newGson().fromJson(json, PACKSTICKER_TYPE);
                return;
            }
        }
        mPackStickers = Maps.newHashMap();
    }

    /**
     * Called from back(), so choices made during this visit are saved once on exit.
     */
    private void savePackStickerChoice() {
        SharedPreferences mPrefs = getContext().getSharedPreferences("gameon_prefs", Context.MODE_PRIVATE);
        String json = Utils.newGson().toJson(mPackStickers, PACKSTICKER_TYPE);
        mPrefs.edit().putString("packsticker_choices_ids",json).apply();
    }

    /**
     * For the Recent pack, the id comes from mRecentStickers by position while the position is in
     * range. Otherwise, and for all other packs, it is read from the item view's sticker.
     */
    private final AdapterView.OnItemSelectedListener mStickerItemListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if ( mCurrentPack.equals(mRecentPack) && (position < mRecentStickers.size()) ) {
                mPackStickers.put(mCurrentPack.getId(), mRecentStickers.get(position));
            } else {
                Sticker sticker = ((StickerItem) view).getSticker();
                mPackStickers.put(mCurrentPack.getId(), sticker.getId());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }
    };

    /**
     * The drag shadow is the view at its own size (SCALE 1), with the touch point at its centre so
     * the shadow sits centred under the finger.
     */
    private class MyDragShadowBuilder extends View.DragShadowBuilder {

        private static final float SCALE = 1.0F;

        final View mView;

        // Defines the constructor for myDragShadowBuilder
        public MyDragShadowBuilder(View view) {

            // Stores the View parameter passed to myDragShadowBuilder.
            super(view);

            mView = view;
        }

        @Override
        public void onProvideShadowMetrics (Point shadowSize, Point shadowTouchPoint) {
            super.onProvideShadowMetrics(shadowSize, shadowTouchPoint);
            shadowSize.set((int) (mView.getWidth() * 1.0F * SCALE), (int) (mView.getHeight() * 1.0F * SCALE));
            shadowTouchPoint.set(shadowSize.x/2, shadowSize.y/2);
        }

        // Defines a callback that draws the drag shadow in a Canvas that the system constructs
        // from the dimensions passed to onProvideShadowMetrics().
        @Override
        public void onDrawShadow(Canvas canvas) {
            // Save and restore keep the scale from affecting anything drawn after the shadow.
            canvas.save();
            canvas.scale(SCALE, SCALE);
            super.onDrawShadow(canvas);
            canvas.restore();
        }
    }

}
