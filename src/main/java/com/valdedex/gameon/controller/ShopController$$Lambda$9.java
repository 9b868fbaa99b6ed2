/*
 * Action1 that forwards each emitted list to ShopController.onSearchResultsLoaded on the
 * controller captured at creation, with one new instance per lambdaFactory$ call.
 */
package com.valdedex.gameon.controller;

import java.util.List;

import rx.functions.Action1;

final class ShopController$$Lambda$9 implements Action1 {
    private final ShopController arg$1;

    private ShopController$$Lambda$9(ShopController shopController) {
        this.arg$1 = shopController;
    }

    private static Action1 get$Lambda(ShopController shopController) {
        return new ShopController$$Lambda$9(shopController);
    }

    public static Action1 lambdaFactory$(ShopController shopController) {
        return new ShopController$$Lambda$9(shopController);
    }

    @Override
    public void call(Object obj) {
        // The cast checks only for List, so what the list holds is left for onSearchResultsLoaded
        // to handle.
        this.arg$1.onSearchResultsLoaded((List) obj);
    }
}
