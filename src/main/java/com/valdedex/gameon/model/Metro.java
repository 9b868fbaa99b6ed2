/*
 * Deserializes a server message holding a list of Game objects, an operation string and a creation
 * time, using a shared Jackson mapper with Joda support. The constructor sets an empty list and
 * the current UTC time, so fields missing from the JSON keep those defaults. fromJson is the entry
 * point: it feeds a JSONObject's text into the mapper and turns any failure into an absent
 * Optional.
 */
package com.valdedex.gameon.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.valdedex.gameon.util.DateUtil;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.StringUtil;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.reflect.TypeToken;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Metro {

  private static final String TAG = Metro.class.getSimpleName();

  private static final ObjectMapper mapper = new ObjectMapper().registerModule(new JodaModule());
  private static final JavaType metroType =  mapper.getTypeFactory().constructType(new TypeToken<Metro>() {}.getType());

  private DateTime createdAt;
  private List<Game> data;
  private String operation;

  public Metro() {
    data = Collections.emptyList();
    createdAt = DateTime.now(DateTimeZone.UTC);
  }

  @Override
  @JsonIgnore
  public String toString() {
    return MoreObjects.toStringHelper(this)
            .omitNullValues()
            .add("createdAt", createdAt)
            .add("operation", operation)
            .add("data", data)
            .toString();
  }

  @JsonProperty("createdAt")
  public DateTime getCreatedAt() {
    return createdAt;
  }

  @JsonProperty("createdAt")
  public void setCreatedAt(String timestamp) {
    // createdAt arrives as a string and is parsed as UTC; a null or empty value falls back to the
    // current time instead of leaving the field null.
    createdAt = StringUtil.isEmpty(timestamp) ? DateTime.now(DateTimeZone.UTC) : DateUtil.parseUTCDate(timestamp);
  }

  @JsonProperty("data")
  public List<Game> getData() {
    return data;
  }

  @JsonProperty("data")
  public void setData(List<Game> data) {
    this.data = data;
  }

  @JsonProperty("operation")
  public String getOperation() {
    return operation;
  }

  @JsonProperty("operation")
  public void setOperation(String operation) {
    this.operation = operation;
  }

  public static Optional<Metro> fromJson(final JSONObject jsonObject) {
    try {
      // The org.json object is written back out as text for Jackson to read; any parse or mapping
      // exception is logged and yields absent.
      return Optional.fromNullable(mapper.<Metro>readValue(jsonObject.toString(), metroType));
    } catch (Exception e) {
      Log.exception(TAG, e);
      return Optional.absent();
    }
  }

}
