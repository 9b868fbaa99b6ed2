/*
 * Wraps sports data requests as RxJava Observables and caches the latest game state pushed over
 * messaging channels. Most methods build one request object and hand it to templateObs with a
 * retry policy and either a one-minute value or -1L. The categorized loaders split games into
 * live, scheduled and closed status groups, request a group only when its paging wrapper asks to
 * load, and write results into that wrapper as a side effect. Games-channel messages fill a map of
 * games by id; mergeMetro reads that map to update fetched games, live-channel events set the last
 * play on cached games, and each received batch is re-published to getGamesChannelObs subscribers.
 */
package com.valdedex.gameon.controller;

import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.util.Pair;

import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.model.CategorizedSchedule;
import com.valdedex.gameon.model.Competition;
import com.valdedex.gameon.model.Game;
import com.valdedex.gameon.model.GameEvent;
import com.valdedex.gameon.model.GameEventOperation;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.Metro;
import com.valdedex.gameon.model.Order;
import com.valdedex.gameon.model.Schedule;
import com.valdedex.gameon.model.Sport;
import com.valdedex.gameon.model.SubscriptionLists;
import com.valdedex.gameon.model.Team;
import com.valdedex.gameon.model.Topic;
import com.valdedex.gameon.msg.Channel;
import com.valdedex.gameon.net.sports.CompetitionGamesRequest;
import com.valdedex.gameon.net.sports.CompetitionRequest;
import com.valdedex.gameon.net.sports.FollowsGamesRequest;
import com.valdedex.gameon.net.sports.FollowsTeamsRequest;
import com.valdedex.gameon.net.sports.FollowsTopicsRequest;
import com.valdedex.gameon.net.sports.GameRequest;
import com.valdedex.gameon.net.sports.GamesRequest;
import com.valdedex.gameon.net.sports.HuddleGamesRequest;
import com.valdedex.gameon.net.sports.HuddleSubsRequest;
import com.valdedex.gameon.net.sports.HuddleTeamsRequest;
import com.valdedex.gameon.net.sports.PlayByPlayRequest;
import com.valdedex.gameon.net.sports.PutFollowedTopicsRequest;
import com.valdedex.gameon.net.sports.RecommendedLeaguesRequest;
import com.valdedex.gameon.net.sports.RecommendedTeamsRequest;
import com.valdedex.gameon.net.sports.RecommendedTopicsRequest;
import com.valdedex.gameon.net.sports.SchedulesRequest;
import com.valdedex.gameon.net.sports.SearchGamesRequest;
import com.valdedex.gameon.net.sports.SearchTeamsRequest;
import com.valdedex.gameon.net.sports.SearchTopicsRequest;
import com.valdedex.gameon.net.sports.SportRequest;
import com.valdedex.gameon.net.sports.TeamRequest;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.PagingWrapper;
import com.valdedex.gameon.util.Utils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.octo.android.robospice.SpiceManager;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Retrofit;

import rx.Observable;
import rx.subjects.PublishSubject;

public class SportController extends ModelController {

    /**
     * Status groups sent with game queries. The huddle methods below repeat these values inline,
     * so a change here does not reach them.
     */
    private static final String[] LIVE_STATUS = new String[]{"started", "paused"};
    private static final String[] SCHED_STATUS = new String[]{"scheduled", "postponed"};
    private static final String[] CLOSED_STATUS = new String[]{"closed", "canceled"};

    private static final String TAG = SportController.class.getSimpleName();
    /**
     * A subscriber sees only batches that arrive after it subscribes, because nothing is replayed
     * and publishGames skips emitting when there are no observers.
     */
    private final PublishSubject<List<Game>> mMatchUpdatesPub = PublishSubject.create();

    // PubNub Games Channel last metro stored
    private final Map<String, Game> mGamesChannelCache = Maps.newHashMap(); // gameid -> Game

    /**
     * Each construction clears the stored sports preferences before any other method can run.
     */
    public SportController(GameOnApplication app, SpiceManager spiceManager, Retrofit retrofit) {
        super(app, spiceManager, retrofit);
        removeOldPreferences();
    }

    public Observable<List<Game>> getGamesChannelObs() {
        return mMatchUpdatesPub.asObservable();
    }

