/*
 * Jackson target for a single-competition reply, typed as DataResponse of Competition; unknown
 * JSON fields are skipped.
 */
package com.valdedex.gameon.net.sports;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdedex.gameon.model.Competition;
import com.valdedex.gameon.net.DataResponse;

@JsonIgnoreProperties(ignoreUnknown=true)
public class CompetitionResponse extends DataResponse<Competition> {

}
