/*
 * Response type holding an Event payload; Jackson ignores unknown JSON fields when deserializing
 * it.
 */
package com.valdedex.gameon.net.huddle;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdedex.gameon.model.Event;
import com.valdedex.gameon.net.DataResponse;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RemoveHuddleResponse extends DataResponse<Event> {
}
