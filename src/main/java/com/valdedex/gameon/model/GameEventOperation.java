/*
 * Pairs a play-by-play GameEvent with an operation name and offers a prebuilt Jackson JavaType
 * that describes this class.
 */
package com.valdedex.gameon.model;

import android.annotation.SuppressLint;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;

/**
 * A play-by-play message: a GameEvent with an operation name.
 */
@SuppressLint("ParcelCreator")
public class GameEventOperation extends Event {

  /**
   * Built once, when the class loads, from the type factory of a new ObjectMapper. It is shared
   * through getJavaType.
   */
  private static final JavaType type = new ObjectMapper().getTypeFactory().constructType(GameEventOperation.class);

  private GameEvent data;
  private String operation;

  @JsonIgnore
  public static JavaType getJavaType() {
    return type;
  }

  public GameEvent getData() {
    return data;
  }

  public String getOperation() {
    return operation;
  }

  @Override
  public String toString() {
    // omitNullValues leaves out a null operation or a null data.
    return MoreObjects.toStringHelper(this).omitNullValues().add("operation", operation).add("data", data).toString();
  }
}
