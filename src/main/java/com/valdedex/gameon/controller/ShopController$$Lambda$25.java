/*
 * Forwards each emitted List to the captured controller's _lambda$syncStickerPacks$85, one call
 * per emission.
 */
package com.valdedex.gameon.controller;

import java.util.List;

import rx.functions.Action1;

// Lambda for com.valdedex.gameon.controller.ShopController::syncStickerPacks
final class ShopController$$Lambda$25 implements Action1 {

  private final ShopController arg$1;

  private ShopController$$Lambda$25(ShopController shopController) {
    this.arg$1 = shopController;
  }

  private static Action1 get$Lambda(ShopController shopController) {
    return new ShopController$$Lambda$25(shopController);
  }

  public static Action1 lambdaFactory$(ShopController shopController) {
    return new ShopController$$Lambda$25(shopController);
  }

  @Override
  public void call(Object o) {
    // The cast to raw List checks only that the value is a list, not its element type, so wrong
    // elements surface later inside the controller.
    arg$1._lambda$syncStickerPacks$85((List) o);
  }
}
