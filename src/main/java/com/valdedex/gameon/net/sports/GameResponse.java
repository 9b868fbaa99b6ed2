/*
 * Jackson target for one Game inside DataResponse; unknown JSON properties do not fail parsing.
 */
package com.valdedex.gameon.net.sports;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdedex.gameon.model.Game;
import com.valdedex.gameon.net.DataResponse;

@JsonIgnoreProperties(ignoreUnknown=true)
public class GameResponse extends DataResponse<Game> {

}
