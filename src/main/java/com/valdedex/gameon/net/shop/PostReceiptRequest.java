/*
 * Submits a purchase receipt and its SKU in an authenticated POST and binds the reply to
 * POSTReceiptResponse. The constructor validates its three arguments and assembles the JSON body
 * and headers into one HttpEntity. loadDataFromNetwork then sends that entity unchanged.
 */
package com.valdedex.gameon.net.shop;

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

public class PostReceiptRequest extends GOSpringAndroidSpiceRequest<POSTReceiptResponse> {
    private static final String              TAG = PostReceiptRequest.class.getSimpleName();
    
    private final String                     url;
    private final HttpEntity<String>         request;
    
    public PostReceiptRequest(String authToken, Optional<String> receiptJSON, String sku) {
        super(POSTReceiptResponse.class);
        
        Preconditions.checkNotNull(authToken, "authToken == null");
        // The Optional itself must be non-null; an absent value is allowed and simply omits the
        // receipt field.
        Preconditions.checkNotNull(receiptJSON, "receiptJSON == null");
        Preconditions.checkNotNull(sku, "sku == null");
        
        url = "https://api.stickershop.example/v1/receipts";
        Log.i(TAG, "POST " + url);
        
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        headers.set("x-access-token", authToken);
        
        JSONObject postData = new JSONObject();
        try {
        	postData.put("platform", "android");
			postData.put("sku", sku);
        	if (receiptJSON.isPresent()) {
        		// The receipt string is parsed so it is sent as a nested JSON object rather than
        		// as an escaped string.
        		postData.put("receipt", new JSONObject(receiptJSON.get()));
        	}
		}
		catch (Exception e) {
			// If parsing or a put fails, the error is logged and the body still goes out with
			// whatever fields were already set, for example only platform and sku.
			Log.exception(TAG, e);
		}
        
        request = new HttpEntity<String>(postData.toString(), headers);
    }

    @Override
    public POSTReceiptResponse loadDataFromNetwork() throws Exception {
        return getRestTemplate().exchange(url, HttpMethod.POST, request, POSTReceiptResponse.class).getBody();
    }
    
    @Override
    public String createCacheKey() {
    	// This is a fixed key, so every receipt post shares one cache entry whatever the SKU.
    	return "postreceipt";
    }
}
