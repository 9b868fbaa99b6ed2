/*
 * Holds five on/off notification settings for a huddle and maps them to JSON with explicit
 * property names. Unknown JSON fields are ignored, and a field absent from the JSON keeps its
 * primitive default of false. Two instances are equal when all five flags match, and hashCode
 * hashes the same five fields so the pair stays consistent for use in sets and maps.
 */
package com.valdedex.gameon.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HuddlePreferences {

  private static final String TAG = HuddlePreferences.class.getSimpleName();

  private boolean gameStart;
  private boolean userMessages;
  private boolean adminMessages;
  private boolean adminPosts;
  private boolean specialEvents;

  public HuddlePreferences() {
  }

  @Override
  public String toString() {
    // Lists all five flags without omitNullValues, since primitive booleans can never be null.
    return MoreObjects.toStringHelper(this).add("gameStart", gameStart).add("userMessages", userMessages).add("adminMessages", adminMessages).add("adminPosts", adminPosts).add("specialEvents", specialEvents).toString();
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    } else if (!(other instanceof HuddlePreferences)) {
      return false;
    }
    HuddlePreferences that = (HuddlePreferences) other;
    // Every field is a primitive boolean, so == compares values directly and no null handling is
    // needed.
    return gameStart == that.gameStart &&
            userMessages == that.userMessages &&
            adminPosts == that.adminPosts &&
            adminMessages == that.adminMessages &&
            specialEvents == that.specialEvents;
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields that equals compares; adding a flag means adding it to both
    // methods.
    return Objects.hash(gameStart, userMessages, adminPosts, adminMessages, specialEvents);
  }

  @JsonProperty("gameStart")
  public boolean isGameStart() {
    return gameStart;
  }

  @JsonProperty("gameStart")
  public void setGameStart(final boolean gameStart) {
    this.gameStart = gameStart;
  }

  @JsonProperty("userMessages")
  public boolean isUserMessages() {
    return userMessages;
  }

  @JsonProperty("userMessages")
  public void setUserMessages(final boolean userMessages) {
    this.userMessages = userMessages;
  }

  @JsonProperty("adminPosts")
  public boolean isAdminPosts() {
    return adminPosts;
  }

  @JsonProperty("adminPosts")
  public void setAdminPosts(final boolean adminPosts) {
    this.adminPosts = adminPosts;
  }

  @JsonProperty("adminMessages")
  public boolean isAdminMessages() {
    return adminMessages;
  }

  @JsonProperty("adminMessages")
  public void setAdminMessages(final boolean adminMessages) {
    this.adminMessages = adminMessages;
  }

  @JsonProperty("specialEvents")
  public boolean isSpecialEvents() {
    return specialEvents;
  }

  @JsonProperty("specialEvents")
  public void setSpecialEvents(final boolean specialEvents) {
    this.specialEvents = specialEvents;
  }

}
