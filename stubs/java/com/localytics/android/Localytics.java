// Stand-in for the Localytics analytics SDK: events and profile values are written to the log.
package com.localytics.android;

import android.util.Log;

import java.util.Map;

public final class Localytics {

    private static final String TAG = "Localytics";

    private Localytics() {
    }

    /**
     * Only writes a log line; the real Localytics SDK records the event for upload.
     */
    public static void tagEvent(String event) {
        Log.i(TAG, "event " + event);
    }

    public static void tagEvent(String event, Map<String, String> attributes) {
        Log.i(TAG, "event " + event + " " + attributes);
    }

    public static void setProfileAttribute(String name, String value) {
        Log.i(TAG, "profile " + name + "=" + value);
    }

    public static void setCustomerId(String customerId) {
        Log.i(TAG, "customer id " + customerId);
    }

    public static void setCustomerEmail(String email) {
        Log.i(TAG, "customer email " + email);
    }
}
