/*
 * Builds a GET for one named list of huddles, with the list name as the last path segment, and
 * returns a list reply. The token is optional, and the key depends only on the list name.
 */
package com.valdedex.gameon.net.huddle;

import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.util.Log;
import com.google.common.base.Preconditions;

import java.util.Collections;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

public class TypedHuddlesRequest extends
		GOSpringAndroidSpiceRequest<HuddlesResponse> {

	public enum Type {
		MYHUDDLES, FEATURED, SUGGESTED, LIVE, PUBLIC
	}

	private static final String TAG = TypedHuddlesRequest.class
			.getSimpleName();
	private final String url;
	private final HttpEntity<String> request;
	private final String cacheKey;

	/**
	 * type is a raw string, not the Type enum, and goes into the URL unchanged: "featured" gives
	 * .../huddles/featured and the key "huddles-featured".
	 */
	public TypedHuddlesRequest(final String authToken, final String type) {
		super(HuddlesResponse.class);

		Preconditions.checkNotNull(type, "type == null");

		// Cache key
		this.cacheKey = "huddles-" + type;

		this.url = String.format("https://api.huddle.example/v1/huddles/%s", type);
		Log.i(TAG, "GET %s", url);

		// Request
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));

		// Without a token the request goes out with no access header, yet it has the same cache
		// key as a request with a token for the same type.
		if (authToken != null) {
			headers.set("x-access-token", authToken);
		}

		this.request = new HttpEntity<String>(headers);
	}

	@Override
	public HuddlesResponse loadDataFromNetwork() throws Exception {
		return getRestTemplate().exchange(this.url, HttpMethod.GET,
				this.request, HuddlesResponse.class).getBody();
	}

	@Override
	public String createCacheKey() {
		return this.cacheKey;
	}

}
