/*
 * Passes each emitted android.util.Pair to the captured controller's
 * _lambda$checkIncompletePurchases$82; the value must be a Pair or the cast throws
 * ClassCastException.
 */
package com.valdedex.gameon.controller;

import android.util.Pair;


import rx.functions.Action1;

// Lambda for com.valdedex.gameon.controller.ShopController::checkIncompletePurchases
final class ShopController$$Lambda$22 implements Action1 {

  private final ShopController arg$1;

  private ShopController$$Lambda$22(ShopController shopController) {
    // Controller is fixed at construction, and every call targets it.
    this.arg$1 = shopController;
  }

  private static Action1 get$Lambda(ShopController shopController) {
    return new ShopController$$Lambda$22(shopController);
  }

  public static Action1 lambdaFactory$(ShopController shopController) {
    return new ShopController$$Lambda$22(shopController);
  }

  @Override
  public void call(Object o) {
    arg$1._lambda$checkIncompletePurchases$82((Pair) o);
  }
}
