/*
 * Sends an authenticated GET that fetches the current user's profile. The constructor prepares an
 * entity that carries only headers, including the token, and loadDataFromNetwork sends it. The
 * fixed cache key is the same for every instance, whatever the token.
 */
package com.valdedex.gameon.net.user;

import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.util.Log;
import com.google.common.base.Preconditions;

import java.util.Collections;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

public class ProfileRequest extends GOSpringAndroidSpiceRequest<UserResponse> {
    private static final String TAG = ProfileRequest.class.getSimpleName();

    private final HttpEntity<String> request;

    public ProfileRequest(String authToken) {
        super(UserResponse.class);

        Preconditions.checkNotNull(authToken, "authToken == null");

        Log.i(TAG, "GET %s", "https://api.service.example/v1/profile");

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        headers.set("x-access-token", authToken);

        // No body is given, so the entity carries only headers, and the JSON content type set
        // above describes no payload.
        request = new HttpEntity<>(headers);
    }

    @Override
    public UserResponse loadDataFromNetwork() throws Exception {
        // This URL literal and the one in the log line above must be kept the same.
        return getRestTemplate().exchange("https://api.service.example/v1/profile", HttpMethod.GET, request, UserResponse.class).getBody();
    }

    @Override
    public String createCacheKey() {
        // EditProfileRequest has a key of its own, so a save is never merged into this GET.
        return "profile";
    }
}
