/*
 * Binds one sticker pack to a shop list row: name, description, tile icon, limited-edition badge,
 * alert icon and a ShopButton. The bind method that takes arguments stores the pack and mode, then
 * subscribes to the shop's pack updates. The bind method with no arguments derives everything from
 * the stored pack and the shop, and it runs again on each matching update. It also decides whether
 * the row is draggable, which switches the button between thumb mode and buy mode.
 */
package com.valdedex.gameon.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.R;
import com.valdedex.gameon.model.StickerPack;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.EmptySubscription;
import com.valdedex.gameon.util.Log;
import com.google.common.base.Optional;
import com.koushikdutta.ion.Ion;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class ShopItem extends EventItem {
    private final String TAG = ShopItem.class.getSimpleName();

    private GameOnApplication mApp;
    private ImageView mTileIcon;
    private TextView mNameView;
    private View mLimitedEdition;
    private TextView mDescView;
    private ShopButton mShopButton;
    /**
     * In explore mode the row is never draggable, and limited packs show their badge.
     */
    private boolean mExploreMode;
    private Subscription mSub = EmptySubscription.emptySubscription();
    private Optional<StickerPack> mPack = Optional.absent();
    /**
     * Set from the explore flag on bind, then recomputed by the no-argument bind from the shop's
     * local state.
     */
    private boolean mDraggable;
    private String mFrom;

    public ShopItem(Context context) {
        super(context);
    }

    public ShopItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShopItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Inflates the shop_item layout without attaching it and casts the root, so that layout's root
     * must be this class.
     */
    public static ShopItem inflate(Context context, ViewGroup parent) {
        return (ShopItem) LayoutInflater.from(context).inflate(R.layout.shop_item, parent, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if(!isInEditMode()) {
            mApp = GameOnApplication.getInstance();

            mTileIcon = (ImageView) findViewById(R.id.tile_icon);
            mNameView = (TextView) findViewById(R.id.name);
            mLimitedEdition = findViewById(R.id.limited_edition);
            mDescView = (TextView) findViewById(R.id.description);
            mShopButton = (ShopButton) findViewById(R.id.shopbutton);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(!isInEditMode()) {
            subscribe();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(!isInEditMode()) {
            mSub.unsubscribe();
            mSub = EmptySubscription.emptySubscription();
        }
    }

    /**
     * Matches events by pack id, like ShopButton, and rebinds the row with the updated pack.
     */
    private void subscribe() {
        // A live subscription is kept across rebinding; the filter compares against mPack at event
        // time, so it follows the most recently bound pack.
        if (mSub.isUnsubscribed()) {
            if (mPack.isPresent()) {
                mSub = mApp.shop().packUpdatesObs()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(pack -> {
                            if (pack.isPresent() && pack.get().getId().equals(mPack.get().getId())) {
                                // Take the updated pack and run bind() again so the row state is current.
                                mPack = pack;
                                bind();
                            }
                        })
                        .subscribe(DefaultObserver.empty());
            }
        }
    }

    public void bind(Activity activity, StickerPack pack, boolean exploreMode, String from) {
        mPack = Optional.of(pack);
        mExploreMode = exploreMode;
        mDraggable = !exploreMode;
        mFrom = from;
        mShopButton.setActivity(activity);
        subscribe();
        super.bind();

        bind();
    }

    public boolean isDraggable() {
        return mDraggable;
    }

    @Override
    public void bind() {
        if (mPack.isPresent()) {
            String packid = mPack.get().getId();
            mShopButton.setPackId(packid);

            // Uses getPack, the local record, not getAnyPack as ShopButton does; an absent local
            // record does not by itself force buy mode.
            Optional<StickerPack> localPack = mApp.shop().getPack(packid);
            boolean missingOrUpdate = mApp.shop().isPackMissing(packid) || mApp.shop().isPackUpdateAvailable(packid);
            // Buy mode is needed when files are missing or outdated, or when a local copy exists
            // but is not installed. For example, outside explore mode an installed pack with no
            // update is draggable, and its button shows the thumb.
            boolean showBuy = missingOrUpdate || (localPack.isPresent() && localPack.get().getState() != StickerPack.State.INSTALLED);

            mDraggable = !mExploreMode && !showBuy;

            Log.i(TAG, "pack: %s draggable: %s explore:%s present:%s state:%s",
                    packid,
                    mDraggable,
                    mExploreMode,
                    localPack.isPresent(),
                    localPack.isPresent() ?localPack.get().getState():"");

            if (mDraggable) {
                mShopButton.setThumbMode();
            } else {
                // The origin label is passed to the button only in buy mode.
                mShopButton.setFrom(mFrom);
                mShopButton.setBuyMode();
            }

            mNameView.setText(mPack.get().getName());
            // A failed download, a failed verification or an incomplete purchase marks the row
            // with an alert.
            boolean alert = mPack.get().getState() == StickerPack.State.DOWNLOAD_FAILED || mPack.get().getState() == StickerPack.State.VERIFY_FAILED;

            if (!alert) {
                alert = mApp.shop().isIncompletePurchase(packid);
            }

            // Signed-out users never get the alert icon, and any earlier icon is cleared.
            mNameView
                    .setCompoundDrawablesWithIntrinsicBounds(0, 0, alert && mApp.account().isLogin() ? R.drawable.sticker_store_alert_icon : 0, 0);

            mLimitedEdition.setVisibility(mExploreMode && mPack.get().isLimited() ? View.VISIBLE : View.GONE);

            mDescView.setText(mPack.get().getDescription());
            // Ion loads the tile image into the view asynchronously.
            Ion.with(mTileIcon).load(mPack.get().getSmartTileIcon());
        }
    }

    /**
     * The checked and unchecked states change nothing in this row's look.
     */
    @Override
    protected void renderUnchecked() {
    }

    @Override
    protected void renderChecked() {
    }

    public View getButton() {
        return mShopButton;
    }

    public StickerPack getPack() {
        // Null until bind has set a pack.
        return mPack.orNull();
    }
}
