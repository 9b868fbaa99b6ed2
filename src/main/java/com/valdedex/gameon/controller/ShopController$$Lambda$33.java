/*
 * Guava function that maps a StickerPack to the id read through its Event type.
 */
package com.valdedex.gameon.controller;

import com.valdedex.gameon.model.Event;
import com.valdedex.gameon.model.StickerPack;
import com.google.common.base.Function;


final class ShopController$$Lambda$33 implements Function {

  private ShopController$$Lambda$33() {
  }

  private static final ShopController$$Lambda$33 instance = new ShopController$$Lambda$33();

  public static Function lambdaFactory$() {
    return instance;
  }

  @Override
  public Object apply(Object o) {
    // Anything other than a StickerPack fails the first cast with ClassCastException; null passes
    // both casts and then fails at getId with NullPointerException.
    return ((Event) (StickerPack) o).getId();
  }
}
