/*
 * Combines two values into an android.util.Pair, the first cast to List and the second to
 * Collection; a value of another type fails with ClassCastException.
 */
package com.valdedex.gameon.controller;

import android.util.Pair;

import java.util.Collection;
import java.util.List;

import rx.functions.Func2;

final class ShopController$$Lambda$20 implements Func2 {

  private ShopController$$Lambda$20() {
  }

  /**
   * Stateless, so all callers share it.
   */
  private static final ShopController$$Lambda$20 instance = new ShopController$$Lambda$20();

  public static Func2 lambdaFactory$() {
    return instance;
  }

  @Override
  public Object call(Object first, Object second) {
    return new Pair<>((List) first, (Collection) second);
  }
}
