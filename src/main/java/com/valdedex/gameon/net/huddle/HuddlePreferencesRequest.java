/*
 * Fetches a huddle's preferences with an authenticated GET. The constructor fixes the URL and
 * headers, and loadDataFromNetwork sends them and returns the HuddlePreferencesResponse body.
 * createCacheKey reuses the URL, so each huddle gets its own cache entry.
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

public class HuddlePreferencesRequest extends GOSpringAndroidSpiceRequest<HuddlePreferencesResponse> {

	private static final String TAG = HuddlePreferencesRequest.class
						                .getSimpleName();

	private final HttpEntity<String> request;
	private final String url;

	public HuddlePreferencesRequest(final String authToken, final String huddleId) {
		super(HuddlePreferencesResponse.class);
		// A token is mandatory here, unlike the plain huddle fetch; a null token or huddle id
		// throws NullPointerException before anything is built.
		Preconditions.checkNotNull(authToken, "authToken == null");
		Preconditions.checkNotNull(huddleId, "huddleId == null");

		url = String.format("https://api.sportsapp.example/v1/huddles/%s/preferences", huddleId);
		Log.i(TAG, "GET %s", url);

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
		headers.set("x-access-token", authToken);
		// The entity carries headers only, since the GET has no body.
		request = new HttpEntity<String>(headers);
	}

	@Override
	public HuddlePreferencesResponse loadDataFromNetwork() throws Exception {
		return getRestTemplate().exchange(url, HttpMethod.GET, request, HuddlePreferencesResponse.class).getBody();
	}

	@Override
	public String createCacheKey() {
		return url;
	}

}
