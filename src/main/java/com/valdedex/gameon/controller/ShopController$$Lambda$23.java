/*
 * Calls the captured controller's _lambda$checkIncompletePurchases$83 whenever this rx Action0
 * runs; it takes no value, so only the fact that it ran reaches the controller.
 */
package com.valdedex.gameon.controller;


import rx.functions.Action0;

// Lambda for com.valdedex.gameon.controller.ShopController::checkIncompletePurchases
final class ShopController$$Lambda$23 implements Action0 {

  private final ShopController arg$1;

  private ShopController$$Lambda$23(ShopController shopController) {
    this.arg$1 = shopController;
  }

  private static Action0 get$Lambda(ShopController shopController) {
    return new ShopController$$Lambda$23(shopController);
  }

  /**
   * Each call creates a new action bound to the given controller.
   */
  public static Action0 lambdaFactory$(ShopController shopController) {
    return new ShopController$$Lambda$23(shopController);
  }

  @Override
  public void call() {
    arg$1._lambda$checkIncompletePurchases$83();
  }
}
