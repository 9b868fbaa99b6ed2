/*
 * rx Observable source: each subscriber is handed to the captured controller's _lambda$null$69,
 * once per subscription.
 */
package com.valdedex.gameon.controller;


import rx.Observable;
import rx.Subscriber;

final class ShopController$$Lambda$35 implements Observable.OnSubscribe {

  private final ShopController arg$1;

  private ShopController$$Lambda$35(ShopController shopController) {
    this.arg$1 = shopController;
  }

  private static Observable.OnSubscribe get$Lambda(ShopController shopController) {
    return new ShopController$$Lambda$35(shopController);
  }

  /**
   * Makes a new source per call; the controller it keeps stays fixed for the life of that source.
   */
  public static Observable.OnSubscribe lambdaFactory$(ShopController shopController) {
    return new ShopController$$Lambda$35(shopController);
  }

  @Override
  public void call(Object o) {
    arg$1._lambda$null$69((Subscriber) o);
  }
}
