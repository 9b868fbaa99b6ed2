/*
 * GET request for the list of huddle types, sending headers only and no body, and returning a
 * HuddleTypesResponse.
 */
package com.valdedex.gameon.net.huddle;

import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.util.Log;

import java.util.Collections;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

public class GetHuddleTypesRequest extends GOSpringAndroidSpiceRequest<HuddleTypesResponse> {

    private static final String TAG = GetHuddleTypesRequest.class.getSimpleName();
    private final HttpEntity<String> request;
    private final String url;

    public GetHuddleTypesRequest(String authToken) {
        super(HuddleTypesResponse.class);

        url = "https://able.valdedex.com/v1/huddles/types";
        Log.i(TAG, "GET %s", url);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        // The token is optional here: without one the header is left out and the request goes out
        // without it.
        if (authToken != null) {
            headers.set("x-access-token", authToken);
        }
        // Headers-only entity: the GET carries no body even though a JSON content type is
        // declared.
        request = new HttpEntity<String>(headers);
    }

    @Override
    public HuddleTypesResponse loadDataFromNetwork() throws Exception {
        return getRestTemplate().exchange(url, HttpMethod.GET, request, HuddleTypesResponse.class).getBody();
    }

    @Override
    public String createCacheKey() {
        // A fixed key, the same for every instance and unrelated to the URL.
        return "landing";
    }
}
