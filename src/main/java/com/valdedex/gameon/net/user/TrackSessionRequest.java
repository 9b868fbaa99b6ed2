/*
 * Sends an authenticated PUT to the same profile endpoint as EditProfileRequest, with a body that
 * only sets the badge field to zero, and returns the updated user. The body is turned into a JSON
 * string in the constructor, and loadDataFromNetwork sends it unchanged.
 */
package com.valdedex.gameon.net.user;

import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.util.Log;
import com.google.common.base.Preconditions;

import java.util.Collections;

import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

public class TrackSessionRequest extends GOSpringAndroidSpiceRequest<UserResponse> {
    private static final String TAG = TrackSessionRequest.class.getSimpleName();

    private final HttpEntity<String> request;

    public TrackSessionRequest(String authToken) {
        super(UserResponse.class);

        Preconditions.checkNotNull(authToken, "authToken == null");

        Log.i(TAG, "PUT %s: ", "https://api.service.example/v1/profile");

        // Resets the badge count on the server
        JSONObject body = new JSONObject();
        try {
            // If the put fails, the error is logged and the body stays "{}", so the PUT is still
            // sent, without the badge field.
            body.put("badge", 0);
        } catch (Exception e) {
            Log.exception(TAG, e);
        }

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        headers.set("x-access-token", authToken);

        request = new HttpEntity<>(body.toString(), headers);
    }

    @Override
    public UserResponse loadDataFromNetwork() throws Exception {
        return getRestTemplate().exchange("https://api.service.example/v1/profile", HttpMethod.PUT, request, UserResponse.class).getBody();
    }

    @Override
    public String createCacheKey() {
        // This uses the superclass key, not a fixed string like the ones ProfileRequest and
        // EditProfileRequest return.
        return super.createCacheKey();
    }
}
