/*
 * Jackson target for a list of GameEvent objects inside DataResponse, as returned by the
 * play-by-play request; unknown properties are ignored.
 */
package com.valdedex.gameon.net.sports;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdedex.gameon.model.GameEvent;
import com.valdedex.gameon.net.DataResponse;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class PlayByPlayResponse extends DataResponse<List<GameEvent>> {
}
