/*
 * Searches teams by a text query with a GET carrying JSON headers and parses the reply as a
 * TeamsResponse. The encoded URL is built once in the constructor and also serves as the cache
 * key.
 */
package com.valdedex.gameon.net.sports;

import android.net.Uri;

import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.util.Log;

import java.net.URI;
import java.util.Collections;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

public class SearchTeamsRequest extends GOSpringAndroidSpiceRequest<TeamsResponse> {
    private static final String TAG = SearchTeamsRequest.class.getSimpleName();

    private final String url;
    private final HttpEntity<String> request;

    public SearchTeamsRequest(String query) {
        super(TeamsResponse.class);

        // The query must be non-null. It is trimmed and then percent-encoded, so " new york "
        // becomes q=new%20york.
        this.url = "https://api.sports.example/v1/search/teams?q=" + Uri.encode(query.trim());
        Log.i(TAG, "GET " + url);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));

        this.request = new HttpEntity<String>(headers);
    }

    @Override
    public TeamsResponse loadDataFromNetwork() throws Exception {
        // A URI object keeps the encoding exactly as built, with no second pass over the %
        // escapes.
        return getRestTemplate().exchange(URI.create(url), HttpMethod.GET, this.request, TeamsResponse.class).getBody();
    }

    /**
     * Queries that match after trimming share one cache entry.
     */
    public String createCacheKey() {
        return url;
    }
}
