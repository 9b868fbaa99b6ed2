/*
 * Response type whose data is an untyped Object; unknown JSON fields are ignored.
 */
package com.valdedex.gameon.net;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ObjectResponse extends DataResponse<Object> {
}
