/*
 * Hands each emitted Receipt to the captured controller's _lambda$restorePacks$84, one call per
 * value, in the order the values arrive.
 */
package com.valdedex.gameon.controller;

import com.valdedex.gameon.model.Receipt;


import rx.functions.Action1;

// Lambda for com.valdedex.gameon.controller.ShopController::restorePacks
final class ShopController$$Lambda$24 implements Action1 {

  private final ShopController arg$1;

  private ShopController$$Lambda$24(ShopController shopController) {
    this.arg$1 = shopController;
  }

  private static Action1 get$Lambda(ShopController shopController) {
    return new ShopController$$Lambda$24(shopController);
  }

  public static Action1 lambdaFactory$(ShopController shopController) {
    return new ShopController$$Lambda$24(shopController);
  }

  @Override
  public void call(Object o) {
    // Non-Receipt values throw ClassCastException here; null is passed through.
    arg$1._lambda$restorePacks$84((Receipt) o);
  }
}
