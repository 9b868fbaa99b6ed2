/*
 * Replaces a huddle's admin list with an authenticated PUT of a JSON array of the given strings.
 * The constructor builds the body and headers, and loadDataFromNetwork sends them and returns a
 * UsersResponse. The URL is the cache key.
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

public class PutHuddleAdminsRequest extends GOSpringAndroidSpiceRequest<UsersResponse> {

	private static final String TAG = PutHuddleAdminsRequest.class
						                .getSimpleName();
	private final HttpEntity<String> request;
	private final String url;

	public PutHuddleAdminsRequest(final String authToken, final String huddleId, final Collection<String> admins) {
		super(UsersResponse.class);
		Preconditions.checkNotNull(authToken, "authToken == null");
		Preconditions.checkNotNull(huddleId, "huddleId == null");
		Preconditions.checkNotNull(admins, "admins == null");

		url = String.format("https://api.sportsapp.example/v1/huddles/%s/admins", huddleId);
		Log.i(TAG, "PUT %s", url);

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
		headers.set("x-access-token", authToken);


		// Starts as an empty array, so an empty collection, or a failure converting it, sends [];
		// admins "a" and "b" become ["a","b"].
		JSONArray body = new JSONArray();
		if (!Utils.collectionOrEmpty(admins).isEmpty()) {
			try {
				body = new JSONArray(admins);
			} catch (Exception e) {
				Log.exception(TAG, e);
			}
		}
		// toString serialises the array compactly, and the whole replacement list goes in a single
		// PUT.
		request = new HttpEntity<String>(body.toString(), headers);
	}

	@Override
	public UsersResponse loadDataFromNetwork() throws Exception {
		return getRestTemplate().exchange(url, HttpMethod.PUT, request, UsersResponse.class).getBody();
	}

	@Override
	public String createCacheKey() {
		return url;
	}
}
