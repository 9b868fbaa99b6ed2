/*
 * Fetches one huddle by id with a GET and returns the HuddleResponse body; the URL built in the
 * constructor is both the request target and the cache key.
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

public class HuddleRequest extends GOSpringAndroidSpiceRequest<HuddleResponse> {

	private static final String TAG = HuddleRequest.class
						                .getSimpleName();

	private final HttpEntity<String> request;
	private final String url;

	public HuddleRequest(final String authToken, final String huddleId) {
		super(HuddleResponse.class);
		// Only the id is mandatory, so a null token yields a request with no access header.
		Preconditions.checkNotNull(huddleId, "huddleId == null");

		url = String.format("https://api.sportsapp.example/v1/huddles/%s", huddleId);
		Log.i(TAG, "GET %s", url);

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
		// Only null skips the header here; an empty token is still sent as an empty header value,
		// whereas the posts and message-history requests also skip empty tokens.
		if (authToken != null) {
			headers.set("x-access-token", authToken);
		}


		request = new HttpEntity<String>(headers);
	}

	@Override
	public HuddleResponse loadDataFromNetwork() throws Exception {
		return getRestTemplate().exchange(url, HttpMethod.GET, request, HuddleResponse.class).getBody();
	}

	@Override
	public String createCacheKey() {
		return url;
	}

}
