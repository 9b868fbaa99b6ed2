/*
 * Fetches a version descriptor as a GameOnVersion and exposes it as an RxJava Observable. The
 * constructor is private, so getVersions is the only entry point. Each subscription builds a fresh
 * request and hands it to the given SpiceManager. The manager calls loadDataFromNetwork to GET the
 * JSON and bind it, and the listener then forwards the result or the error to the subscriber.
 */
package com.valdedex.gameon.net.misc;

import com.valdedex.gameon.model.GameOnVersion;
import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.util.Log;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class VersionRequest extends GOSpringAndroidSpiceRequest<GameOnVersion> {
    private static final String  TAG                 = VersionRequest.class.getSimpleName();
    
    private VersionRequest() {
        super(GameOnVersion.class);
    }
    
    @Override
    public GameOnVersion loadDataFromNetwork() throws Exception {
	    final String url = "http://cdn.appinfo.example/version/android_version_v4.json";
        Log.i(TAG, "GET " + url);
        
        return getRestTemplate().getForObject(url, GameOnVersion.class);
    }
    
    @Override
    public String createCacheKey() {
        // The key is the class's simple name, so every version request shares one cache entry.
        return TAG;
    }
    
    public static Observable<GameOnVersion> getVersions(final SpiceManager sm) {
        // Because of the trailing subscribeOn, this body runs on the IO scheduler, so building and
        // submitting the request does not occupy the subscribing thread.
        return Observable.create(new Observable.OnSubscribe<GameOnVersion>() {
            @Override
            public void call(final Subscriber<? super GameOnVersion> subscriber) {
                Log.mark(TAG);
                
                VersionRequest request = new VersionRequest();
                // A successful load emits exactly one item and then completes; a failure emits
                // only onError.
                sm.execute(request, request.createCacheKey(), -1L, new RequestListener<GameOnVersion>() {
                    @Override
                    public void onRequestFailure(SpiceException e) {
                        Log.i(TAG, "getVersions failure: %s", e.toString());
                        subscriber.onError(e);
                    }
                    
                    @Override
                    public void onRequestSuccess(GameOnVersion header) {
                        subscriber.onNext(header);
                        subscriber.onCompleted();
                    }
                });
            }
        }).subscribeOn(Schedulers.io());
    }
}
