/*
 * GET request for a huddle's follows path that sends headers only and parses the reply as a
 * TopicsResponse. The URL and entity are built once in the constructor and reused by
 * loadDataFromNetwork.
 */
package com.valdedex.gameon.net.huddle;

import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.net.sports.TopicsResponse;
import com.valdedex.gameon.util.Log;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * Returns the topics followed by this huddle
 */
public class HuddleFollowsRequest extends GOSpringAndroidSpiceRequest<TopicsResponse> {

    private static final String TAG = HuddleFollowsRequest.class.getSimpleName();
    private final HttpEntity<Map<String, String>> request;
    private final String url;

    public HuddleFollowsRequest(String authToken, String huddleId) {
        super(TopicsResponse.class);
        // Only the huddle id is required; a null token is allowed and just drops the header below.
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        url = String.format("https://able.valdedex.com/v1/huddles/%s/follows", huddleId);
        Log.i(TAG, "GET " + url);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        if (authToken != null) {
            headers.set("x-access-token", authToken);
        }
        // The Map type parameter is never filled; the entity holds headers and no body.
        request = new HttpEntity<Map<String, String>>(headers);
    }

    @Override
    public TopicsResponse loadDataFromNetwork() throws Exception {
        return getRestTemplate().exchange(url, HttpMethod.GET, request, TopicsResponse.class).getBody();
    }

    @Override
    public String createCacheKey() {
        // Keyed by URL, so each huddle gets its own key.
        return url;
    }
}
