/*
 * Holds a banner's text and two URLs read from JSON, ignoring any unknown JSON properties, and
 * offers only getters, so other code can read but never change these values.
 */
package com.valdedex.gameon.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A banner shown above a competition's games, opening its target page.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Announcement {

    /**
     * Each field stays null when the JSON omits it, so callers must handle null.
     */
    private String title;
    private String subtitle;
    private String targetURL;
    private String backgroundImageURL;

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTargetURL() {
        return targetURL;
    }

    public String getBackgroundImageURL() {
        return backgroundImageURL;
    }
}
