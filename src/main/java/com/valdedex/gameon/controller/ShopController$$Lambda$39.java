/*
 * RxJava Func1 that maps a SkuDetails item to its SKU string; the one stateless instance is shared
 * by all callers of lambdaFactory$.
 */
package com.valdedex.gameon.controller;

import com.valdedex.gameon.billing.SkuDetails;


import rx.functions.Func1;

final class ShopController$$Lambda$39 implements Func1 {
    private static final ShopController$$Lambda$39 instance = new ShopController$$Lambda$39();

    private ShopController$$Lambda$39() {
    }

    public static Func1 lambdaFactory$() {
        return instance;
    }

    @Override
    public Object call(Object obj) {
        // This cast throws ClassCastException if the stream carries anything other than
        // SkuDetails.
        return ((SkuDetails) obj).getSku();
    }
}