    /**
     * Rejects a null list. With no observers the batch is dropped, although onReceiveGames has
     * already cached its games.
     */
    private void publishGames(List<Game> games) {
        Preconditions.checkNotNull(games, "games == null");
        if (mMatchUpdatesPub.hasObservers()) {
            mMatchUpdatesPub.onNext(games);
        }
    }

    /**
     * Handles the messages in order. Null pairs and messages that do not parse into a Metro are
     * skipped; each parsed Metro has its games stamped, cached and published as one list. A game
     * id seen in a later message replaces the earlier cache entry, so the map holds the most
     * recent payload per game.
     */
    public void onReceiveGames(List<Pair<Channel, JSONObject>> pairs) {
        Preconditions.checkNotNull(pairs, "pairs == null");
        for (Pair<Channel, JSONObject> pair : pairs) {
            if (pair != null) {
                Optional<Metro> metro = Metro.fromJson(pair.second);
                if (metro.isPresent()) {
                    // extract key time
                    String datetime = metro.get().getCreatedAt().toString();
                    // add the metro time to each item
                    for (Game metroGame : metro.get().getData()) {
                        // Each game gets the message's creation time as text, which mergeMetro
                        // later compares against a fetched game's time.
                        metroGame.setCreatedAt(datetime);
                        mGamesChannelCache.put(metroGame.getId(), metroGame);
                        Log.i(TAG, "new metro gameid: %s time: %s", metroGame.getId(), metroGame.getCreatedAt());
                    }

                    publishGames(metro.get().getData());
                }
            }
        }
    }

    // attempt to merge incoming with the metro, in case the games channel has a newer time
    public void mergeMetro(Game game) {
        // Updates the given game in place from the cached channel copy, so callers keep their own
        // object. Nothing happens when no channel data exists for this id.
        Preconditions.checkNotNull(game, "game == null");
        Game metroGame = mGamesChannelCache.get(game.getId());
        if (metroGame != null) {
            Log.i(TAG, "Compare times: game(%s) metro(%s)", game.getCreatedAt(), metroGame.getCreatedAt());
            // Merges only when the cached copy is strictly newer. A fetched game stamped 12:00:05
            // against a cached copy at 12:00:10 merges; equal times or an older copy leave the
            // game untouched.
            if (metroGame.getCreatedAtDate().isAfter(game.getCreatedAtDate().toInstant())) {
                Log.i(TAG, "Merging");
                boolean changed = game.mergeFrom(metroGame);
                if (!changed) { // if update does not change game ignore
                    Log.i(TAG, "Metro did not change game: %s", game);
                }
            } else {
                Log.i(TAG, "Not Merging");
            }
        }
    }

    // pubnub live puts out GameEvents
    public Observable<GameEvent> subscribeGameLiveChannel(String gameId) {
        Preconditions.checkNotNull(gameId, "gameId == null");
        // Converts each message to a GameEventOperation and drops those that convert to null
        // before unwrapping the event data.
        return mApp.messaging().pubnubChannelObs(Channel.gameLiveChannel(gameId))
                .doOnNext(modelMsg -> Log.i(TAG, "Pubnub received: %s", modelMsg.second))
                .map((modelMsg) -> (GameEventOperation) Utils.jsonToPOJO((JSONObject) modelMsg.second, GameEventOperation.getJavaType()))
                .filter(event -> event != null)
                .map(GameEventOperation::getData)
                .doOnNext(gameEvent -> {
                    String gameEventGameId = gameEvent.getGameId();
                    // Uses the event's own game id, not the gameId argument. Only games already in
                    // the channel cache get a last play; events for other games pass through and
                    // leave the cache unchanged.
                    if (mGamesChannelCache.containsKey(gameEventGameId)) {
                        Game game = mGamesChannelCache.get(gameEventGameId);
                        game.setLastPlay(gameEvent);
                        mGamesChannelCache.put(gameEventGameId, game);
                    }
                });
    }

    /**
     * The recommendation, team-search and team lookups pass DateUtils.MINUTE_IN_MILLIS as the
     * third templateObs argument, where most other requests pass -1L.
     */
    public Observable<List<Team>> getRecommendedTeamsObs() {
        return templateObs(new RecommendedTeamsRequest(), ThreeRetryPolicy, DateUtils.MINUTE_IN_MILLIS);
    }

