/*
 * Keeps an in-memory cache of huddles indexed by id, persists it as JSON in a private
 * SharedPreferences file and broadcasts it through a BehaviorSubject; every shown method that
 * changes the map goes through publishHuddles, which emits the map and saves it again. onLogin
 * loads the saved list, then subscribes to the user's PubNub huddles channel, whose create, delete
 * and update operations are applied to the same map. onLogout cancels that subscription and drops
 * non-public huddles. Most other methods wrap one huddle API request as an Observable, and a few
 * add the result to the cache. Side maps keyed by huddle id hold schedules, tile info,
 * subscription lists, members, admins and follows.
 */
package com.valdedex.gameon.controller;

import android.content.Context;
import android.content.SharedPreferences;

import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.model.Article;
import com.valdedex.gameon.model.CategorizedSchedule;
import com.valdedex.gameon.model.Chat;
import com.valdedex.gameon.model.ChatHistory;
import com.valdedex.gameon.model.Event;
import com.valdedex.gameon.model.Game;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.HuddleOperation;
import com.valdedex.gameon.model.HuddlePreferences;
import com.valdedex.gameon.model.HuddleType;
import com.valdedex.gameon.model.SubscriptionLists;
import com.valdedex.gameon.model.Topic;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.msg.Channel;
import com.valdedex.gameon.net.huddle.DeleteHuddleFollowsRequest;
import com.valdedex.gameon.net.huddle.DeleteHuddleMembersInterface;
import com.valdedex.gameon.net.huddle.EditHuddleRequest;
import com.valdedex.gameon.net.huddle.GetHuddleTypesRequest;
import com.valdedex.gameon.net.huddle.HuddleFollowsRequest;
import com.valdedex.gameon.net.huddle.HuddleMembersRequest;
import com.valdedex.gameon.net.huddle.HuddlePostsRequest;
import com.valdedex.gameon.net.huddle.HuddlePreferencesRequest;
import com.valdedex.gameon.net.huddle.HuddleRequest;
import com.valdedex.gameon.net.huddle.HuddlesRequest;
import com.valdedex.gameon.net.huddle.InvitationAction;
import com.valdedex.gameon.net.huddle.JoinLeaveHuddleRequest;
import com.valdedex.gameon.net.huddle.LoadMessageHistoryRequest;
import com.valdedex.gameon.net.huddle.MarkHuddleReadRequest;
import com.valdedex.gameon.net.huddle.NewHuddleRequest;
import com.valdedex.gameon.net.huddle.PutHuddleAdminsRequest;
import com.valdedex.gameon.net.huddle.PutHuddleFollowsRequest;
import com.valdedex.gameon.net.huddle.PutHuddleMembersRequest;
import com.valdedex.gameon.net.huddle.PutHuddlePreferencesRequest;
import com.valdedex.gameon.net.huddle.RemoveHuddleRequest;
import com.valdedex.gameon.net.huddle.ReplyInvitationRequest;
import com.valdedex.gameon.net.huddle.SearchHuddlesRequest;
import com.valdedex.gameon.net.huddle.SendMessageRequest;
import com.valdedex.gameon.net.huddle.TypedHuddlesRequest;
import com.valdedex.gameon.net.user.UsersResponse;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.Dump;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.Lytics;
import com.valdedex.gameon.util.PrefUtil;
import com.valdedex.gameon.util.StringUtil;
import com.valdedex.gameon.util.Utils;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.reflect.TypeToken;
import com.octo.android.robospice.SpiceManager;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.json.JSONObject;

import retrofit2.Retrofit;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subscriptions.CompositeSubscription;

/**
 * mApp, mRetrofit, getToken, templateObs and the two retry policies are not declared here, so they
 * are inherited through ModelController.
 */
public class HuddleController extends ModelController
{
    /**
     * Mutable holder stored per huddle id by setHuddleTileInfo; its defaults of empty text and
     * absent events let a fresh instance be used without null checks.
     */
    public static class TileInfo
    {
        public CharSequence text = "";
        public boolean live;
        public Optional<Event> avatarEvent = Optional.absent();
        public Optional<Event> backgroundEvent = Optional.absent();
    }

    private static final String TAG = HuddleController.class.getSimpleName();

    /**
     * The TypeToken keeps the element type Huddle, which a plain Collection.class would lose to
     * erasure, so PrefUtil can restore real Huddle objects.
     */
    private static final Type mHuddlesType = new TypeToken<Collection<Huddle>>(){}.getType();

