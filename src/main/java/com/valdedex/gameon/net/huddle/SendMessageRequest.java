/*
 * Builds an authenticated POST that sends one chat message to a huddle and returns the server's
 * chat reply. The constructor picks the body form from the message: media messages go as a
 * multipart map carrying the local file, others as a JSON string. The message id is kept next to
 * the URL because createCacheKey combines the two; loadDataFromNetwork only posts the prepared
 * entity.
 */
package com.valdedex.gameon.net.huddle;

import android.net.Uri;

import com.valdedex.gameon.model.Chat;
import com.valdedex.gameon.model.SendChat;
import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.util.Log;
import com.google.common.base.Preconditions;

import java.util.Collections;

import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

public class SendMessageRequest extends
		GOSpringAndroidSpiceRequest<ChatResponse> {

	private static final String TAG = SendMessageRequest.class.getSimpleName();
	private final String url;
	private final String chatId;
	private final HttpEntity<?> request;

	public SendMessageRequest(final String authToken, final String huddleId,
			final Chat chat) {
		super(ChatResponse.class);

		Preconditions.checkNotNull(authToken, "authToken == null");
		Preconditions.checkNotNull(huddleId, "huddleId == null");
		Preconditions.checkNotNull(chat, "chat == null");

		this.url = String.format("https://api.huddle.example/v1/huddles/%s/messages", huddleId);
		this.chatId = chat.getId();
		Log.i(TAG, "POST %s", url);

		final HttpHeaders headers = new HttpHeaders();
		// Only the token is set here; each branch below decides the content headers.
		headers.set("x-access-token", authToken);

		if (chat.isUGC()) {
			String qualifiedPath = chat.getUGC().getMedia().getURL();
			String path = Uri.parse(qualifiedPath).getPath();

			// Multipart body with the media file
			LinkedMultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
			params.add("id", chat.getId());
			params.add("type", chat.getType());
			params.add("mediaType", chat.getUGC().getMedia().getType());
			params.add("media", new FileSystemResource(path));

			// Unlike the text branch, no content type or accept header is set; the map with its
			// file part goes to the template's converters as it is.
			this.request = new HttpEntity<Object>(params, headers);
		} else {
			headers.setContentType(MediaType.APPLICATION_JSON);
			headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));

			// Text messages are serialized by SendChat.toJson and sent with JSON content and
			// accept types.
			String jsonBody = SendChat.toJson(chat);
			this.request = new HttpEntity<String>(jsonBody, headers);

		}
	}

	@Override
	public ChatResponse loadDataFromNetwork() throws Exception {
		ResponseEntity<ChatResponse> ret = getRestTemplate().exchange(this.url, HttpMethod.POST, request, ChatResponse.class);
		return ret.getBody();
	}

	@Override
	public String createCacheKey() {
		// The key names the chat as well: requests with equal keys are merged into one send.
		return this.url + "#" + this.chatId;
	}

}
