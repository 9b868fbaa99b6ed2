/*
 * Guava Function that maps a StickerPack to its SKU; the one stateless instance is returned by
 * every lambdaFactory$ call.
 */
package com.valdedex.gameon.controller;

import com.valdedex.gameon.model.StickerPack;
import com.google.common.base.Function;


final class ShopController$$Lambda$37 implements Function {
    private static final ShopController$$Lambda$37 instance = new ShopController$$Lambda$37();

    private ShopController$$Lambda$37() {
    }

    public static Function lambdaFactory$() {
        return instance;
    }

    @Override
    public Object apply(Object obj) {
        // Input that is not a StickerPack fails this cast with ClassCastException.
        return ((StickerPack) obj).getSku();
    }
}