    private final SharedPreferences mHuddlePrefs;
    /**
     * Held in a field because SharedPreferences keeps its change listeners only weakly. Every
     * write to huddle_prefs, including each saveHuddlesPrefs call, triggers a backup request.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mHuddlePrefsListener =
            (sharedPreferences, key) -> mApp.requestBackup();

    /**
     * Stays absent until the first setHuddles call. After that it is a ConcurrentHashMap that is
     * changed in place and never set back to absent.
     */
    private Optional<Map<String, Huddle>> mHuddlesMap = Optional.absent(); // huddles indexed by id
    /**
     * Only valid right after recomputeTotalUnreadCount; getTotalUnreadCount recomputes it on each
     * call.
     */
    private int mTotalUnreadCount;

    /**
     * A BehaviorSubject replays its latest value to each new subscriber, so a late subscriber
     * still gets the current huddles; before the first publish it gets nothing.
     */
    private final BehaviorSubject<Optional<Collection<Huddle>>> mHuddlesPublish = BehaviorSubject.create();
    private final Map<String, TileInfo> mTileInfoMap = Maps.newConcurrentMap();

    /**
     * Filled only by fetchHuddleSubsObs through setHuddleSubs and read by getHuddleSubLists.
     */
    private final Map<String, SubscriptionLists> mHuddleSubs = Maps.newConcurrentMap(); // What user subscribed

    /**
     * A plain HashMap, unlike the concurrent maps around it; putHuddleSchedule writes it and
     * deleteHuddle removes from it.
     */
    private final Map<String, CategorizedSchedule> mCachedHuddleSchedule = Maps.newHashMap();

    /**
     * Stays null until onLogin creates it, which is why onLogout checks for null before clearing
     * it.
     */
    private CompositeSubscription mCompSubs;
    /**
     * Rebuilt by makeUserHuddlesObsFactory on each login; it stays empty when no user is present.
     */
    private Observable<HuddleOperation> mUserHuddlesObs = Observable.empty();

    /**
     * These three per-huddle maps are indexed by user id or topic id and replaced whole by the
     * matching setters. The getters return copies of their values.
     */
    private Map<String, Map<String, User>> mHuddleMembersMap = Maps.newConcurrentMap();
    private Map<String, Map<String, User>> mHuddleAdminsMap = Maps.newConcurrentMap();
    private Map<String, Map<String, Topic>> mHuddleFollowsMap = Maps.newConcurrentMap();

    public HuddleController(GameOnApplication app, SpiceManager spiceManager, Retrofit retrofit)
    {
        super(app, spiceManager, retrofit);
        // Huddles are stored under the key "huddles" in this file.
        mHuddlePrefs = app.getSharedPreferences("huddle_prefs", Context.MODE_PRIVATE);
        mHuddlePrefs.registerOnSharedPreferenceChangeListener(mHuddlePrefsListener);
    }

    public void onLogin()
    {
        // Loading comes before the PubNub subscription, so the delete filter in
        // makeUserHuddlesObsFactory already sees the saved map when the first operation arrives.
        loadHuddlesPrefs();
        // A new composite is made on each login. subscribeUserHuddlesOperations adds to it, so it
        // must exist before that call.
        mCompSubs = new CompositeSubscription();
        subscribeUserHuddlesOperations();
    }

    public void onLogout()
    {
        // clear() unsubscribes the PubNub operations stream but leaves the composite usable. The
        // null check covers a logout with no login before it.
        if (mCompSubs != null) mCompSubs.clear();
        clearUserHuddles();
    }

    /**
     * ABSENT means huddles have not been initialized yet after app launch. EMPTY means that huddles
     * have been initialized and there are none currently.
     */
    public Optional<Collection<Huddle>> getHuddles()
    {
        // values() is a live view of the map, not a copy, so callers see later adds and removes
        // through the returned collection.
        return mHuddlesMap.isPresent() ?
                Optional.of((Collection<Huddle>) mHuddlesMap.get().values()) : Optional.<Collection<Huddle>>absent();
    }

    /**
     * Removes user only huddles after logout.
     */
    private void clearUserHuddles()
    {
        if (mHuddlesMap.isPresent())
        {
            // An explicit iterator is used so removal goes through iterator.remove(), which
            // ConcurrentHashMap's values view supports.
            final Iterator<Huddle> iterator = mHuddlesMap.get().values().iterator();
            while (iterator.hasNext())
            {
                // Only non-public huddles are dropped; with public A and private B in the map,
                // only A remains and is published.
                if (!iterator.next().isPublicValue()) iterator.remove();
            }

            publishHuddles();
        }
    }

    final void setHuddles(final Collection<Huddle> huddles)
    {
        final Collection<Huddle> u = Utils.collectionOrEmpty(huddles);
        Dump.huddles(u, "SET");
        // Maps.uniqueIndex throws IllegalArgumentException if two huddles share an id, and a
        // NullPointerException on a null huddle or id. Its result is immutable, so it is copied
        // into a ConcurrentHashMap because addHuddle, deleteHuddle and clearUserHuddles change the map in
        // place.
        mHuddlesMap = Optional.of((Map<String, Huddle>) new ConcurrentHashMap<>(Maps.uniqueIndex(u, Huddle::getId)));
        // Publishing also saves, so a load through loadHuddlesPrefs writes the same list straight
        // back and triggers a backup request.
        publishHuddles();
    }

