/*
 * Joins or leaves a huddle with an authenticated POST, chosen by a flag in the constructor.
 * loadDataFromNetwork sends the header-only entity and returns the resulting HuddleResponse body.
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

public class JoinLeaveHuddleRequest extends GOSpringAndroidSpiceRequest<HuddleResponse> {

	private static final String TAG = JoinLeaveHuddleRequest.class
						                .getSimpleName();

	private final HttpEntity<String> request;
	private final String url;

	public JoinLeaveHuddleRequest(final String authToken, final String huddleId, final boolean join) {
		super(HuddleResponse.class);
		// A null token or id throws before any URL is formed.
		Preconditions.checkNotNull(authToken, "authToken == null");
		Preconditions.checkNotNull(huddleId, "huddleId == null");

		// join true targets .../huddles/<id>/join and false targets .../huddles/<id>/leave; both
		// share the same headers and response type.
		url = (join)
				      ? String.format("https://api.sportsapp.example/v1/huddles/%s/join", huddleId)
				      : String.format("https://api.sportsapp.example/v1/huddles/%s/leave", huddleId);
		Log.i(TAG, "POST %s", url);

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
		headers.set("x-access-token", authToken);

		// The POST carries no body; the action is expressed entirely by the path.
		request = new HttpEntity<String>(headers);
	}

	@Override
	public HuddleResponse loadDataFromNetwork() throws Exception {
		return getRestTemplate().exchange(url, HttpMethod.POST, request, HuddleResponse.class).getBody();
	}
}
