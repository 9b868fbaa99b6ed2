/*
 * Sends a collection of topics as a JSON body in an authenticated PUT to a fixed follows endpoint
 * and returns the reply parsed as a TopicsResponse. The constructor does all the preparation: it
 * checks the inputs, builds JSON headers carrying the token, serializes the topics and stores the
 * finished entity. loadDataFromNetwork only sends that entity.
 */
package com.valdedex.gameon.net.sports;

import com.valdedex.gameon.model.Topic;
import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.Utils;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

public class PutFollowedTopicsRequest extends GOSpringAndroidSpiceRequest<TopicsResponse> {
    private static final String TAG = PutFollowedTopicsRequest.class.getSimpleName();

    private final String url = "https://api.sports.example/v1/follows";
    private final HttpEntity<String> request;

    public PutFollowedTopicsRequest(String authToken, Collection<Topic> topics) {
        super(TopicsResponse.class);
        // A null token or collection throws NullPointerException here, at construction, before
        // anything is logged or sent.
        Preconditions.checkNotNull(authToken, "authToken == null");
        Preconditions.checkNotNull(topics, "topics == null");

        Log.i(TAG, "PUT %s", url);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        headers.set("x-access-token", authToken);

        // The body is serialized once, now, so changes made to the collection afterwards do not
        // change what is sent.
        String json = Utils.newGson().toJson(topics);

        request = new HttpEntity<String>(json, headers);
    }

    @Override
    public TopicsResponse loadDataFromNetwork() throws Exception {
        // exchange is used because it returns the response entity, whose body is the parsed reply.
        return getRestTemplate().exchange(this.url, HttpMethod.PUT, this.request, TopicsResponse.class).getBody();
    }
}