    public Observable<List<Huddle>> searchHuddlesByNameObs(final String query, final Integer offset, final Integer limit)
    {
        return searchHuddlesObs(query, SearchHuddlesRequest.QueryBy.NAME, offset, limit);
    }

    public Observable<List<Huddle>> searchHuddlesByTopicObs(final String query, final Integer offset, final Integer limit)
    {
        return searchHuddlesObs(query, SearchHuddlesRequest.QueryBy.TOPIC, offset, limit);
    }

    public Observable<List<Huddle>> searchHuddlesObs(final String query, final SearchHuddlesRequest.QueryBy by,
                                                     final Integer offset, final Integer limit)
    {
        // offset 0 is accepted, limit must be at least 1, and a null offset or limit skips its
        // check.
        Preconditions.checkNotNull(query, "query == null");
        Preconditions.checkNotNull(by, "by == null");
        if (offset != null) Preconditions.checkArgument(offset >= 0, "offset < 0");
        if (limit != null) Preconditions.checkArgument(limit > 0, "limit < 1");

        // Search results are only returned; they are never added to the huddle cache.
        return templateObs(new SearchHuddlesRequest(query, by, offset, limit), NoRetryPolicy, -1L);
    }

    private void recomputeTotalUnreadCount()
    {
        mTotalUnreadCount = 0;

        if (mHuddlesMap.isPresent())
        {
            // New huddles and null counts are skipped, scan keeps a running sum, and its last
            // value is the total, or 0 when nothing is left. Example: a not-new huddle with 3, a
            // new huddle with 5, a null count and a not-new huddle with 2 give scan values 3 and
            // 5, so the total is 5.
            mTotalUnreadCount = Observable.from(mHuddlesMap.get().values())
                    .filter(huddle -> !huddle.isNewValue()).map(huddle -> huddle.getUnreadCount())
                    .filter(count -> count != null).scan((sum, i) -> sum + i).toBlocking().lastOrDefault(0);
        }
    }

    public int getTotalUnreadCount()
    {
        recomputeTotalUnreadCount();
        return mTotalUnreadCount;
    }

    /**
     * Gives 0 before huddles are loaded; otherwise the count comes from Huddle.getNewCount over
     * the cached values.
     */
    public int getTotalNewCount()
    {
        return mHuddlesMap.isPresent() ? Huddle.getNewCount(mHuddlesMap.get().values()) : 0;
    }

    public void addHuddle(Huddle huddle)
    {
        Preconditions.checkNotNull(huddle, "huddle == null");

        // put replaces any cached huddle with the same id. When no map exists yet, setHuddles
        // creates one holding just this huddle and publishes it.
        if (mHuddlesMap.isPresent())
        {
            mHuddlesMap.get().put(huddle.getId(), huddle);
            publishHuddles();
            Log.v(TAG, "Add huddle %s", huddle.getId());
            Dump.huddles(mHuddlesMap.get().values(), "ADDED HUDDLE");
        }
        else
        {
            setHuddles(Collections.singleton(huddle));
        }
    }

    /**
     * @return removed huddle (if any)
     */
    public Huddle deleteHuddle(String huddleId)
    {
        Preconditions.checkNotNull(huddleId, "huddleId == null");

        Huddle h = null;

        if (mHuddlesMap.isPresent())
        {
            // remove returns null for an unknown id, yet the map is still published and saved, and
            // the schedule and chat history are still deleted for that id.
            h = mHuddlesMap.get().remove(huddleId);
            publishHuddles();
            mCachedHuddleSchedule.remove(huddleId);
            Log.v(TAG, "Delete huddle %s", huddleId);
            Dump.huddles(mHuddlesMap.get().values(), "DELETE HUDDLE");

            // Local chat history for the huddle is dropped only when the map is loaded; before
            // that, a delete changes nothing.
            ChatHistory.deleteChannel(huddleId);
        }

        return h;
    }

    public void putHuddleSchedule(String huddleId, CategorizedSchedule schedule)
    {
        Preconditions.checkNotNull(huddleId, "huddleId == null");

        // A null schedule removes the cached entry instead of storing null.
        if (schedule == null)
        {
            mCachedHuddleSchedule.remove(huddleId);
        }
        else
        {
            mCachedHuddleSchedule.put(huddleId, schedule);
        }
    }

    public Optional<Huddle> getHuddle(String huddleId)
    {
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        // Absent both before the huddles are loaded and when the id is not cached.
        return Optional.fromNullable(mHuddlesMap.isPresent() ? mHuddlesMap.get().get(huddleId) : null);
    }


