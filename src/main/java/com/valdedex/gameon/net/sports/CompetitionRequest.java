package com.valdedex.gameon.net.sports;

import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.util.Log;

/**
 * Fetches a single competition by id. No auth header is sent.
 */
public class CompetitionRequest extends GOSpringAndroidSpiceRequest<CompetitionResponse> {

    private static final String TAG = CompetitionRequest.class.getSimpleName();

    private final String url;

    public CompetitionRequest(String competitionId) {
        super(CompetitionResponse.class);
        url = "https://api.sportsapp.example/v1/competitions/" + competitionId;
        Log.i(TAG, "GET " + url);
    }

    @Override
    public CompetitionResponse loadDataFromNetwork() throws Exception {
        return getRestTemplate().getForObject(url, CompetitionResponse.class);
    }

    /**
     * Unlike the other requests here, the key comes from the superclass and not from url.
     */
    @Override
    public String createCacheKey() {
        // Return a unique cache key that represents the network request. Subsequent request
        // handlers must return the same cache key so that only one network request is
        // performed.
        return super.createCacheKey();
    }
}
