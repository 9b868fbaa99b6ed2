/*
 * Builds an authenticated PUT that stores a huddle's notification preferences as one JSON object
 * of five boolean flags, and returns the server's preferences reply. All the work happens in the
 * constructor: the URL, the JSON headers carrying the token and the serialized body are fixed
 * there, and loadDataFromNetwork only sends them.
 */
package com.valdedex.gameon.net.huddle;

import com.valdedex.gameon.model.HuddlePreferences;
import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.util.Log;
import com.google.common.base.Preconditions;

import java.util.Collections;

import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

public class PutHuddlePreferencesRequest extends
		GOSpringAndroidSpiceRequest<HuddlePreferencesResponse> {

	private static final String TAG = PutHuddlePreferencesRequest.class.getSimpleName();
	private final String url;
	private final HttpEntity<String> request;

	public PutHuddlePreferencesRequest(final String authToken,
			final String huddleId, final HuddlePreferences preferences) {
		super(HuddlePreferencesResponse.class);

		Preconditions.checkNotNull(authToken, "authToken == null");
		Preconditions.checkNotNull(huddleId, "huddleId == null");
		Preconditions.checkNotNull(preferences, "preferences == null");

		this.url = String.format("https://api.huddle.example/v1/huddles/%s/preferences", huddleId);

		Log.i(TAG, "PUT %s", url);

		final HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
		headers.set("x-access-token", authToken);

		// Each flag gets its own try block, so a failure writing one key is logged and the
		// remaining keys are still added; a full body looks like
		// {"gameStart":true,"userMessages":false,...} with the five keys below.
		final JSONObject params = new JSONObject();
		try {
			params.put("gameStart", preferences.isGameStart());
		} catch (Exception e) { Log.exception(TAG, e); }

		try {
			params.put("userMessages", preferences.isUserMessages());
		} catch (Exception e) { Log.exception(TAG, e); }

		try {
			params.put("adminPosts", preferences.isAdminPosts());
		} catch (Exception e) { Log.exception(TAG, e); }

		try {
			params.put("adminMessages", preferences.isAdminMessages());
		} catch (Exception e) { Log.exception(TAG, e); }

		try {
			params.put("specialEvents", preferences.isSpecialEvents());
		} catch (Exception e) { Log.exception(TAG, e); }

		// The flags were read into the object as booleans, so later changes to the preferences
		// instance do not alter what is sent.
		this.request = new HttpEntity<String>(params.toString(), headers);
	}

	@Override
	public HuddlePreferencesResponse loadDataFromNetwork() throws Exception {
		return getRestTemplate().exchange(this.url, HttpMethod.PUT,
				request, HuddlePreferencesResponse.class).getBody();
	}

	/**
	 * Keyed only by the URL, so every preferences update for one huddle shares a key whatever the
	 * flag values.
	 */
	@Override
	public String createCacheKey() {
		return this.url;
	}

}
