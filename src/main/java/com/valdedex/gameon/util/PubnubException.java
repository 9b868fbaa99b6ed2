/*
 * Wraps a PubNub error as a checked exception carrying its error string.
 */
package com.valdedex.gameon.util;

import com.pubnub.api.PubnubError;

public class PubnubException extends Exception {

  public PubnubException(final PubnubError pe) {
    super(pe.getErrorString());
  }


}
