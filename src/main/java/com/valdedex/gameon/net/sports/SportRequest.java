/*
 * Fetches one sport by id with a plain GET and parses the reply as a SportResponse.
 */
package com.valdedex.gameon.net.sports;

import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.util.Log;

public class SportRequest extends GOSpringAndroidSpiceRequest<SportResponse> {
    private static final String TAG = SportRequest.class.getSimpleName();

    private final String url;

    public SportRequest(String sportId) {
        super(SportResponse.class);
        // The id is inserted unencoded, and a null id yields the path segment "null".
        this.url = String.format("https://api.sports.example/v1/sports/%s", sportId);
        Log.i(TAG, "GET " + url);
    }

    @Override
    public SportResponse loadDataFromNetwork() throws Exception {
        return getRestTemplate().getForObject(this.url, SportResponse.class);
    }

    /**
     * Each distinct id gets its own cache entry.
     */
    public String createCacheKey() {
        return this.url;
    }
}
