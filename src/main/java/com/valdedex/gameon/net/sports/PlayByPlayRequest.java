/*
 * Fetches a game's play-by-play events, optionally ordered and limited, through getForObject with
 * no auth header, and parses them into PlayByPlayResponse. The URL built in the constructor is
 * also the cache key.
 */
package com.valdedex.gameon.net.sports;

import com.valdedex.gameon.model.Order;
import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.util.Log;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

public class PlayByPlayRequest extends GOSpringAndroidSpiceRequest<PlayByPlayResponse> {

    private static final String TAG = PlayByPlayRequest.class.getSimpleName();

    private final String url;

    /**
     * gameId must be non-null; order and limit may be null and are then omitted.
     */
    public PlayByPlayRequest(String gameId, Order order, Integer limit) {
        super(PlayByPlayResponse.class);
        Preconditions.checkNotNull(gameId, "gameId == null");
        List<String> params = Lists.newArrayList();
        if (order != null) {
            params.add("order=" + (order.equals(Order.ASC) ? "asc" : "desc"));
        }
        if (limit != null) {
            params.add("limit=" + Integer.toString(limit));
        }
        String queryParams = "";
        // The ? is appended only when a parameter exists. With no order and no limit the URL is
        // .../games/g1/pbp; with order DESC and limit 5 it is .../games/g1/pbp?order=desc&limit=5.
        if(!params.isEmpty()) {
            queryParams = "?" + Joiner.on("&").join(params);
        }
        url = String.format("https://api.sportsapp.example/v1/games/%s/pbp", gameId) + queryParams;
        Log.i(TAG, "GET " + url);
    }

    @Override
    public PlayByPlayResponse loadDataFromNetwork() throws Exception {
        return getRestTemplate().getForObject(url, PlayByPlayResponse.class);
    }

    @Override
    public String createCacheKey() {
        return url;
    }

}
