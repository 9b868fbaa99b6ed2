/*
 * Builds an authenticated PUT that replaces a huddle's member list with a JSON array of member ids
 * and returns the server's users reply. The constructor validates input, forms the URL and
 * headers, and serializes the body once; loadDataFromNetwork later sends that prepared entity
 * unchanged.
 */
package com.valdedex.gameon.net.huddle;

import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.net.user.UsersResponse;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.Utils;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;

import org.json.JSONArray;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

public class PutHuddleMembersRequest extends
		GOSpringAndroidSpiceRequest<UsersResponse> {

	private static final String TAG = PutHuddleMembersRequest.class
			.getSimpleName();
	private final String url;
	private final HttpEntity<String> request;

	public PutHuddleMembersRequest(final String authToken,
			final String huddleId, final Collection<String> members) {
		super(UsersResponse.class);

		Preconditions.checkNotNull(authToken, "authToken == null");
		Preconditions.checkNotNull(huddleId, "huddleId == null");
		Preconditions.checkNotNull(members, "members == null");

		this.url = String.format("https://api.huddle.example/v1/huddles/%s/members", huddleId);

		Log.i(TAG, "PUT %s", url);

		final HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
		headers.set("x-access-token", authToken);

		// Members array
		JSONArray array = new JSONArray();
		// An empty collection skips the conversion and leaves the body as "[]"; ids such as "u1"
		// and "u2" become ["u1","u2"].
		if (!Utils.collectionOrEmpty(members).isEmpty()) {
			try {
				array = new JSONArray(members);
			}catch(Exception e) {
				Log.exception(TAG, e);
			}
		}

		this.request = new HttpEntity<String>(array.toString(), headers);
	}

	@Override
	public UsersResponse loadDataFromNetwork() throws Exception {
		return getRestTemplate().exchange(this.url, HttpMethod.PUT,
				request, UsersResponse.class).getBody();
	}

	/**
	 * The key is the URL alone, so two requests for the same huddle share a key whatever their
	 * member lists.
	 */
	@Override
	public String createCacheKey() {
		return this.url;
	}

}
