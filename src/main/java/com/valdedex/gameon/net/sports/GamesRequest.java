/*
 * Lists games for the token's owner through an authenticated exchange GET and parses the reply as
 * GamesResponse. The list can be limited to upcoming games and paged by offset and limit. The
 * constructor fixes the URL, which loadDataFromNetwork fetches and createCacheKey returns.
 */
package com.valdedex.gameon.net.sports;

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

public class GamesRequest extends GOSpringAndroidSpiceRequest<GamesResponse> {

    private static final String TAG = GamesRequest.class.getSimpleName();

    private final String url;
    private final HttpEntity<Map<String, String>> request;

    public GamesRequest(String authToken, boolean upcoming, Integer offset, Integer limit) {
        super(GamesResponse.class);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        headers.set("x-access-token", authToken);
        request = new HttpEntity<Map<String, String>>(headers);
        List<String> params = Lists.newArrayList();
        // upcoming true adds filter=upcoming; false adds nothing rather than a negative filter.
        if (upcoming) {
            params.add("filter=upcoming");
        }
        if (offset != null) {
            params.add("offset=" + Integer.toString(offset));
        }
        if (limit != null) {
            params.add("limit=" + Integer.toString(limit));
        }
        // Parameters keep insertion order, and that order is part of the cache key. For example,
        // upcoming with offset 0 and limit 25 gives .../games?filter=upcoming&offset=0&limit=25.
        url = "https://api.sportsapp.example/v1/games" + "?" + Joiner.on("&").join(params);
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
