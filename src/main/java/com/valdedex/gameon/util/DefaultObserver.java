package com.valdedex.gameon.util;

import rx.Observer;

/**
 * An observer that ignores values and completion, and logs errors without throwing.
 */
public class DefaultObserver<T> implements Observer<T> {
    private static final String TAG = DefaultObserver.class.getSimpleName();

    public static <T> DefaultObserver<T> empty() {
        return new DefaultObserver<>();
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        Log.e(TAG, "onError: %s", e);
    }

    @Override
    public void onNext(T t) {
    }
}
