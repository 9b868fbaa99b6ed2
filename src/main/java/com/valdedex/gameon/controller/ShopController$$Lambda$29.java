/*
 * Maps each Long to whatever the captured controller's _lambda$getDownloadProgressObs$88 returns,
 * so it can serve as an rx mapping step.
 */
package com.valdedex.gameon.controller;


import rx.functions.Func1;

// Lambda for com.valdedex.gameon.controller.ShopController::getDownloadProgressObs
final class ShopController$$Lambda$29 implements Func1 {

  private final ShopController arg$1;

  private ShopController$$Lambda$29(ShopController shopController) {
    this.arg$1 = shopController;
  }

  private static Func1 get$Lambda(ShopController shopController) {
    return new ShopController$$Lambda$29(shopController);
  }

  public static Func1 lambdaFactory$(ShopController shopController) {
    return new ShopController$$Lambda$29(shopController);
  }

  @Override
  public Object call(Object o) {
    // A null Long passes the cast; a value of another type throws ClassCastException before the
    // controller is reached.
    return arg$1._lambda$getDownloadProgressObs$88((Long) o);
  }
}
