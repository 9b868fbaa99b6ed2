/*
 * DELETE request that sends member identifiers as a JSON array to the huddle's members path and
 * reads back a UsersResponse. Everything is built in the constructor; loadDataFromNetwork only
 * sends the prepared entity through the configured template.
 */
package com.valdedex.gameon.net.huddle;

import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.net.user.UsersResponse;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.Utils;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;

import org.json.JSONArray;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * Removes the given members from this huddle
 */
public class DeleteHuddleMembersRequest extends GOSpringAndroidSpiceRequest<UsersResponse> {

    private static final String TAG = DeleteHuddleMembersRequest.class.getSimpleName();
    private final String url;
    private final HttpEntity<String> request;

    public DeleteHuddleMembersRequest(String authToken, String huddleId, Collection<String> members) {
        super(UsersResponse.class);

        Preconditions.checkNotNull(authToken, "authToken == null");
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        // A null collection is rejected here, so only an empty one can reach the emptiness check
        // below.
        Preconditions.checkNotNull(members, "members == null");

        url = String.format("https://able.valdedex.com/v1/huddles/%s/members", huddleId);
        Log.i(TAG, "DELETE %s", url);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        headers.set("x-access-token", authToken);

        // Starts as an empty array, so the body is "[]" when the collection is empty or when the
        // conversion below throws, because that failure is only logged.
        JSONArray array = new JSONArray();
        if (!Utils.collectionOrEmpty(members).isEmpty()) {
            try {
                // For example, members a and b give the body ["a","b"].
                array = new JSONArray(members);
            } catch (Exception e) {
                Log.exception(TAG, e);
            }
        }

        request = new HttpEntity<String>(array.toString(), headers);
    }

    @Override
    public UsersResponse loadDataFromNetwork() throws Exception {
        return getRestTemplate().exchange(url, HttpMethod.DELETE, request, UsersResponse.class).getBody();
    }

    @Override
    public String createCacheKey() {
        // Same string that HuddleMembersRequest builds for this huddle when isAdmin is false.
        return url;
    }
}
