/*
 * Guava predicate that keeps only sticker packs whose isEnabled() returns true.
 */
package com.valdedex.gameon.controller;

import com.valdedex.gameon.model.StickerPack;
import com.google.common.base.Predicate;


final class ShopController$$Lambda$11 implements Predicate {

  private ShopController$$Lambda$11() {
  }

  /**
   * Holds no state, so one shared instance serves every caller of lambdaFactory$.
   */
  private static final ShopController$$Lambda$11 instance = new ShopController$$Lambda$11();

  public static Predicate lambdaFactory$() {
    return instance;
  }

  @Override
  public boolean apply(Object o) {
    return ((StickerPack) o).isEnabled();
  }
}
