/*
 * Searches the store's sticker packs with an unauthenticated GET whose query string holds only the
 * filters that were supplied. The constructor builds the full URL once. That URL serves both as
 * the request target and as the cache key.
 */
package com.valdedex.gameon.net.shop;

import android.net.Uri;

import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.util.Log;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

public class StoreSearchRequest extends GOSpringAndroidSpiceRequest<StickerPacksResponse> {
    private static final String TAG = StoreSearchRequest.class.getSimpleName();

    private final String url;
    private final HttpEntity<String> request;

    public StoreSearchRequest(Optional<String> query, Optional<Boolean> free, Optional<Boolean> limited) {
        super(StickerPacksResponse.class);

        Preconditions.checkNotNull(query, "query == null");
        Preconditions.checkNotNull(free, "free == null");
        Preconditions.checkNotNull(limited, "limited == null");

        // Parameters appear in the fixed order q, free, limited. The query cute cats with free
        // true gives ?q=cute%20cats&free=true, and three absent values leave a bare ? at the end.
        List<String> params = Lists.newArrayList();
        if (query.isPresent()) {
            params.add("q=" + Uri.encode(query.get()));
        }
        if (free.isPresent()) {
            // Boolean.toString writes true or false, which need no escaping.
            params.add("free=" + Boolean.toString(free.get()));
        }
        if (limited.isPresent()) {
            params.add("limited=" + Boolean.toString(limited.get()));
        }
        url = "https://api.stickershop.example/v1/search/stickerpacks?" + Joiner.on("&").join(params);
        Log.i(TAG, "GET " + url);

        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));

        request = new HttpEntity<String>(headers);
    }

    @Override
    public StickerPacksResponse loadDataFromNetwork() throws Exception {
        // URI.create passes the already-encoded string through as is, whereas the String overload
        // would treat it as a template and encode the percent escapes a second time.
        return getRestTemplate().exchange(URI.create(url), HttpMethod.GET, request, StickerPacksResponse.class).getBody();
    }

    @Override
    public String createCacheKey() {
        // Keying on the full URL caches each filter combination separately.
        return url;
    }
}
