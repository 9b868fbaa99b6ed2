package com.valdedex.gameon.net.sports;

import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Collections;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

public class SearchTopicsRequest extends GOSpringAndroidSpiceRequest<TopicsResponse> {
    private static final String TAG = SearchTopicsRequest.class.getSimpleName();

    private final String url;
    private final HttpEntity<String> request;

    /**
     * The query must not be null because trim() is called on it. Surrounding whitespace never
     * reaches the URL.
     */
    public SearchTopicsRequest(String query) {
        super(TopicsResponse.class);

        this.url = "https://api.sports.example/v1/search/topics?q=" + encode(query.trim());
        Log.i(TAG, "GET " + url);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));

        // The entity holds only headers, since a GET sends no body.
        this.request = new HttpEntity<String>(headers);
    }

    @Override
    public TopicsResponse loadDataFromNetwork() throws Exception {
        return getRestTemplate().exchange(URI.create(url), HttpMethod.GET, this.request, TopicsResponse.class).getBody();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The key holds the trimmed query, so "nba " and "nba" share a key.
     */
    public String createCacheKey() {
        return url;
    }
}
