/*
 * Guava predicate that pairs a string captured at creation with each tested StickerPack and
 * returns the result of the static ShopController._lambda$packExists$76.
 */
package com.valdedex.gameon.controller;

import com.valdedex.gameon.model.StickerPack;
import com.google.common.base.Predicate;


// Lambda for com.valdedex.gameon.controller.ShopController::packExists
final class ShopController$$Lambda$13 implements Predicate {

  private final String arg$1;

  private ShopController$$Lambda$13(String str) {
    this.arg$1 = str;
  }

  private static Predicate get$Lambda(String str) {
    return new ShopController$$Lambda$13(str);
  }

  /**
   * Builds one new predicate per call, one per string; the target method is static, so no
   * controller reference is kept.
   */
  public static Predicate lambdaFactory$(String str) {
    return new ShopController$$Lambda$13(str);
  }

  @Override
  public boolean apply(Object o) {
    return ShopController._lambda$packExists$76(arg$1, (StickerPack) o);
  }
}
