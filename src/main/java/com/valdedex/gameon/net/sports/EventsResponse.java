/*
 * Jackson target for a list of Event objects wrapped in DataResponse; fields the class does not
 * declare are ignored during parsing.
 */
package com.valdedex.gameon.net.sports;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdedex.gameon.model.Event;
import com.valdedex.gameon.net.DataResponse;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class EventsResponse extends DataResponse<List<Event>> {

}
