/*
 * Loads the storefront's sections with an unauthenticated GET and binds them to
 * ShopSectionsResponse as a list of ShopSection. The constructor takes no input, so every instance
 * has the same URL, headers and cache key. loadDataFromNetwork reuses the body-less entity built
 * there.
 */
package com.valdedex.gameon.net.shop;

import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.util.Log;

import java.util.Collections;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

public class StorefrontRequest extends GOSpringAndroidSpiceRequest<ShopSectionsResponse> {
    private static final String               TAG                 = StorefrontRequest.class.getSimpleName();
    
    private final String                      url;
    private final HttpEntity<String>          request;
    
    public StorefrontRequest() {
        super(ShopSectionsResponse.class);
        
        url = "https://api.stickershop.example/v1/store";
        Log.i(TAG, "GET " + url);
        
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        
        request = new HttpEntity<String>(headers);
    }
    
    @Override
    public ShopSectionsResponse loadDataFromNetwork() throws Exception {
        return getRestTemplate().exchange(url, HttpMethod.GET, request, ShopSectionsResponse.class).getBody();
    }
    
    @Override
    public String createCacheKey() {
        // The class's simple name serves as the key, so all storefront loads share one cache
        // entry.
        return StorefrontRequest.class.getSimpleName();
    }
}
