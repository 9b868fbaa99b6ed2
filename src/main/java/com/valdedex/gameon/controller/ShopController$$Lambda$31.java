/*
 * Completion callback for an asynchronous operation that yields a Bitmap: when it ends, the
 * captured StickerPack and Optional go with the outcome to the controller's
 * _lambda$notifyNewPackAvailable$91.
 */
package com.valdedex.gameon.controller;

import android.graphics.Bitmap;

import com.valdedex.gameon.model.StickerPack;
import com.google.common.base.Optional;
import com.koushikdutta.async.future.FutureCallback;


// Lambda for com.valdedex.gameon.controller.ShopController::notifyNewPackAvailable
final class ShopController$$Lambda$31 implements FutureCallback {

  private final ShopController arg$1;
  private final StickerPack arg$2;
  /**
   * Captured at creation; whether it holds a value is decided by the caller, not here.
   */
  private final Optional arg$3;

  private ShopController$$Lambda$31(ShopController shopController, StickerPack stickerPack, Optional optional) {
    this.arg$1 = shopController;
    this.arg$2 = stickerPack;
    this.arg$3 = optional;
  }

  private static FutureCallback get$Lambda(ShopController shopController, StickerPack stickerPack, Optional optional) {
    return new ShopController$$Lambda$31(shopController, stickerPack, optional);
  }

  public static FutureCallback lambdaFactory$(ShopController shopController, StickerPack stickerPack, Optional optional) {
    return new ShopController$$Lambda$31(shopController, stickerPack, optional);
  }

  @Override
  public void onCompleted(Exception e, Object o) {
    // The exception and the result are forwarded as received, so failure handling happens in the
    // controller; the Bitmap cast accepts null.
    this.arg$1._lambda$notifyNewPackAvailable$91(this.arg$2, this.arg$3, e, (Bitmap) o);
  }
}
