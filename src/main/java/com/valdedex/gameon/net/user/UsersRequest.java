/*
 * Sends an authenticated POST with a batch of users, each given as first name, last name and
 * phone, and returns a list of users. The constructor derives a cache key from the batch contents,
 * turns the body into a JSON array string and sets the token header. loadDataFromNetwork then
 * sends the result.
 */
package com.valdedex.gameon.net.user;

import com.valdedex.gameon.model.User;
import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.util.Log;
import com.google.common.base.Preconditions;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import roboguice.util.temp.Strings;

public class UsersRequest extends GOSpringAndroidSpiceRequest<UsersResponse> {
    private static final String TAG = UsersRequest.class.getSimpleName();

    private final HttpEntity<String> request;
    private final String cacheKey;

    public UsersRequest(String authToken, Collection<User> usersToCheck) {
        super(UsersResponse.class);

        Preconditions.checkNotNull(authToken, "authToken == null");
        Preconditions.checkNotNull(usersToCheck, "users == null");

        // Cache key is derived from an MD5 hash of the joined user list
        final HashCode hashcode = Hashing.md5().newHasher().putBytes(Strings.join("", usersToCheck).getBytes()).hash();
        // Arrays.toString writes the 16 digest bytes as signed decimals, so the key is "users"
        // followed by a bracketed, comma-separated list of numbers.
        cacheKey = "users" + Arrays.toString(hashcode.asBytes());

        JSONArray body = new JSONArray();
        for (User user : usersToCheck) {
            try {
                // If the object for a user can't be built, the error is logged and that user is
                // skipped, so the array can be shorter than the input. org.json drops any field
                // whose value is null.
                body.put(new JSONObject()
                        .put("firstName", user.getFirstName())
                        .put("lastName", user.getLastName())
                        .put("phone", user.getPhone()));
            } catch (Exception e) {
                Log.exception(TAG, e);
            }
        }

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        headers.set("x-access-token", authToken);

        request = new HttpEntity<>(body.toString(), headers);
        Log.i(TAG, "POST %s", "https://api.service.example/v1/users");
    }

    @Override
    public UsersResponse loadDataFromNetwork() throws Exception {
        return getRestTemplate().exchange("https://api.service.example/v1/users", HttpMethod.POST, request, UsersResponse.class).getBody();
    }

    @Override
    public String createCacheKey() {
        return cacheKey;
    }
}
