/*
 * Marks a huddle's messages as read by PUTting a small JSON body to the messages path. The
 * constructor builds the body and headers, and loadDataFromNetwork sends them and returns an
 * ObjectResponse. The URL serves as the cache key.
 */
package com.valdedex.gameon.net.huddle;

import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.net.ObjectResponse;
import com.valdedex.gameon.util.Log;
import com.google.common.base.Preconditions;

import java.util.Collections;

import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

public class MarkHuddleReadRequest extends GOSpringAndroidSpiceRequest<ObjectResponse> {

	private static final String TAG = MarkHuddleReadRequest.class
						                .getSimpleName();
	private final HttpEntity request;
	private final String url;

	public MarkHuddleReadRequest(final String authToken, final String huddleId) {
		super(ObjectResponse.class);
		Preconditions.checkNotNull(authToken, "authToken == null");
		Preconditions.checkNotNull(huddleId, "huddleId == null");

		// This is the same path the history request reads, but with no query string appended.
		url = String.format("https://api.sportsapp.example/v1/huddles/%s/messages", huddleId);
		Log.i(TAG, "PUT %s", url);

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
		headers.set("x-access-token", authToken);


		// The body is {"read":"true"}, with the value as a JSON string rather than a boolean. If
		// put throws, the exception is only logged and an empty object {} is sent instead.
		JSONObject body = new JSONObject();
		try {
			body.put("read", "true");
		} catch (Exception e) {
			Log.exception(TAG, e);
		}
		request = new HttpEntity(body.toString(), headers);
	}

	@Override
	public ObjectResponse loadDataFromNetwork() throws Exception {
		return getRestTemplate().exchange(url, HttpMethod.PUT, request, ObjectResponse.class).getBody();
	}

	@Override
	public String createCacheKey() {
		return url;
	}
}
