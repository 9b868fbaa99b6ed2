/*
 * Action1 that delivers each emitted list to ShopController.onStickerPacksByTagLoaded on the
 * captured controller; each factory call creates a new instance with its own controller binding.
 */
package com.valdedex.gameon.controller;

import java.util.List;

import rx.functions.Action1;

final class ShopController$$Lambda$8 implements Action1 {
    private final ShopController arg$1;

    private ShopController$$Lambda$8(ShopController shopController) {
        this.arg$1 = shopController;
    }

    private static Action1 get$Lambda(ShopController shopController) {
        return new ShopController$$Lambda$8(shopController);
    }

    public static Action1 lambdaFactory$(ShopController shopController) {
        return new ShopController$$Lambda$8(shopController);
    }

    @Override
    public void call(Object obj) {
        // This is an unchecked List cast; the list's contents are not verified here.
        this.arg$1.onStickerPacksByTagLoaded((List) obj);
    }
}
