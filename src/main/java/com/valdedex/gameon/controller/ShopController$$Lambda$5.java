/*
 * RxJava Func1 that turns an IabResult into whatever ShopController.queryInventory returns, so a
 * stream can step from a billing result to the controller's inventory query.
 */
package com.valdedex.gameon.controller;

import com.valdedex.gameon.billing.IabResult;


import rx.functions.Func1;

final class ShopController$$Lambda$5 implements Func1 {
    private final ShopController arg$1;

    private ShopController$$Lambda$5(ShopController shopController) {
        this.arg$1 = shopController;
    }

    private static Func1 get$Lambda(ShopController shopController) {
        return new ShopController$$Lambda$5(shopController);
    }

    public static Func1 lambdaFactory$(ShopController shopController) {
        return new ShopController$$Lambda$5(shopController);
    }

    @Override
    public Object call(Object obj) {
        // Each factory call binds one specific ShopController; input other than an IabResult fails
        // the cast.
        return this.arg$1.queryInventory((IabResult) obj);
    }
}
