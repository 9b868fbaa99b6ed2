/*
 * Holds the local database name and schema version as constants.
 */
package com.valdedex.gameon.model;

public class GameOnDatabase {

    public static final String NAME = "gameon";

    public static final int VERSION = 1;
}
