/*
 * Wraps a server message that carries a Huddle together with an operation name, which the
 * isCreate, isUpdate and isDelete checks compare against fixed strings.
 */
package com.valdedex.gameon.model;

import android.annotation.SuppressLint;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.reflect.TypeToken;

@SuppressLint("ParcelCreator")
public class HuddleOperation extends Event {

  private static final String TAG = HuddleOperation.class.getSimpleName();

  /**
   * Built once so callers can pass it to a Jackson ObjectMapper when reading a HuddleOperation;
   * the TypeToken supplies the reflected type.
   */
  private static final JavaType type = new ObjectMapper().getTypeFactory().constructType(new TypeToken<HuddleOperation>() {}.getType());

  private Huddle data;
  private String operation;

  public HuddleOperation() {

  }

  @JsonIgnore
  public static JavaType getJavaType() {
    return type;
  }

  public Huddle getData() {
    return data;
  }

  public void setData(Huddle data) {
    this.data = data;
  }

  public String getOperation() {
    return operation;
  }

  public void setOperation(String operation) {
    this.operation = operation;
  }

  @JsonIgnore
  public boolean isCreate() {
    // Objects.equal tolerates a null operation, so an object without one reports false for all
    // three checks.
    return Objects.equal(operation, "create");
  }

  @JsonIgnore
  public boolean isUpdate() {
    return Objects.equal(operation, "update");
  }

  @JsonIgnore
  public boolean isDelete() {
    return Objects.equal(operation, "delete");
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).omitNullValues().add("operation", operation).add("data", data).toString();
  }

}
