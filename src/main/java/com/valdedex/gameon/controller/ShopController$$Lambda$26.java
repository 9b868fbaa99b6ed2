/*
 * Guava predicate that accepts a StickerPack only when isEnabled() returns true; null input throws
 * NullPointerException.
 */
package com.valdedex.gameon.controller;

import com.valdedex.gameon.model.StickerPack;
import com.google.common.base.Predicate;


final class ShopController$$Lambda$26 implements Predicate {

  private ShopController$$Lambda$26() {
  }

  /**
   * Stateless singleton returned by every factory call.
   */
  private static final ShopController$$Lambda$26 instance = new ShopController$$Lambda$26();

  public static Predicate lambdaFactory$() {
    return instance;
  }

  @Override
  public boolean apply(Object o) {
    return ((StickerPack) o).isEnabled();
  }
}
