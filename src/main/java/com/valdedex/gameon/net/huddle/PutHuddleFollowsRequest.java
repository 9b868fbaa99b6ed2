/*
 * Replaces the topics a huddle follows with an authenticated PUT. The Topic collection is
 * serialised with the Gson instance from Utils.newGson and sent from loadDataFromNetwork. The
 * reply is read as a TopicsResponse, and the URL doubles as the cache key.
 */
package com.valdedex.gameon.net.huddle;

import com.valdedex.gameon.model.Topic;
import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.net.sports.TopicsResponse;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.Utils;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

public class PutHuddleFollowsRequest extends GOSpringAndroidSpiceRequest<TopicsResponse> {

	private static final String TAG = PutHuddleFollowsRequest.class
						                .getSimpleName();

	private final HttpEntity<String> request;
	private final String url;

	public PutHuddleFollowsRequest(final String authToken, final String huddleId, final Collection<Topic> follows) {
		super(TopicsResponse.class);
		Preconditions.checkNotNull(authToken, "authToken == null");
		Preconditions.checkNotNull(huddleId, "huddleId == null");
		// All three arguments are required, so a null follows throws rather than clearing the
		// list.
		Preconditions.checkNotNull(follows, "follows == null");

		url = String.format("https://api.sportsapp.example/v1/huddles/%s/follows", huddleId);
		Log.i(TAG, "PUT %s", url);

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
		headers.set("x-access-token", authToken);

		// Unlike the admin request, whole Topic objects are serialised, so Gson's mapping of their
		// fields decides the JSON shape; an empty collection becomes [].
		String body = Utils.newGson().toJson(follows);
		request = new HttpEntity<String>(body, headers);
	}

	@Override
	public TopicsResponse loadDataFromNetwork() throws Exception {
		return getRestTemplate().exchange(url, HttpMethod.PUT, request, TopicsResponse.class).getBody();
	}

	@Override
	public String createCacheKey() {
		return url;
	}
}
