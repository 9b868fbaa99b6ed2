/*
 * Connects the app to PubNub channels and turns their messages into RxJava streams: a games
 * channel opened at construction and batched for the sports component, a per-user channel opened
 * on login that can trigger a profile refresh, and per-huddle channels whose messages are parsed
 * into chats. Outgoing chats go through the huddles component, and each change in send state is
 * pushed on a subject that listeners read through userSendMessagesObs. The push registration id is
 * stored in shared preferences with the app version code and is used to turn push on or off for
 * the user's channel. onLogout ends the games subscription and every subscription collected in
 * mCompSubs.
 */
package com.valdedex.gameon.msg;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Pair;

import com.crashlytics.android.Crashlytics;
import com.valdedex.gameon.Constants;
import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.model.At;
import com.valdedex.gameon.model.Chat;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.Media;
import com.valdedex.gameon.model.Sticker;
import com.valdedex.gameon.model.StickerPack;
import com.valdedex.gameon.model.Team;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.Lytics;
import com.valdedex.gameon.util.PubnubException;
import com.valdedex.gameon.util.StringUtil;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.Subscriptions;

public class Messaging {

    private static final String TAG = Messaging.class.getSimpleName();

    /**
     * Preference file and keys; storeRegistrationId writes the id and version code together so
     * getRegistrationId can check them as a pair.
     */
    private static final String PREFS_NAME = "gameon_prefs";
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    private final GameOnApplication mApp;
    private final Pubnub mPubnub;
    private final Context mContext;
    /**
     * Starts as an empty subscription so the field is never null, even though the constructor
     * replaces it right away.
     */
    private Subscription mGamesSubscription = Subscriptions.empty();
    /**
     * Holds the user-channel subscription and every in-flight chat send; onLogout clears it, which
     * unsubscribes them all and leaves the composite usable for the next login.
     */
    private final CompositeSubscription mCompSubs = new CompositeSubscription();

    /**
     * A hot subject: a listener sees only send-state updates emitted after it subscribes, and the
     * same Chat instance is emitted again on each state change.
     */
    private final PublishSubject<Chat> mUserSendMessageSubject = PublishSubject.create();

    public Messaging(GameOnApplication app, Pubnub pubnub) {
        super();

        Preconditions.checkNotNull(app, "app == null");
        Preconditions.checkNotNull(pubnub, "pubnub == null");

        mApp = app;
        mPubnub = pubnub;
        // The games channel is opened here, so it is live before any user logs in.
        mPubnub.setCacheBusting(false);

        mContext = mApp.getApplicationContext();

        subscribeGamesChannel();
    }

    /**
     * Only the user channel is opened here; if no user is present, nothing is subscribed.
     */
    public void onLogin() {

        final Optional<User> user = mApp.account().getUser();

        if (user.isPresent()) {
            String userId = user.get().getId();

            subscribeUserChannel(userId);
        }
    }

    public void onLogout() {

        // Unsubscribing runs the doOnUnsubscribe step in pubnubChannelObs, which calls
        // mPubnub.unsubscribe for each of these channels.
        mGamesSubscription.unsubscribe();
        mCompSubs.clear();

        // Push is disabled only when both a user and a registration id for the current app version
        // exist; the user's id is passed as the channel name.
        if (mApp.account().getUser().isPresent() && getRegistrationId(mContext).isPresent()) {
            mPubnub.disablePushNotificationsOnChannel(
                    mApp.account().getUser().get().getId(),
                    getRegistrationId(mContext).get(),
                    new PubnubCallback("Disable Push"));
        }
    }

    private void subscribeGamesChannel() {
        // Game events are processed on the computation scheduler; for example, three events
        // arriving within one window reach onReceiveGames as a single list of three pairs.
        mGamesSubscription = pubnubChannelObs(Channel.gamesChannel())
                .subscribeOn(Schedulers.computation())
                .filter((pair) -> pair != null)
                // Game events are buffered and delivered in batches every 5 seconds.
                .buffer(5, TimeUnit.SECONDS)
                .filter((pairs) -> !pairs.isEmpty())
                .subscribe((pairs) -> {

                    Log.i(TAG, "\n'Games' channel received %d pairs", pairs.size());

                    mApp.sports().onReceiveGames(pairs);
                });
    }

