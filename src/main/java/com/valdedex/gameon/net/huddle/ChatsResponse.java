/*
 * Response type whose data is a list of Chat objects; unknown JSON fields are ignored.
 */
package com.valdedex.gameon.net.huddle;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdedex.gameon.model.Chat;
import com.valdedex.gameon.net.DataResponse;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChatsResponse extends DataResponse<List<Chat>> {
}
