/*
 * Each value emitted to this rx Action1 is cast to List and handed to the captured controller's
 * _lambda$getStickerPacksObs$74.
 */
package com.valdedex.gameon.controller;

import java.util.List;

import rx.functions.Action1;

// Lambda for com.valdedex.gameon.controller.ShopController::getStickerPacksObs
final class ShopController$$Lambda$10 implements Action1 {

  private final ShopController arg$1;

  private ShopController$$Lambda$10(ShopController shopController) {
    this.arg$1 = shopController;
  }

  private static Action1 get$Lambda(ShopController shopController) {
    return new ShopController$$Lambda$10(shopController);
  }

  public static Action1 lambdaFactory$(ShopController shopController) {
    return new ShopController$$Lambda$10(shopController);
  }

  @Override
  public void call(Object o) {
    // A non-List value fails here with ClassCastException before the controller runs; null passes
    // the cast unchanged.
    arg$1._lambda$getStickerPacksObs$74((List) o);
  }
}
