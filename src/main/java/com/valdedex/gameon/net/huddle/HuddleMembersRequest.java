/*
 * GET request for a huddle's member list or admin list, chosen by isAdmin, returning a
 * UsersResponse. The headers are built in the constructor, and the token header is added only when
 * a token is given.
 */
package com.valdedex.gameon.net.huddle;

import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.net.user.UsersResponse;
import com.valdedex.gameon.util.Log;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

public class HuddleMembersRequest extends GOSpringAndroidSpiceRequest<UsersResponse> {

    private static final String TAG = HuddleMembersRequest.class.getSimpleName();
    private final HttpEntity<Map<String, String>> request;
    private final String url;

    public HuddleMembersRequest(String authToken, String huddleId, boolean isAdmin) {
        super(UsersResponse.class);
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        // isAdmin picks the path: huddle h1 gives huddles/h1/admins when true and
        // huddles/h1/members when false.
        url = String.format(isAdmin ? "https://able.valdedex.com/v1/huddles/%s/admins" : "https://able.valdedex.com/v1/huddles/%s/members", huddleId);
        Log.i(TAG, "GET %s", url);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        if (authToken != null) {
            headers.set("x-access-token", authToken);
        }
        // Headers-only entity; the GET sends no body.
        request = new HttpEntity<Map<String, String>>(headers);
    }

    @Override
    public UsersResponse loadDataFromNetwork() throws Exception {
        return getRestTemplate().exchange(url, HttpMethod.GET, request, UsersResponse.class).getBody();
    }

    @Override
    public String createCacheKey() {
        // Keyed by URL, so the admin and member lists of one huddle get different keys.
        return url;
    }
}