    public Observable<List<Team>> getRecommendedLeaguesObs() {
        return templateObs(new RecommendedLeaguesRequest(), ThreeRetryPolicy, DateUtils.MINUTE_IN_MILLIS);
    }

    public Observable<List<Topic>> getRecommendedTopicsObs() {
        return templateObs(new RecommendedTopicsRequest(), ThreeRetryPolicy, DateUtils.MINUTE_IN_MILLIS);
    }

    public Observable<List<Topic>> getFollowedTopicsObs() {
        // The user token is read from getToken when this method is called, not when the Observable
        // is subscribed.
        return templateObs(new FollowsTopicsRequest(getToken()), ThreeRetryPolicy, -1L);
    }

    public Observable<List<Topic>> searchTopicsObs(String query) {
        return templateObs(new SearchTopicsRequest(query), ThreeRetryPolicy, -1L);
    }

    public Observable<List<Topic>> putFollowedTopicsObs(Collection<Topic> topics) {
        return templateObs(new PutFollowedTopicsRequest(getToken(), topics), ThreeRetryPolicy, -1L);
    }

    /**
     * Unlike the competition and huddle loaders, this emits each group's list directly and adds
     * nothing to the schedule's wrappers. The caller can receive up to three lists, in whatever
     * order the requests answer.
     */
    public Observable<List<Game>> searchCategorizedGamesObs(String query, CategorizedSchedule mCat) {
        Preconditions.checkNotNull(query, "query == null");
        Preconditions.checkNotNull(mCat, "cat == null");

        // A group whose wrapper does not ask to load stays empty. If no group loads, the result
        // completes at once with no items.
        Observable<List<Game>> liveObs = Observable.empty();
        Observable<List<Game>> schedObs = Observable.empty();
        Observable<List<Game>> closedObs = Observable.empty();
        if (mCat.getLive().doLoad()) {
            // Asks for one more game than the wrapper's limit, so a limit of 20 requests 21 from
            // the given offset. Because merge is used, an error in any group fails the whole
            // stream.
            liveObs = templateObs(new SearchGamesRequest(query, LIVE_STATUS, mCat.getLive().getOffset(), mCat.getLive().getLimit() + 1), NoRetryPolicy, -1L);
        }

        if (mCat.getScheduled().doLoad()) {
            schedObs = templateObs(new SearchGamesRequest(query, SCHED_STATUS, mCat.getScheduled().getOffset(), mCat.getScheduled().getLimit() + 1), NoRetryPolicy, -1L);
        }

        if (mCat.getClosed().doLoad()) {
            closedObs = templateObs(new SearchGamesRequest(query, CLOSED_STATUS, mCat.getClosed().getOffset(), mCat.getClosed().getLimit() + 1), NoRetryPolicy, -1L);
        }

        return Observable.merge(liveObs, schedObs, closedObs);
    }

    public Observable<List<Game>> searchGamesObs(String query, String[] statuses, Integer offset, Integer limit) {
        Preconditions.checkNotNull(query, "query == null");
        return templateObs(new SearchGamesRequest(query, statuses, offset, limit), NoRetryPolicy, -1L);
    }

    public Observable<List<Team>> searchTeamsObs(String query) {
        Preconditions.checkNotNull(query, "query == null");
        return templateObs(new SearchTeamsRequest(query), NoRetryPolicy, DateUtils.MINUTE_IN_MILLIS);
    }

    public Observable<List<Schedule>> getSchedulesObs() {
        return templateObs(new SchedulesRequest(), ThreeRetryPolicy, -1L);
    }

    public Observable<Competition> getCompetitionObs(String competitionId) {
        Preconditions.checkNotNull(competitionId, "competitionId == null");
        return templateObs(new CompetitionRequest(competitionId), ThreeRetryPolicy, -1L);
    }

