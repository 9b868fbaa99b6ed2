/*
 * Gives access to the app's private notifications_prefs preferences and the system
 * NotificationManager, used to hand out notification ids and to clear posted notifications.
 */
package com.valdedex.gameon.msg;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.valdedex.gameon.GameOnApplication;

public class Notifications
{
    private static final String TAG = Notifications.class.getSimpleName();

    private final SharedPreferences mPrefs;

    /**
     * Android system level notification manager
     */
    private final NotificationManager mNotificationManager;

    public Notifications(GameOnApplication app)
    {
        mPrefs = app.getSharedPreferences("notifications_prefs", Context.MODE_PRIVATE);

        mNotificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public int getNextId()
    {
        // The counter starts at 1000000 and persists across launches. apply writes the incremented
        // value asynchronously, and later reads on this instance see it at once.
        int nextId = mPrefs.getInt("next_notification_id", 1000000);
        mPrefs.edit().putInt("next_notification_id", nextId + 1).apply();
        return nextId;
    }

    public void clearAll()
    {
        mNotificationManager.cancelAll();
    }

}
