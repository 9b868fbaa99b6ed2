/*
 * Builds an authenticated PUT that answers an invitation to a huddle, sending whether it was
 * accepted, and returns the huddle reply. The constructor reduces the action to one boolean,
 * serializes it into the body and fixes the URL and headers; loadDataFromNetwork sends the stored
 * entity.
 */
package com.valdedex.gameon.net.huddle;

import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.util.Log;
import com.google.common.base.Preconditions;

import java.util.Collections;

import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public class ReplyInvitationRequest extends
		GOSpringAndroidSpiceRequest<HuddleResponse> {

	private static final String TAG = ReplyInvitationRequest.class.getSimpleName();
	private final String url;
	private final HttpEntity<String> httpEntity;

	public ReplyInvitationRequest(final String authToken, final String huddleId,
			final InvitationAction action) {
		super(HuddleResponse.class);

		Preconditions.checkNotNull(authToken, "authToken == null");
		Preconditions.checkNotNull(huddleId, "huddleId == null");
		Preconditions.checkNotNull(action, "action == null");

		url = String.format("https://api.huddle.example/v1/invitations/%s", huddleId);

		final HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
		headers.set("x-access-token", authToken);

		// Only ACCEPT yields true; every other action is sent as a refusal.
		boolean accepted = action == InvitationAction.ACCEPT;
		// The body is a single-key object, {"accepted":true} or {"accepted":false}.
		JSONObject array = new JSONObject();
		try {
			array.put("accepted", accepted);
		}catch(Exception e) {
			Log.exception(TAG, e);
		}

		httpEntity = new HttpEntity<String>(array.toString(), headers);
	}

	@Override
	public HuddleResponse loadDataFromNetwork() throws Exception {
		ResponseEntity<HuddleResponse> response = getRestTemplate().exchange(url, HttpMethod.PUT,
				httpEntity, HuddleResponse.class);
		return response.getBody();
	}

	/**
	 * For id "h1" with ACCEPT, the key ends with .../invitations/h1{"accepted":true}.
	 */
	@Override
	public String createCacheKey() {
		// The key differs per huddle and per answer.
		return "respondinvitation" + url + httpEntity.getBody();
	}

}
