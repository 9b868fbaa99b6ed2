/*
 * Jackson target for topic lists from the recommended, search and follow requests, with unknown
 * fields ignored.
 */
package com.valdedex.gameon.net.sports;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdedex.gameon.model.Topic;
import com.valdedex.gameon.net.DataResponse;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TopicsResponse extends DataResponse<List<Topic>> {
}
