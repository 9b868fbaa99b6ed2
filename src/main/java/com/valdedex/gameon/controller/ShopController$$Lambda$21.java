/*
 * Maps each incoming android.util.Pair to whatever the static
 * ShopController._lambda$checkIncompletePurchases$81 returns for it.
 */
package com.valdedex.gameon.controller;

import android.util.Pair;


import rx.functions.Func1;

// Lambda for com.valdedex.gameon.controller.ShopController::checkIncompletePurchases
final class ShopController$$Lambda$21 implements Func1 {

  private ShopController$$Lambda$21() {
  }

  /**
   * Holds nothing, so one instance serves all uses; no controller is needed because the target is
   * static.
   */
  private static final ShopController$$Lambda$21 instance = new ShopController$$Lambda$21();

  public static Func1 lambdaFactory$() {
    return instance;
  }

  @Override
  public Object call(Object o) {
    return ShopController._lambda$checkIncompletePurchases$81((Pair) o);
  }
}
