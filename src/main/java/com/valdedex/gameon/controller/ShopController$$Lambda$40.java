/*
 * RxJava Func1 that maps a Purchase to its developer payload string, with one shared stateless
 * instance returned by lambdaFactory$.
 */
package com.valdedex.gameon.controller;

import com.valdedex.gameon.billing.Purchase;


import rx.functions.Func1;

final class ShopController$$Lambda$40 implements Func1 {
    private static final ShopController$$Lambda$40 instance = new ShopController$$Lambda$40();

    private ShopController$$Lambda$40() {
    }

    public static Func1 lambdaFactory$() {
        return instance;
    }

    @Override
    public Object call(Object obj) {
        // The payload is returned as is, with no null check; a non-Purchase input throws
        // ClassCastException.
        return ((Purchase) obj).getDeveloperPayload();
    }
}
