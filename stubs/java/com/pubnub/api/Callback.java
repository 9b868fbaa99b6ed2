// Stand-in for the PubNub 3.x client (com.pubnub.api): the answer to a subscribe or push call.
package com.pubnub.api;

public abstract class Callback {

    public abstract void successCallback(String channel, Object message);

    public abstract void errorCallback(String channel, PubnubError error);
}
