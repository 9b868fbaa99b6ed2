package com.valdedex.gameon.net.sports;

import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.util.Log;

/**
 * Fetches one game by id without an auth header.
 */
public class GameRequest extends GOSpringAndroidSpiceRequest<GameResponse> {

    private static final String TAG = GameRequest.class.getSimpleName();

    private final String url;

    public GameRequest(String gameId) {
        super(GameResponse.class);
        // A null gameId is formatted as the text "null" in the path.
        url = String.format("https://api.sportsapp.example/v1/games/%s", gameId);
        Log.i(TAG, "GET " + url);
    }

    @Override
    public GameResponse loadDataFromNetwork() throws Exception {
        return getRestTemplate().getForObject(url, GameResponse.class);
    }

    @Override
    public String createCacheKey() {
        // Return a unique cache key that represents the network request. Subsequent request
        // handlers must return the same cache key so that only one network request is
        // performed.
        return url;
    }
}
