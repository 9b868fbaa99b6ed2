/*
 * Fetches one team by id with a plain GET and parses the reply as a TeamResponse.
 */
package com.valdedex.gameon.net.sports;

import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.util.Log;

public class TeamRequest extends GOSpringAndroidSpiceRequest<TeamResponse> {
    private static final String TAG = TeamRequest.class.getSimpleName();

    private final String url;

    public TeamRequest(String teamId) {
        super(TeamResponse.class);
        // The id is inserted unencoded, and a null id yields the path segment "null".
        this.url = String.format("https://api.sports.example/v1/teams/%s", teamId);
        Log.i(TAG, "GET " + url);
    }

    @Override
    public TeamResponse loadDataFromNetwork() throws Exception {
        return getRestTemplate().getForObject(this.url, TeamResponse.class);
    }

    /**
     * Each distinct id gets its own cache entry.
     */
    public String createCacheKey() {
        return this.url;
    }
}
