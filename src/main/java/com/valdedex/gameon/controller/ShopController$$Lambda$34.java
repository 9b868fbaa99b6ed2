/*
 * Guava function that maps a billing Purchase to the value of its getDeveloperPayload().
 */
package com.valdedex.gameon.controller;

import com.valdedex.gameon.billing.Purchase;
import com.google.common.base.Function;


final class ShopController$$Lambda$34 implements Function {

  private ShopController$$Lambda$34() {
  }

  /**
   * Stateless, so one instance is shared.
   */
  private static final ShopController$$Lambda$34 instance = new ShopController$$Lambda$34();

  public static Function lambdaFactory$() {
    return instance;
  }

  @Override
  public Object apply(Object o) {
    // A null input throws NullPointerException here; other types fail the cast.
    return ((Purchase) o).getDeveloperPayload();
  }
}
