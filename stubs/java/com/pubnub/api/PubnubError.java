// Stand-in for the PubNub 3.x client (com.pubnub.api): an error handed to Callback.errorCallback.
package com.pubnub.api;

public class PubnubError {

    private final String errorString;

    public PubnubError(String errorString) {
        this.errorString = errorString;
    }

    public String getErrorString() {
        return errorString;
    }

    @Override
    public String toString() {
        return errorString;
    }
}
