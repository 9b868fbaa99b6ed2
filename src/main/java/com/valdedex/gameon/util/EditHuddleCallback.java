/*
 * Callback reporting a huddle edit's error flag and resulting huddle type.
 */
package com.valdedex.gameon.util;

public interface EditHuddleCallback {

	void huddleDetailsUpdated(boolean error, boolean publicHuddle, 
							  boolean myHuddle, boolean suggestedHuddle);

}
