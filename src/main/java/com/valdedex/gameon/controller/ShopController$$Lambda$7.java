/*
 * Action1 that passes each emitted StickerPack to ShopController.saveShopPack on the controller
 * captured when lambdaFactory$ was called, so packs are saved one at a time as the stream emits
 * them.
 */
package com.valdedex.gameon.controller;

import com.valdedex.gameon.model.StickerPack;


import rx.functions.Action1;

final class ShopController$$Lambda$7 implements Action1 {
    private final ShopController arg$1;

    private ShopController$$Lambda$7(ShopController shopController) {
        this.arg$1 = shopController;
    }

    private static Action1 get$Lambda(ShopController shopController) {
        return new ShopController$$Lambda$7(shopController);
    }

    public static Action1 lambdaFactory$(ShopController shopController) {
        return new ShopController$$Lambda$7(shopController);
    }

    @Override
    public void call(Object obj) {
        // Anything other than a StickerPack throws ClassCastException here, before saveShopPack
        // runs.
        this.arg$1.saveShopPack((StickerPack) obj);
    }
}
