/*
 * Bridges the billing helper's setup-finished callback to ShopController.onSetupFinished. It keeps
 * the Subscriber captured at creation, so the controller can report the setup outcome to that
 * subscriber. Each factory call makes a new instance bound to one controller and subscriber pair.
 */
package com.valdedex.gameon.controller;

import com.valdedex.gameon.billing.IabHelper;
import com.valdedex.gameon.billing.IabResult;


import rx.Subscriber;

final class ShopController$$Lambda$41 implements IabHelper.OnIabSetupFinishedListener {
    private final ShopController arg$1;
    private final Subscriber arg$2;

    private ShopController$$Lambda$41(ShopController shopController, Subscriber subscriber) {
        this.arg$1 = shopController;
        this.arg$2 = subscriber;
    }

    private static IabHelper.OnIabSetupFinishedListener get$Lambda(ShopController shopController, Subscriber subscriber) {
        return new ShopController$$Lambda$41(shopController, subscriber);
    }

    public static IabHelper.OnIabSetupFinishedListener lambdaFactory$(ShopController shopController, Subscriber subscriber) {
        return new ShopController$$Lambda$41(shopController, subscriber);
    }

    @Override
    public void onIabSetupFinished(IabResult iabResult) {
        // The IabResult is forwarded whether setup succeeded or failed; onSetupFinished alone
        // tells the two apart.
        this.arg$1.onSetupFinished(this.arg$2, iabResult);
    }
}
