/*
 * DELETE request that sends the given topics as a JSON body to the huddle's follows path and reads
 * back a TopicsResponse. The constructor checks its arguments and builds the URL and the
 * header-and-body entity once; loadDataFromNetwork only sends them.
 */
package com.valdedex.gameon.net.huddle;

import com.valdedex.gameon.model.Topic;
import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.net.sports.TopicsResponse;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.Utils;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * Removes the given topics from the ones followed by this huddle
 */
public class DeleteHuddleFollowsRequest extends GOSpringAndroidSpiceRequest<TopicsResponse> {

    private static final String TAG = DeleteHuddleFollowsRequest.class.getSimpleName();
    private final String url;
    private final HttpEntity<String> request;

    public DeleteHuddleFollowsRequest(String authToken, String huddleId, Collection<Topic> follows) {
        super(TopicsResponse.class);

        // Each null argument fails here with a NullPointerException carrying the given message,
        // before any URL or body is built.
        Preconditions.checkNotNull(authToken, "authToken == null");
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        Preconditions.checkNotNull(follows, "follows == null");

        url = String.format("https://able.valdedex.com/v1/huddles/%s/follows", huddleId);
        Log.i(TAG, "DELETE %s", url);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        headers.set("x-access-token", authToken);

        // Gson turns the topics into a JSON array, which is sent as a String so the string
        // converter passes it through unchanged.
        final String content = Utils.newGson().toJson(follows);
        request = new HttpEntity<String>(content, headers);
    }

    @Override
    public TopicsResponse loadDataFromNetwork() throws Exception {
        return getRestTemplate().exchange(url, HttpMethod.DELETE, request, TopicsResponse.class).getBody();
    }

    @Override
    public String createCacheKey() {
        // The key equals the URL that HuddleFollowsRequest builds for the same huddle.
        return url;
    }
}
