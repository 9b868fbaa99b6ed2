package com.valdedex.gameon.section;

/**
 * Basically a flatter, no parcelable section object...
 */
public class SearchSection {

    /**
     * Starts empty, not null, while id has no default and may be null.
     */
    public String label = "";         //section label
    public String id;                 //section id
    public boolean edit;

}
