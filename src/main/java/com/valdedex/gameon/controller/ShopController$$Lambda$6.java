/*
 * Action1 that hands each emitted list to ShopController.onStorefrontLoaded on the controller
 * captured at creation; each factory call allocates a new instance.
 */
package com.valdedex.gameon.controller;

import java.util.List;

import rx.functions.Action1;

final class ShopController$$Lambda$6 implements Action1 {
    private final ShopController arg$1;

    private ShopController$$Lambda$6(ShopController shopController) {
        this.arg$1 = shopController;
    }

    private static Action1 get$Lambda(ShopController shopController) {
        return new ShopController$$Lambda$6(shopController);
    }

    public static Action1 lambdaFactory$(ShopController shopController) {
        return new ShopController$$Lambda$6(shopController);
    }

    @Override
    public void call(Object obj) {
        // The cast checks only for List, not the element type, so a wrong element type surfaces
        // inside onStorefrontLoaded rather than here.
        this.arg$1.onStorefrontLoaded((List) obj);
    }
}
