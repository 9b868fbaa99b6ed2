/*
 * Guava predicate whose answer for each StickerPack comes from the static
 * ShopController._lambda$regroupPacks$86.
 */
package com.valdedex.gameon.controller;

import com.valdedex.gameon.model.StickerPack;
import com.google.common.base.Predicate;


// Lambda for com.valdedex.gameon.controller.ShopController::regroupPacks
final class ShopController$$Lambda$27 implements Predicate {

  private ShopController$$Lambda$27() {
  }

  /**
   * No captured values, so one shared instance is enough and lambdaFactory$ always returns it.
   */
  private static final ShopController$$Lambda$27 instance = new ShopController$$Lambda$27();

  public static Predicate lambdaFactory$() {
    return instance;
  }

  @Override
  public boolean apply(Object o) {
    return ShopController._lambda$regroupPacks$86((StickerPack) o);
  }
}
