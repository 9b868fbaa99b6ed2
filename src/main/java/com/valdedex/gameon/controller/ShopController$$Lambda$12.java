/*
 * Guava predicate that tests each StickerPack against a string fixed at creation, taking its
 * answer from the static ShopController._lambda$getPack$75.
 */
package com.valdedex.gameon.controller;

import com.valdedex.gameon.model.StickerPack;
import com.google.common.base.Predicate;


// Lambda for com.valdedex.gameon.controller.ShopController::getPack
final class ShopController$$Lambda$12 implements Predicate {

  /**
   * This string is passed as the first argument on every apply; no controller is held because the
   * target is static.
   */
  private final String arg$1;

  private ShopController$$Lambda$12(String str) {
    this.arg$1 = str;
  }

  private static Predicate get$Lambda(String str) {
    return new ShopController$$Lambda$12(str);
  }

  public static Predicate lambdaFactory$(String str) {
    return new ShopController$$Lambda$12(str);
  }

  @Override
  public boolean apply(Object o) {
    return ShopController._lambda$getPack$75(arg$1, (StickerPack) o);
  }
}
