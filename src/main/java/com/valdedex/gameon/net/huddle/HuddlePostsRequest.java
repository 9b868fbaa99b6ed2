/*
 * Builds a GET for one page of a huddle's posts. The constructor assembles the query string and
 * headers once into final fields. loadDataFromNetwork sends them through the inherited
 * RestTemplate and returns the parsed PostsResponse body. The full URL doubles as the cache key,
 * so a given instance always fetches and caches the same page.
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

public class HuddlePostsRequest extends GOSpringAndroidSpiceRequest<PostsResponse> {

	private static final String TAG = HuddlePostsRequest.class
						                .getSimpleName();

	private final HttpEntity<Map<String, String>> request;
	private final String url;

	public HuddlePostsRequest(final String authToken, final String huddleId, final DateTime before, String lastPostId, Integer limit) {
		super(PostsResponse.class);
		Preconditions.checkNotNull(huddleId, "huddleId == null");

		// Each filter is added only when supplied, so any mix of the three may be sent; the fixed
		// order before, beforeId, limit decides the URL text and so the cache key.
		List<String> params = Lists.newArrayList();
		if (before != null) {
			params.add("before=" + before);
		}
		if (!StringUtil.isEmpty(lastPostId)) {
			params.add("beforeId=" + lastPostId);
		}
		if (limit != null) {
			params.add("limit=" + Integer.toString(limit));
		}

		// Example: huddleId "h1" with only limit 20 gives .../huddles/h1/posts?limit=20, while no
		// filters at all leave the URL ending in a bare "?".
		url = String.format("https://api.sportsapp.example/v1/huddles/%s/posts", huddleId) + "?" + Joiner.on("&").join(params);
		Log.i(TAG, "GET %s", url);

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
		// A null or empty token sends the request without the access header instead of failing.
		if (!StringUtil.isEmpty(authToken)) {
			headers.set("x-access-token", authToken);
		}


		request = new HttpEntity<Map<String, String>>(headers);
	}

	@Override
	public PostsResponse loadDataFromNetwork() throws Exception {
		return getRestTemplate().exchange(url, HttpMethod.GET, request, PostsResponse.class).getBody();
	}

	@Override
	public String createCacheKey() {
		return url;
	}

}