    public void subscribeMyHuddles()
    {
        // Runs the fetch for its side effect of replacing the cached map; the emitted list is
        // handed to DefaultObserver.empty().
        fetchMyHuddlesObs().subscribeOn(Schedulers.computation()).subscribe(DefaultObserver.empty());
    }

    /**
     * A non-null list replaces the whole cache through setHuddles, which also publishes and saves
     * it.
     */
    public Observable<List<Huddle>> fetchMyHuddlesObs()
    {
        // The filter lets only true through, and take(1) then passes only the first true and ends
        // the stream. Each subscription therefore fetches at most once, on the first connected
        // event, and later reconnects do nothing.
        return mApp.connectionChangeObs().
                filter(connected -> connected).take(1).
                concatMap(unused -> mApp.huddles().fetchHuddlesObs(HuddlesRequest.Type.MYHUDDLES)).
                filter(huddles -> huddles != null).
                doOnNext(huddles -> setHuddles(huddles)).
                subscribeOn(Schedulers.computation());
    }

    /**
     * This fetch, like the typed overload and the huddle-types fetch below, only returns its
     * result and does not touch the cache.
     */
    public Observable<List<Huddle>> fetchHuddlesObs(final HuddlesRequest.Type type)
    {
        Preconditions.checkNotNull(type, "type == null");
        return templateObs(new HuddlesRequest(getToken(), type), ThreeRetryPolicy, -1L);
    }

    /**
     * Takes a free-form type string and sends TypedHuddlesRequest instead of the enum-based
     * HuddlesRequest.
     */
    public Observable<List<Huddle>> fetchHuddlesObs(String type)
    {
        Preconditions.checkNotNull(type, "type == null");
        return templateObs(new TypedHuddlesRequest(getToken(), type), ThreeRetryPolicy, -1L);
    }

    public Observable<List<HuddleType>> fetchHuddleTypesObs()
    {
        return templateObs(new GetHuddleTypesRequest(getToken()), ThreeRetryPolicy, -1L);
    }

    public Observable<Optional<Collection<Huddle>>> publishHuddlesObs()
    {
        // asObservable hides the subject, so callers can subscribe but cannot push values into it.
        return mHuddlesPublish.asObservable();
    }

    /**
     * Fetches the huddle's subscription lists and caches them.
     */
    public Observable<Huddle> fetchHuddleSubsObs(Huddle huddle)
    {
        // setHuddleSubs is private but reachable here because huddles() returns a
        // HuddleController. Each subscription list is cached under the huddle id, and the original
        // huddle is emitted in its place.
        return mApp.sports().getHuddleSubsObs(huddle.getId()).
                doOnNext(subs -> mApp.huddles().setHuddleSubs(huddle.getId(), subs)).
                map(subs -> huddle);
    }

    private void publishHuddles()
    {
        // Subscribers get the live values view of the whole map, or absent when nothing is loaded.
        mHuddlesPublish.onNext(getHuddles());
        saveHuddlesPrefs();
    }

    private void publishHuddle(Huddle huddle)
    {
        Preconditions.checkNotNull(huddle, "huddle == null");
        // Emits a collection holding only this huddle, so subscribers of publishHuddlesObs can
        // receive a partial collection. The full map is still what gets saved.
        mHuddlesPublish.onNext(Optional.of((Collection<Huddle>) Collections.singleton(huddle)));
        saveHuddlesPrefs();
    }

    private void saveHuddlesPrefs()
    {
        // When the map is absent, null is saved under the key.
        final Collection<Huddle> toSave = mHuddlesMap.isPresent() ? mHuddlesMap.get().values() : null;
        PrefUtil.saveObject(mHuddlePrefs, "huddles", toSave, mHuddlesType);
        Dump.huddles(toSave, "SAVED");
    }

    private void loadHuddlesPrefs()
    {
        // Gives null when nothing was saved. setHuddles then still runs, which publishes and
        // saves.
        final Collection<Huddle> u = PrefUtil.loadObject(mHuddlePrefs, "huddles", mHuddlesType, null);
        Dump.huddles(u, "LOADED");
        setHuddles(u);
    }

    public Observable<Huddle> newHuddleObs(String huddleName, String avatar, String description,
                                           Optional<Boolean> isPublic)
    {
        Preconditions.checkNotNull(huddleName, "huddleName == null");

        // Each created huddle is added to the cache and published as soon as the request emits it.
        return templateObs(new NewHuddleRequest(getToken(), huddleName, avatar, description, isPublic),
                ThreeRetryPolicy, -1L).doOnNext(huddle -> addHuddle(huddle));
    }

    public Observable<Huddle> editHuddleObs(String huddleId, String changeName, String avatar, String description, Optional<Boolean> isPublic)
    {
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        Preconditions.checkNotNull(isPublic, "isPublic == null");

        // The edited huddle is only returned; it is not written into the cache here.
        return templateObs(new EditHuddleRequest(getToken(), huddleId, changeName, avatar, description, isPublic), NoRetryPolicy, -1L);
    }

