// Stand-in for Crashlytics (Fabric): report lines and caught exceptions are written to the log.
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {

    private static final String TAG = "Crashlytics";

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void logException(Throwable throwable) {
        Log.e(TAG, "non-fatal", throwable);
    }
}
