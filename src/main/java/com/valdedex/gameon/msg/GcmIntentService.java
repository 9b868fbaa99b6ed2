/*
 * Handles push intents from Google Cloud Messaging, one at a time on the IntentService worker
 * thread, and turns chat messages into a single system notification. onHandleIntent filters out
 * empty intents, dispatches on the message type, and passes regular messages to
 * processHuddleMessage. That method checks login, push settings and app activity before
 * sendChatNotification builds the notification. sendChatNotification merges the new message with
 * the notification history kept by the application, skips exact duplicates, and writes the grown
 * history back. The notification manager field is set at the start of each onHandleIntent and is
 * used by every method that posts.
 */
package com.valdedex.gameon.msg;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Pair;

import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.R;
import com.valdedex.gameon.receiver.GcmBroadcastReceiver;
import com.valdedex.gameon.ui.activity.HuddleActivity;
import com.valdedex.gameon.ui.activity.StartActivity;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.Lytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

@SuppressWarnings("WeakerAccess")
public class GcmIntentService extends IntentService
{
    private static final String TAG = GcmIntentService.class.getSimpleName();

    private NotificationManager mNotificationManager;

    public GcmIntentService()
    {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Recorded for every delivered intent, before any of the checks below.
        Lytics.tagEvent("App Launch", "Source", "Push");

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        try
        {
            Log.d(TAG, "%s", intent);
            GameOnApplication app = (GameOnApplication) getApplication();
            Bundle extras = intent != null ? intent.getExtras() : null;

            // we know from where the message came. we ignore for now.
            Log.i(TAG, "from: %s", extras != null ? extras.getString("from") : null);

            // Nothing is shown for a null intent, missing extras or an empty bundle; the finally
            // block still runs.
            if (app != null && extras != null && !extras.isEmpty())
            {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
                String messageType = gcm.getMessageType(intent);
                // A switch on a string throws NullPointerException when the type is null, and the
                // Throwable catch below logs it.
                switch (messageType)
                {
                    case GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR:
                        Log.e(TAG, "Send error");
                        break;
                    case GoogleCloudMessaging.MESSAGE_TYPE_DELETED:
                        Log.e(TAG, "Deleted messageChangesObservable on server");
                        break;
                    case GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE:
                        processHuddleMessage(app, extras);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable t)
        {
            Log.exception(TAG, t);
        }
        finally
        {
            // Runs in finally, so the wakeful start made for this intent by GcmBroadcastReceiver
            // is completed even when handling throws.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    @SuppressWarnings("unused")
    private void processGameStartMessage(GameOnApplication app, Bundle extras)
    {
        String msgBody = extras.getString("alert");
        String huddleId = extras.getString("huddleId", null);

        boolean pushEnabled = app.isPushEnabled();
        boolean gameStartEnabled = app.areGameStartNotificationsEnabled();
        boolean appActive = app.isAppActive();

        // Posts only when push and game-start notifications are both enabled and the app is not
        // active; otherwise the three flags are just logged.
        if (pushEnabled && gameStartEnabled && !appActive)
        {
            NotificationCompat.Style notificationStyle = new NotificationCompat.BigTextStyle()
              .bigText(msgBody);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(HuddleActivity.class);

            // open a huddle if we have a valid id
            boolean openHuddle = (huddleId != null && !huddleId.isEmpty());

            // A non-empty huddleId opens that huddle; otherwise a tap opens StartActivity.
            Intent resultIntent = new Intent(getApplicationContext(), openHuddle ? HuddleActivity.class : StartActivity.class);
            if (openHuddle)
            {
                resultIntent.putExtra("huddleId", huddleId);
            }

            stackBuilder.addNextIntent(resultIntent);

            // The request code is the hash of the message text, or 0 when there is no text.
            // Different texts get separate PendingIntents, while a repeat of the same text updates
            // the existing one's extras.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
              msgBody == null ? 0 : msgBody.hashCode(),
              PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
              .setSmallIcon(R.drawable.ic_launcher_white)
              .setContentTitle(getResources().getString(R.string.app_name))
              .setStyle(notificationStyle)
              .setAutoCancel(true)
              .setContentText(msgBody);

            if (app.isPushSoundEnabled())
            {
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                builder.setSound(soundUri);
            }

            builder.setContentIntent(resultPendingIntent);
            // Tagging with the message text and id 1 gives each distinct text its own
            // notification, and a repeat replaces it.
            mNotificationManager.notify(msgBody, 1, builder.build());
        }
        else
        {
            Log.d(TAG, "appActive: %s", appActive);
            Log.d(TAG, "pushEnabled: %s", pushEnabled);
            Log.d(TAG, "gameStartEnabled: %s", gameStartEnabled);
        }
    }

    private void processHuddleMessage(GameOnApplication app, Bundle extras)
    {
        // A user counts as logged in when the application has a GCM user id.
        boolean loggedInUser = app.getGCMUserId() != null;
        Log.d(TAG, "logged in user: %s", loggedInUser);

        String msgChannel = extras.getString("huddleId");
        boolean pushEnabled = app.isPushEnabled();
        boolean appInactive = !app.isAppActive();

        Log.d(TAG, "msg body: %s", extras.getString("alert"));
        Log.d(TAG, "appInactive: %s", appInactive);
        Log.d(TAG, "push enabled: %s", pushEnabled);
        Log.d(TAG, "msgChannel: %s", msgChannel);

        boolean showNotification = appInactive && pushEnabled && loggedInUser;

        Log.d(TAG, "SHOW NOTIFICATION: %s", showNotification);
        if (showNotification)
        {
            sendChatNotification(app, extras);
        }
    }

    private void sendChatNotification(GameOnApplication app, Bundle extras)
    {
        Log.mark(TAG);

        NotificationCompat.Style notificationStyle;
        String msgBody = extras.getString("alert");
        String m_huddleId = extras.getString("huddleId");

        // Each history entry pairs a huddle id with a message body, newest first, and is shared
        // with the application through getNotificationHistory and setNotificationHistory.
        List<Pair<String, String>> history = app.getNotificationHistory();
        Pair<String, String> entry = new Pair<>(m_huddleId, msgBody);

        // A push with the same huddle id and body as any remembered entry is dropped: no
        // notification is posted and the history does not change.
        if (!alreadyNotified(history, entry))
        {
            Log.d(TAG, "history (%d): %s", history.size(), history);

            int numTopics = 1;
            // With earlier entries, the notification becomes a summary. The new entry goes first,
            // the inbox style shows up to five of the newest bodies, and the text counts messages
            // and distinct huddles. For example, if the history holds two messages from huddle A
            // and a new one arrives from B, the text reports 3 messages in 2 conversations.
            if (history.size() > 0)
            {
                history.add(0, entry); // makes newest first

                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                for (Pair<String, String> p : history.subList(0, Math.min(5, history.size())))
                {
                    inboxStyle.addLine(p.second);
                }

                numTopics = countConversations(history);

                String messagesPlurished = getResources().getQuantityString(R.plurals.messages, history.size());
                String topicsPluralized = getResources().getQuantityString(R.plurals.conversations, numTopics);

                msgBody = getResources().getString(R.string.push_notifification,
                  history.size(), messagesPlurished, numTopics, topicsPluralized);

                notificationStyle = inboxStyle;
            }
            else
            {
                // This is the first message since the history was empty, so the full body is shown
                // as big text and numTopics stays 1.
                history.add(0, entry);

                notificationStyle = new NotificationCompat.BigTextStyle()
                  .bigText(msgBody);
            }

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            Intent resultIntent = new Intent(this, StartActivity.class);


            // Only when every remembered message comes from one huddle does a tap open
            // HuddleActivity with this message's huddle id; with more huddles it opens
            // StartActivity.
            if (numTopics == 1)
            {
                stackBuilder.addParentStack(HuddleActivity.class);
                resultIntent = new Intent(getApplicationContext(), HuddleActivity.class);
                resultIntent.putExtra("huddleId", m_huddleId);
            }

            stackBuilder.addNextIntent(resultIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras, so the latest huddle id replaces the earlier one.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
              .setSmallIcon(R.drawable.ic_launcher_white)
              .setContentTitle(getResources().getString(R.string.app_name))
              .setStyle(notificationStyle)
              .setAutoCancel(true)
              .setContentText(msgBody);

            if (app.isPushSoundEnabled())
            {
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                builder.setSound(soundUri);
            }

            builder.setContentIntent(resultPendingIntent);
            // Fixed id 0 makes each chat notification replace the previous one instead of
            // stacking. The history is saved only after posting.
            mNotificationManager.notify(0, builder.build());
            app.setNotificationHistory(history);
        }
    }

    private int countConversations(Iterable<Pair<String, String>> history)
    {
        // Counts distinct huddle ids: for A, B, A the set holds A and B, giving 2. A null id
        // counts as one value.
        Set<String> huddleset = Sets.newHashSet();
        for (Pair<String, String> pair : history)
        {
            huddleset.add(pair.first);
        }
        return huddleset.size();
    }

    private boolean alreadyNotified(List<Pair<String, String>> history, Pair<String, String> entry)
    {
        boolean rv = false;
        for (Pair<String, String> p : history)
        {
            // Pair.equals compares both members, so the same body from another huddle is not a
            // match.
            if (p.equals(entry))
            {
                rv = true;
                break;
            }
        }
        return rv;
    }

    @SuppressWarnings("unused")
    private void processInvite(GameOnApplication app, Bundle extras)
    {
        boolean pushEnabled = app.isPushEnabled();
        boolean appInactive = !app.isAppActive();

        String msgBody;

        msgBody = extras.getString("alert");

        Log.d(TAG, "msg body: %s", msgBody);
        Log.d(TAG, "appInactive: %s", appInactive);
        Log.d(TAG, "push enabled: %s", pushEnabled);

        // Unlike chat messages, no logged-in check applies here.
        boolean showNotification = appInactive && pushEnabled;

        Log.d(TAG, "SHOW NOTIFICATION: %s", showNotification ? "YES" : "NO");

        if (showNotification)
        {
            NotificationCompat.Style notificationStyle = new NotificationCompat.BigTextStyle()
              .bigText(msgBody);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            Intent resultIntent = new Intent(this, StartActivity.class);
            stackBuilder.addNextIntent(resultIntent);

            // Request code 2 and id 2 keep invite notifications apart from chat id 0 and
            // game-start id 1, and a new invite replaces the last one.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(2, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
              .setSmallIcon(R.drawable.ic_launcher_white)
              .setContentTitle(getResources().getString(R.string.app_name))
              .setStyle(notificationStyle)
              .setAutoCancel(true)
              .setContentText(msgBody);

            if (app.isPushSoundEnabled())
            {
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                builder.setSound(soundUri);
            }

            builder.setContentIntent(resultPendingIntent);
            mNotificationManager.notify(2, builder.build());

        }
    }
}
