/*
 * Supplies Collections.emptyMap(), an immutable empty map; putting entries into the returned value
 * throws UnsupportedOperationException, unlike the HashMap supplier.
 */
package com.valdedex.gameon.controller;

import java.util.Collections;

import rx.functions.Func0;

final class ShopController$$Lambda$15 implements Func0 {

  private ShopController$$Lambda$15() {
  }

  private static final ShopController$$Lambda$15 instance = new ShopController$$Lambda$15();

  public static Func0 lambdaFactory$() {
    return instance;
  }

  @Override
  public Object call() {
    return Collections.emptyMap();
  }
}
