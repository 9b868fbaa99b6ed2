/*
 * Holds a single User through DataResponse; JSON properties that don't match a field are skipped
 * instead of causing an error.
 */
package com.valdedex.gameon.net.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.net.DataResponse;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserResponse extends DataResponse<User> {
}
