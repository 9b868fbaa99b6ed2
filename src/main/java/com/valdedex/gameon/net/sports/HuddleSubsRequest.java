/*
 * Retrieves the subscriptions of one huddle with an authenticated GET and parses them as
 * SubscriptionResponse. The token goes into an x-access-token header inside a body-less
 * HttpEntity. That entity is built once in the constructor and passed to exchange on every load.
 */
package com.valdedex.gameon.net.sports;

import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.util.Log;

import java.util.Collections;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * Request selector returning an {@link SubscriptionResponse}.
 *
 * @see SubscriptionResponse
 */
public class HuddleSubsRequest extends GOSpringAndroidSpiceRequest<SubscriptionResponse> {

    private static final String TAG = HuddleSubsRequest.class.getSimpleName();

    private final String url;
    private final HttpEntity<Map<String, String>> request;

    public HuddleSubsRequest(String authToken, String huddleId) {
        super(SubscriptionResponse.class);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        headers.set("x-access-token", authToken);
        request = new HttpEntity<Map<String, String>>(headers);
        // huddleId is the only variable part, so the URL, and with it the cache key, differs per
        // huddle. For example, h9 gives .../huddles/h9/subscriptions.
        url = String.format("https://api.sportsapp.example/v1/huddles/%s/subscriptions", huddleId);
        Log.i(TAG, "GET " + url);
    }

    @Override
    public SubscriptionResponse loadDataFromNetwork() throws Exception {
        return getRestTemplate().exchange(url, HttpMethod.GET, request, SubscriptionResponse.class).getBody();
    }

    @Override
    public String createCacheKey() {
        return url;
    }
}
