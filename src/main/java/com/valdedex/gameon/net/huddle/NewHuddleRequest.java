/*
 * Creates a huddle with an authenticated POST. The constructor assembles a JSON object from the
 * name plus whichever optional fields are present. loadDataFromNetwork sends it to the huddles
 * collection and returns the created huddle as a HuddleResponse, and one fixed cache key is used
 * regardless of content.
 */
package com.valdedex.gameon.net.huddle;

import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.StringUtil;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Collections;

import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

public class NewHuddleRequest extends GOSpringAndroidSpiceRequest<HuddleResponse> {

	private static final String TAG = NewHuddleRequest.class
						                .getSimpleName();
	private final HttpEntity<String> request;
	private final String url;

	public NewHuddleRequest(final String authToken, final String huddleName, final String avatar, final String description,
	                        final Optional<Boolean> isPublic) {
		super(HuddleResponse.class);
		Preconditions.checkNotNull(authToken, "authToken == null");
		Preconditions.checkNotNull(huddleName, "huddleName == null");

		url = "https://api.sportsapp.example/v1/huddles";
		Log.i(TAG, "POST %s", url);

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
		headers.set("x-access-token", authToken);


		// Each put is wrapped on its own, so a failure on one field is logged and the rest of the
		// body is still built.
		JSONObject body = new JSONObject();
		try {
			body.put("name", huddleName);
		} catch (Exception e) {
			Log.exception(TAG, e);
		}
		// A null or empty avatar or description is left out of the body rather than sent as an
		// empty string.
		if (!StringUtil.isEmpty(avatar)) {
			try {
				body.put("avatar", avatar);
			} catch (Exception e) {
				Log.exception(TAG, e);
			}
		}
		if (!StringUtil.isEmpty(description)) {
			try {
				body.put("description", description);
			} catch (Exception e) {
				Log.exception(TAG, e);
			}
		}
		// isPublic must itself be a non-null Optional. When absent the key is omitted; when
		// present it is written as a JSON boolean, e.g. {"name":"Team","isPublic":true}.
		if (isPublic.isPresent()) {
			try {
				body.put("isPublic", isPublic.get());
			} catch (Exception e) {
				Log.exception(TAG, e);
			}
		}
		request = new HttpEntity<String>(body.toString(), headers);
	}

	@Override
	public HuddleResponse loadDataFromNetwork() throws Exception {
		return getRestTemplate().exchange(url, HttpMethod.POST, request, HuddleResponse.class).getBody();
	}

	@Override
	public String createCacheKey() {
		// A constant key, so every creation shares one cache entry whatever its name or fields.
		return "newhuddle";
	}

}
