/*
 * Builds a GET for one competition's games, with optional status, sort, order and paging filters
 * folded into the query string, and parses the reply as GamesResponse. The constructor assembles
 * the full URL once. loadDataFromNetwork fetches that URL, and createCacheKey returns the same
 * string, so requests with identical arguments share one key.
 */
package com.valdedex.gameon.net.sports;

import com.valdedex.gameon.model.Order;
import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.util.Log;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Request selector returning a {@link GamesResponse}.
 *
 * @see GamesResponse
 */
public class CompetitionGamesRequest extends GOSpringAndroidSpiceRequest<GamesResponse> {

    private static final String TAG = CompetitionGamesRequest.class.getSimpleName();

    private final String url;

    /**
     * competitionId is required, and null throws NullPointerException. Every other argument may be
     * null and is then left out of the query.
     */
    public CompetitionGamesRequest(String competitionId, String[] statuses, String orderBy, Order order, Integer offset, Integer limit) {
        super(GamesResponse.class);
        Preconditions.checkNotNull(competitionId, "competitionId == null");
        List<String> params = Lists.newArrayList();
        // Each status becomes its own repeated parameter, so {"live","final"} gives
        // status=live&status=final.
        if (statuses != null && statuses.length > 0) {
            for (String status : statuses) {
                params.add("status=" + status);
            }
        }
        if (orderBy != null) {
            params.add("orderby=" + orderBy);
        }
        if (order != null) {
            // Only Order.ASC maps to asc; any other non-null value is sent as desc.
            params.add("order=" + (order.equals(Order.ASC) ? "asc" : "desc"));
        }
        if (offset != null) {
            params.add("offset=" + Integer.toString(offset));
        }
        if (limit != null) {
            params.add("limit=" + Integer.toString(limit));
        }
        // Example: id c1, order ASC and limit 10, with nothing else, gives
        // .../competitions/c1/games?order=asc&limit=10.
        url = "https://api.sportsapp.example/v1/competitions/" + competitionId + "/games" + "?" + Joiner.on("&").join(params);
        Log.i(TAG, "GET " + url);
    }

    @Override
    public GamesResponse loadDataFromNetwork() throws Exception {
        return getRestTemplate().getForObject(url, GamesResponse.class);
    }

    @Override
    public String createCacheKey() {
        return url;
    }
}