    /**
     * Emits no items. The paging overload writes each group's games into its wrapper, and
     * ignoreElements leaves only completion or error, so callers read the CategorizedSchedule once
     * this completes. Closed games are ordered descending; live and scheduled games ascending.
     */
    public Observable<Object> getCompetitionGamesObs(String competitionId, CategorizedSchedule mCat) {
        Preconditions.checkNotNull(competitionId, "competitionId == null");
        Preconditions.checkNotNull(mCat, "cat == null");

        Observable<List<Game>> liveObs = Observable.empty();
        Observable<List<Game>> schedObs = Observable.empty();
        Observable<List<Game>> closedObs = Observable.empty();

        if (mCat.getLive().doLoad()) {
            liveObs = mApp.sports().getCompetitionGamesObs(competitionId, mCat.getLive(), LIVE_STATUS, Order.ASC)
                    .doOnCompleted(() -> Log.d(TAG, "live: %s", mCat.getLive())).ignoreElements();
        }

        if (mCat.getScheduled().doLoad()) {
            schedObs = mApp.sports().getCompetitionGamesObs(competitionId, mCat.getScheduled(), SCHED_STATUS, Order.ASC)
                    .doOnCompleted(() -> Log.d(TAG, "sched: %s", mCat.getScheduled())).ignoreElements();
        }

        if (mCat.getClosed().doLoad()) {
            closedObs = mApp.sports().getCompetitionGamesObs(competitionId, mCat.getClosed(), CLOSED_STATUS, Order.DESC)
                    .doOnCompleted(() -> Log.d(TAG, "closed: %s", mCat.getClosed())).ignoreElements();
        }

        return Observable.merge(liveObs, schedObs, closedObs);
    }

    public Observable<List<Game>> getCompetitionGamesObs(String competitionId, PagingWrapper<Game> paging, String[] statuses, Order order) {
        Preconditions.checkNotNull(competitionId, "competitionId == null");
        Preconditions.checkNotNull(paging, "paging == null");
        // clearLoad runs before offset and limit are read. Each returned list, up to limit + 1
        // games, is passed to paging.addAll as it arrives.
        paging.clearLoad();
        return mApp.sports().getCompetitionGamesObs(competitionId, statuses, null, order, paging.getOffset(), paging.getLimit() + 1)
                .doOnNext(paging::addAll);
    }

    /**
     * orderBy, offset and limit may be null; the paging overload always passes a null orderBy.
     */
    public Observable<List<Game>> getCompetitionGamesObs(String competitionId, String[] statuses, String orderBy, Order order, Integer offset, Integer limit) {
        Preconditions.checkNotNull(competitionId, "competitionId == null");
        return templateObs(new CompetitionGamesRequest(competitionId, statuses, orderBy, order, offset, limit), ThreeRetryPolicy, -1L);
    }

    public Observable<Sport> getSportObs(String sportId) {
        Preconditions.checkNotNull(sportId, "sportId == null");
        return templateObs(new SportRequest(sportId), ThreeRetryPolicy, -1L);
    }

    public Observable<Game> getGameObs(String gameId) {
        Preconditions.checkNotNull(gameId, "gameId == null");
        return templateObs(new GameRequest(gameId), ThreeRetryPolicy, -1L);
    }

    public Observable<List<GameEvent>> getGamePbpObs(String gameId) {
        return getGamePbpObs(gameId, null, null);
    }

    public Observable<List<GameEvent>> getGamePbpObs(String gameId, Order order, Integer limit) {
        Preconditions.checkNotNull(gameId, "gameId == null");
        return templateObs(new PlayByPlayRequest(gameId, order, limit), ThreeRetryPolicy, -1L);
    }

    public Observable<Team> getTeamObs(String teamId) {
        Preconditions.checkNotNull(teamId, "teamId == null");
        return templateObs(new TeamRequest(teamId), ThreeRetryPolicy, DateUtils.MINUTE_IN_MILLIS);
    }

    /**
     * Merges every huddle's schedule stream and pairs each result with its huddle. A failing
     * huddle is dropped instead of failing the rest, so callers can get fewer pairs than huddles.
     * An empty collection completes at once.
     */
    public Observable<Pair<Huddle, CategorizedSchedule>> getAllHuddleScheduleObs(Collection<Huddle> huddles) {
        Preconditions.checkNotNull(huddles, "huddles == null");
        Observable<Pair<Huddle, CategorizedSchedule>> fodder = Observable.empty();
        for (Huddle huddle : huddles) {
            fodder = fodder.mergeWith(getHuddleScheduleObs(huddle.getId()).onErrorResumeNext(Observable.empty())
                    .map((schedule) -> new Pair<>(huddle, schedule)));
        }
        return fodder;
    }

