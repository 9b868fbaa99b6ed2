/*
 * Supplies a new, mutable, empty HashMap on every call, so each consumer fills its own map.
 */
package com.valdedex.gameon.controller;

import com.google.common.collect.Maps;


import rx.functions.Func0;

final class ShopController$$Lambda$19 implements Func0 {

  private ShopController$$Lambda$19() {
  }

  /**
   * No captured state, so one instance is reused.
   */
  private static final ShopController$$Lambda$19 instance = new ShopController$$Lambda$19();

  public static Func0 lambdaFactory$() {
    return instance;
  }

  @Override
  public Object call() {
    return Maps.newHashMap();
  }
}
