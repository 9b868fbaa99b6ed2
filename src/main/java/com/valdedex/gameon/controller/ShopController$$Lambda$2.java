/*
 * rx Observable source: each subscription hands its Subscriber to the captured controller's
 * _lambda$setupIabHelperObs$64.
 */
package com.valdedex.gameon.controller;


import rx.Observable;
import rx.Subscriber;

// Lambda for ShopController::setupIabHelperObs
final class ShopController$$Lambda$2 implements Observable.OnSubscribe {

  private final ShopController arg$1;

  private ShopController$$Lambda$2(ShopController shopController) {
    this.arg$1 = shopController;
  }

  private static Observable.OnSubscribe get$Lambda(ShopController shopController) {
    return new ShopController$$Lambda$2(shopController);
  }

  public static Observable.OnSubscribe lambdaFactory$(ShopController shopController) {
    return new ShopController$$Lambda$2(shopController);
  }

  @Override
  public void call(Object o) {
    // Runs once per subscribe, so subscribing twice calls the controller method twice, each time
    // with a different subscriber.
    arg$1._lambda$setupIabHelperObs$64((Subscriber) o);
  }
}
