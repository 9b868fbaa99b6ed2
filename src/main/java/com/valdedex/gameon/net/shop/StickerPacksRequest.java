/*
 * Fetches the sticker pack list with a GET authenticated by the x-access-token header, and binds
 * the reply to StickerPacksResponse. It targets the same collection path that the PUT and DELETE
 * requests use. The constructor builds a body-less entity that loadDataFromNetwork reuses.
 */
package com.valdedex.gameon.net.shop;

import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.util.Log;
import com.google.common.base.Preconditions;

import java.util.Collections;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

public class StickerPacksRequest extends GOSpringAndroidSpiceRequest<StickerPacksResponse> {
    private static final String               TAG                 = StickerPacksRequest.class.getSimpleName();
    
    private final String                      url;
    private final HttpEntity<String>          request;
    
    public StickerPacksRequest(String authtoken) {
        super(StickerPacksResponse.class);
        
        // A null token throws NullPointerException here, so this request is never built without a
        // token.
        Preconditions.checkNotNull(authtoken, "authtoken == null");
        
        url = "https://api.stickershop.example/v1/stickerpacks";
        Log.i(TAG, "GET " + url);
        
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        headers.set("x-access-token", authtoken);
        
        request = new HttpEntity<String>(headers);
    }
    
    @Override
    public StickerPacksResponse loadDataFromNetwork() throws Exception {
        return getRestTemplate().exchange(url, HttpMethod.GET, request, StickerPacksResponse.class).getBody();
    }
}
