/*
 * Keeps a cache of chat messages per channel. Each row holds one Chat, marshalled and
 * Base64-encoded in json, with the chat id in uuid and the channel and creation time alongside.
 * saveCacheHistory builds rows and saves them in an asynchronous DBFlow transaction.
 * loadCacheHistoryObs turns a channel's rows back into Chat objects when subscribed, and
 * deleteChannel removes a channel's rows, also asynchronously. The Async variants and
 * clearChatHistory wrap these calls for use through RxJava and RXUtil.
 */
package com.valdedex.gameon.model;

import android.os.Parcel;

import com.valdedex.gameon.util.Base64;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.ParcelableUtil;
import com.valdedex.gameon.util.RXUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.structure.BaseModel;
import com.raizlabs.android.dbflow.structure.database.transaction.ProcessModelTransaction;

import java.util.Collection;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

public class ChatHistory extends BaseModel
{
    private static final String TAG = ChatHistory.class.getSimpleName();

    /**
     * Row id set from the insert result through the adapter; it stays 0 on models that have not
     * been stored.
     */
    private long id;

    private String channel;

    /**
     * Chat id. The table ignores a second insert with the same value.
     */
    private String uuid;

    private long time;

    private String json;

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public String getChannel()
    {
        return this.channel;
    }

    public void setChannel(String channel)
    {
        this.channel = channel;
    }

    public String getUuid()
    {
        return this.uuid;
    }

    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }

    public long getTime()
    {
        return time;
    }

    public void setTime(long time)
    {
        this.time = time;
    }

    public String getJson()
    {
        return json;
    }

    public void setJson(String json)
    {
        this.json = json;
    }

    @Override
    public String toString()
    {
        return String.format("{ChatHistory id:%d/chan:%s/time:%d/uuid(%s)/json:(%s)}",
            this.id, this.channel, this.time, this.uuid, this.json);
    }

    /**
     * Counts the cached rows of one channel in a synchronous query on the calling thread.
     */
    public static long getChannelCount(String channel)
    {
        Preconditions.checkNotNull(channel, "channel == null");
        return SQLite.select().from(ChatHistory.class)
            .where(ChatHistory$Table.channel.eq(channel))
            .count();
    }

    public static void deleteChannel(String channel)
    {
        Preconditions.checkNotNull(channel, "channel == null");
        Log.v(TAG, "Deleting history for channel %s", channel);
        // TODO why not delete directly without loading?
        List<ChatHistory> channelChats =
            new Select().from(ChatHistory.class).where(ChatHistory$Table.channel.eq(channel)).queryList();

        // Rows are loaded synchronously above and then deleted one by one inside an asynchronous
        // transaction. The method therefore returns before the rows are gone.
        ProcessModelTransaction<ChatHistory> processModelTransaction =
            new ProcessModelTransaction.Builder<>(new ProcessModelTransaction.ProcessModel<ChatHistory>() {
                    @Override
                    public void processModel(ChatHistory model)
                    {
                        model.delete();
                    }
                }).addAll(channelChats).build();

        FlowManager.getDatabase(GameOnDatabase.class)
            .beginTransactionAsync(processModelTransaction).build().execute();
    }

    public static List<ChatHistory> getHistory(String channel)
    {
        Preconditions.checkNotNull(channel, "channel == null");
        // No ordering clause is applied, so rows come back in whatever order SQLite returns them,
        // not sorted by time.
        return new Select().from(ChatHistory.class)
            .where(ChatHistory$Table.channel.eq(channel)).queryList();
    }

    public static Observable<Collection<Chat>> loadCacheHistoryObs(String huddleId)
    {
        Preconditions.checkNotNull(huddleId, "huddleId == null");

        // The work runs only when the observable is subscribed, on the subscribing thread. The
        // subscriber gets exactly one collection, empty when the channel has no rows, followed by
        // completion.
        return Observable
            .create((Subscriber<? super Collection<Chat>> subscriber) ->
            {
                long start = System.currentTimeMillis();
                List<Chat> chats = Lists.newArrayList();
                List<ChatHistory> history = getHistory(huddleId);
                for (ChatHistory ch : history)
                {
                    // A row that fails to decode or unmarshal is logged and skipped, so one bad
                    // entry does not drop the rest of the history.
                    try
                    {

                        Parcel parcel = ParcelableUtil.unmarshall(Base64.decode(ch.getJson()));
                        Chat chat = Chat.CREATOR.createFromParcel(parcel);
                        chats.add(chat);

                    } catch (Exception e)
                    {
                        Log.exception(TAG, e);
                    }

                }
                Log.i(TAG, "loadCacheHistoryObs: onNext %d chats", chats.size());
                Log.i(TAG, "loadCacheHistoryObs elapsed: %dms", (System.currentTimeMillis() - start));

                subscriber.onNext(chats);
                subscriber.onCompleted();
            });
    }

    public static void saveCacheHistory(String huddleId, Collection<Chat> chats)
    {
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        Preconditions.checkNotNull(chats, "chats == null");

        long start = System.currentTimeMillis();

        List<ChatHistory> models = Lists.newArrayList();

        for (Chat chat : chats)
        {
            // presume sent
            if (chat.getSendStatus() != null && chat.getSendStatus() != Chat.SendStatus.NONE)
            {
                // Only chats whose send status is null or NONE are cached; chats with any other
                // status are skipped.
                continue;
            }

            // New models keep id 0, so exists() answers false without a query. A chat whose id is
            // already stored as a uuid is then dropped by the table's conflict rule.
            ChatHistory ch = new ChatHistory();
            ch.setChannel(huddleId);
            ch.setUuid(chat.getId());
            ch.setTime(chat.getCreatedAtDate().getMillis());
            ch.setJson(Base64.encode(ParcelableUtil.marshall(chat)));
            models.add(ch);
        }

        ProcessModelTransaction<ChatHistory> processModelTransaction =
            new ProcessModelTransaction.Builder<>(new ProcessModelTransaction.ProcessModel<ChatHistory>() {
                @Override
                public void processModel(ChatHistory model)
                {
                    model.save();
                }
            }).addAll(models).build();

        FlowManager.getDatabase(GameOnDatabase.class)
            .beginTransactionAsync(processModelTransaction).build().execute();

        // The transaction runs asynchronously, so the elapsed time covers building the rows and
        // queuing the transaction, not the writes themselves.
        Log.i(TAG, "saveCacheHistory elapsed: %dms", (System.currentTimeMillis() - start));
    }

    public static Observable<Collection<Chat>> clearChatHistory(String huddleId)
    {
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        // Calls deleteChannel on subscription and completes without emitting anything. Because
        // deleteChannel queues its deletes asynchronously, completion can arrive before the rows
        // are removed.
        return Observable.create((Observable.OnSubscribe<Collection<Chat>>) subscriber -> {
            ChatHistory.deleteChannel(huddleId);
            subscriber.onCompleted();
        });
    }

    public static void clearCacheHistoryAsync(String huddleId)
    {
        Preconditions.checkNotNull(huddleId, "huddleId == null");

        // Nothing is deleted until clearChatHistory is subscribed, which happens inside the
        // runnable handed to RXUtil.
        RXUtil.asyncToMainThread(
            () -> {
                clearChatHistory(huddleId)
                    .subscribe(DefaultObserver.empty());
            },
            null,
            null
        );
    }

    public static void saveCacheHistoryAsync(String huddleId, Collection<Chat> chats)
    {
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        Preconditions.checkNotNull(chats, "chats == null");

        RXUtil.asyncToMainThread(
            () -> ChatHistory.saveCacheHistory(huddleId, chats),
            null,
            null
        );
    }
}
