/*
 * Response type whose data is a single Chat; unknown JSON fields are ignored.
 */
package com.valdedex.gameon.net.huddle;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdedex.gameon.model.Chat;
import com.valdedex.gameon.net.DataResponse;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChatResponse extends DataResponse<Chat> {
}
