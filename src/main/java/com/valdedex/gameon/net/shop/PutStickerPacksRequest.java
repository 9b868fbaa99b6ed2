/*
 * Sends an authenticated PUT carrying each sticker pack's id and enabled flag, and binds the reply
 * to VoidResponse. The constructor turns the list into a JSON array and wraps it with the headers
 * in one HttpEntity. loadDataFromNetwork sends that entity on each execution.
 */
package com.valdedex.gameon.net.shop;

import com.valdedex.gameon.model.StickerPack;
import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.net.VoidResponse;
import com.valdedex.gameon.util.Log;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

public class PutStickerPacksRequest extends GOSpringAndroidSpiceRequest<VoidResponse> {
    private static final String               TAG                 = PutStickerPacksRequest.class.getSimpleName();
    
    private final String                      url;
    private final HttpEntity<String>          request;
    
    public PutStickerPacksRequest(String authToken, List<StickerPack> packs) {
        super(VoidResponse.class);
        
        Preconditions.checkNotNull(authToken, "authToken == null");
        // A null list throws NullPointerException here; an empty list is accepted.
        Preconditions.checkNotNull(packs, "packs == null");
        
        url = "https://api.stickershop.example/v1/stickerpacks";
        Log.i(TAG, "PUT %s", url);
        
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        headers.set("x-access-token", authToken);
        
        // Elements keep the list's order. Two packs give a two-element array of objects, each with
        // id and enabled; an empty list gives the body [].
        JSONArray postData = new JSONArray();
        if (packs != null && !packs.isEmpty()) {
            for (StickerPack pack : packs) {
                JSONObject obj = new JSONObject();
                try {
                	obj.put("id", pack.getId());
                	obj.put("enabled", pack.isEnabled());
                }
                catch (Exception e) {
                	// A failed put is logged, and the object is still appended holding only the
                	// fields set before the failure, so the array length always equals the list
                	// size.
                	Log.exception(TAG, e);
                }
                postData.put(obj);
            }
        }
        
        // The body is serialized to a string once, at construction, so later changes to the packs
        // are not sent.
        request = new HttpEntity<String>(postData.toString(), headers);
    }
    
    @Override
    public VoidResponse loadDataFromNetwork() throws Exception {
        return getRestTemplate().exchange(url, HttpMethod.PUT, request, VoidResponse.class).getBody();
    }
}
