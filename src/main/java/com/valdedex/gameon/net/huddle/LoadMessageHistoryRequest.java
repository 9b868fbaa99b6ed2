/*
 * Pages backwards through a huddle's chat messages. The constructor turns the optional before and
 * limit values into a query string, and loadDataFromNetwork GETs it and returns the ChatsResponse
 * body. The full URL is the cache key, so each page caches separately.
 */
package com.valdedex.gameon.net.huddle;

import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.StringUtil;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

public class LoadMessageHistoryRequest extends GOSpringAndroidSpiceRequest<ChatsResponse> {

	private static final String TAG = LoadMessageHistoryRequest.class
                                              .getSimpleName();

	private final HttpEntity<Map<String, String>> request;
	private final String url;

	public LoadMessageHistoryRequest(final String authToken, final String huddleId, final DateTime before, final Integer limit) {
		super(ChatsResponse.class);
		Preconditions.checkNotNull(huddleId, "huddleId == null");

		List<String> params = Lists.newArrayList();
		// before is appended through DateTime's toString, so its ISO-8601 text including the
		// offset goes into the query; limit 50 alone gives ?limit=50.
		if (before != null) {
			params.add("before=" + before);
		}
		if (limit != null) {
			params.add("limit=" + Integer.toString(limit));
		}

		// With neither filter the URL still ends in "?", so it never equals the mark-read URL for
		// the same messages path, and the two keep separate cache keys.
		url = String.format("https://api.sportsapp.example/v1/huddles/%s/messages", huddleId) + "?" + Joiner.on("&").join(params);
		Log.i(TAG, "GET %s", url);

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
		// The token header is optional, and a null or empty token sends the request without it.
		if (!StringUtil.isEmpty(authToken)) {
			headers.set("x-access-token", authToken);
		}


		request = new HttpEntity<Map<String, String>>(headers);
	}

	@Override
	public ChatsResponse loadDataFromNetwork() throws Exception {
		return getRestTemplate().exchange(url, HttpMethod.GET, request, ChatsResponse.class).getBody();
	}

	@Override
	public String createCacheKey() {
		return url;
	}

}
