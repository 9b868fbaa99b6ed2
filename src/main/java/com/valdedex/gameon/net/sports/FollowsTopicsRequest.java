/*
 * Reads everything the token's owner follows from the follows endpoint and parses it as
 * TopicsResponse, the same type EditFollowsRequest returns after a change. The constructor only
 * prepares the token header. Both the fetch and the cache key use the fixed endpoint string, so
 * every instance yields the same key.
 */
package com.valdedex.gameon.net.sports;

import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.util.Log;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * Request selector returning an {@link TopicsResponse}.
 *
 * @see TopicsResponse
 */
public class FollowsTopicsRequest extends GOSpringAndroidSpiceRequest<TopicsResponse> {

    private static final String TAG = FollowsTopicsRequest.class.getSimpleName();

    private final String url;
    private final HttpEntity<Map<String, String>> request;

    public FollowsTopicsRequest(String authToken) {
        super(TopicsResponse.class);
        url = "https://api.sportsapp.example/v1/follows";
        // A null authToken throws NullPointerException before any header is built.
        Preconditions.checkNotNull(authToken, "authToken == null");
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        headers.set("x-access-token", authToken);
        // Header-only entity: the GET sends no body, so the entity just carries the headers
        // through exchange.
        request = new HttpEntity<Map<String, String>>(headers);
        Log.i(TAG, "GET https://api.sportsapp.example/v1/follows");
    }

    @Override
    public TopicsResponse loadDataFromNetwork() throws Exception {
        return getRestTemplate().exchange("https://api.sportsapp.example/v1/follows", HttpMethod.GET, request, TopicsResponse.class).getBody();
    }

    @Override
    public String createCacheKey() {
        return "https://api.sportsapp.example/v1/follows";
    }

}
