/*
 * Response whose data is a list of Huddle, read by HuddlesRequest; unknown JSON fields are
 * ignored.
 */
package com.valdedex.gameon.net.huddle;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.net.DataResponse;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HuddlesResponse extends DataResponse<List<Huddle>> {
}
