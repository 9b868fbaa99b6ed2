/*
 * No-argument callback that calls the controller's _lambda$verifyPurchase$79 with the StickerPack
 * captured at creation, carrying pack context into an rx Action0 slot that itself receives no
 * values.
 */
package com.valdedex.gameon.controller;

import com.valdedex.gameon.model.StickerPack;


import rx.functions.Action0;

// Lambda for com.valdedex.gameon.controller.ShopController::verifyPurchase
final class ShopController$$Lambda$17 implements Action0 {

  /**
   * Controller and pack are both fixed at construction and never reassigned.
   */
  private final ShopController arg$1;
  private final StickerPack arg$2;

  private ShopController$$Lambda$17(ShopController shopController, StickerPack stickerPack) {
    this.arg$1 = shopController;
    this.arg$2 = stickerPack;
  }

  private static Action0 get$Lambda(ShopController shopController, StickerPack stickerPack) {
    return new ShopController$$Lambda$17(shopController, stickerPack);
  }

  public static Action0 lambdaFactory$(ShopController shopController, StickerPack stickerPack) {
    return new ShopController$$Lambda$17(shopController, stickerPack);
  }

  @Override
  public void call() {
    // Runs each time the action is invoked, so invoking it twice reaches the controller twice with
    // the same pack.
    arg$1._lambda$verifyPurchase$79(arg$2);
  }
}
