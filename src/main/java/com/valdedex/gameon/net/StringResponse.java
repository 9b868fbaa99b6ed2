/*
 * Response type whose data is a String; unknown JSON fields are ignored.
 */
package com.valdedex.gameon.net;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StringResponse extends DataResponse<String> {
}
