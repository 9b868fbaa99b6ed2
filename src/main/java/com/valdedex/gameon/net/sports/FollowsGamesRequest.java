/*
 * Fetches games for the caller's follows, with the same filter set as the competition games query.
 * It authenticates with an x-access-token header, so it calls exchange with a header-only
 * HttpEntity rather than getForObject. The URL is built once in the constructor and doubles as the
 * cache key.
 */
package com.valdedex.gameon.net.sports;

import com.valdedex.gameon.model.Order;
import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.util.Log;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * Request selector returning an {@link GamesResponse}.
 *
 * @see GamesResponse
 */
public class FollowsGamesRequest extends GOSpringAndroidSpiceRequest<GamesResponse> {

    private static final String TAG = FollowsGamesRequest.class.getSimpleName();

    private final String url;
    private final HttpEntity<Map<String, String>> request;

    /**
     * authToken is required. statuses, orderBy, order, offset and limit are each optional and
     * omitted when null; statuses is also omitted when empty.
     */
    public FollowsGamesRequest(String authToken, String[] statuses, String orderBy, Order order, Integer offset, Integer limit) {
        super(GamesResponse.class);
        Preconditions.checkNotNull(authToken, "authToken == null");
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        headers.set("x-access-token", authToken);
        // The entity has headers but no body; it only carries the headers through exchange for a
        // GET.
        request = new HttpEntity<Map<String, String>>(headers);
        List<String> params = Lists.newArrayList();
        if (statuses != null && statuses.length > 0) {
            for (String status : statuses) {
                params.add("status=" + status);
            }
        }
        if (orderBy != null) {
            params.add("orderby=" + orderBy);
        }
        if (order != null) {
            // ASC yields asc; any other Order yields desc.
            params.add("order=" + (order.equals(Order.ASC) ? "asc" : "desc"));
        }
        if (offset != null) {
            params.add("offset=" + Integer.toString(offset));
        }
        if (limit != null) {
            params.add("limit=" + Integer.toString(limit));
        }
        // Example: offset 20 and limit 10 give .../follows/games?offset=20&limit=10.
        url = "https://api.sportsapp.example/v1/follows/games" + "?" + Joiner.on("&").join(params);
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