    public Observable<List<User>> addHuddleMembersObs(String huddleId, Collection<String> members)
    {
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        Preconditions.checkNotNull(members, "members == null");

        // Returns the server's user list; mHuddleMembersMap is updated only through
        // setHuddleMembers.
        return templateObs(new PutHuddleMembersRequest(getToken(), huddleId, members), NoRetryPolicy, -1L);
    }

    public Observable<List<User>> removeHuddleMembersObs(String huddleId, Collection<String> members)
    {
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        Preconditions.checkNotNull(members, "members == null");

        // This call goes straight through a Retrofit interface rather than templateObs, so the
        // retry policies used elsewhere do not apply. The members are copied into an ArrayList for
        // the request body.
        DeleteHuddleMembersInterface deleteMemberInterface =
            mRetrofit.create(DeleteHuddleMembersInterface.class);
        // flatMap into Observable.just only unwraps the response into its user list, as map would.
        return deleteMemberInterface.deleteMember(huddleId, getToken(), "application/json", "application/json",
            Lists.newArrayList(members)).
            flatMap((UsersResponse resp) -> Observable.just(resp.getData()));
    }

    public Observable<List<User>> addHuddleAdminsObs(String huddleId, Collection<String> admins)
    {
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        Preconditions.checkNotNull(admins, "admins == null");

        // Like the follows put and delete below, the result is only returned and not merged into
        // the admin or follow maps.
        return templateObs(new PutHuddleAdminsRequest(getToken(), huddleId, admins), NoRetryPolicy, -1L);
    }

    public Observable<List<Topic>> putHuddleFollowsObs(Huddle huddle, Collection<Topic> follows)
    {
        Preconditions.checkNotNull(huddle, "huddle == null");
        Preconditions.checkNotNull(follows, "follows == null");

        return templateObs(new PutHuddleFollowsRequest(getToken(), huddle.getId(), follows), NoRetryPolicy, -1L);
    }

    public Observable<List<Topic>> removeHuddleFollowsObs(String huddleId, Collection<Topic> follows)
    {
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        Preconditions.checkNotNull(follows, "follows == null");

        return templateObs(new DeleteHuddleFollowsRequest(getToken(), huddleId, follows), NoRetryPolicy, -1L);
    }

    public Observable<HuddlePreferences> updateHuddlePreferencesObs(final Huddle huddle,
                                                                    final HuddlePreferences preferences)
    {
        Preconditions.checkNotNull(huddle, "huddle == null");
        Preconditions.checkNotNull(preferences, "preferences == null");

        // The analytics event fires only once the request completes without error, with each
        // preference flag reported as On or Off.
        return templateObs(new PutHuddlePreferencesRequest(getToken(), huddle.getId(), preferences), NoRetryPolicy, -1L)
            .doOnCompleted(()-> {
                Lytics.tagEvent("Edit Huddle",
                    "Huddle ID", huddle.getId(),
                    "Huddle Name", huddle.getName(),
                    "Huddle Type", huddle.isPublic() ? "Public" : "Private",
                    "Set Game Start Notifications", preferences.isGameStart() ? "On" : "Off",
                    "Set User Messages", preferences.isUserMessages() ? "On" : "Off",
                    "Set Admin Messages", preferences.isAdminMessages() ? "On" : "Off",
                    "Set Admin Posts", preferences.isAdminPosts() ? "On" : "Off",
                    "Set Special Events", preferences.isSpecialEvents() ? "On" : "Off");
            });
    }

    public Observable<Huddle> replyInvitationObs(String huddleId, InvitationAction action)
    {
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        Preconditions.checkNotNull(action, "action == null");

        // Whatever huddle the reply emits is added to the cache, whichever InvitationAction was
        // sent.
        return templateObs(new ReplyInvitationRequest(getToken(), huddleId, action), ThreeRetryPolicy, -1L)
                .doOnNext(huddle -> addHuddle(huddle));
    }

    public Observable<Huddle> removeHuddleObs(final Huddle huddle, final String from)
    {
        Preconditions.checkNotNull(huddle, "huddle == null");
        Preconditions.checkNotNull(from, "from == null");

        // The local map is not changed here; the analytics event is tagged only on completion.
        return templateObs(new RemoveHuddleRequest(getToken(), huddle.getId()), NoRetryPolicy, -1L)
        .doOnCompleted(()->{
            Lytics.tagEvent("Delete Huddle",
                "Huddle ID", huddle.getId(),
                "Huddle Name", huddle.getName(),
                "Huddle Type", huddle.isPublic() ? "Public" : "Private",
                "Source", from);
        });
    }

