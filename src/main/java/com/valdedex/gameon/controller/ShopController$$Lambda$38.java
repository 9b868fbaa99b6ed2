/*
 * Bridges the billing helper's inventory-query callback to ShopController.onInventoryQueried. It
 * carries the Subscriber captured at creation, so the query result and inventory reach the
 * controller together with the subscriber waiting on them. Each factory call makes a new instance,
 * so each query gets its own subscriber binding.
 */
package com.valdedex.gameon.controller;

import com.valdedex.gameon.billing.IabHelper;
import com.valdedex.gameon.billing.IabResult;
import com.valdedex.gameon.billing.Inventory;


import rx.Subscriber;

final class ShopController$$Lambda$38 implements IabHelper.QueryInventoryFinishedListener {
    private final ShopController arg$1;
    private final Subscriber arg$2;

    private ShopController$$Lambda$38(ShopController shopController, Subscriber subscriber) {
        this.arg$1 = shopController;
        this.arg$2 = subscriber;
    }

    private static IabHelper.QueryInventoryFinishedListener get$Lambda(ShopController shopController, Subscriber subscriber) {
        return new ShopController$$Lambda$38(shopController, subscriber);
    }

    public static IabHelper.QueryInventoryFinishedListener lambdaFactory$(ShopController shopController, Subscriber subscriber) {
        return new ShopController$$Lambda$38(shopController, subscriber);
    }

    @Override
    public void onQueryInventoryFinished(IabResult iabResult, Inventory inventory) {
        // The result and the inventory are passed through unchanged; any check for success or a
        // null inventory is left to onInventoryQueried.
        this.arg$1.onInventoryQueried(this.arg$2, iabResult, inventory);
    }
}
