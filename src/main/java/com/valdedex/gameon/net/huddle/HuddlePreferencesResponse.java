/*
 * Typed response whose data payload deserialises as a single HuddlePreferences.
 */
package com.valdedex.gameon.net.huddle;

import com.valdedex.gameon.model.HuddlePreferences;
import com.valdedex.gameon.net.DataResponse;

public class HuddlePreferencesResponse extends DataResponse<HuddlePreferences> {
}
