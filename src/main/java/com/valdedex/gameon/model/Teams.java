/*
 * Holds the team list parsed from JSON. setTeams copies the array into an ImmutableList, and
 * getTeams returns null until setTeams has run.
 */
package com.valdedex.gameon.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.collect.ImmutableList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Teams
{
    private ImmutableList<Team> _teams;

    public void setTeams(Team[] teams)
    {
        _teams = ImmutableList.copyOf(teams);
    }

    public ImmutableList<Team> getTeams()
    {
        return _teams;
    }
}
