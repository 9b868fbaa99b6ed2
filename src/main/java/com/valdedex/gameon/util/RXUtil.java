/*
 * Bridges RxJava 1 work onto the Android main thread. `asyncToMainThread` runs a task on the
 * computation scheduler and reports either completion or the thrown error on the main thread.
 * `onClick` turns a view's clicks into a debounced stream that calls an ordinary click listener.
 */
package com.valdedex.gameon.util;

import android.view.View;

import com.google.common.base.Preconditions;
import com.jakewharton.rxbinding.view.RxView;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * RX java Utilities.
 */
public class RXUtil {

  public static void asyncToMainThread(final Action0 async, final Action1<Throwable> error,
                                       final Action0 completion) {
    Preconditions.checkNotNull(async, "async == null");
    Observable.create(subscriber -> {
      try {
        async.call();
        // Completion is signalled only after the task returns normally. A throw goes to `onError`
        // instead, so at most one of the two callbacks runs.
        subscriber.onCompleted();
      } catch (Throwable e) {
        subscriber.onError(e);
      }
    })
        .subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new DefaultObserver<Object>() {
          @Override
          public void onCompleted() {
            // Both callbacks are optional. A null one is skipped.
            if (completion != null) {
              completion.call();
            }
          }

          @Override
          public void onError(Throwable e) {
            if (error != null) {
              error.call(e);
            }
          }
        });
  }

  public static void onClick(final View view, final View.OnClickListener listener) {
    Preconditions.checkNotNull(view, "view == null");
    if (listener != null) {
      // With a 300 ms debounce, a burst of clicks spaced less than 300 ms apart delivers only the
      // last one, after 300 ms of quiet. Debounce emits off the main thread, which is why
      // `observeOn` follows.
      RxView.clicks(view)
          .debounce(300, TimeUnit.MILLISECONDS)
          .observeOn(AndroidSchedulers.mainThread())
          .doOnNext(v -> listener.onClick(view))
          .subscribe(DefaultObserver.empty());
    } else {
      // A null listener clears any plain click listener on the view.
      view.setOnClickListener(null);
    }
  }

}
