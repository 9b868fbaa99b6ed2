/*
 * Lists the sticker packs carrying one store tag with an unauthenticated GET and binds them to
 * StickerPacksResponse. The constructor fixes the URL, cache key and headers, and
 * loadDataFromNetwork reuses them.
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

public class StickerPacksByTagRequest extends GOSpringAndroidSpiceRequest<StickerPacksResponse> {
    private static final String TAG = StickerPacksByTagRequest.class.getSimpleName();

    private final String cacheKey;
    private final String url;
    private final HttpEntity<String> request;

    public StickerPacksByTagRequest(String tag) {
        super(StickerPacksResponse.class);

        // A null tag throws NullPointerException before the key or URL is formed.
        Preconditions.checkNotNull(tag, "tag == null");

        // The tag featured gives packstag-featured, so each tag's list is cached under its own
        // key, apart from single-pack keys.
        cacheKey = "packstag-" + tag;
        // The tag is inserted into the path as given, without encoding.
        url = String.format("https://api.stickershop.example/v1/store/tags/%s/stickerpacks", tag);
        Log.i(TAG, "GET " + url);

        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));

        request = new HttpEntity<String>(headers);
    }

    @Override
    public StickerPacksResponse loadDataFromNetwork() throws Exception {
        return getRestTemplate().exchange(url, HttpMethod.GET, request, StickerPacksResponse.class).getBody();
    }

    @Override
    public String createCacheKey() {
        return cacheKey;
    }
}
