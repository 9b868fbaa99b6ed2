/*
 * Gets the teams of one huddle, optionally through the off-season filter, and parses the reply as
 * TeamsResponse. The token goes in an x-access-token header. It follows the same steps as
 * FollowsTeamsRequest, but with the huddle id in the path; the final URL is the cache key.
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
 * Request selector returning an {@link TeamsResponse}.
 *
 * @see TeamsResponse
 */
public class HuddleTeamsRequest extends GOSpringAndroidSpiceRequest<TeamsResponse> {

    private static final String TAG = HuddleTeamsRequest.class.getSimpleName();

    /**
     * Not final because the constructor may append the off-season filter after the first
     * assignment.
     */
    private String url;
    private final HttpEntity<Map<String, String>> request;

    public HuddleTeamsRequest(String authToken, String huddleId, boolean offSeason) {
        super(TeamsResponse.class);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        headers.set("x-access-token", authToken);
        request = new HttpEntity<Map<String, String>>(headers);
        url = String.format("https://api.sportsapp.example/v1/huddles/%s/teams", huddleId);
        // true turns .../huddles/h9/teams into .../huddles/h9/teams?filter=offseason.
        if(offSeason) {
            url += "?filter=offseason";
        }
        Log.i(TAG, "GET " + url);
    }

    @Override
    public TeamsResponse loadDataFromNetwork() throws Exception {
        return getRestTemplate().exchange(url, HttpMethod.GET, request, TeamsResponse.class).getBody();
    }

    @Override
    public String createCacheKey() {
        return url;
    }
}
