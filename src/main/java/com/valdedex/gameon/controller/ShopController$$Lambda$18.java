/*
 * Subscription logic for an rx Observable: whenever a subscriber attaches, the controller's
 * _lambda$downloadPack$80 receives the captured StickerPack and that subscriber, and drives what
 * the subscriber gets.
 */
package com.valdedex.gameon.controller;

import com.valdedex.gameon.model.StickerPack;


import rx.Observable;
import rx.Subscriber;

// Lambda for com.valdedex.gameon.controller.ShopController::downloadPack
final class ShopController$$Lambda$18 implements Observable.OnSubscribe {

  private final ShopController arg$1;
  private final StickerPack arg$2;

  private ShopController$$Lambda$18(ShopController shopController, StickerPack stickerPack) {
    this.arg$1 = shopController;
    this.arg$2 = stickerPack;
  }

  private static Observable.OnSubscribe get$Lambda(ShopController shopController, StickerPack stickerPack) {
    return new ShopController$$Lambda$18(shopController, stickerPack);
  }

  /**
   * One instance per pack; an Observable built from it repeats the call for every subscription, so
   * two subscribers mean two invocations for the same pack.
   */
  public static Observable.OnSubscribe lambdaFactory$(ShopController shopController, StickerPack stickerPack) {
    return new ShopController$$Lambda$18(shopController, stickerPack);
  }

  @Override
  public void call(Object o) {
    arg$1._lambda$downloadPack$80(arg$2, (Subscriber) o);
  }
}
