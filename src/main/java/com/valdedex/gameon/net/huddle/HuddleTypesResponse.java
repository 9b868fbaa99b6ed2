/*
 * Response holding a list of HuddleType as its data, ignoring JSON fields the model does not
 * declare.
 */
package com.valdedex.gameon.net.huddle;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdedex.gameon.model.HuddleType;
import com.valdedex.gameon.net.DataResponse;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HuddleTypesResponse extends DataResponse<List<HuddleType>> {
}
