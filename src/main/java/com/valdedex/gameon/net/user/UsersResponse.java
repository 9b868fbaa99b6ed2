/*
 * Holds a list of User through DataResponse; JSON properties that don't match a field are skipped
 * instead of causing an error.
 */
package com.valdedex.gameon.net.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.net.DataResponse;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UsersResponse extends DataResponse<List<User>> {
}
