// Stand-in for the PubNub 3.x client (com.pubnub.api): channels are carried by the stand-in server's
// pubsub routes. Each subscribed channel has a daemon thread that long-polls
// GET /pubsub/poll?channel=&after= and hands each message to the channel's callbacks.
package com.pubnub.api;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Pubnub {

    private static final String TAG = "Pubnub";
    private static final String HOST = "https://api.huddle.example";
    private static final int READ_TIMEOUT_MS = 15000;
    private static final long RETRY_DELAY_MS = 2000;

    private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();

    /** The keys name an account on the real service; the stand-in server has one for everybody. */
    public Pubnub(String publishKey, String subscribeKey) {
    }

    /** The stand-in server answers every poll fresh, so there is no cache to bust. */
    public void setCacheBusting(boolean cacheBusting) {
    }

    /** Adds a callback to the channel, starting its polling thread if it has none. */
    public synchronized void subscribe(String channel, Callback callback) {
        Subscription subscription = subscriptions.get(channel);
        if (subscription == null) {
            subscription = new Subscription(channel);
            subscriptions.put(channel, subscription);
            subscription.start();
        }
        subscription.callbacks.add(callback);
    }

    /** Stops the channel's thread and drops all its callbacks. */
    public synchronized void unsubscribe(String channel) {
        Subscription subscription = subscriptions.remove(channel);
        if (subscription != null) {
            subscription.interrupt();
        }
    }

    public String[] getSubscribedChannelsArray() {
        return subscriptions.keySet().toArray(new String[0]);
    }

    /** Push goes through the host's GCM stand-in, so there is nothing to register here. */
    public void enablePushNotificationsOnChannel(String channel, String gcmRegistrationId, Callback callback) {
        callback.successCallback(channel, "Modified Channels");
    }

    public void disablePushNotificationsOnChannel(String channel, String gcmRegistrationId, Callback callback) {
        callback.successCallback(channel, "Modified Channels");
    }

    private class Subscription extends Thread {

        final String channel;
        final List<Callback> callbacks = new CopyOnWriteArrayList<>();

        Subscription(String channel) {
            super("Pubnub " + channel);
            this.channel = channel;
            setDaemon(true);
        }

        private boolean active() {
            return subscriptions.get(channel) == this && !isInterrupted();
        }

        @Override
        public void run() {
            long seq = -1;
            while (active()) {
                try {
                    JSONObject data = poll(seq);
                    JSONArray messages = data.optJSONArray("messages");
                    for (int i = 0; messages != null && i < messages.length() && active(); i++) {
                        for (Callback callback : callbacks) {
                            callback.successCallback(channel, messages.get(i));
                        }
                    }
                    seq = data.getLong("seq");
                } catch (Exception e) {
                    if (!active()) {
                        return;
                    }
                    Log.e(TAG, "poll " + channel + ": " + e);
                    for (Callback callback : callbacks) {
                        callback.errorCallback(channel, new PubnubError(String.valueOf(e)));
                    }
                    try {
                        Thread.sleep(RETRY_DELAY_MS);
                    } catch (InterruptedException stopped) {
                        return;
                    }
                }
            }
        }

        /** The "data" of one long poll: the messages after seq, and the newest seq. */
        private JSONObject poll(long seq) throws Exception {
            URL url = new URL(HOST + "/pubsub/poll?channel=" + URLEncoder.encode(channel, "UTF-8") + "&after=" + seq);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(READ_TIMEOUT_MS);
            try {
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + status);
                }
                return new JSONObject(read(connection.getInputStream())).getJSONObject("data");
            } finally {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
