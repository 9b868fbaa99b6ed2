/*
 * A base fragment that republishes each Android lifecycle callback into a subject, so Rx streams
 * can be cut off at the matching teardown event. It also offers subscribe helpers that route
 * app-wide streams (account, huddles, games, sticker shop, connectivity) to overridable no-op
 * hooks. Each helper binds to the lifecycle, moves delivery to the main thread and calls its hook
 * from doOnNext, so a subclass overrides the hook and calls the helper. mApp and mAccount come
 * from onCreate and mModelActivity from attach, so helpers and delegating methods work only after
 * those callbacks. mCompSubs exists only between onResume and onPause.
 */
package com.valdedex.gameon.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.View;

import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.R;
import com.valdedex.gameon.controller.AccountController;
import com.valdedex.gameon.model.Game;
import com.valdedex.gameon.model.GameEvent;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.HuddleOperation;
import com.valdedex.gameon.model.HuddlePreferences;
import com.valdedex.gameon.model.StickerPack;
import com.valdedex.gameon.model.Topic;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.ui.ModelInterface;
import com.valdedex.gameon.ui.activity.ModelActivity;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.Tutorials;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.trello.rxlifecycle.FragmentEvent;
import com.trello.rxlifecycle.RxLifecycle;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subscriptions.CompositeSubscription;

public class ModelFragment extends Fragment implements ModelInterface {

    private static final String TAG = ModelFragment.class.getSimpleName();

    /**
     * A BehaviorSubject replays its latest event to each new subscriber, so a stream bound
     * mid-lifecycle learns the current stage. RxLifecycle.bindFragment then picks the matching end
     * event: a stream bound after RESUME ends at PAUSE, and one bound after CREATE ends at
     * DESTROY.
     */
    private final BehaviorSubject<FragmentEvent> lifecycleSubject = BehaviorSubject.create();

    /**
     * Null until the first onResume. A CompositeSubscription cannot be reused once unsubscribed,
     * because it unsubscribes anything added later at once. So a fresh one is built on each
     * resume, and subscriptions must be added only while resumed.
     */
    protected CompositeSubscription mCompSubs;
    /** Handy runnables and runners. */
    protected Handler mHandler;

    protected Tutorials mTutorials;

    /** Activity ref. */
    protected ModelActivity mModelActivity;
    /** App ref. */
    protected GameOnApplication mApp;

    /** Account ref. */
    protected AccountController mAccount;
    /** Progress spinner. */
    protected CircularProgressBar mSpinner;
    /** Track if we are fully resumed. */
    private boolean mIsResumed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // CREATE is emitted after super, so streams a subclass binds in its own onCreate end at
        // DESTROY.
        lifecycleSubject.onNext(FragmentEvent.CREATE);

        mHandler = new Handler();
        mApp = GameOnApplication.getInstanceAndInit();
        // These lookups read mApp, so it must be assigned first.
        mTutorials = mApp.getTutorials();
        mAccount = mApp.account();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        lifecycleSubject.onNext(FragmentEvent.ATTACH);

        // The cast throws ClassCastException if the host activity is not a ModelActivity; every
        // delegating method below relies on this reference.
        mModelActivity = (ModelActivity) getActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        lifecycleSubject.onNext(FragmentEvent.ATTACH);

        mModelActivity = (ModelActivity) getActivity();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        lifecycleSubject.onNext(FragmentEvent.CREATE_VIEW);

