package com.valdedex.gameon.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The data of a message reply; no field of it is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataMessage {
}
