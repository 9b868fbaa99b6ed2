/*
 * Wraps a single Huddle as the data payload; unknown JSON fields are skipped instead of failing
 * deserialisation.
 */
package com.valdedex.gameon.net.huddle;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.net.DataResponse;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HuddleResponse extends DataResponse<Huddle> {
}
