/*
 * Builds a GET without a token that searches huddles by name or topic with optional paging and
 * returns a list reply. The constructor assembles and encodes the whole query string once;
 * loadDataFromNetwork sends it and createCacheKey reuses it, so each distinct query and page has
 * its own key.
 */
package com.valdedex.gameon.net.huddle;

import android.net.Uri;

import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.util.Log;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

public class SearchHuddlesRequest extends
		GOSpringAndroidSpiceRequest<HuddlesResponse> {

	public enum QueryBy {
		NAME, TOPIC
	}

	private static final String TAG = SearchHuddlesRequest.class
			.getSimpleName();
	private final String url;
	private final HttpEntity<String> request;

	public SearchHuddlesRequest(final String query, final QueryBy by,
			final Integer offset, final Integer limit) {
		super(HuddlesResponse.class);

		Preconditions.checkNotNull(query, "query == null");
		Preconditions.checkNotNull(by, "by == null");

		// Query parameters
		List<String> params = Lists.newArrayList();
		// The query is trimmed and URL-encoded. For example " soccer " with
		// TOPIC, offset 20 and limit 10 gives "?topics=soccer&offset=20&limit=10".
		if (by == QueryBy.NAME) {
			params.add("name=" + Uri.encode(query.trim()));
		} else if (by == QueryBy.TOPIC) {
			params.add("topics=" + Uri.encode(query.trim()));
		}

		// A null offset or limit drops that parameter; with both null only the search term
		// remains, as in "?name=soccer".
		if (offset != null) {
			params.add("offset=" + Integer.toString(offset));
		}

		if (limit != null) {
			params.add("limit=" + Integer.toString(limit));
		}

		// Parameters are joined in the order added: the search term first, since the enum holds
		// only NAME and TOPIC, then offset, then limit.
		this.url = "https://api.huddle.example/v1/search/huddles?" + Joiner.on("&").join(params);
		Log.i(TAG, "GET " + url);

		// Request
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));

		// No token header is set, so the search is sent without credentials.
		this.request = new HttpEntity<String>(headers);
	}

	@Override
	public HuddlesResponse loadDataFromNetwork() throws Exception {
		// Wrapping the string in URI.create makes RestTemplate use the already encoded URL as is,
		// instead of encoding it a second time or treating braces as template variables.
		return getRestTemplate().exchange(URI.create(this.url), HttpMethod.GET,
				this.request, HuddlesResponse.class).getBody();
	}

	@Override
	public String createCacheKey() {
		return url;
	}

}
