/*
 * Sends a DELETE to the sticker packs collection, authenticated by a token header, and binds the
 * reply to VoidResponse. The constructor checks the token and builds the headers once, keeping
 * them in a body-less HttpEntity that loadDataFromNetwork reuses on each execution.
 */
package com.valdedex.gameon.net.shop;

import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.net.VoidResponse;
import com.valdedex.gameon.util.Log;
import com.google.common.base.Preconditions;

import java.util.Collections;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

public class DeleteStickerPacksRequest extends GOSpringAndroidSpiceRequest<VoidResponse> {
    private static final String               TAG                 = DeleteStickerPacksRequest.class.getSimpleName();
    
    private final String                      url;
    private final HttpEntity<String>          request;
    
    public DeleteStickerPacksRequest(String authToken) {
        super(VoidResponse.class);
        
        // A null token throws NullPointerException here, before any URL or header is built.
        Preconditions.checkNotNull(authToken, "authToken == null");
        
        url = "https://api.stickershop.example/v1/stickerpacks";
        // This is logged when the request is constructed, not when it is executed.
        Log.i(TAG, "DELETE %s", url);
        
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        // The token travels in the x-access-token header, the same header the other authenticated
        // shop requests set.
        headers.set("x-access-token", authToken);
        
        request = new HttpEntity<String>(headers);
    }
    
    @Override
    public VoidResponse loadDataFromNetwork() throws Exception {
        return getRestTemplate().exchange(url, HttpMethod.DELETE, request, VoidResponse.class).getBody();
    }
}
