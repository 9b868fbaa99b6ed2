/*
 * Builds a game search URL from optional filters, then sends a GET with JSON headers and parses
 * the reply as a GamesResponse. The finished URL also serves as the cache key, so identical filter
 * sets share a cached result.
 */
package com.valdedex.gameon.net.sports;

import android.net.Uri;

import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.util.Log;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

public class SearchGamesRequest extends GOSpringAndroidSpiceRequest<GamesResponse> {
    private static final String TAG = SearchGamesRequest.class.getSimpleName();

    private final String url;
    private final HttpEntity<String> request;

    public SearchGamesRequest(String query, String[] statuses, Integer offset, Integer limit) {
        super(GamesResponse.class);

        List<String> params = Lists.newArrayList();
        // A null query adds no parameter. A blank query still adds an empty "q=".
        if (query != null) params.add("q=" + Uri.encode(query.trim()));
        if (statuses != null && statuses.length > 0) {
            // Each status becomes its own repeated parameter, so {"live", " final "} gives
            // status=live&status=final. Elements must be non-null, because each one is trimmed.
            for (String status : statuses) params.add("status=" + Uri.encode(status.trim()));
        }
        if (offset != null) params.add("offset=" + Integer.toString(offset));
        if (limit != null) params.add("limit=" + Integer.toString(limit));

        // If every filter is absent, the URL ends in a bare "?". For query "red sox", offset 0 and
        // limit 20, it ends in ?q=red%20sox&offset=0&limit=20.
        this.url = "https://api.sports.example/v1/search/games?" + Joiner.on("&").join(params);
        Log.i(TAG, "GET " + url);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));

        this.request = new HttpEntity<String>(headers);
    }

    @Override
    public GamesResponse loadDataFromNetwork() throws Exception {
        // Passing a URI rather than a String stops RestTemplate from treating the URL as a
        // template and encoding the % escapes a second time.
        return getRestTemplate().exchange(URI.create(url), HttpMethod.GET, this.request, GamesResponse.class).getBody();
    }

    public String createCacheKey() {
        return url;
    }
}
