/*
 * rx Observable source: every subscription passes its Subscriber to the captured controller's
 * _lambda$downloadsProgressObs$89, which feeds that subscriber.
 */
package com.valdedex.gameon.controller;


import rx.Observable;
import rx.Subscriber;

// Lambda for com.valdedex.gameon.controller.ShopController::downloadsProgressObs
final class ShopController$$Lambda$30 implements Observable.OnSubscribe {

  private final ShopController arg$1;

  private ShopController$$Lambda$30(ShopController shopController) {
    this.arg$1 = shopController;
  }

  private static Observable.OnSubscribe get$Lambda(ShopController shopController) {
    return new ShopController$$Lambda$30(shopController);
  }

  /**
   * Each call makes a new source bound to one controller; every subscriber to the resulting
   * Observable triggers its own call into that controller.
   */
  public static Observable.OnSubscribe lambdaFactory$(ShopController shopController) {
    return new ShopController$$Lambda$30(shopController);
  }

  @Override
  public void call(Object o) {
    arg$1._lambda$downloadsProgressObs$89((Subscriber) o);
  }
}
