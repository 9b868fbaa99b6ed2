/*
 * Passes each emitted Long to the static ShopController._lambda$getDownloadProgressObs$87 without
 * involving any controller instance.
 */
package com.valdedex.gameon.controller;


import rx.functions.Action1;

// Lambda for com.valdedex.gameon.controller.ShopController::getDownloadProgressObs
final class ShopController$$Lambda$28 implements Action1 {

  private ShopController$$Lambda$28() {
  }

  /**
   * Single shared instance, since nothing is captured.
   */
  private static final ShopController$$Lambda$28 instance = new ShopController$$Lambda$28();

  public static Action1 lambdaFactory$() {
    return instance;
  }

  @Override
  public void call(Object o) {
    ShopController._lambda$getDownloadProgressObs$87((Long) o);
  }
}