    public Observable<CategorizedSchedule> getHuddleScheduleObs(String huddleId) {
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        // combineLatest emits only after all three requests have emitted; if any request errors,
        // the result errors and nothing is stored. No offset or limit is sent.
        return Observable.combineLatest(
                mApp.sports().getHuddleGamesObs(huddleId, new String[]{"started", "paused"}, null, Order.ASC, null, null),
                mApp.sports().getHuddleGamesObs(huddleId, new String[]{"scheduled", "postponed"}, null, Order.ASC, null, null),
                mApp.sports().getHuddleGamesObs(huddleId, new String[]{"closed", "canceled"}, null, Order.DESC, null, null),
                (live, scheduled, closed) -> {
                    CategorizedSchedule cat = new CategorizedSchedule();
                    cat.getLive().setList(live);
                    cat.getScheduled().setList(scheduled);
                    cat.getClosed().setList(closed);
                    // Teams are not fetched here, so the team group gets an empty list rather than
                    // being left unset.
                    cat.getTeams().setList(Lists.newArrayList());
                    // Stores the schedule with the huddles controller each time combineLatest
                    // emits, before the schedule reaches the subscriber.
                    GameOnApplication.getInstance().huddles().putHuddleSchedule(huddleId, cat);
                    return cat;
                });
    }

    /**
     * Emits no items and fills detailMCat's wrappers as results arrive. It reads each wrapper's
     * offset and limit directly and, unlike the other paging loaders, does not call clearLoad
     * first.
     */
    public Observable<Object> getHuddleScheduleObs(String huddleId, CategorizedSchedule detailMCat) {
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        Preconditions.checkNotNull(detailMCat, "cat == null");

        Observable<List<Game>> liveObs = Observable.empty();
        Observable<List<Game>> schedObs = Observable.empty();
        Observable<List<Game>> closedObs = Observable.empty();

        if (detailMCat.getLive().doLoad()) {
            // Offset 0 with limit 10 requests 11 games, and every game returned is added to the
            // live wrapper.
            liveObs = mApp.sports().getHuddleGamesObs(huddleId, new String[]{"started", "paused"}, null, Order.ASC, detailMCat.getLive().getOffset(), detailMCat.getLive().getLimit() + 1).doOnNext((games) -> {
                Log.d(TAG, "got " + games.size() + " live: " + games);
                detailMCat.getLive().addAll(games);
            }).ignoreElements();
        }

        if (detailMCat.getScheduled().doLoad()) {
            schedObs = mApp.sports().getHuddleGamesObs(huddleId, new String[]{"scheduled", "postponed"}, null, Order.ASC, detailMCat.getScheduled().getOffset(), detailMCat.getScheduled().getLimit() + 1).doOnNext((games) -> {
                Log.d(TAG, "got " + games.size() + " scheduled: " + games);
                detailMCat.getScheduled().addAll(games);
            }).ignoreElements();
        }

        if (detailMCat.getClosed().doLoad()) {
            closedObs = mApp.sports().getHuddleGamesObs(huddleId, new String[]{"closed", "canceled"}, null, Order.DESC, detailMCat.getClosed().getOffset(), detailMCat.getClosed().getLimit() + 1).doOnNext((games) -> {
                Log.d(TAG, "got " + games.size() + " closed: " + games);
                detailMCat.getClosed().addAll(games);
            }).ignoreElements();
        }
        return Observable.merge(liveObs, schedObs, closedObs);
    }

    public Observable<List<Game>> getHuddleGamesObs(String huddleId, String[] statuses, String orderBy, Order order, Integer offset, Integer limit) {
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        return templateObs(new HuddleGamesRequest(getToken(), huddleId, statuses, orderBy, order, offset, limit), ThreeRetryPolicy, -1L);
    }

    public Observable<List<Team>> getHuddleTeamsObs(String huddleId, boolean offSeason) {
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        return templateObs(new HuddleTeamsRequest(getToken(), huddleId, offSeason), ThreeRetryPolicy, DateUtils.MINUTE_IN_MILLIS);
    }

    public Observable<SubscriptionLists> getHuddleSubsObs(String huddleId) {
        Preconditions.checkNotNull(huddleId, "huddleId == null");
        return templateObs(new HuddleSubsRequest(getToken(), huddleId), ThreeRetryPolicy, -1L);
    }

