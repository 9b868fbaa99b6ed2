/*
 * Sends an authenticated PUT to the profile endpoint that changes any of alias, email and avatar,
 * and returns the updated user. The caller passes each field as a Guava Optional. The constructor
 * turns the present fields into a JSON string body and adds the token header, and
 * loadDataFromNetwork sends that prepared entity.
 */
package com.valdedex.gameon.net.user;

import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.util.Log;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Collections;

import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

public class EditProfileRequest extends GOSpringAndroidSpiceRequest<UserResponse> {
    private static final String TAG = EditProfileRequest.class.getSimpleName();

    private final String url;
    private final HttpEntity<String> request;

    public EditProfileRequest(String authToken, Optional<String> alias, Optional<String> email, Optional<String> avatar) {
        super(UserResponse.class);

        Preconditions.checkNotNull(authToken, "authToken == null");
        // Each Optional must itself be non-null. An absent one means the field is left out, so
        // passing all three absent sends the body "{}".
        Preconditions.checkNotNull(alias, "alias == null");
        Preconditions.checkNotNull(email, "email == null");
        Preconditions.checkNotNull(avatar, "avatar == null");

        // Only the fields that are present are sent
        JSONObject body = new JSONObject();
        if (alias.isPresent()) {
            // If putting one field fails, the error is logged and that field is omitted, and the
            // request is still built from the remaining fields.
            try {
                body.put("alias", alias.get());
            } catch (Exception e) {
                Log.exception(TAG, e);
            }
        }
        if (email.isPresent()) {
            try {
                body.put("email", email.get());
            } catch (Exception e) {
                Log.exception(TAG, e);
            }
        }
        if (avatar.isPresent()) {
            try {
                body.put("avatar", avatar.get());
            } catch (Exception e) {
                Log.exception(TAG, e);
            }
        }

        url = "https://api.service.example/v1/profile";
        Log.i(TAG, "PUT %s", url);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        headers.set("x-access-token", authToken);

        // The body is turned into text here, so the entity holds a fixed JSON string and no object
        // is left for the message converters to serialize.
        request = new HttpEntity<String>(body.toString(), headers);
    }

    @Override
    public UserResponse loadDataFromNetwork() throws Exception {
        return getRestTemplate().exchange(url, HttpMethod.PUT, request, UserResponse.class).getBody();
    }

    @Override
    public String createCacheKey() {
        // Its own key: with ProfileRequest's key it would be merged into a pending GET and never sent.
        return "profile-edit";
    }
}
