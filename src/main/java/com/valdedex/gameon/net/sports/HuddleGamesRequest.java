/*
 * Fetches the games of one huddle with status, sort, order and paging filters, and parses the
 * reply as GamesResponse. The access token is sent in an x-access-token header. The constructor
 * builds the headers and URL once, and loadDataFromNetwork replays them through exchange.
 * createCacheKey returns the URL, so different huddles or filters get different keys.
 */
package com.valdedex.gameon.net.sports;

import com.valdedex.gameon.model.Order;
import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.util.Log;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * Request selector returning a {@link GamesResponse}.
 *
 * @see GamesResponse
 */
public class HuddleGamesRequest extends GOSpringAndroidSpiceRequest<GamesResponse> {

    private static final String TAG = HuddleGamesRequest.class.getSimpleName();

    private final String url;
    private final HttpEntity<Map<String, String>> request;

    /**
     * Null filters and an empty statuses array are left out of the query. huddleId is placed into
     * the path by String.format.
     */
    public HuddleGamesRequest(String authToken, String huddleId, String[] statuses, String orderBy, Order order, Integer offset, Integer limit) {
        super(GamesResponse.class);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        headers.set("x-access-token", authToken);
        request = new HttpEntity<Map<String, String>>(headers);
        List<String> params = Lists.newArrayList();

        if (statuses != null && statuses.length > 0) {
            for (String status : statuses) {
                // One repeated status parameter per entry, in array order.
                params.add("status=" + status);
            }
        }
        if (orderBy != null) {
            params.add("orderby=" + orderBy);
        }
        if (order != null) {
            // ASC yields asc; any other non-null Order yields desc.
            params.add("order=" + (order.equals(Order.ASC) ? "asc" : "desc"));
        }
        if (offset != null) {
            params.add("offset=" + Integer.toString(offset));
        }
        if (limit != null) {
            params.add("limit=" + Integer.toString(limit));
        }
        // Example: huddle h9 with status live gives .../huddles/h9/games?status=live.
        url = String.format("https://api.sportsapp.example/v1/huddles/%s/games", huddleId) + "?" + Joiner.on("&").join(params);
        Log.i(TAG, "GET " + url);
    }

    @Override
    public GamesResponse loadDataFromNetwork() throws Exception {
        return getRestTemplate().exchange(url, HttpMethod.GET, request, GamesResponse.class).getBody();
    }

    @Override
    public String createCacheKey() {
        return url;
    }
}
