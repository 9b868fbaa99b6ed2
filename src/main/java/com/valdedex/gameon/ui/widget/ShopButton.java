/*
 * Renders a shop row's buy button from the shop's current record for one pack id and turns taps
 * into purchase or download requests. While it is attached and holds a pack id, it listens to the
 * shop's pack update stream on the main thread. A matching event posts an invalidate, and the
 * overridden invalidate re-reads the pack and redraws either the buy state or the thumb. The buy
 * state maps the pack's state to the button's text, checked look, icon, click action and a
 * clip-layer progress fill.
 */
package com.valdedex.gameon.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.R;
import com.valdedex.gameon.billing.SkuDetails;
import com.valdedex.gameon.controller.ShopController;
import com.valdedex.gameon.model.StickerPack;
import com.valdedex.gameon.ui.activity.ShopActivity;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.EmptySubscription;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.RXUtil;
import com.google.common.base.Optional;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class ShopButton extends RelativeLayout {
    private final String TAG = ShopButton.class.getSimpleName();

    private final Context mContext;
    private GameOnApplication mApp;

    private ShopController mShop;
    /**
     * Pixel width from the shop_buybutton_width dimension; getPrice compares the current width
     * with it to choose between the shop_soldout and shop_out strings.
     */
    private float mStdButtonWidth;
    private Button mBuyButton;
    private ImageView mImage;
    private View mThumb;

    /**
     * Starts true, so the button is drawn in buy state until setThumbMode is called.
     */
    private boolean mBuyMode = true;
    private Optional<String> mPackId = Optional.absent();
    /**
     * Replaced by subscribe and reset on detach; subscribe only creates a new subscription when
     * this one reports unsubscribed, so a live one is not doubled.
     */
    private Subscription mSub = EmptySubscription.emptySubscription();
    private Activity mActivity;
    private String mFrom;

    public ShopButton(Context context) {
        super(context);
        mContext = context;
    }

    public ShopButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public ShopButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The application, shop and child views set here are used by invalidate and the click
        // handlers, so those depend on this having run first.
        if(!isInEditMode()) {
            mApp = GameOnApplication.getInstance();
            mShop = mApp.shop();
            mImage = (ImageView) findViewById(R.id.image);
            mBuyButton = (Button) findViewById(R.id.buybutton);
            mThumb =  findViewById(R.id.thumb);
            mImage.setVisibility(GONE);
            mBuyButton.setEnabled(true);

            mStdButtonWidth = mContext.getResources().getDimensionPixelSize(R.dimen.shop_buybutton_width);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(!isInEditMode()) {
            // Resubscribes after a detach, which left mSub empty; without a pack id nothing is
            // subscribed until setPackId is called.
            subscribe();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(!isInEditMode()) {
            // Ending the stream on detach stops updates from reaching an off-screen view; putting
            // back an empty subscription lets the next attach subscribe again.
            mSub.unsubscribe();
            mSub = EmptySubscription.emptySubscription();
        }
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void setFrom(String from) {
        mFrom = from;
    }

    /**
     * A null id becomes absent, and showBuyState then only resets visibility and the checked flag.
     * Subscribing here covers ids set after attach, and invalidate draws the new pack at once.
     */
    public void setPackId(String packid) {
        mPackId = Optional.fromNullable(packid);
        subscribe();
        invalidate();
    }

    private void subscribe() {
        // If a subscription is already live when the id changes, it is kept; the filter below
        // reads mPackId at event time, so it follows the new id.
        if (mSub.isUnsubscribed()) {
            if (mPackId.isPresent()) {
                mSub = mShop.packUpdatesObs()

                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(pack -> {
                            if (mPackId.isPresent() && pack.isPresent() && pack.get().getId().equals(mPackId.get())) {
                                // postInvalidate runs on the UI thread and reaches the overridden
                                // invalidate, which re-reads the pack from the shop instead of
                                // using the event's copy.
                                postInvalidate();
                            }
                        })
                        .subscribe(DefaultObserver.empty());
            }
        }
    }

    public void setBuyMode() {
        mBuyMode = true;
        invalidate();
    }

    public void setThumbMode() {
        mBuyMode = false;
        invalidate();
    }

    /**
     * Every invalidate, including ones the framework raises, rebuilds the visible state from the
     * shop before the redraw is requested, so it needs the child views found in onFinishInflate.
     */
    @Override
    public void invalidate() {
        if(mBuyMode) {
            showBuyState();
        } else {
            showThumb();
        }
        refreshDrawableState();
        super.invalidate();
    }

    private void showThumb() {
        mBuyButton.setVisibility(INVISIBLE);
        mImage.setVisibility(GONE);
        mThumb.setVisibility(VISIBLE);
    }

    private void showBuyState() {
        mBuyButton.setVisibility(VISIBLE);
        mThumb.setVisibility(GONE);
        mImage.setVisibility(GONE);

        mBuyButton.setChecked(false);
        mApp.haveWriteStoragePermission();

        if (mPackId.isPresent()) {
            String packid = mPackId.get();
            Optional<StickerPack> pack = mShop.getAnyPack(packid);

            // The click action, text and flags are reset before the switch. Only the UNPURCHASED
            // (when not sold out), DOWNLOAD_FAILED, UPDATE and MISSING branches set a click action
            // again.
            RXUtil.onClick(mBuyButton, null);
            mBuyButton.setText("");
            mBuyButton.setLowState(false);
            mBuyButton.setSoldoutState(false);

            if (pack.isPresent()) {
                StickerPack.State state = pack.get().getState();

                // Later checks override earlier ones: an incomplete purchase beats an available
                // update, which beats a missing pack, whatever the stored state is.
                if (mShop.isPackMissing(packid)) {
                    state = StickerPack.State.MISSING;
                }
                if (mShop.isPackUpdateAvailable(packid)) {
                    state = StickerPack.State.UPDATE;
                }
                if (mShop.isIncompletePurchase(packid)) {
                    state = StickerPack.State.VERIFY_FAILED;
                }
                // When signed out, only UNPURCHASED and INSTALLED pass through. For example, a
                // DOWNLOADING or VERIFY_FAILED pack is drawn as UNPURCHASED with its price, and a
                // tap opens sign-in.
                if (!mApp.account().isLogin() && state != StickerPack.State.UNPURCHASED && state != StickerPack.State.INSTALLED) {
                    state = StickerPack.State.UNPURCHASED;
                }

                switch (state) {
                    case UNPURCHASED: {
                        // Sold-out and low-stock looks apply only to limited packs; a sold-out
                        // pack leaves the button disabled with no click action.
                        boolean soldout = pack.get().isLimited() && pack.get().isSoldOut();
                        mBuyButton.setLowState(pack.get().isLimited() && pack.get().isLow());
                        mBuyButton.setSoldoutState(soldout);
                        String price = getPrice(pack.get());
                        mBuyButton.setEnabled(false);
                        if (!soldout) {
                            mBuyButton.setEnabled(true);
                            if(mApp.account().isLogin()) {
                                RXUtil.onClick(mBuyButton, (v) -> buyButtonClicked(true));
                            } else {
                                RXUtil.onClick(mBuyButton, (v) -> Launch.shopSigninActivity(getContext()));
                            }
                        }

                        mBuyButton.setChecked(false);
                        mBuyButton.setText(price);
                        // Progress 100 gives clip level 0, so the progress layer is hidden in this
                        // state.
                        setProgress(100);
                        break;
                    }
                    case BUYING: {
                        String price = getPrice(pack.get());
                        mBuyButton.setEnabled(false);
                        mBuyButton.setChecked(false);
                        mBuyButton.setText(price);
                        setProgress(100);
                        break;
                    }
                    case VERIFYING: {
                        mBuyButton.setEnabled(false);
                        mBuyButton.setChecked(true);
                        setProgress(100);
                        mImage.setVisibility(VISIBLE);
                        mImage.setImageResource(R.drawable.sticker_store_button_spinner);
                        break;
                    }
                    case VERIFY_FAILED: {
                        mBuyButton.setEnabled(false);
                        mBuyButton.setChecked(false);
                        setProgress(100);
                        mImage.setVisibility(VISIBLE);
                        mImage.setImageResource(R.drawable.sticker_store_retry_icon);
                        break;
                    }
                    case VERIFIED: {
                        setProgress(0);
                    }
                    // falls through: a verified pack is shown like a downloading one
                    case DOWNLOADING:{
                        mBuyButton.setEnabled(false);
                        mBuyButton.setChecked(true);
                        mImage.setVisibility(VISIBLE);
                        mImage.setImageResource(R.drawable.sticker_store_check_icon);
                        // getProgress is treated as a percentage: at 0 the progress layer is drawn
                        // in full, and it is clipped further as the value nears 100.
                        setProgress(pack.get().getProgress());
                        break;
                    }
                    case DOWNLOAD_FAILED: {
                        mBuyButton.setEnabled(false);
                        mBuyButton.setChecked(false);
                        mBuyButton.setEnabled(true);
                        RXUtil.onClick(mBuyButton, (v) -> buyButtonClicked(false));
                        setProgress(100);
                        mImage.setVisibility(VISIBLE);
                        mImage.setImageResource(R.drawable.sticker_store_retry_icon);
                        break;
                    }
                    case DOWNLOADED:
                    case INSTALLED: {
                        mBuyButton.setEnabled(false);
                        mBuyButton.setChecked(true);
                        mImage.setVisibility(VISIBLE);
                        mImage.setImageResource(R.drawable.sticker_store_check_icon);
                        setProgress(100);
                        break;
                    }
                    case UPDATE:
                    case MISSING:{
                        mBuyButton.setEnabled(false);
                        mBuyButton.setChecked(true);
                        mBuyButton.setEnabled(true);
                        RXUtil.onClick(mBuyButton, (v) -> buyButtonClicked(false));
                        mImage.setVisibility(VISIBLE);
                        // UPDATE shows the update icon and MISSING the restore icon; in both, a
                        // tap downloads again rather than buys.
                        mImage.setImageResource(state== StickerPack.State.UPDATE?R.drawable.sticker_store_update_icon:R.drawable.sticker_store_restore_dl_icon);
                        setProgress(100);
                        break;
                    }
                    // States not handled above keep the reset button and are only logged.
                    default:
                        Log.i(TAG, "DEFAULT %s: %s", packid, state);
                }
            }
        }
    }


    /**
     * buy is true for a purchase and false for a download of a pack the shop already knows.
     * Nothing happens without a pack id.
     */
    final void buyButtonClicked(boolean buy) {
        boolean storagePerm = mApp.haveWriteStoragePermission();

        if (mPackId.isPresent()) {
            if (!storagePerm) {
                // Without write-storage permission, the request waits on the ShopActivity
                // permission flow, whose callback runs this method again with the flag it passes
                // back. From any other activity the tap is dropped.
                if(mActivity instanceof ShopActivity) {
                    ((ShopActivity) mActivity).packCheckPermissions(buy, o -> buyButtonClicked((boolean) o));
                }
                return;
            } else {
                String packid = mPackId.get();
                if(buy) {
                    mShop.buyPack(mActivity, packid);
                } else {
                    Optional<StickerPack> pack = mShop.getAnyPack(packid);
                    // Uses the same getAnyPack lookup that showBuyState used to reach a state that
                    // offers a download.
                    mShop.downloadPack(pack.get());
                }
            }
        }
    }

    /**
     * Picks sold-out text for limited sold-out packs and the free string for free packs. Otherwise
     * it uses the store price from the SKU details, falling back to the shop_noprice string when
     * none are loaded.
     */
    private String getPrice(StickerPack pack) {
        String price;
        if (pack.isLimited() && pack.isSoldOut()) {
            price = getWidth() > mStdButtonWidth ? mContext.getString(R.string.shop_soldout) : mContext.getString(R.string.shop_out);
        } else if (pack.isFree()) {
            price = mContext.getString(R.string.shop_free);
        } else {
            price = mContext.getString(R.string.shop_noprice);
            SkuDetails details = mShop.getSkuDetails(pack.getSku());
            if (details != null) {
                price = details.getPrice();
                // Whole prices lose their cents; for example, "2.00" becomes "2".
                if (price.endsWith(".00")) {
                    price = price.replace(".00", "");
                }
            }
        }
        return price;
    }

    /**
     * Expects the button background to be a LayerDrawable holding a ClipDrawable under the
     * buyprogress id.
     */
    private void setProgress(int progress) {
        LayerDrawable ld = (LayerDrawable) mBuyButton.getBackground();
        ClipDrawable cd = (ClipDrawable) ld.findDrawableByLayerId(R.id.buyprogress);
        // Maps progress 0..100 onto clip level 10000..0. At 40 the level is 6000, so 60 percent of
        // the layer shows; at 100 none of it does.
        cd.setLevel(10000 - progress*100);
    }
}