    public Observable<Huddle> joinLeaveHuddleObs(final Huddle huddle, final boolean join, final String from)
    {
        Preconditions.checkNotNull(huddle, "huddle == null");
        Preconditions.checkNotNull(from, "from == null");

        // The same request serves joining and leaving, chosen by join, and the analytics event
        // records which one it was.
        return templateObs(new JoinLeaveHuddleRequest(getToken(), huddle.getId(), join), NoRetryPolicy, -1L)
        .doOnCompleted(()->{
            Lytics.tagEvent("Subscribe Huddle",
                "Huddle ID", huddle.getId(),
                "Huddle Name", huddle.getName(),
                "Huddle Type", huddle.isPublic() ? "Public" : "Private",
                "Source", from,
                "Action", join ? "Join" : "Leave");
        });
    }

    public void setHuddleTileInfo(String huddleId, TileInfo tileInfo)
    {
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        // The map is a ConcurrentHashMap, so a null tileInfo would throw NullPointerException;
        // only huddleId is checked.
        mTileInfoMap.put(huddleId, tileInfo);
    }

    /**
     * Set user's subscription list for the game huddle.
     */
    private void setHuddleSubs(String huddleId, SubscriptionLists subs)
    {
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        // A null subs would throw from the ConcurrentHashMap here in the same way.
        mHuddleSubs.put(huddleId, subs);
    }

    /**
     * @return empty lists if no subscription found for this huddleId
     */
    public SubscriptionLists getHuddleSubLists(String huddleId)
    {
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        SubscriptionLists subs = mHuddleSubs.get(huddleId);
        // The empty lists are returned without being stored, so a later setHuddleSubs still takes
        // effect.
        if (subs == null) subs = SubscriptionLists.empty();
        return subs;
    }

    /**
     * Returns def when it is already closed or canceled; otherwise returns the first closed or
     * canceled game in subs.getGames() order, or null. Example: def open with games [open g1,
     * closed g2, canceled g3] gives g2; a null def with null subs gives null.
     */
    public Game getFinalSubscribedGame(Game def, SubscriptionLists subs)
    {
        Game game = def;

        if (game == null || (!game.isClosed() && !game.isCanceled()))
        {
            // The open def is dropped first, so an open game is never returned even when no
            // finished game is found.
            game = null;

            if (subs != null)
            {
                for (Game g : subs.getGames())
                {
                    // Null entries in the games list are skipped.
                    if (g != null && (g.isClosed() || g.isCanceled()))
                    {
                        game = g;
                        break;
                    }
                }
            }
        }

        return game;
    }

    public Observable<Huddle> getHuddleObs(final String huddleId)
    {
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        // The fetched huddle is only returned, not cached; checkHuddleExistsObs below sends the
        // same request.
        return templateObs(new HuddleRequest(getToken(), huddleId), ThreeRetryPolicy, -1L);
    }

    /**
     * Same request as getHuddleObs(), but without retries.
     */
    public Observable<Huddle> checkHuddleExistsObs(final String huddleId)
    {
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        return templateObs(new HuddleRequest(getToken(), huddleId), NoRetryPolicy, -1L);
    }

    public Observable<List<Article>> getHuddleLatestObs(String huddleId, DateTime before, String lastPostId,
                                                        Integer limit)
    {
        Preconditions.checkNotNull(huddleId, "huddleId == null");

        // before, lastPostId and limit are passed straight into the request for paging.
        return templateObs(new HuddlePostsRequest(getToken(), huddleId, before, lastPostId, limit), ThreeRetryPolicy, -1L);
    }

    public Observable<List<Topic>> getHuddleFollowsObs(String huddleId)
    {
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        return templateObs(new HuddleFollowsRequest(getToken(), huddleId), ThreeRetryPolicy, -1L);
    }

    public Observable<List<User>> getHuddleMembersObs(String huddleId)
    {
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        // Members and admins use the same request type; the final flag is false here and true in
        // getHuddleAdminsObs.
        return templateObs(new HuddleMembersRequest(getToken(), huddleId, false), ThreeRetryPolicy, -1L);
    }

    public Observable<List<User>> getHuddleAdminsObs(String huddleId)
    {
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        return templateObs(new HuddleMembersRequest(getToken(), huddleId, true), ThreeRetryPolicy, -1L);
    }

    public Observable<HuddlePreferences> getHuddlePreferencesObs(String huddleId)
    {
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        return templateObs(new HuddlePreferencesRequest(getToken(), huddleId), ThreeRetryPolicy, -1L);
    }

    public List<Topic> getHuddleFollows(String huddleId)
    {
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        // Lists.newArrayList builds a new list on each call, so callers can change it without
        // touching the cached map.
        return Lists.newArrayList(Utils.mapOrEmpty(mHuddleFollowsMap.get(huddleId)).values());
    }

    public List<User> getHuddleAdmins(String huddleId)
    {
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        return Lists.newArrayList(Utils.mapOrEmpty(mHuddleAdminsMap.get(huddleId)).values());
    }

