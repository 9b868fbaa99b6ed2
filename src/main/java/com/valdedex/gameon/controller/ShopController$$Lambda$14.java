/*
 * Supplies a new, mutable, empty ArrayList each time call() runs, so callers never share one list.
 */
package com.valdedex.gameon.controller;

import com.google.common.collect.Lists;


import rx.functions.Func0;

final class ShopController$$Lambda$14 implements Func0 {

  private ShopController$$Lambda$14() {
  }

  /**
   * Stateless, hence a single shared instance.
   */
  private static final ShopController$$Lambda$14 instance = new ShopController$$Lambda$14();

  public static Func0 lambdaFactory$() {
    return instance;
  }

  @Override
  public Object call() {
    return Lists.newArrayList();
  }
}