    /**
     * Loads the followed live, scheduled and closed games plus the followed teams into mCat and
     * emits no items. Completion means every requested group has been written.
     */
    public Observable<Object> getFollowedGamesAndTeams(CategorizedSchedule mCat) {
        Preconditions.checkNotNull(mCat, "cat == null");

        Observable<List<Game>> liveObs = Observable.empty();
        Observable<List<Game>> schedObs = Observable.empty();
        Observable<List<Game>> closedObs = Observable.empty();
        Observable<List<Team>> teamObs = Observable.empty();

        if (mCat.getLive().doLoad()) {
            liveObs = mApp.sports().getFollowedGamesObs(mCat.getLive(), LIVE_STATUS, Order.ASC).ignoreElements();
        }

        if (mCat.getScheduled().doLoad()) {
            schedObs = mApp.sports().getFollowedGamesObs(mCat.getScheduled(), SCHED_STATUS, Order.ASC).ignoreElements();
        }

        if (mCat.getClosed().doLoad()) {
            closedObs = mApp.sports().getFollowedGamesObs(mCat.getClosed(), CLOSED_STATUS, Order.DESC).ignoreElements();
        }

        if (mCat.getTeams().doLoad()) {
            // Teams skip the paging helper, so clearLoad is called here. All followed teams are
            // fetched in one request with no offset or limit.
            mCat.getTeams().clearLoad();
            // Requests the off-season variant, so every team added here has its off-season flag
            // set.
            teamObs = mApp.sports().getFollowedTeamsObs(true)
                    .doOnNext(teams -> mCat.getTeams().addAll(teams)).ignoreElements();
        }

        return Observable.merge(liveObs, schedObs, closedObs, teamObs);
    }

    /**
     * Calls clearLoad, then requests limit + 1 games from the wrapper's offset and adds each
     * returned list to the wrapper.
     */
    public Observable<List<Game>> getFollowedGamesObs(PagingWrapper<Game> paging, String[] statuses, Order order) {
        Preconditions.checkNotNull(paging, "paging == null");
        paging.clearLoad();
        return mApp.sports().getFollowsGamesObs(statuses, null, order, paging.getOffset(), paging.getLimit() + 1)
                .doOnNext(paging::addAll);
    }

    public Observable<List<Game>> getFollowsGamesObs(String[] statuses, String orderBy, Order order, Integer offset, Integer limit) {
        return templateObs(new FollowsGamesRequest(getToken(), statuses, orderBy, order, offset, limit), ThreeRetryPolicy, -1L);
    }

    /**
     * With offSeason true, each returned team is marked off-season in place before the list is
     * emitted.
     */
    public Observable<List<Team>> getFollowedTeamsObs(boolean offSeason) {
        return templateObs(new FollowsTeamsRequest(getToken(), offSeason), ThreeRetryPolicy, -1L).map(teams -> {
            if (offSeason) {
                for (Team t : teams) {
                    t.setOffSeason(true);
                }
            }
            return teams;
        });
    }

    /**
     * Returns the regular follow list, marking off-season any team also found in the off-season
     * list. Off-season teams absent from the regular list are not added. Matching uses
     * List.indexOf, so it depends on Team's equals.
     */
    public Observable<List<Team>> getFollowedTeamsObs() {
        return Observable.combineLatest(
                mApp.sports().getFollowedTeamsObs(false),
                mApp.sports().getFollowedTeamsObs(true),
                (team, teamsOffSeason) -> {
                    for (Team offSeason : teamsOffSeason) {
                        int foundIndex = team.indexOf(offSeason);
                        if (foundIndex >= 0) {
                            team.get(foundIndex).setOffSeason(true);
                        }
                    }
                    return team;
                });
    }

    public Observable<List<Game>> getGamesObs(boolean upcoming, Integer offset, Integer limit) {
        return templateObs(new GamesRequest(getToken(), upcoming, offset, limit), ThreeRetryPolicy, -1L);
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE. apply writes the cleared file asynchronously, so the file on
     * disk may not be empty yet when the constructor returns.
     */
    private void removeOldPreferences() {
        SharedPreferences prefs = mApp.getSharedPreferences("sports_prefs", 0);
        prefs.edit().clear().apply();
    }
}
