/*
 * Response type whose data parameter is Void; unknown JSON fields are ignored.
 */
package com.valdedex.gameon.net;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VoidResponse extends DataResponse<Void> {
}
