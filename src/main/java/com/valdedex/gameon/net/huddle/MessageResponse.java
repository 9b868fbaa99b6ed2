package com.valdedex.gameon.net.huddle;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdedex.gameon.model.DataMessage;
import com.valdedex.gameon.net.DataResponse;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageResponse extends DataResponse<DataMessage> {
}
