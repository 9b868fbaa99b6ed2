/*
 * Fetches one sticker pack by id with an unauthenticated GET and binds it to StickerPackResponse.
 * The constructor fixes the URL, cache key and headers, and loadDataFromNetwork reuses them.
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

public class StickerPackRequest extends GOSpringAndroidSpiceRequest<StickerPackResponse> {
    private static final String TAG = StickerPackRequest.class.getSimpleName();

    private final String cacheKey;
    private final String url;
    private final HttpEntity<String> request;

    public StickerPackRequest(String packid) {
        super(StickerPackResponse.class);

        Preconditions.checkNotNull(packid, "packid == null");

        // This is a per-pack key. The id abc gives pack-abc, so each pack is cached separately and
        // cannot collide with tag keys, which start with packstag-.
        cacheKey = "pack-" + packid;
        // The id is inserted into the path as given, without encoding.
        url = String.format("https://api.stickershop.example/v1/stickerpacks/%s", packid);
        Log.i(TAG, "GET " + url);

        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));

        request = new HttpEntity<String>(headers);
    }

    @Override
    public StickerPackResponse loadDataFromNetwork() throws Exception {
        return getRestTemplate().exchange(url, HttpMethod.GET, request, StickerPackResponse.class).getBody();
    }

    @Override
    public String createCacheKey() {
        return cacheKey;
    }
}
