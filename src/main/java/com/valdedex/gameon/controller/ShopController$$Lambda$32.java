/*
 * Completion callback for another Bitmap-yielding operation: it forwards an Optional, a
 * StickerPack and a Bitmap, all fixed at creation, plus this call's exception and result, to the
 * controller's _lambda$null$90.
 */
package com.valdedex.gameon.controller;

import android.graphics.Bitmap;

import com.valdedex.gameon.model.StickerPack;
import com.google.common.base.Optional;
import com.koushikdutta.async.future.FutureCallback;


final class ShopController$$Lambda$32 implements FutureCallback {

  private final ShopController arg$1;
  private final Optional arg$2;
  private final StickerPack arg$3;
  /**
   * Bitmap captured at creation, separate from the one delivered to onCompleted, so the controller
   * receives both.
   */
  private final Bitmap arg$4;

  /**
   * Parameter order here (Optional before StickerPack) differs from the pack-first callback for
   * _lambda$notifyNewPackAvailable$91; keep each order matching its target method when editing.
   */
  private ShopController$$Lambda$32(ShopController shopController, Optional optional, StickerPack stickerPack, Bitmap bitmap) {
    this.arg$1 = shopController;
    this.arg$2 = optional;
    this.arg$3 = stickerPack;
    this.arg$4 = bitmap;
  }

  private static FutureCallback get$Lambda(ShopController shopController, Optional optional, StickerPack stickerPack, Bitmap bitmap) {
    return new ShopController$$Lambda$32(shopController, optional, stickerPack, bitmap);
  }

  public static FutureCallback lambdaFactory$(ShopController shopController, Optional optional, StickerPack stickerPack, Bitmap bitmap) {
    return new ShopController$$Lambda$32(shopController, optional, stickerPack, bitmap);
  }

  @Override
  public void onCompleted(Exception e, Object o) {
    this.arg$1._lambda$null$90(this.arg$2, this.arg$3, this.arg$4, e, (Bitmap) o);
  }
}