    public List<User> getHuddleMembers(String huddleId)
    {
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        return Lists.newArrayList(Utils.mapOrEmpty(mHuddleMembersMap.get(huddleId)).values());
    }

    public Observable<List<Chat>> loadHuddleHistoryObs(String huddleId, DateTime before, Integer limit)
    {
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        return templateObs(new LoadMessageHistoryRequest(getToken(), huddleId, before, limit), ThreeRetryPolicy, -1L);
    }

    public Observable<Chat> sendHuddleMessageObs(final String huddleId, final Chat chat)
    {
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        Preconditions.checkNotNull(chat, "chat == null");

        // The sent chat is only returned; it is not written into ChatHistory here.
        return templateObs(new SendMessageRequest(getToken(), huddleId, chat), ThreeRetryPolicy, -1L);
    }

    private Observable<Object> markHuddleReadObs(String huddleId)
    {
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        return templateObs(new MarkHuddleReadRequest(getToken(), huddleId), ThreeRetryPolicy, -1L);
    }

    public void markHuddleRead(Huddle huddle)
    {
        Preconditions.checkNotNull(huddle, "huddle == null");

        // Goes ahead only for a logged-in user, and then for every private huddle but only for
        // public huddles the user subscribes to.
        if (mApp.account().isLogin() && !(huddle.isPublicValue() && !huddle.isSubscribedValue())) // skip public huddles the user isn't subscribed to
        {
            // The request is fire-and-forget. The local count is cleared right away without
            // waiting for the server.
            markHuddleReadObs(huddle.getId()).subscribeOn(Schedulers.computation()).subscribe(DefaultObserver.empty());
            huddle.setUnreadCount(0);

            // Stores the passed instance in place of any cached one with the same id.
            // publishHuddles runs even when no map is loaded, which emits absent.
            if (mHuddlesMap.isPresent()) mHuddlesMap.get().put(huddle.getId(), huddle);
            publishHuddles();
        }
    }

    private void subscribeUserHuddlesOperations()
    {
        // The observable must be built before subscribing, and mCompSubs must already exist;
        // onLogin sets up both in this order.
        makeUserHuddlesObsFactory();
        mCompSubs.add(userHuddlesOperationsObs().subscribeOn(Schedulers.computation()).
                subscribe(DefaultObserver.empty()));
    }

    public Observable<HuddleOperation> userHuddlesOperationsObs()
    {
        return mUserHuddlesObs.asObservable(); // share returned observable
    }

    public Observable<HuddleOperation> huddleUpdateObs(String huddleId)
    {
        // A per-huddle stream of parsed operations; unlike the user channel, nothing here applies
        // them to the cache.
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        //noinspection unchecked
        return mApp.messaging().pubnubChannelObs(Channel.huddleUpdateChannel(huddleId)).
                doOnNext(msg -> Log.i(TAG, "Pubnub received: %s", msg.second)).
                map(msg -> (HuddleOperation) Utils.jsonToPOJO((JSONObject) msg.second, HuddleOperation.getJavaType())).
                filter(ho -> ho != null);
    }

    /**
     * Drops delete operations for huddles that are not known locally.
     */
    @SuppressWarnings("unchecked")
    private void makeUserHuddlesObsFactory()
    {
        // With no user, the stream is Observable.empty(), so no operations are applied after
        // login.
        final Optional<User> user = mApp.account().getUser();

        if (user.isPresent())
        {
            mUserHuddlesObs = mApp.messaging().
                    pubnubChannelObs(Channel.userHuddlesChannel(user.get().getId())).
                    doOnNext(msg -> Log.i(TAG, "mUserHuddlesObs received PubNub:\n%s",
                            msg.second)).
                    map(msg -> (HuddleOperation) Utils.jsonToPOJO((JSONObject) msg.second,
                            HuddleOperation.getJavaType())).
                    filter(ho -> ho != null).
                    filter(ho -> {
                        // A delete passes only if its huddle is cached. When the map is not loaded
                        // or the id is null, the operation passes unchecked. Example: a delete for
                        // id X with X missing from a loaded map is dropped.
                        final String hid = ho.getData().getId();
                        boolean r = true;
                        if (ho.isDelete() && mHuddlesMap.isPresent() && hid != null)
                        {
                            r = mHuddlesMap.get().get(hid) != null; // filter if we don't know huddle
                        }
                        return r;
                    }).
                    doOnNext(ho -> {
                        // doOnNext runs before downstream subscribers get the operation, so they
                        // see the cache already changed.
                        Log.i(TAG, "HuddleOperation: %s", ho);
                        if (ho.isCreate())
                        {
                            // On create, the huddle is added at once and the full list is also
                            // fetched again; when that fetch returns, setHuddles replaces the
                            // whole map.
                            subscribeMyHuddles();
                            addHuddle(ho.getData());
                        }
                        else if (ho.isDelete())
                        {
                            subscribeMyHuddles();
                            // The removed cached huddle's public flag is copied onto the operation
                            // data, so subscribers of userHuddlesOperationsObs can read it.
                            final Huddle h = deleteHuddle(ho.getData().getId());
                            if (h != null) ho.getData().setPublic(h.isPublicValue());
                        }
                        else if (ho.isUpdate())
                        {
                            // share() makes every subscriber use one PubNub subscription, so each
                            // operation is applied to the cache once, not once per subscriber.
                            updateHuddle(ho.getData());
                        }
                    }).share();
        }
        else
        {
            mUserHuddlesObs = Observable.empty();
        }
    }

