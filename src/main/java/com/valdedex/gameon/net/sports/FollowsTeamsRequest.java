/*
 * Requests the teams the token's owner follows, optionally narrowed to the off-season filter, and
 * parses the reply as TeamsResponse. The token goes in an x-access-token header. url stays
 * non-final because the constructor may append to it; after that it serves as both the fetch
 * target and the cache key.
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
public class FollowsTeamsRequest extends GOSpringAndroidSpiceRequest<TeamsResponse> {

    private static final String TAG = FollowsTeamsRequest.class.getSimpleName();

    private String url;
    private final HttpEntity<Map<String, String>> request;

    public FollowsTeamsRequest(String authToken, boolean offSeason) {
        super(TeamsResponse.class);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        headers.set("x-access-token", authToken);
        request = new HttpEntity<Map<String, String>>(headers);
        url = "https://api.sportsapp.example/v1/follows/teams";
        // With offSeason true the URL becomes .../follows/teams?filter=offseason, which gives a
        // cache key separate from the unfiltered list.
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
