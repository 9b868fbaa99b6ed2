/*
 * Builds an authenticated DELETE for one huddle and returns the server's huddle reply. The
 * constructor validates both arguments and prepares the JSON headers with the token and the URL;
 * loadDataFromNetwork sends them.
 */
package com.valdedex.gameon.net.huddle;

import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.util.Log;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

public class RemoveHuddleRequest extends
		GOSpringAndroidSpiceRequest<HuddleResponse> {

	private static final String TAG = RemoveHuddleRequest.class.getSimpleName();
	private final String mURL;
	private final HttpEntity<Map<String, String>> mRequest;

	public RemoveHuddleRequest(final String authToken, final String huddleId) {
		super(HuddleResponse.class);

		// A null token or id fails at once with a NullPointerException carrying the given message,
		// before any header or URL is built.
		Preconditions.checkNotNull(authToken, "authToken == null");
		Preconditions.checkNotNull(huddleId, "huddleId == null");

		final HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
		headers.set("x-access-token", authToken);

		// The entity carries headers only, so the DELETE sends no body and the Map type parameter
		// holds nothing.
		mRequest = new HttpEntity<Map<String, String>>(headers);
		mURL = String.format("https://api.huddle.example/v1/huddles/%s", huddleId);
		Log.i(TAG, "DELETE %s", mURL);
	}

	@Override
	public HuddleResponse loadDataFromNetwork() throws Exception {
		return getRestTemplate().exchange(mURL, HttpMethod.DELETE, mRequest,
				HuddleResponse.class).getBody();
	}

	/**
	 * For huddle id "h1" the key is "removeHuddle:" followed by the full .../huddles/h1 URL.
	 */
	@Override
	public String createCacheKey() {
		// This key includes the huddle URL, so each huddle's removal has its own cache key.
		return "removeHuddle:" + mURL;
	}

}
