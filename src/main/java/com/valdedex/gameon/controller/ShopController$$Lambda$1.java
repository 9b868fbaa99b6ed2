/*
 * Forwards each SharedPreferences change, with the preferences object and the changed key, to
 * _lambda$new$62 on the controller captured at construction.
 */
package com.valdedex.gameon.controller;

import android.content.SharedPreferences;


final class ShopController$$Lambda$1 implements SharedPreferences.OnSharedPreferenceChangeListener {

  private final ShopController arg$1;

  private ShopController$$Lambda$1(ShopController shopController) {
    this.arg$1 = shopController;
  }

  private static SharedPreferences.OnSharedPreferenceChangeListener get$Lambda(ShopController shopController) {
    return new ShopController$$Lambda$1(shopController);
  }

  /**
   * Every call returns a new listener, so unregistering needs the very instance that was
   * registered; a second instance from this factory compares unequal to the first.
   */
  public static SharedPreferences.OnSharedPreferenceChangeListener lambdaFactory$(ShopController shopController) {
    return new ShopController$$Lambda$1(shopController);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
    arg$1._lambda$new$62(sharedPreferences, str);
  }
}
