/*
 * Sends a PUT to the follows endpoint that adds and removes followed teams, authenticated by a
 * token header, and reads the resulting follows as TopicsResponse. The constructor builds the
 * headers and the JSON body once and stores them in an HttpEntity. loadDataFromNetwork only
 * replays that entity through exchange and returns its body.
 */
package com.valdedex.gameon.net.sports;

import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.util.Log;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

public class EditFollowsRequest extends GOSpringAndroidSpiceRequest<TopicsResponse> {

    private static final String TAG = EditFollowsRequest.class.getSimpleName();

    private final String url;
    private final HttpEntity<String> request;

    /**
     * All three arguments must be non-null. An absent Optional leaves its key out of the body,
     * while a present empty collection still sends an empty array.
     */
    public EditFollowsRequest(String authToken, Optional<Collection<String>> add, Optional<Collection<String>> remove) {
        super(TopicsResponse.class);
        Preconditions.checkNotNull(authToken, "authToken == null");
        Preconditions.checkNotNull(add, "add == null");
        Preconditions.checkNotNull(remove, "remove == null");
        url = "https://api.sportsapp.example/v1/follows";
        Log.i(TAG, "PUT %s", url);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        // The token travels in the x-access-token header, not in the URL.
        headers.set("x-access-token", authToken);
        JSONObject body = new JSONObject();
        if (add.isPresent()) {
            teamsToJSONArray(body, "add", add.get());
        }
        if (remove.isPresent()) {
            teamsToJSONArray(body, "remove", remove.get());
        }
        // Example: add present with t1 and remove absent gives the body
        // {"add":[{"id":"t1","type":"team"}]}.
        request = new HttpEntity<String>(body.toString(), headers);
    }

    @Override
    public TopicsResponse loadDataFromNetwork() throws Exception {
        return getRestTemplate().exchange(url, HttpMethod.PUT, request, TopicsResponse.class).getBody();
    }

    @Override
    public String createCacheKey() {
        return "editfollow";
    }

    /**
     * Wraps each id as an object tagged with type team and stores the array under key in body. A
     * JSONException on one entry is logged and that entry is skipped, while the remaining entries
     * are still added.
     */
    private void teamsToJSONArray(JSONObject body, String key, Collection<String> teams) {
        JSONArray array = new JSONArray();
        for(String id:teams) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", id);
                obj.put("type", "team");
                array.put(obj);
            }
            catch(Exception e) {
                Log.exception(TAG, e);
            }
        }
        try {
            body.put(key, array);
        } catch(Exception e) {
            Log.exception(TAG, e);
        }
    }

}