        // This is null when the layout has no R.id.spinner view, and showSpinner and hideSpinner
        // then fall back to the activity's spinner.
        mSpinner = (CircularProgressBar) view.findViewById(R.id.spinner);
        // With no own spinner, this hides the activity's spinner each time the view is created.
        hideSpinner();
    }

    @Override
    public void onResume() {

        super.onResume();
        // The flag is set after super returns, so hasResumed reports true only once the platform
        // resume has finished.
        mIsResumed = true;
        lifecycleSubject.onNext(FragmentEvent.RESUME);

        mCompSubs = new CompositeSubscription();
    }

    @Override
    public void onPause() {
        // The flag is cleared and PAUSE emitted before the composite is unsubscribed, so
        // resume-bound streams stop before the platform pause.
        mIsResumed = false;
        lifecycleSubject.onNext(FragmentEvent.PAUSE);

        mCompSubs.unsubscribe();

        super.onPause();
    }

    @Override
    public void onEnter() {

    }

    /**
     * This is false before the first resume and after every pause.
     */
    public boolean hasResumed() {

        return mIsResumed;
    }

    @Override
    public void onLeave() {

    }

    /**
     * This and setKeyboardCollapse delegate to the activity and need the fragment attached.
     */
    public void clearKeyboardCollapse() {

        mModelActivity.clearKeyboardCollapse();
    }

    public void setKeyboardCollapse(Action0 callback, View... views) {

        mModelActivity.setKeyboardCollapse(callback, views);
    }

    /**
     * Sets the title for the activity of this fragment.
     */
    protected void setTitle(CharSequence title) {

        // This delegates to the host activity, so it needs the fragment attached.
        mModelActivity.setTitle(title);
    }

    /** Show our own spinner, or the activity's spinner if this fragment has none. */
    protected void showSpinner() {

        // When the fragment has its own spinner, the activity's spinner is left untouched.
        if (mSpinner != null)
            mSpinner.setVisibility(View.VISIBLE);
        else
            mModelActivity.showSpinner();
    }

    /** Hide our own spinner, or the activity's spinner if this fragment has none. */
    protected void hideSpinner() {

        if (mSpinner != null)
            mSpinner.setVisibility(View.GONE);
        else
            mModelActivity.hideSpinner();
    }

    protected void subscribeLogin() {

        // Each emission calls onLogin on the main thread; the Boolean value is ignored. The same
        // pattern holds for subscribeLogout.
        mApp.account().loginObs()
            .compose(this.<Boolean>bindToLifecycle())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(this::handleLogin)
            .subscribe(DefaultObserver.<Boolean>empty());
    }

    private void handleLogin(Boolean v) {

        onLogin();
    }

    protected void subscribeLogout() {

        mApp.account().logoutObs()
            .compose(this.<Boolean>bindToLifecycle())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(this::handleLogout)
            .subscribe(DefaultObserver.<Boolean>empty());
    }

    /**
     * Final, so subclasses react through onLogout instead of replacing this bridge.
     */
    final void handleLogout(Boolean v) {

        onLogout();
    }

    protected void subscribeMyHuddles() {

        mApp.huddles().fetchMyHuddlesObs()
            .compose(this.<List<Huddle>>bindToLifecycle())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(this::onMyHuddlesUpdated)
            .subscribe(DefaultObserver.<List<Huddle>>empty());
    }

    protected void subscribeHuddle(String huddleId) {

        Preconditions.checkNotNull(huddleId, "huddleId == null");

        // Each huddle emission reaches onHuddleUpdated. A null id fails fast in the check above,
        // before any stream is built.
        mApp.huddles().getHuddleObs(huddleId)
            .compose(this.<Huddle>bindToLifecycle())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(this::onHuddleUpdated)
            .subscribe(DefaultObserver.<Huddle>empty());
    }

    protected void subscribeHuddlesPublish() {

        // Absent Optionals and empty collections are dropped. For example, publishing an empty set
        // produces no hook call, while subscribeMyHuddles passes its lists through unfiltered.
        mApp.huddles().publishHuddlesObs()
            .compose(this.<Optional<Collection<Huddle>>>bindToLifecycle())
            .observeOn(AndroidSchedulers.mainThread())
            .filter(Optional::isPresent)
            .map(Optional::get)
            .filter(ModelFragment::hasHuddles)
            .doOnNext(this::handleHuddlesPublished)
            .subscribe(DefaultObserver.<Collection<Huddle>>empty());
    }

    /**
     * This filter predicate takes a raw Collection so it fits the method reference above.
     */
    private static Boolean hasHuddles(Collection huddles) {

        return !huddles.isEmpty();
    }

    final void handleHuddlesPublished(Collection<Huddle> huddles) {

        // The collection is copied into an ArrayList because the hook expects a List.
        List<Huddle> huddleList = Lists.newArrayList(huddles);
        onMyHuddlesUpdated(huddleList);
    }

    protected void subscribeHuddleFollows(String huddleId) {

        Preconditions.checkNotNull(huddleId, "huddleId == null");

        // The lambda captures huddleId so the handler can store the topics under that huddle.
        mApp.huddles().getHuddleFollowsObs(huddleId)
            .compose(this.<List<Topic>>bindToLifecycle())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(topics -> handleHuddleFollows(huddleId, topics))
            .subscribe(DefaultObserver.<List<Topic>>empty());
    }

    /**
     * A null list skips the cache write on mApp.huddles(), but the hook still receives null.
     * handleHuddleMembers and handleHuddleAdmins follow the same rule.
     */
    final void handleHuddleFollows(String huddleId, List topics) {

        if (topics != null) {
            mApp.huddles().setHuddleFollows(huddleId, topics);
        }
        onHuddleFollows(topics);
    }

    protected void subscribeHuddleMembers(String huddleId) {

        Preconditions.checkNotNull(huddleId, "huddleId == null");

        mApp.huddles().getHuddleMembersObs(huddleId)
            .compose(this.<List<User>>bindToLifecycle())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(members -> handleHuddleMembers(huddleId, members))
            .subscribe(DefaultObserver.<List<User>>empty());
    }

    final void handleHuddleMembers(String huddleId, List members) {

        if (members != null) {
            mApp.huddles().setHuddleMembers(huddleId, members);
        }
        onHuddleMembers(members);
    }

    protected void subscribeHuddleAdmins(String huddleId) {

        Preconditions.checkNotNull(huddleId, "huddleId == null");

        mApp.huddles().getHuddleAdminsObs(huddleId)
            .compose(this.<List<User>>bindToLifecycle())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(admins -> handleHuddleAdmins(huddleId, admins))
            .subscribe(DefaultObserver.<List<User>>empty());
    }

    final void handleHuddleAdmins(String huddleId, List admins) {

        if (admins != null) {
            mApp.huddles().setHuddleAdmins(huddleId, admins);
        }
        onHuddleAdmins(admins);
    }

    protected void subscribeHuddlePreferences(String huddleId) {

        Preconditions.checkNotNull(huddleId, "huddleId == null");

        mApp.huddles().getHuddlePreferencesObs(huddleId)
            .compose(this.<HuddlePreferences>bindToLifecycle())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(this::onHuddlePreferences)
            .subscribe(DefaultObserver.<HuddlePreferences>empty());
    }

    protected void subscribeUserHuddlesOperations() {

        mApp.huddles().userHuddlesOperationsObs()
            .compose(this.<HuddleOperation>bindToLifecycle())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(this::onUserHuddlesOperation)
            .subscribe(DefaultObserver.<HuddleOperation>empty());
    }

    protected void subscribeMetro() {

        // Each list of games from the games channel goes to onMetroNext.
        mApp.sports().getGamesChannelObs()
            .compose(this.<List<Game>>bindToLifecycle())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(this::onMetroNext)
            .subscribe(DefaultObserver.<List<Game>>empty());
    }

    /** Subscribe to changes of the current user. */
    protected void subscribeUser() {

        // distinctUntilChanged compares successive Optionals with equals. An equal user emitted
        // twice in a row reaches onUserChanged only once, and an absent value passes through.
        mAccount.userObservable()
                .compose(this.<Optional<User>>bindToLifecycle())
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onUserChanged)
                .subscribe(DefaultObserver.<Optional<User>>empty());
    }

    protected void subscribeConnectionChange() {
        // Each connectivity change reaches onConnectionChange as a boolean on the main thread.
        mApp.connectionChangeObs()
                .compose(this.<Boolean>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onConnectionChange)
                .subscribe(DefaultObserver.<Boolean>empty());
    }

    protected void onUserChanged(Optional<User> user) {

    }

    protected void subscribePackUpdates() {

        // Pack updates arrive as Optionals and are passed to onPackUpdates without filtering, so
        // subclasses must handle the absent case.
        mApp.shop().packUpdatesObs()
                .compose(this.<Optional<StickerPack>>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onPackUpdates)
                .subscribe(DefaultObserver.<Optional<StickerPack>>empty());
    }

    protected void subscribePackStateChanges() {

        mApp.shop().packStateChangedObs()
                .compose(this.<StickerPack>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onPackStateChanged)
                .subscribe(DefaultObserver.<StickerPack>empty());
    }

    protected Observable<Pair<List<User>, Map<String, User>>> subscribeGetContactsObs() {
        // Nothing is subscribed here; the caller must subscribe. The contact lookup then runs on
        // the io scheduler and results arrive on the main thread, ending with the lifecycle stage
        // current when subscribed.
        return mAccount.getContactUsers(mModelActivity)
                .compose(this.<Pair<List<User>, Map<String, User>>>bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public void onConnectionChange(boolean connected) {

    }

    //region Fragment Lifecycle

    /**
     * Returns an observable which provides lifecycle events of this
     * {@link android.support.v4.app.Fragment}.
     *
     * @return an observable which provides lifecycle events of this
     *         {@link android.support.v4.app.Fragment}.
     */
    public final Observable<FragmentEvent> lifecycle() {

        // asObservable hides the subject, so callers can watch events but cannot inject them.
        return lifecycleSubject.asObservable();
    }

    /**
     * Binds the given source to the lifecycle of this {@link android.support.v4.app.Fragment}
     * until the given event.
     *
     * @param event the event thru which to bind.
     * @param <T> the type of the destination sequence.
     */
    public final <T> Observable.Transformer<T, T> bindUntilEvent(FragmentEvent event) {

        // A stream composed with this completes when the given event is emitted, whatever the
        // current stage.
        return RxLifecycle.bindUntilFragmentEvent(lifecycleSubject, event);
    }

    /**
     * Binds the given source to the lifecycle of this {@link android.support.v4.app.Fragment}.
     *
     * @param <T> the type of the destination sequence.
     */
    public final <T> Observable.Transformer<T, T> bindToLifecycle() {

        // The end event is chosen from the latest emitted event, so the result depends on when the
        // transformer is applied.
        return RxLifecycle.bindFragment(lifecycleSubject);
    }

    @Override
    public void onStart() {
        super.onStart();
        // START is emitted after super, like the other setup events.
        lifecycleSubject.onNext(FragmentEvent.START);
    }

    @Override
    public void onStop() {
        // Teardown events are emitted before super, so bound streams end while the fragment and
        // its views are still intact. The same order holds for the callbacks below.
        lifecycleSubject.onNext(FragmentEvent.STOP);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY_VIEW);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        lifecycleSubject.onNext(FragmentEvent.DETACH);
        super.onDetach();
    }

    //endregion

    /*
    ============================================================================================
     ModelInterface events - to be overridden by subclass
    ============================================================================================
     */
    @Override
    public void onLogin() {

    }

    /**
     * The hooks here do nothing by default. A subclass overrides those whose subscribe helpers it
     * calls.
     */
    @Override
    public void onLogout() {

    }

    @Override
    public void onMyHuddlesUpdated(List<Huddle> huddles) {

    }

    @Override
    public void onHuddleUpdated(Huddle huddle) {

    }

    @Override
    public void onHuddleFollows(List<Topic> topics) {

    }

    @Override
    public void onHuddleMembers(List<User> members) {

    }

    @Override
    public void onHuddleAdmins(List<User> admins) {

    }

    @Override
    public void onHuddlePreferences(HuddlePreferences preferences) {

    }

    @Override
    public void onUserHuddlesOperation(HuddleOperation operation) {

    }

    /**
     * This receives each games list delivered by subscribeMetro.
     */
    @Override
    public void onMetroNext(List<Game> metro) {

    }

    @Override
    public void onGameEventUpdate(GameEvent gameEvent) {

    }

    @Override
    public void onGamePbp(List<GameEvent> gamePbp) {

    }

    @Override
    public void onPackStateChanged(StickerPack pack) {

    }

    /**
     * The Optional may be absent, because subscribePackUpdates forwards every value unchanged.
     */
    @Override
    public void onPackUpdates(Optional<StickerPack> pack) {

    }
}