    private void subscribeUserChannel(String userId) {

        Preconditions.checkNotNull(userId, "userId == null");

        final Channel userChannel = Channel.userChannel(userId);

        // The subscription goes into mCompSubs, so logging out ends it, and the next onLogin opens
        // a new one.
        mCompSubs.add(pubnubChannelObs(userChannel)
                .observeOn(Schedulers.computation())
                .subscribe((pair) -> {
                    Log.i(TAG, ">>> user channel received: %s", pair.second);
                    Log.i(TAG, ">>> type: %s", pair.second.getClass());
                    if (pair.second instanceof JSONObject) {
                        final JSONObject json = pair.second;
                        Log.i(TAG, ">>> json: %s", json);
                        // optString returns an empty string when the key is missing, so the
                        // comparison below never sees null and simply fails to match.
                        String action = json.optString("go_action");
                        Log.i(TAG, ">>> go_action: %s", action);
                        if (action.equalsIgnoreCase("profile_update")) {
                            Log.i(TAG, "*********** USER PROFILE UPDATED ************");
                            mApp.account().fetchProfile();
                        }
                    }
                }));

        Log.i(TAG, "Subscribed and enabling push on user channel %s",
              userChannel);

        // Push is enabled only if a registration id was stored under the current app version code;
        // otherwise the channel is still subscribed, just without push.
        if (getRegistrationId(mContext).isPresent()) {
            mPubnub.enablePushNotificationsOnChannel(
                    userChannel.channel,
                    getRegistrationId(mContext).get(),
                    new PubnubCallback("Enable Push"));
        }
    }

    /**
     * Builds a chat message for the huddle from the given parts and sends it.
     */
    public void sendMessage(final Huddle huddle,
                            final Optional<User> toUser,
                            final Optional<Team> toTeam,
                            final Optional<String> text,
                            final Optional<Sticker> sticker,
                            final Optional<Media> ugcMedia,
                            final Optional<Media> ugcThumb) {

        Preconditions.checkNotNull(huddle, "huddle == null");
        Preconditions.checkNotNull(toUser, "toUser == null");
        Preconditions.checkNotNull(toTeam, "toTeam == null");
        Preconditions.checkNotNull(text, "text == null");
        Preconditions.checkNotNull(sticker, "sticker == null");
        Preconditions.checkNotNull(ugcMedia, "ugcMedia == null");
        Preconditions.checkNotNull(ugcThumb, "ugcThumb == null");

        final Optional<User> user = mApp.account().getUser();

        if (!user.isPresent()) {
            // User must be logged in
            return;
        }

        final Chat chat = new Chat();
        // Locally generated id for the message.
        chat.setId(UUID.randomUUID().toString());
        chat.setType("chat");
        chat.setFrom(user.get());

        // A user target takes precedence: if both toUser and toTeam are present, the At carries
        // only the user.
        if (toUser.isPresent() || toTeam.isPresent()) {
            final At at = new At();
            chat.setAt(at);
            if (toUser.isPresent()) {
                at.setUser(toUser.get());
            } else if (toTeam.isPresent()) {
                at.setTeam(toTeam.get());
            }
        }

        // Only one of text, sticker or media is sent, in that order of preference.
        if (text.isPresent()) {
            chat.setText(text.get());
        } else if (sticker.isPresent()) {
            chat.setSticker(sticker.get());
        } else if (ugcMedia.isPresent() && ugcThumb.isPresent()){
            chat.newUGC();
            chat.getUGC().setMedia(ugcMedia.get());
            chat.getUGC().setThumbnail(ugcThumb.get());
        }

        sendChat(huddle, chat, false);
    }

    public void sendChat(Huddle huddle, Chat chat, boolean retry) {
        Preconditions.checkNotNull(huddle, "huddle == null");
        Preconditions.checkNotNull(chat, "chat == null");

        // Each call, including a retry of an existing chat, resets the chat to not live and to the
        // sending state before anything is emitted.
        chat.setLive(false);

        // Mark the chat as on its way out.
        chat.setSending();

        // Notify listeners of the chat's send status.
        mUserSendMessageSubject.onNext(chat);

        // Finally, send the message.
        mCompSubs.add(mApp.huddles().sendHuddleMessageObs(huddle.getId(), chat)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError((e) -> {
                    // On failure the chat is marked failed and emitted again, so listeners can
                    // show it and call sendChat again with retry set.
                    Log.i(TAG, "Sent chat error");
                    chat.setSendFailure();

                    // Notify listeners of the chat's send status.
                    mUserSendMessageSubject.onNext(chat);
                })
                .doOnNext((res) -> {
                    Log.i(TAG, "Sent chat successfully");
                    chat.setSendSuccess();

                    // Notify listeners of the chat's send status.
                    mUserSendMessageSubject.onNext(chat);
                })
                .subscribe(DefaultObserver.empty()));

        // Every send attempt is tracked on localytics.
        sendLocalytics(huddle, chat, retry);
    }