    /**
     * Merges a partial huddle into the cached one in place. A field is copied only when it differs
     * and the source value is non-null and non-empty, so missing fields never erase cached data.
     * An id that is not cached is ignored rather than inserted. Example: source name "" with
     * unread 4 over cached unread 2 sets unread to 4, keeps the name and publishes.
     */
    public void updateHuddle(Huddle srcHuddle)
    {
        Preconditions.checkNotNull(srcHuddle, "srcHuddle == null");

        if (mHuddlesMap.isPresent())
        {
            boolean changed = false;
            final Huddle dstHuddle = mHuddlesMap.get().get(srcHuddle.getId());

            if (dstHuddle != null)
            {
                if (!Objects.equal(srcHuddle.getAvatarURL(),
                        dstHuddle.getAvatarURL()) && !StringUtil.isEmpty(srcHuddle.getAvatarURL()))
                {
                    changed = true;
                    dstHuddle.setAvatarURL(srcHuddle.getAvatarURL());
                }
                if (!Objects.equal(srcHuddle.getUnreadCount(),
                        dstHuddle.getUnreadCount()) && srcHuddle.getUnreadCount() != null)
                {
                    changed = true;
                    dstHuddle.setUnreadCount(srcHuddle.getUnreadCount());
                }
                if (!Objects.equal(srcHuddle.getName(),
                        dstHuddle.getName()) && !StringUtil.isEmpty(srcHuddle.getName()))
                {
                    changed = true;
                    dstHuddle.setName(srcHuddle.getName());
                }
                if (!Objects.equal(srcHuddle.getLastMessageAt(), dstHuddle.getLastMessageAt())
                        && !StringUtil.isEmpty(srcHuddle.getLastMessageAt()))
                {
                    changed = true;
                    dstHuddle.setLastMessageAt(srcHuddle.getLastMessageAt());
                }
                if (!Objects.equal(srcHuddle.getUpdatedAt(), dstHuddle.getUpdatedAt())
                        && !StringUtil.isEmpty(srcHuddle.getUpdatedAt()))
                {
                    changed = true;
                    dstHuddle.setUpdatedAt(srcHuddle.getUpdatedAt());
                }
                if (!Objects.equal(srcHuddle.isSubscribed(), dstHuddle.isSubscribed()) && srcHuddle.isSubscribed() != null)
                {
                    changed = true;
                    dstHuddle.setSubscribed(srcHuddle.isSubscribed());
                }
                if (!Objects.equal(srcHuddle.isNew(), dstHuddle.isNew()) && srcHuddle.isNew() != null)
                {
                    changed = true;
                    dstHuddle.setNew(srcHuddle.isNew());
                }

                // Publishing and saving happen only when at least one field changed, so a repeated
                // identical update emits nothing.
                if (changed) publishHuddles();
            }
        }
    }

    public void setHuddleMembers(String huddleId, List<User> members)
    {
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        Preconditions.checkNotNull(members, "members == null");
        // Replaces the huddle's whole member index with the given list, keyed by user id; the
        // admin and follow setters below work the same way.
        mHuddleMembersMap.put(huddleId, Utils.uniqueIndex(members, User::getId));
    }

    public void setHuddleAdmins(String huddleId, List<User> admins)
    {
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        Preconditions.checkNotNull(admins, "admins == null");
        mHuddleAdminsMap.put(huddleId, Utils.uniqueIndex(admins, User::getId));
    }

    public void setHuddleFollows(String huddleId, List<Topic> follows)
    {
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        Preconditions.checkNotNull(follows, "follows == null");
        mHuddleFollowsMap.put(huddleId, Utils.uniqueIndex(follows, Topic::getId));
    }

    public boolean isHuddleAdmin(final String huddleId, final User user)
    {
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        Preconditions.checkNotNull(user, "user == null");
        // Reads only the admins cached by setHuddleAdmins and makes no network call, so it is
        // false until they have been set for this huddle.
        final Map<String, User> users = Utils.mapOrEmpty(mHuddleAdminsMap.get(huddleId));
        return users.containsKey(user.getId());
    }
}
