/*
 * Fetches recommended teams with a plain GET to a fixed endpoint and parses the reply as a
 * TeamsResponse.
 */
package com.valdedex.gameon.net.sports;

import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.util.Log;

public class RecommendedTeamsRequest extends GOSpringAndroidSpiceRequest<TeamsResponse> {
    private static final String TAG = RecommendedTeamsRequest.class.getSimpleName();

    private final String url = "https://api.sports.example/v1/teams/recommended";

    public RecommendedTeamsRequest() {
        super(TeamsResponse.class);
        Log.i(TAG, "GET " + url);
    }

    @Override
    public TeamsResponse loadDataFromNetwork() throws Exception {
        return getRestTemplate().getForObject(this.url, TeamsResponse.class);
    }

    /**
     * The key is the constant URL, so every instance shares one cached result.
     */
    public String createCacheKey() {
        return this.url;
    }
}
