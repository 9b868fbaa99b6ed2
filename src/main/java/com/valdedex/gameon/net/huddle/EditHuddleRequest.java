/*
 * PUT request that edits a huddle by sending only the fields the caller gave, as one JSON object,
 * and reads back a HuddleResponse. Null strings and an absent isPublic are left out, so the server
 * sees only the changes. The whole body is built once in the constructor.
 */
package com.valdedex.gameon.net.huddle;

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

public class EditHuddleRequest extends GOSpringAndroidSpiceRequest<HuddleResponse> {

    private static final String TAG = EditHuddleRequest.class.getSimpleName();
    private final HttpEntity<String> request;
    private final String url;

    public EditHuddleRequest(String authToken, String huddleId, String changeHuddleName, String avatar, String description, Optional<Boolean> isPublic) {
        super(HuddleResponse.class);

        Preconditions.checkNotNull(authToken, "authToken == null");
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        // The three strings may be null, but isPublic must be an Optional: it is absent when
        // visibility is unchanged, so false can still be sent on purpose.
        Preconditions.checkNotNull(isPublic, "isPublic == null");

        url = String.format("https://able.valdedex.com/v1/huddles/%s", huddleId);
        Log.i(TAG, "PUT %s", url);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        headers.set("x-access-token", authToken);

        // Example: name "Team", the other strings null and isPublic of true give a body with only
        // name and isPublic; with nothing set, the body is {}.
        JSONObject data = new JSONObject();
        if (changeHuddleName != null) {
            try {
                data.put("name", changeHuddleName);
            } catch (Exception e) {
                // Each put failure is only logged, which leaves that field out instead of stopping
                // the request.
                Log.exception(TAG, e);
            }
        }
        if (avatar != null) {
            try {
                data.put("avatar", avatar);
            } catch (Exception e) {
                Log.exception(TAG, e);
            }
        }
        if (description != null) {
            try {
                data.put("description", description);
            } catch (Exception e) {
                Log.exception(TAG, e);
            }
        }
        if (isPublic.isPresent()) {
            try {
                data.put("isPublic", isPublic.get());
            } catch (Exception e) {
                Log.exception(TAG, e);
            }
        }

        request = new HttpEntity<String>(data.toString(), headers);
    }

    @Override
    public HuddleResponse loadDataFromNetwork() {
        return getRestTemplate().exchange(url, HttpMethod.PUT, request, HuddleResponse.class).getBody();
    }

    @Override
    public String createCacheKey() {
        // A fixed key, shared by every edit whatever the huddle.
        return "edithuddle";
    }
}
