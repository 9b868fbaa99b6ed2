/*
 * Jackson target for a list of Game objects wrapped in DataResponse, returned by each games
 * request here; unknown fields are skipped.
 */
package com.valdedex.gameon.net.sports;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdedex.gameon.model.Game;
import com.valdedex.gameon.net.DataResponse;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class GamesResponse extends DataResponse<List<Game>> {

}
