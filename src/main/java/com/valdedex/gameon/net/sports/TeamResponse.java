/*
 * Jackson target for a single-team reply that wraps one Team and ignores unknown fields.
 */
package com.valdedex.gameon.net.sports;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdedex.gameon.model.Team;
import com.valdedex.gameon.net.DataResponse;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TeamResponse extends DataResponse<Team> {
}
