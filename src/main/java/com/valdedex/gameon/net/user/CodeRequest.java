/*
 * Sends a POST with a phone number to the code-request endpoint and expects no payload back, via
 * VoidResponse. The constructor prepares the URL, the JSON headers and the body once, so
 * loadDataFromNetwork only runs the exchange. The cache key is tied to the phone number.
 */
package com.valdedex.gameon.net.user;

import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.net.VoidResponse;
import com.valdedex.gameon.util.Log;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

public class CodeRequest extends GOSpringAndroidSpiceRequest<VoidResponse> {
    private static final String TAG = CodeRequest.class.getSimpleName();
    private final String url;
    private final HttpEntity<Map<String, String>> httpEntity;
    private final String cacheKey;

    public CodeRequest(String phone) {
        super(VoidResponse.class);
        // String concatenation accepts null, so it is the check below that rejects a missing
        // phone. For phone "5550100" the key is "code5550100", so two requests for the same number
        // share one key.
        cacheKey = "code" + phone;

        Preconditions.checkNotNull(phone, "phone == null");

        url = "https://api.service.example/v1/code/request";
        Log.i(TAG, "POST %s", url);

        Map<String, String> body = Maps.newHashMap();
        body.put("phone", phone);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));

        httpEntity = new HttpEntity<>(body, headers);
    }

    @Override
    public VoidResponse loadDataFromNetwork() throws Exception {
        return getRestTemplate().exchange(url, HttpMethod.POST, httpEntity, VoidResponse.class).getBody();
    }

    @Override
    public String createCacheKey() {
        return cacheKey;
    }
}
