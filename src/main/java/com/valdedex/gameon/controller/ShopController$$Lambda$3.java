/*
 * Dialog button handler: a click forwards the captured Context, the dialog and the clicked
 * button's value to the controller's _lambda$showResetShopDialog$65.
 */
package com.valdedex.gameon.controller;

import android.content.Context;
import android.content.DialogInterface;


// Lambda for com.valdedex.gameon.controller.ShopController::showResetShopDialog
final class ShopController$$Lambda$3 implements DialogInterface.OnClickListener {

  private final ShopController arg$1;
  /**
   * Bound when the listener is built, not taken from the dialog, and kept as long as the listener
   * lives.
   */
  private final Context arg$2;

  private ShopController$$Lambda$3(ShopController shopController, Context context) {
    this.arg$1 = shopController;
    this.arg$2 = context;
  }

  private static DialogInterface.OnClickListener get$Lambda(ShopController shopController, Context context) {
    return new ShopController$$Lambda$3(shopController, context);
  }

  public static DialogInterface.OnClickListener lambdaFactory$(ShopController shopController, Context context) {
    return new ShopController$$Lambda$3(shopController, context);
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // The which value from DialogInterface is passed through unchanged, so the controller can tell
    // which button was pressed.
    this.arg$1._lambda$showResetShopDialog$65(this.arg$2, dialog, which);
  }
}
