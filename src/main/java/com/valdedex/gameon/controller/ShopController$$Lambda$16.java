/*
 * Error callback for an rx stream: it passes the received Throwable, with the StickerPack captured
 * at creation, to the controller's _lambda$verifyPurchase$78, so the handler knows which pack the
 * failure belongs to.
 */
package com.valdedex.gameon.controller;

import com.valdedex.gameon.model.StickerPack;


import rx.functions.Action1;

// Lambda for com.valdedex.gameon.controller.ShopController::verifyPurchase
final class ShopController$$Lambda$16 implements Action1 {

  private final ShopController arg$1;
  /**
   * Bound when the callback is made; the same pack is reported for every error this instance sees.
   */
  private final StickerPack arg$2;

  private ShopController$$Lambda$16(ShopController shopController, StickerPack stickerPack) {
    this.arg$1 = shopController;
    this.arg$2 = stickerPack;
  }

  private static Action1 get$Lambda(ShopController shopController, StickerPack stickerPack) {
    return new ShopController$$Lambda$16(shopController, stickerPack);
  }

  public static Action1 lambdaFactory$(ShopController shopController, StickerPack stickerPack) {
    return new ShopController$$Lambda$16(shopController, stickerPack);
  }

  @Override
  public void call(Object o) {
    // The captured pack goes first and the error second, the order _lambda$verifyPurchase$78
    // takes.
    arg$1._lambda$verifyPurchase$78(arg$2, (Throwable) o);
  }
}
