/*
 * Observes the billing setup step of buying a sticker pack. On a setup result it marks a purchase
 * flow as running and launches the billing helper's purchase flow for the pack's SKU, sending the
 * pack id as developer payload, and routes the finish callback to handlePurchaseResult. A success
 * whose payload matches the pack id moves on to ShopController.verifyPurchase. A setup error, a
 * cancel or any other failed result sets the pack back to UNPURCHASED and publishes it through
 * mPackStateChangedSubject and nextPackUpdated. ShopController's mIabPurchaseFlowInProgress flag
 * is set before the flow starts and cleared when its result arrives.
 */
package com.valdedex.gameon.controller;

import android.app.Activity;
import android.widget.Toast;

import com.valdedex.gameon.R;
import com.valdedex.gameon.billing.IabHelper;
import com.valdedex.gameon.billing.IabResult;
import com.valdedex.gameon.billing.Purchase;
import com.valdedex.gameon.model.StickerPack;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.Lytics;
import com.google.common.base.Optional;

class ShopController$4 extends DefaultObserver<IabResult> {
    final ShopController this$0;
    final Activity val$activity;
    final StickerPack val$pack;

    ShopController$4(ShopController shopController, Activity activity, StickerPack stickerPack) {
        this.this$0 = shopController;
        this.val$activity = activity;
        this.val$pack = stickerPack;
    }

    @Override
    public void onError(Throwable e) {
        // After the base handling and a toast, the pack is reset to UNPURCHASED, and both
        // mPackStateChangedSubject and nextPackUpdated are notified, just as for a failed
        // purchase.
        super.onError(e);
        Toast.makeText(this.val$activity, R.string.shop_playstore_connect_fail, Toast.LENGTH_LONG).show();
        this.val$pack.setState(StickerPack.State.UNPURCHASED);
        this.this$0.mPackStateChangedSubject.onNext(this.val$pack);
        this.this$0.nextPackUpdated(this.val$pack);
    }

    @Override
    public void onNext(IabResult iabResult) {
        // The flag is set before launchPurchaseFlow, so it is already true while the flow runs;
        // handlePurchaseResult clears it. The 500 is passed as the request code, and pack.getId()
        // goes as the payload that handlePurchaseResult later compares.
        this.this$0.mIabPurchaseFlowInProgress = true;
        this.this$0.mIabHelper.launchPurchaseFlow(this.val$activity, this.val$pack.getSku(), 500, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                ShopController$4.this.handlePurchaseResult(ShopController$4.this.val$pack, ShopController$4.this.val$activity, result, info);
            }
        }, this.val$pack.getId());
    }

    final void handlePurchaseResult(StickerPack pack, Activity activity, IabResult result, Purchase info) {
        // The flag is cleared first, so every outcome ends the in-progress state, including the
        // early return on a payload mismatch.
        this.this$0.mIabPurchaseFlowInProgress = false;
        Log.i(ShopController.TAG, "purchase flow result: %s", result);
        Log.i(ShopController.TAG, "purchase flow purchase: %s", info);
        Log.i(ShopController.TAG, "purchase flow payload: %s", info != null ? info.getDeveloperPayload() : null);
        if (result.isSuccess()) {
            // A success counts only when a Purchase is present and its payload equals the pack id
            // sent at launch. If not, a failure toast is shown and the method returns without
            // changing or publishing the pack's state.
            if (info == null || !info.getDeveloperPayload().equals(pack.getId())) {
                Toast.makeText(activity, R.string.shop_playstore_purchase_fail, Toast.LENGTH_LONG).show();
                Log.e(ShopController.TAG, "Billing API returned successful tx but pack id doesn't match.");
                return;
            }
            this.this$0.verifyPurchase(pack, Optional.fromNullable(info.getOriginalJson()));
            return;
        }
        // The analytics event marks a response of 1 as a cancel: it records the pack's id, name
        // and price ("Free" for free packs) and shows no toast. Any other failed response shows
        // the connect-fail toast instead.
        if (result.getResponse() == 1) {
            Lytics.tagEvent("Purchase", "What", "Sticker Pack", "Canceled", "Yes", "Sticker Pack ID", pack.getId(), "Sticker Pack", pack.getName(), "Price", pack.isFree() ? "Free" : this.this$0.getSkuDetails(pack.getSku()).getPrice());
        } else {
            Toast.makeText(activity, R.string.shop_playstore_connect_fail, Toast.LENGTH_LONG).show();
        }
        // The cancel and error branches both end here, so the pack is reset and published the same
        // way as in onError.
        pack.setState(StickerPack.State.UNPURCHASED);
        this.this$0.mPackStateChangedSubject.onNext(pack);
        this.this$0.nextPackUpdated(pack);
    }
}
