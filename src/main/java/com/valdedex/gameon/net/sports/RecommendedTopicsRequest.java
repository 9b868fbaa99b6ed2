/*
 * Fetches recommended topics with a plain GET to a fixed endpoint and parses the reply as a
 * TopicsResponse.
 */
package com.valdedex.gameon.net.sports;

import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.util.Log;

public class RecommendedTopicsRequest extends GOSpringAndroidSpiceRequest<TopicsResponse> {
    private static final String TAG = RecommendedTopicsRequest.class.getSimpleName();

    private final String url = "https://api.sports.example/v1/topics/recommended";

    public RecommendedTopicsRequest() {
        super(TopicsResponse.class);
        Log.i(TAG, "GET " + url);
    }

    @Override
    public TopicsResponse loadDataFromNetwork() throws Exception {
        return getRestTemplate().getForObject(this.url, TopicsResponse.class);
    }

    /**
     * The key is the constant URL, so every instance shares one cached result.
     */
    public String createCacheKey() {
        return this.url;
    }
}
