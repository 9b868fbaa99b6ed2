/*
 * Lists huddles for one of five landing sections. The Type passed to the constructor selects a
 * path suffix, and the URL and a per-type cache key are then fixed once. loadDataFromNetwork
 * issues the GET and returns the HuddlesResponse body.
 */
package com.valdedex.gameon.net.huddle;

import com.valdedex.gameon.R;
import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.util.Log;
import com.google.common.base.Preconditions;

import java.util.Collections;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

public class HuddlesRequest extends GOSpringAndroidSpiceRequest<HuddlesResponse> {

	private static final String TAG = HuddlesRequest.class
						                .getSimpleName();

	private final HttpEntity<String> request;
	private final String url;
	private final String cacheKey;

	public enum Type {
		MYHUDDLES, FEATURED, SUGGESTED, LIVE, PUBLIC
	}

	// Path suffixes, indexed by Type ordinal
	private static final String[] types = {"", "featured", "suggested", "live", "?public=true"};
	/**
	 * Display string resources, also indexed by Type ordinal; FEATURED, SUGGESTED and PUBLIC all
	 * map to the suggested-section label.
	 */
	public static final int[] typeStringRes = {R.string.landing_section_myhuddles, R.string.landing_section_suggested,
			R.string.landing_section_suggested, R.string.landing_section_live, R.string.landing_section_suggested};

	public HuddlesRequest(final String authToken, final Type type) {
		super(HuddlesResponse.class);
		Preconditions.checkNotNull(type);

		// Keyed by type name rather than URL, so a section's cache entry is the same whether or
		// not a token was given.
		cacheKey = "huddles-" + type.name();
		// Example: LIVE (ordinal 3) gives .../huddles/live, PUBLIC gives .../huddles/?public=true,
		// and MYHUDDLES gives .../huddles/ with a trailing slash. Reordering the enum without
		// reordering both arrays changes which suffix and label each type gets.
		url = String.format("https://api.sportsapp.example/v1/huddles/%s", types[type.ordinal()]);
		Log.i(TAG, "GET %s", url);

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
		if (authToken != null) {
			headers.set("x-access-token", authToken);
		}


		request = new HttpEntity<String>(headers);
	}

	@Override
	public HuddlesResponse loadDataFromNetwork() throws Exception {
		return getRestTemplate().exchange(url, HttpMethod.GET, request, HuddlesResponse.class).getBody();
	}

	@Override
	public String createCacheKey() {
		return cacheKey;
	}

}
