/*
 * Turns RoboSpice requests into RxJava observables for subclasses, which share the application,
 * the SpiceManager and the Retrofit instance kept here. The protected templateObs looks up the
 * calling method's name and passes it to the private overload, which uses it only as a log prefix.
 * On each subscription the request gets the given retry policy and is executed through the
 * SpiceManager under its own cache key and expiry. The listener turns failure into onError and
 * success into at most one onNext followed by onCompleted, with subscription work on the io
 * scheduler.
 */
package com.valdedex.gameon.controller;

import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.net.DataResponse;
import com.valdedex.gameon.net.GORequestListener;
import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.StringUtil;
import com.google.common.base.Preconditions;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.retry.DefaultRetryPolicy;
import com.octo.android.robospice.retry.RetryPolicy;

import retrofit2.Retrofit;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Base model controller that runs API requests as observables.
 */
public class ModelController {
    private static final String TAG = ModelController.class.getSimpleName();

    /**
     * Arguments are retry count, delay before a retry in milliseconds and backoff multiplier, so
     * ThreeRetryPolicy waits 2500, then 3750, then 5625 ms.
     */
    protected static final RetryPolicy NoRetryPolicy =
            new DefaultRetryPolicy(0, 0, 0);
    protected static final RetryPolicy ThreeRetryPolicy =
            new DefaultRetryPolicy(3, 2500, 1.5f);
    protected static final RetryPolicy TenRetryPolicy =
            new DefaultRetryPolicy(10, 2500, 1.5f);
    /**
     * Integer.MAX_VALUE retries makes this policy keep retrying with no practical limit.
     */
    protected static final RetryPolicy ForeverRetryPolicy =
            new DefaultRetryPolicy(Integer.MAX_VALUE, 5000, 1.3f);

    protected final GameOnApplication mApp;
    protected final SpiceManager mSpice;
    protected final Retrofit mRetrofit;

    public ModelController(GameOnApplication app, SpiceManager spiceManager, Retrofit retrofit) {
        Preconditions.checkNotNull(app, "app == null");
        Preconditions.checkNotNull(spiceManager, "spiceManager == null");
        Preconditions.checkNotNull(retrofit, "retrofit == null");

        mApp = app;
        mSpice = spiceManager;
        mRetrofit = retrofit;
    }

    /**
     * Returns null rather than an absent Optional when the account holds no auth token.
     */
    protected String getToken() {
        return mApp.account().getAuthToken().orNull();
    }

    protected <T, E extends DataResponse<T>> Observable<T> templateObs(
            GOSpringAndroidSpiceRequest<E> request, RetryPolicy retryPolicy,
            long cacheExpiryDuration) {
        return templateObs(StringUtil.getCallerName(), request, retryPolicy, cacheExpiryDuration);
    }

    private <T, E extends DataResponse<T>> Observable<T> templateObs(final String caller,
            final GOSpringAndroidSpiceRequest<E> request, RetryPolicy retryPolicy,
            long cacheExpiryDuration) {
        // Nothing runs until subscription, and every new subscriber executes the same request
        // object again.
        return Observable.<T>create(subscriber -> {
            Log.i(TAG, caller + " subscribed");

            // Set on each subscription so the run uses the given policy.
            request.setRetryPolicy(retryPolicy);
            mSpice.execute(request, request.createCacheKey(), cacheExpiryDuration,
                    new GORequestListener<E>() {
                        @Override
                        public void onRequestFailure(SpiceException spiceException) {
                            // Calls the base listener's failure handling before the error reaches
                            // the subscriber.
                            super.onRequestFailure(spiceException);
                            Log.e(TAG, caller + " failure");

                            subscriber.onError(spiceException);
                        }

                        @Override
                        public void onRequestSuccess(E response) {
                            Log.i(TAG, caller + " success");

                            // A null response or null data (a Void response) completes without a
                            // value.
                            if (response != null && response.getData() != null) {
                                subscriber.onNext(response.getData());
                            }
                            // Completion is sent even when no value was emitted, so empty
                            // responses still end the stream.
                            subscriber.onCompleted();
                        }
                    });
        }).subscribeOn(Schedulers.io());
    }
}
