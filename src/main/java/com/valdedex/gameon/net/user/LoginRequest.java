/*
 * Sends a POST that exchanges a phone number and a verification code for the user record. Both
 * values go into a map body with JSON headers, and serializing that map is left to the
 * RestTemplate's message converters when the request is sent.
 */
package com.valdedex.gameon.net.user;

import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.util.Log;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

public class LoginRequest extends GOSpringAndroidSpiceRequest<UserResponse> {
    private static final String TAG = LoginRequest.class.getSimpleName();

    private HttpEntity<Map<String, String>> httpEntity;

    public LoginRequest(String phone, String vcode) {
        super(UserResponse.class);

        Preconditions.checkNotNull(phone, "phone == null");
        Preconditions.checkNotNull(vcode, "vcode == null");

        // This local is used only for the log line. loadDataFromNetwork repeats the same literal,
        // so both must change together.
        String url = "https://api.service.example/v1/login";
        Log.i(TAG, "POST %s", url);

        Map<String, String> body = Maps.newHashMap();
        body.put("phone", phone);
        body.put("vcode", vcode);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));

        httpEntity = new HttpEntity<>(body, headers);
    }

    /**
     * There is no createCacheKey override, so this request uses the superclass's key.
     */
    @Override
    public UserResponse loadDataFromNetwork() throws Exception {
        return getRestTemplate().exchange("https://api.service.example/v1/login", HttpMethod.POST, httpEntity, UserResponse.class).getBody();
    }
}
