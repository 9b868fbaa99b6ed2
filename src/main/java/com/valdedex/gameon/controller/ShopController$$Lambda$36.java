/*
 * Adapts an RxJava Action1 to ShopController.onInventoryLoaded. Each emitted list is paired with
 * the Subscriber captured at creation, so the controller knows which subscriber the inventory
 * belongs to. Each factory call builds a new instance.
 */
package com.valdedex.gameon.controller;

import java.util.List;

import rx.Subscriber;
import rx.functions.Action1;

final class ShopController$$Lambda$36 implements Action1 {
    private final ShopController arg$1;
    private final Subscriber arg$2;

    private ShopController$$Lambda$36(ShopController shopController, Subscriber subscriber) {
        this.arg$1 = shopController;
        this.arg$2 = subscriber;
    }

    private static Action1 get$Lambda(ShopController shopController, Subscriber subscriber) {
        return new ShopController$$Lambda$36(shopController, subscriber);
    }

    public static Action1 lambdaFactory$(ShopController shopController, Subscriber subscriber) {
        return new ShopController$$Lambda$36(shopController, subscriber);
    }

    @Override
    public void call(Object obj) {
        // The emitted object is cast to List without any check, so a value of another type throws
        // ClassCastException here.
        this.arg$1.onInventoryLoaded(this.arg$2, (List) obj);
    }
}