    /**
     * Builds the analytics attributes as a flat list of alternating keys and values, then tags a
     * single "Send Message" event.
     */
    public void sendLocalytics(Huddle huddle, Chat chat, boolean retry) {
        Preconditions.checkNotNull(huddle, "huddle == null");
        Preconditions.checkNotNull(chat, "chat == null");

        List<String> attrs = Lists.newArrayList(
                "Huddle ID",    huddle.getId(),
                "Huddle Name",  huddle.getName(),
                "Huddle Type",  huddle.isPublic() ? "Public" : "Private",
                "Retry",        retry ? "Yes" : "No"
        );

        // What did the user send: a comment, a sticker or media?
        if (!StringUtil.isEmpty(chat.getText())) {
            attrs.add("What");
            attrs.add("Comment");
        } else if (chat.getSticker() != null &&
                !StringUtil.isEmpty(chat.getSticker().getId())) {

            attrs.add("What");
            attrs.add("Sticker");

            attrs.add("Sticker ID");
            attrs.add(chat.getSticker().getId());

            attrs.add("Sticker Pack ID");
            attrs.add(chat.getSticker().getStickerPackId());

            // Get the pack name for the sticker.
            final Optional<StickerPack> pack =
                    mApp.shop().getAnyPack(chat.getSticker().getStickerPackId());

            final String packName = pack.isPresent()
                    ? pack.get().getName() : null;

            attrs.add("Sticker Pack");
            attrs.add(StringUtil.isEmpty(packName) ? "Unknown" : packName);
        } else if (chat.getUGC() != null && chat.getUGC().getMedia() != null) {
            // Any media type starting with "image" counts as an image; for example "image/jpeg"
            // gives Image, while "video/mp4" or any other type gives Video.
            final boolean isImage = chat.getUGC().getMedia().getType().startsWith("image");
            attrs.add("Media Source");
            attrs.add(chat.getUGC().getMedia().getSource());
            attrs.add("What");
            attrs.add(isImage ? "Image" : "Video");
        }

        Lytics.tagEvent("Send Message", attrs);
    }

    /**
     * Saves the id with the current version code so that after an app update getRegistrationId
     * treats the id as missing until a new one is stored.
     */
    public void storeRegistrationId(Context context, String regId) {
        Preconditions.checkNotNull(context, "context == null");
        Preconditions.checkNotNull(regId, "regId == null");

        final SharedPreferences prefs =
                mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final int appVersion = getAppVersion(context);

        Log.i(TAG, "Saving regId on app version " + appVersion);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }

    /**
     * Reads the versionCode of this app's own package; the package-not-found exception is rethrown
     * unchecked.
     */
    private static int getAppVersion(Context context) {
        Preconditions.checkNotNull(context, "context == null");
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public Optional<String> getRegistrationId(Context context) {
        Preconditions.checkNotNull(context, "context == null");

        final SharedPreferences prefs =
                mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // An empty string is the default, so a missing key and an empty stored value both give an
        // absent result.
        final String registrationId = prefs.getString(PROPERTY_REG_ID, "");

        final Optional<String> regId;

        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            regId = Optional.absent();
        } else {
            // A registration ID stored under a different app version is treated as missing.
            int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);
            // For example, an id saved under version 12 is reported as absent once the app runs as
            // version 13.
            if (registeredVersion != currentVersion) {
                Log.i(TAG, "App version changed.");
                regId = Optional.absent();
            } else {
                Log.i(TAG, "*** GCM Registration ID: %s", registrationId);
                regId = Optional.fromNullable(registrationId);
            }
        }
        return regId;
    }

    public Observable<Chat> userSendMessagesObs() {
        return mUserSendMessageSubject.asObservable()
                .filter((c) -> c != null);
    }

    /**
     * Each subscriber opens its own PubNub subscription to the channel name; the stream never
     * calls onError or onCompleted and ends only when the subscriber unsubscribes.
     */
    public Observable<Pair<Channel, JSONObject>> pubnubChannelObs(Channel channel) {
        Preconditions.checkNotNull(channel, "channel == null");

        return Observable.<Pair<Channel, JSONObject>>create((subscriber) -> {
                    try {
                        Log.i(TAG, "pubnubChannelObs channel: %s, subscriber: %s", channel, subscriber);

                        mPubnub.subscribe(channel.channel, new Callback() {
                                    @Override
                                    public void successCallback(String channelName, Object message) {
                                        // Messages that arrive after the subscriber has
                                        // unsubscribed are ignored.
                                        if (!subscriber.isUnsubscribed()) {
                                            Log.i(TAG, "Pubnub received channel (%s): %s", channel,
                                                  message);
                                            // Only JSON objects are forwarded; any other message
                                            // type is logged above and dropped.
                                            if (message instanceof JSONObject) {
                                                subscriber.onNext(new Pair<>(channel, (JSONObject) message));
                                            }
                                        }
                                    }

                                    @Override
                                    public void errorCallback(String channel, PubnubError error) {
                                        Log.e(TAG, "***** Subscribe: pubnubChannelObs channel: %s, error: %s", channel, error);
                                    }
                                }
                        );
                    } catch (Exception e) {
                        // A failure while subscribing is only logged, leaving a stream that emits
                        // nothing.
                        Log.exception(TAG, e);
                    }
                })
                .doOnUnsubscribe(() -> {
                    mPubnub.unsubscribe(channel.channel);
                });
    }

    /**
     * Each emission is the collection of chats parsed from one PubNub message's "data" object;
     * messages that give null or an empty collection are filtered out.
     */
    public Observable<Collection<Chat>> huddleMessageLiveObs(String huddleId) {
        Preconditions.checkNotNull(huddleId, "huddleId == null");

        return pubnubChannelObs(Channel.huddleChannel(huddleId))
                    .doOnNext((pair) -> Log.i(TAG, "Pubnub received: %s", pair.second))
                    // The live chats are in the JSON's 'data' field
                    .map((pair) -> Chat.parseJSONMessages(pair.second.optJSONObject("data"), huddleId, true))
                    .filter((chat) -> chat != null && !chat.isEmpty());
    }

    private void dumpPubNubSubscriptions() {
        if (Constants.DEBUG) {
            List<String> subs = Arrays.asList(mPubnub.getSubscribedChannelsArray());
            Log.v(TAG, "---------- %d PubNub subscriptions:", subs.size());

            // Names that do not resolve to a Channel sort first, and known channels are ordered by
            // the ordinal of their type.
            Collections.sort(subs, (left, right) -> {
                Optional<Channel> leftChannel = Channel.getChannel(left);
                Optional<Channel> rightChannel = Channel.getChannel(right);

                if (!leftChannel.isPresent() && !rightChannel.isPresent()) {
                    return 0;
                }

                if (!leftChannel.isPresent()) {
                    return -1;
                }

                if (!rightChannel.isPresent()) {
                    return 1;
                }

                return leftChannel.get().type.ordinal() - rightChannel.get().type.ordinal();
            });

            for (String c : subs) {
                Log.v(TAG, "%s", Channel.getChannel(c));
            }

            Log.v(TAG, "----------");
        }
    }

    /**
     * Shared PubNub callback for push enable and disable calls; the label passed in marks which
     * operation each log line belongs to.
     */
    private class PubnubCallback extends Callback {

        private final String what;

        public PubnubCallback(String what) {
            this.what = what;
        }

        @Override
        public void successCallback(String channel, Object response) {
            // Successful responses are only logged.
            Log.d(TAG, "%s: Channel %s response: %s", what, channel, response.toString());
        }

        @Override
        public void errorCallback(String channel, PubnubError error) {

            Log.d(TAG, "***** %s: Channel %s error: %s",
                    what, channel, error.getErrorString());

            // Errors are also reported to Crashlytics, wrapped in a PubnubException, besides being
            // logged.
            Crashlytics.getInstance()
                    .core
                    .logException(new PubnubException(error));
        }
    }
}
