/*
 * Keeps three caches, saved in a private preference file: the user's packs, the store copies by
 * id, and the prices by sku. Store listings refresh the store copies and then set up billing to
 * fetch prices. A purchase goes from buyPack through the app store to verifyPurchase, which posts
 * the receipt and on success adds the pack and starts downloadPack to unpack and install the
 * latest copy. Pack changes go out on two subjects: one for each pack's state, and one for pack or
 * list updates delivered on the main thread. restorePacks posts the receipts of store purchases
 * the server lacks.
 */
package com.valdedex.gameon.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;
import android.widget.Toast;

import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.R;
import com.valdedex.gameon.billing.IabHelper;
import com.valdedex.gameon.billing.IabResult;
import com.valdedex.gameon.billing.Inventory;
import com.valdedex.gameon.billing.Purchase;
import com.valdedex.gameon.billing.SkuDetails;
import com.valdedex.gameon.model.Receipt;
import com.valdedex.gameon.model.ShopSection;
import com.valdedex.gameon.model.Sticker;
import com.valdedex.gameon.model.StickerPack;
import com.valdedex.gameon.model.StickerPair;
import com.valdedex.gameon.net.shop.DeleteStickerPacksRequest;
import com.valdedex.gameon.net.shop.PostReceiptRequest;
import com.valdedex.gameon.net.shop.PutStickerPacksRequest;
import com.valdedex.gameon.net.shop.StickerPackRequest;
import com.valdedex.gameon.net.shop.StickerPacksByTagRequest;
import com.valdedex.gameon.net.shop.StickerPacksRequest;
import com.valdedex.gameon.net.shop.StoreSearchRequest;
import com.valdedex.gameon.net.shop.StorefrontRequest;
import com.valdedex.gameon.ui.activity.ShopDetailActivity;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.PrefUtil;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.CountingInputStream;
import com.google.common.io.Files;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;
import com.octo.android.robospice.SpiceManager;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import retrofit2.Retrofit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;
import rx.subscriptions.Subscriptions;

/**
 * The sticker shop: store listings, the user's packs (order, visibility, downloads), purchases
 * through the app store and their receipts.
 */
public class ShopController extends ModelController {
    static final String TAG = ShopController.class.getSimpleName();

    /**
     * handleActivityResult matches app store results against this request code.
     */
    private static final int PURCHASE_REQUEST_CODE = 500;
    /**
     * Types PrefUtil uses for the saved pack list, the store-copy map and the price map.
     */
    private static final Type PACKS_TYPE = TypeToken.getParameterized(List.class, StickerPack.class).getType();
    private static final Type SHOP_PACKS_TYPE = TypeToken.getParameterized(Map.class, String.class, StickerPack.class).getType();
    private static final Type SKUS_TYPE = TypeToken.getParameterized(Map.class, String.class, SkuDetails.class).getType();

    private final SharedPreferences mPrefs;
    // Held here: the preferences keep their listeners only weakly.
    private final SharedPreferences.OnSharedPreferenceChangeListener mPrefsListener;

    final IabHelper mIabHelper;
    /**
     * Read by handleActivityResult; while it is false, results are not passed to the helper.
     */
    boolean mIabPurchaseFlowInProgress;
    /**
     * Serialized, so download threads and the main thread can emit on it concurrently.
     */
    final Subject<StickerPack, StickerPack> mPackStateChangedSubject = PublishSubject.<StickerPack>create().toSerialized();
    /**
     * Seeded with absent, so a new subscriber gets a whole-list update at once.
     */
    private final Subject<Optional<StickerPack>, Optional<StickerPack>> mPackUpdatesSubject =
            BehaviorSubject.create(Optional.<StickerPack>absent()).toSerialized();

    // The user's packs in keyboard order, enabled ones first; lists are replaced, never changed.
    private volatile List<StickerPack> mPacks;
    // The latest copy of every pack the store has shown, by id.
    private final Map<String, StickerPack> mShopPacks;
    /**
     * Replaced as a whole by onInventoryQueried and read by getSkuDetails.
     */
    private volatile Map<String, SkuDetails> mSkuDetails;
    // Store purchases by pack id, and the pack ids bought in the store that the server lacks.
    private volatile Map<String, Purchase> mPurchases = Collections.emptyMap();
    /**
     * Immutable sets replaced on each change, so readers of the volatile field see either the old
     * set or the complete new one.
     */
    private volatile Set<String> mIncomplete = Collections.emptySet();
    /**
     * Lets checkIncompletePurchases run once per process unless forced.
     */
    private boolean mIncompleteChecked;
    private boolean mRestoring;
    /**
     * Starts unsubscribed, so the first download subscribes the progress ticker.
     */
    private Subscription mProgressSub = Subscriptions.unsubscribed();

    public ShopController(GameOnApplication app, SpiceManager spiceManager, Retrofit retrofit) {
        super(app, spiceManager, retrofit);
        mPrefs = app.getSharedPreferences("shop_prefs", Context.MODE_PRIVATE);
        mPrefsListener = ShopController$$Lambda$1.lambdaFactory$(this);
        mPrefs.registerOnSharedPreferenceChangeListener(mPrefsListener);
        mIabHelper = new IabHelper(app);

        // Each load has an empty default, so a first run starts with no packs, store copies or
        // prices.
        final List<StickerPack> packs = (List<StickerPack>) PrefUtil.loadObject(mPrefs, "packs", PACKS_TYPE, ShopController$$Lambda$14.lambdaFactory$());
        mShopPacks = Maps.newConcurrentMap();
        mShopPacks.putAll((Map<String, StickerPack>) PrefUtil.loadObject(mPrefs, "shop_packs", SHOP_PACKS_TYPE, ShopController$$Lambda$19.lambdaFactory$()));
        mSkuDetails = (Map<String, SkuDetails>) PrefUtil.loadObject(mPrefs, "sku_details", SKUS_TYPE, ShopController$$Lambda$15.lambdaFactory$());
        // A download or purchase cut off by the end of the process starts over.
        for (StickerPack pack : packs) {
            // Only INSTALLED survives a restart. Example: a pack left DOWNLOADING comes back
            // MISSING and is offered for download again.
            if (pack.getState() != StickerPack.State.INSTALLED) pack.setState(StickerPack.State.MISSING);
        }
        // Store copies all go back to UNPURCHASED, because their saved states belonged to the
        // previous process.
        for (StickerPack pack : mShopPacks.values()) pack.setState(StickerPack.State.UNPURCHASED);
        mPacks = packs;
    }

    /**
     * Any change in the shop preferences asks for a new backup. The method takes the arguments of
     * a preference change callback.
     */
    final void _lambda$new$62(SharedPreferences sharedPreferences, String key) {
        mApp.requestBackup();
    }

    //
    // Store listings
    //

    public Observable<List<ShopSection>> getStorefrontObs() {
        return templateObs(new StorefrontRequest(), ThreeRetryPolicy, -1L)
                .doOnNext(ShopController$$Lambda$6.lambdaFactory$(this));
    }

    public Observable<List<StickerPack>> getStickerPacksByTagObs(String tag) {
        return templateObs(new StickerPacksByTagRequest(tag), ThreeRetryPolicy, -1L)
                .doOnNext(ShopController$$Lambda$8.lambdaFactory$(this));
    }

    /** free and limited are "true" or "false" when present. */
    public Observable<List<StickerPack>> searchStoreObs(Optional<String> query, Optional<String> free, Optional<String> limited) {
        return templateObs(new StoreSearchRequest(query, toBoolean(free), toBoolean(limited)), NoRetryPolicy, -1L)
                .doOnNext(ShopController$$Lambda$9.lambdaFactory$(this));
    }

    private static Optional<Boolean> toBoolean(Optional<String> value) {
        // Example: "true" gives Optional(true), while "yes" or any other text gives
        // Optional(false). Absent stays absent, so that filter is left off.
        return value.isPresent() ? Optional.of(Boolean.parseBoolean(value.get())) : Optional.<Boolean>absent();
    }

    public Observable<StickerPack> getStickerPackObs(String packId) {
        return templateObs(new StickerPackRequest(packId), ThreeRetryPolicy, -1L)
                .doOnNext(ShopController$$Lambda$7.lambdaFactory$(this));
    }

    /**
     * Flattens the sections into one list. A pack shown in two sections is put twice, and
     * putShopPack decides which copy stays.
     */
    final void onStorefrontLoaded(List<ShopSection> sections) {
        final List<StickerPack> packs = Lists.newArrayList();
        for (ShopSection section : sections) packs.addAll(section.getPacks());
        onSearchResultsLoaded(packs);
    }

    final void onStickerPacksByTagLoaded(List<StickerPack> packs) {
        onSearchResultsLoaded(packs);
    }

    /** Keeps the packs shown and fetches their prices. */
    final void onSearchResultsLoaded(List<StickerPack> packs) {
        // The map is saved as a whole after each batch. If billing setup then fails, that stream
        // ends with an error, but the packs are already kept.
        for (StickerPack pack : packs) putShopPack(pack);
        PrefUtil.saveObject(mPrefs, "shop_packs", mShopPacks, SHOP_PACKS_TYPE);
        setupIabHelperObs().flatMap(ShopController$$Lambda$5.lambdaFactory$(this)).subscribe(DefaultObserver.empty());
    }

    final void saveShopPack(StickerPack pack) {
        onSearchResultsLoaded(Collections.singletonList(pack));
    }

    /** A copy in the middle of a purchase or download stays until that ends. */
    private void putShopPack(StickerPack pack) {
        // An old copy in any other state, such as BUYING, VERIFYING or DOWNLOADING, keeps its
        // place and the fresh copy is dropped.
        final StickerPack old = mShopPacks.get(pack.getId());
        if (old == null || old.getState() == StickerPack.State.UNPURCHASED || old.getState() == StickerPack.State.INSTALLED
                || old.getState() == StickerPack.State.MISSING) {
            mShopPacks.put(pack.getId(), pack);
        }
    }

    //
    // The user's packs
    //

    public Observable<List<StickerPack>> getStickerPacksObs() {
        // The map emits a copy of the merged local list, not the server's list.
        return templateObs(new StickerPacksRequest(getToken()), ThreeRetryPolicy, -1L)
                .doOnNext(ShopController$$Lambda$10.lambdaFactory$(this))
                .map(serverPacks -> getPacks());
    }

    /** Takes the server's list of the user's packs: its order and visibility, and new packs. */
    final synchronized void _lambda$getStickerPacksObs$74(List<StickerPack> serverPacks) {
        // The server's order wins. For a pack already held locally, the local object is kept with
        // its state and files, and only the enabled flag comes from the server. Example: server
        // [B, A] with A installed and B unknown adds B as MISSING and leaves A INSTALLED.
        final List<StickerPack> packs = Lists.newArrayList();
        for (StickerPack serverPack : serverPacks) {
            putShopPack(serverPack);
            final Optional<StickerPack> local = getPack(serverPack.getId());
            final StickerPack pack = local.or(serverPack);
            if (!local.isPresent()) {
                pack.setState(StickerPack.State.MISSING);
                // Zero, so syncStickerPacks will notify about the new pack.
                pack.setVersionNotified(0);
            }
            pack.setEnabled(serverPack.isEnabled());
            packs.add(pack);
        }
        // Packs being bought or downloaded may not have reached the server's list yet.
        for (StickerPack pack : mPacks) {
            // Installed or missing packs that the server dropped are removed, while packs in a
            // purchase or download state stay.
            if (!packs.contains(pack) && pack.getState() != StickerPack.State.INSTALLED && pack.getState() != StickerPack.State.MISSING) {
                packs.add(pack);
            }
        }
        mPacks = regroupPacks(packs);
        savePacks();
        PrefUtil.saveObject(mPrefs, "shop_packs", mShopPacks, SHOP_PACKS_TYPE);
        // Absent tells subscribers that the whole list changed.
        mPackUpdatesSubject.onNext(Optional.<StickerPack>absent());
    }

    Observable<List<StickerPack>> syncStickerPacks() {
        return getStickerPacksObs().doOnNext(ShopController$$Lambda$25.lambdaFactory$(this));
    }

    /** Tells once per version of a pack that it is ready to download, new or updated. */
    final void _lambda$syncStickerPacks$85(List<StickerPack> packs) {
        for (StickerPack pack : packs) {
            // The store copy's version is preferred, since the user's copy may be older. Example:
            // installed version 3, store version 4 and notified 3 give a notification and record
            // 4; the next sync finds 4 < 4 false and stays quiet.
            final int version = mShopPacks.containsKey(pack.getId()) ? mShopPacks.get(pack.getId()).getVersion() : pack.getVersion();
            if ((isPackMissing(pack.getId()) || isPackUpdateAvailable(pack.getId())) && pack.getVersionNotified() < version) {
                pack.setVersionNotified(version);
                // With no background, the notification has no large picture.
                notifyNewPackAvailable(pack, pack.getBackground().isEmpty()
                        ? Optional.<String>absent() : Optional.of(pack.getSmartBackground()));
            }
        }
        // Saves the packs so the versionNotified values recorded above survive a restart.
        savePacks();
    }

    /**
     * Splits the list into two groups by the enabled flag, each keeping its order.
     * Iterables.filter is lazy, so the copy is made here.
     */
    private static List<StickerPack> regroupPacks(List<StickerPack> packs) {
        return Lists.newArrayList(Iterables.concat(
                Iterables.filter(packs, ShopController$$Lambda$26.lambdaFactory$()),
                Iterables.filter(packs, ShopController$$Lambda$27.lambdaFactory$())));
    }

    /**
     * Predicate that is true for packs that are not enabled.
     */
    static boolean _lambda$regroupPacks$86(StickerPack pack) {
        return !pack.isEnabled();
    }

    /** Puts the user's packs in the given order, with the given visibility. */
    public synchronized void setMyStickerPackOrder(List<StickerPack> ordered) {
        // Only packs the user owns are taken from ordered, and the local objects are reused. Packs
        // missing from ordered are appended in their old order. Example: current [A, B, C] and
        // ordered [C, X, A] with X unknown give [C, A, B] before regrouping.
        final List<StickerPack> packs = Lists.newArrayList();
        for (StickerPack pack : ordered) {
            final Optional<StickerPack> local = getPack(pack.getId());
            if (local.isPresent()) {
                local.get().setEnabled(pack.isEnabled());
                packs.add(local.get());
            }
        }
        for (StickerPack pack : mPacks) {
            if (!packs.contains(pack)) packs.add(pack);
        }
        mPacks = regroupPacks(packs);
        savePacks();
        mPackUpdatesSubject.onNext(Optional.<StickerPack>absent());
    }

    public Observable<Boolean> putStickerPacksObs(List<StickerPack> packs) {
        return templateObs(new PutStickerPacksRequest(getToken(), packs), ThreeRetryPolicy, -1L)
                .toList().map(done -> Boolean.TRUE);
    }

    public void updateServerStickerPacks(List<StickerPack> packs) {
        putStickerPacksObs(packs).subscribe(DefaultObserver.<Boolean>empty());
    }

    private void savePacks() {
        PrefUtil.saveObject(mPrefs, "packs", mPacks, PACKS_TYPE);
    }

    //
    // Lookups
    //

    public List<StickerPack> getPacks() {
        // Returns a copy, so callers can change the list without touching mPacks; the pack objects
        // themselves are shared.
        return Lists.newArrayList(mPacks);
    }

    /** The visible packs that are installed, for the keyboard and the sticker wheel. */
    public List<StickerPack> getEnabledPacks() {
        final List<StickerPack> packs = Lists.newArrayList();
        for (Object pack : Iterables.filter(mPacks, ShopController$$Lambda$11.lambdaFactory$())) {
            if (((StickerPack) pack).getState() == StickerPack.State.INSTALLED) packs.add((StickerPack) pack);
        }
        return packs;
    }

    public Optional<StickerPack> getPack(String packId) {
        // Linear search by id over the current list; the first match wins.
        return Iterables.tryFind(mPacks, ShopController$$Lambda$12.lambdaFactory$(packId));
    }

    static boolean _lambda$getPack$75(String packId, StickerPack pack) {
        return pack.getId().equals(packId);
    }

    boolean packExists(String packId) {
        return Iterables.any(mPacks, ShopController$$Lambda$13.lambdaFactory$(packId));
    }

    static boolean _lambda$packExists$76(String packId, StickerPack pack) {
        return pack.getId().equals(packId);
    }

    /** One of the user's packs, or else the store's copy. */
    public Optional<StickerPack> getAnyPack(String packId) {
        // The user's copy takes precedence over the store's.
        return getPack(packId).or(Optional.fromNullable(mShopPacks.get(packId)));
    }

    public boolean isPackOwned(String packId) {
        return packExists(packId);
    }

    public boolean isPackMissing(String packId) {
        final Optional<StickerPack> pack = getPack(packId);
        // Also counts an INSTALLED pack whose folder is no longer a directory, so a pack whose
        // files were removed from storage is offered again.
        return pack.isPresent() && (pack.get().getState() == StickerPack.State.MISSING
                || pack.get().getState() == StickerPack.State.INSTALLED && !new File(Uri.parse(pack.get().getLocalUri()).getPath()).isDirectory());
    }

    public boolean isPackUpdateAvailable(String packId) {
        final Optional<StickerPack> pack = getPack(packId);
        final StickerPack latest = mShopPacks.get(packId);
        // Only installed packs can have an update. Example: local version 2 and store version 3
        // give true.
        return pack.isPresent() && pack.get().getState() == StickerPack.State.INSTALLED
                && latest != null && latest.getVersion() > pack.get().getVersion();
    }

    public Optional<StickerPair> getStickerPair(String stickerId) {
        for (StickerPack pack : mPacks) {
            // Packs without a sticker list are skipped.
            if (pack.getStickers() == null) continue;
            for (Sticker sticker : pack.getStickers()) {
                if (sticker.getId().equals(stickerId)) return Optional.of(new StickerPair(pack, sticker));
            }
        }
        return Optional.absent();
    }

    /** The stickers of the user's packs with these ids, in their order; unknown ids are left out. */
    public List<Sticker> getStickersForIds(List<String> ids) {
        final List<Sticker> stickers = Lists.newArrayList();
        for (String id : ids) {
            final Optional<StickerPair> pair = getStickerPair(id);
            if (pair.isPresent()) stickers.add(pair.get().sticker());
        }
        return stickers;
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuDetails.get(sku);
    }

    //
    // Pack changes
    //

    /** Absent tells of a change to the whole list. Delivered on the main thread. */
    public Observable<Optional<StickerPack>> packUpdatesObs() {
        // observeOn moves delivery to the main thread, while producers may emit from any thread
        // because the subject is serialized.
        return mPackUpdatesSubject.observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<StickerPack> packStateChangedObs() {
        return mPackStateChangedSubject.asObservable();
    }

    void nextPackUpdated(StickerPack pack) {
        mPackUpdatesSubject.onNext(Optional.of(pack));
    }

    /**
     * Changes the pack in place, then tells both streams. The same object may be held by mPacks
     * and by mShopPacks.
     */
    private void setPackState(StickerPack pack, StickerPack.State state) {
        pack.setState(state);
        mPackStateChangedSubject.onNext(pack);
        nextPackUpdated(pack);
    }

    //
    // App store
    //

    Observable<IabResult> setupIabHelperObs() {
        // Lazy: setup runs on each subscription, on the subscribing thread.
        return Observable.create(ShopController$$Lambda$2.lambdaFactory$(this));
    }

    final void _lambda$setupIabHelperObs$64(Subscriber<? super IabResult> subscriber) {
        mIabHelper.startSetup(ShopController$$Lambda$41.lambdaFactory$(this, subscriber));
    }

    /**
     * A failed setup becomes an error that carries the result text.
     */
    final void onSetupFinished(Subscriber<? super IabResult> subscriber, IabResult result) {
        if (result.isSuccess()) {
            subscriber.onNext(result);
            subscriber.onCompleted();
        } else {
            subscriber.onError(new IllegalStateException(result.toString()));
        }
    }

    /** Fetches the prices of the packs' skus and the store purchases; emits the purchased pack ids. */
    final Observable<List<String>> queryInventory(IabResult setupResult) {
        // setupResult is not read. It only places the query after a successful setup in the
        // flatMap chains.
        return Observable.create(ShopController$$Lambda$35.lambdaFactory$(this));
    }

    final void _lambda$null$69(Subscriber<? super List<String>> subscriber) {
        // Skus of every paid pack, the user's and the store's; the ImmutableSet drops duplicates
        // when a pack is in both.
        final Iterable<StickerPack> paid = Iterables.filter(Iterables.concat(mPacks, mShopPacks.values()), pack -> !pack.isFree());
        final ImmutableSet<String> skus = ImmutableSet.copyOf(Iterables.transform(paid, ShopController$$Lambda$37.lambdaFactory$()));
        mIabHelper.queryInventory(skus.asList(), ShopController$$Lambda$38.lambdaFactory$(this, subscriber));
    }

    final void onInventoryQueried(Subscriber<? super List<String>> subscriber, IabResult result, Inventory inventory) {
        if (!result.isSuccess()) {
            subscriber.onError(new IllegalStateException(result.toString()));
            return;
        }
        // The whole price map is replaced by this query's listings and saved, so a sku the store
        // did not return has no price afterwards.
        mSkuDetails = (Map<String, SkuDetails>) Observable.from(inventory.getSkuDetails())
                .toMap(ShopController$$Lambda$39.lambdaFactory$()).toBlocking().single();
        PrefUtil.saveObject(mPrefs, "sku_details", mSkuDetails, SKUS_TYPE);
        // uniqueIndex throws if two purchases produce the same key.
        mPurchases = Maps.uniqueIndex(inventory.getPurchases(), ShopController$$Lambda$34.lambdaFactory$());
        Observable.from(inventory.getPurchases()).map(ShopController$$Lambda$40.lambdaFactory$()).toList()
                .subscribe(ShopController$$Lambda$36.lambdaFactory$(this, subscriber));
    }

    final void onInventoryLoaded(Subscriber<? super List<String>> subscriber, List<String> packIds) {
        subscriber.onNext(packIds);
        subscriber.onCompleted();
    }

    /** A free pack goes straight to its receipt; a paid one through the app store first. */
    public void buyPack(Activity activity, String packId) {
        // The pack must be known locally or from the store; on absent, get throws.
        final StickerPack pack = getAnyPack(packId).get();
        if (pack.isFree()) {
            verifyPurchase(pack, Optional.<String>absent());
            return;
        }
        // BUYING is set before setup. ShopController$4 continues once setup and a fresh inventory
        // query have emitted.
        setPackState(pack, StickerPack.State.BUYING);
        setupIabHelperObs().flatMap(result -> queryInventory(result).map(owned -> result))
                .subscribe(new ShopController$4(this, activity, pack));
    }

    /** Hands the app store's answer (request code 500) to the purchase flow waiting for it. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper sees only results with code 500 while a flow is marked in progress. Otherwise
        // this returns false, so the caller handles the result itself.
        return requestCode == PURCHASE_REQUEST_CODE && mIabPurchaseFlowInProgress
                && mIabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /** Posts the receipt; the server must find it valid before the pack is the user's. */
    void verifyPurchase(StickerPack pack, Optional<String> receiptJson) {
        setPackState(pack, StickerPack.State.VERIFYING);
        // Free packs post with an absent receipt.
        templateObs(new PostReceiptRequest(getToken(), receiptJson, pack.getSku()), ThreeRetryPolicy, -1L)
                .doOnNext(receipt -> {
                    // Throwing in doOnNext turns an invalid receipt into onError, so the failure
                    // handler runs instead of completion.
                    if (!receipt.isValid()) throw new IllegalStateException("receipt not valid: " + pack.getId());
                })
                .doOnError(ShopController$$Lambda$16.lambdaFactory$(this, pack))
                .doOnCompleted(ShopController$$Lambda$17.lambdaFactory$(this, pack))
                .subscribe(DefaultObserver.empty());
    }

    final void _lambda$verifyPurchase$78(StickerPack pack, Throwable e) {
        Log.e(TAG, "verify purchase %s failed: %s", pack.getId(), e);
        // A paid pack stays bought in the store, to be restored; a free one can be asked for again.
        if (!pack.isFree()) mIncomplete = ImmutableSet.<String>builder().addAll(mIncomplete).add(pack.getId()).build();
        // A free pack goes back to UNPURCHASED, while a paid one is marked VERIFY_FAILED.
        setPackState(pack, pack.isFree() ? StickerPack.State.UNPURCHASED : StickerPack.State.VERIFY_FAILED);
    }

    /** The pack is the user's: it joins their packs, shown, and downloads. */
    final synchronized void _lambda$verifyPurchase$79(StickerPack pack) {
        pack.setPurchased(true);
        pack.setPostedReceipt(true);
        pack.setEnabled(true);
        // A verified pack is no longer incomplete, which also clears it after a restore.
        mIncomplete = ImmutableSet.copyOf(Sets.difference(mIncomplete, Collections.singleton(pack.getId())));
        if (!packExists(pack.getId())) {
            final List<StickerPack> packs = Lists.newArrayList(mPacks);
            // A new pack goes to the front; installPack regroups the list later.
            packs.add(0, pack);
            mPacks = packs;
            savePacks();
        }
        setPackState(pack, StickerPack.State.VERIFIED);
        // The download runs on the io scheduler, so this returns at once.
        downloadPack(pack);
    }

    /** At most once a session unless forced: finds store purchases whose receipt the server lacks. */
    public void checkIncompletePurchases(boolean force) {
        // Needs a token. A repeat call returns early unless force is true.
        if (getToken() == null || mIncompleteChecked && !force) return;
        // zip waits for both the server sync and the store query, pairing the user's packs with
        // the purchased pack ids.
        Observable.zip(syncStickerPacks(), setupIabHelperObs().flatMap(ShopController$$Lambda$5.lambdaFactory$(this)),
                ShopController$$Lambda$20.lambdaFactory$())
                .filter(ShopController$$Lambda$21.lambdaFactory$())
                .doOnNext(ShopController$$Lambda$22.lambdaFactory$(this))
                .doOnCompleted(ShopController$$Lambda$23.lambdaFactory$(this))
                .subscribe(DefaultObserver.empty());
    }

    /** Goes on only when the store holds purchases. */
    static boolean _lambda$checkIncompletePurchases$81(Pair<List<StickerPack>, Collection<String>> packsAndPurchases) {
        return !packsAndPurchases.second.isEmpty();
    }

    final void _lambda$checkIncompletePurchases$82(Pair<List<StickerPack>, Collection<String>> packsAndPurchases) {
        // Example: store purchases {a, b} and server list {a, c} give incomplete {b}.
        final Set<String> owned = ImmutableSet.copyOf(Lists.transform(packsAndPurchases.first, ShopController$$Lambda$33.lambdaFactory$()));
        mIncomplete = ImmutableSet.copyOf(Sets.difference(ImmutableSet.copyOf(packsAndPurchases.second), owned));
        Log.i(TAG, "incomplete purchases: %s", mIncomplete);
    }

    final void _lambda$checkIncompletePurchases$83() {
        // Set on completion, which also happens when the filter passed nothing. After an error the
        // flag stays false and the next call runs again.
        mIncompleteChecked = true;
        mPackUpdatesSubject.onNext(Optional.<StickerPack>absent());
    }

    public boolean incompletePurchasesExist() {
        return !mIncomplete.isEmpty();
    }

    public boolean isIncompletePurchase(String packId) {
        return mIncomplete.contains(packId);
    }

    public boolean isRestoring() {
        return mRestoring;
    }

    /** Posts the receipt of each incomplete purchase that the store still holds, one at a time. */
    public void restorePacks() {
        // The flag and an update go out first so screens can show the restore. Both are reset in
        // doAfterTerminate, on success or on error.
        mRestoring = true;
        mPackUpdatesSubject.onNext(Optional.<StickerPack>absent());
        setupIabHelperObs().flatMap(result -> queryInventory(result))
                .concatMap(packIds -> Observable.from(packIds))
                .filter(packId -> mIncomplete.contains(packId))
                .concatMap(packId -> templateObs(new PostReceiptRequest(getToken(),
                        Optional.of(mPurchases.get(packId).getOriginalJson()), mPurchases.get(packId).getSku()), ThreeRetryPolicy, -1L))
                .doOnNext(ShopController$$Lambda$24.lambdaFactory$(this))
                .doAfterTerminate(() -> {
                    mRestoring = false;
                    mPackUpdatesSubject.onNext(Optional.<StickerPack>absent());
                })
                .subscribe(DefaultObserver.empty());
    }

    /** A valid receipt makes the pack the user's; the store's copy is fetched if not at hand. */
    final void _lambda$restorePacks$84(Receipt receipt) {
        // Invalid receipts are skipped, and the pack stays incomplete.
        if (!receipt.isValid()) return;
        getStickerPackObs(receipt.getPackId())
                .doOnNext(pack -> _lambda$verifyPurchase$79(getAnyPack(pack.getId()).get()))
                .subscribe(DefaultObserver.empty());
    }

    //
    // Download and install
    //

    public void downloadPack(StickerPack pack) {
        // subscribeOn io moves the whole download onto a background thread.
        Observable.create(ShopController$$Lambda$18.lambdaFactory$(this, pack))
                .subscribeOn(Schedulers.io())
                .subscribe(DefaultObserver.empty());
    }

    /**
     * Fetches the pack's latest copy and unpacks its archive of files (icons, background, stickers)
     * into app storage, then installs that copy in place of the pack.
     */
    final void _lambda$downloadPack$80(StickerPack pack, Subscriber<? super StickerPack> subscriber) {
        // Progress is reset before the state change is published.
        pack.setProgress(0);
        setPackState(pack, StickerPack.State.DOWNLOADING);
        synchronized (this) {
            // One ticker serves all downloads. The first download starts it, and the finally block
            // stops it when no pack is left DOWNLOADING.
            if (mProgressSub.isUnsubscribed()) {
                mProgressSub = getDownloadProgressObs().subscribe(p -> nextPackUpdated((StickerPack) p));
            }
        }
        try {
            // A blocking fetch on the io thread for the download URL and the newest version.
            final StickerPack latest = getStickerPackObs(pack.getId()).toBlocking().single();
            final File dir = new File(mApp.getFilesDir(), "packs/" + pack.getId());
            final URLConnection connection = new URL(latest.getDownloadURL()).openConnection();
            // -1 when the server sends no length; progress then stays 0 until the install sets
            // 100.
            final long length = connection.getContentLengthLong();
            try (CountingInputStream in = new CountingInputStream(connection.getInputStream());
                 ZipInputStream zip = new ZipInputStream(in)) {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    final File file = new File(dir, entry.getName());
                    // Each entry must resolve inside the pack folder; a name such as ../x fails
                    // the whole download.
                    if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                        throw new IOException("entry outside pack folder: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        file.mkdirs();
                        continue;
                    }
                    file.getParentFile().mkdirs();
                    Files.asByteSink(file).writeFrom(zip);
                    // Counts bytes read from the connection, so it tracks the compressed download.
                    // Example: 300 KB read of 1200 KB gives 25.
                    if (length > 0) pack.setProgress((int) (100 * in.getCount() / length));
                }
            }
            // Installed only after every entry is written; a failure leaves the pack
            // DOWNLOAD_FAILED.
            installPack(pack, latest, dir);
            subscriber.onNext(latest);
            subscriber.onCompleted();
        } catch (Exception e) {
            Log.exception(TAG, e);
            setPackState(pack, StickerPack.State.DOWNLOAD_FAILED);
            subscriber.onError(e);
        } finally {
            synchronized (this) {
                // isEmpty blocks on the synchronous scan. The finished pack is no longer
                // DOWNLOADING, so the ticker stops when this was the last download.
                if (downloadsProgressObs().isEmpty().toBlocking().single()) mProgressSub.unsubscribe();
            }
        }
    }

    private synchronized void installPack(StickerPack pack, StickerPack latest, File dir) {
        // The fresh copy takes the pack's place and carries over the local settings. Example:
        // versionNotified 5 with latest version 4 stays 5.
        latest.setLocalUri(Uri.fromFile(dir).toString());
        // Enabled stays as the user set it, and a pack new to the list is enabled.
        latest.setEnabled(pack.isEnabled() || !packExists(pack.getId()));
        latest.setPurchased(true);
        latest.setPostedReceipt(pack.didPostReceipt());
        latest.setVersionNotified(Math.max(pack.getVersionNotified(), latest.getVersion()));
        latest.setProgress(100);
        latest.setState(StickerPack.State.INSTALLED);
        // The old object is marked too, since other code may still hold it.
        pack.setState(StickerPack.State.INSTALLED);
        final List<StickerPack> packs = Lists.newArrayList(mPacks);
        // Index of the current local object. When there is none, orNull gives null, indexOf gives
        // -1, and the copy goes to the front.
        final int i = packs.indexOf(getPack(pack.getId()).orNull());
        if (i >= 0) packs.set(i, latest); else packs.add(0, latest);
        mPacks = regroupPacks(packs);
        mShopPacks.put(latest.getId(), latest);
        savePacks();
        PrefUtil.saveObject(mPrefs, "shop_packs", mShopPacks, SHOP_PACKS_TYPE);
        mPackStateChangedSubject.onNext(latest);
        nextPackUpdated(latest);
    }

    /** Every 250 ms while downloads run, tells of each downloading pack (its progress). */
    private Observable<Object> getDownloadProgressObs() {
        // Each tick emits every downloading pack, and the subscription in downloadPack forwards
        // them as pack updates.
        return Observable.interval(250, TimeUnit.MILLISECONDS)
                .doOnNext(ShopController$$Lambda$28.lambdaFactory$())
                .flatMap(ShopController$$Lambda$29.lambdaFactory$(this));
    }

    static void _lambda$getDownloadProgressObs$87(Long tick) {
        Log.v(TAG, "download progress tick %d", tick);
    }

    final Observable<StickerPack> _lambda$getDownloadProgressObs$88(Long tick) {
        return downloadsProgressObs();
    }

    Observable<StickerPack> downloadsProgressObs() {
        return Observable.create(ShopController$$Lambda$30.lambdaFactory$(this));
    }

    final void _lambda$downloadsProgressObs$89(Subscriber<? super StickerPack> subscriber) {
        // A synchronous scan of both caches; a pack held in both is emitted twice.
        for (StickerPack pack : Iterables.concat(mPacks, mShopPacks.values())) {
            if (pack.getState() == StickerPack.State.DOWNLOADING) subscriber.onNext(pack);
        }
        subscriber.onCompleted();
    }

    //
    // New pack notification
    //

    /** Shows a notification with the pack's icon, and its picture when one is given. */
    void notifyNewPackAvailable(StickerPack pack, Optional<String> pictureUrl) {
        Ion.with(mApp).load(pack.getSmartTileIcon()).asBitmap()
                .setCallback(ShopController$$Lambda$31.lambdaFactory$(this, pack, pictureUrl));
    }

    /**
     * Ion callback for the icon: on failure e is set and icon is null, and the notification is
     * still built.
     */
    final void _lambda$notifyNewPackAvailable$91(StickerPack pack, Optional<String> pictureUrl, Exception e, Bitmap icon) {
        if (pictureUrl.isPresent()) {
            Ion.with(mApp).load(pictureUrl.get()).asBitmap()
                    .setCallback(ShopController$$Lambda$32.lambdaFactory$(this, pictureUrl, pack, icon));
        } else {
            // Without a picture, the notification is built at once with a null picture.
            _lambda$null$90(pictureUrl, pack, icon, e, null);
        }
    }

    final void _lambda$null$90(Optional<String> pictureUrl, StickerPack pack, Bitmap icon, Exception e, Bitmap picture) {
        final Intent intent = new Intent(mApp, ShopDetailActivity.class)
                .putExtra("packid", pack.getId()).putExtra("go_from", "Notification");
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(mApp)
                .setSmallIcon(R.drawable.ic_launcher_white)
                .setContentTitle(pack.getSmartName())
                .setContentText(pack.getDescription())
                .setLargeIcon(icon)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(mApp, pack.getId().hashCode(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // The big-picture style is used only when the picture loaded. Notifications are tagged by
        // pack id, so a later one for the same pack replaces the earlier one.
        if (picture != null) builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture));
        ((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).notify(pack.getId(), 1, builder.build());
    }

    //
    // Reset (developer option)
    //

    public void showResetShopDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Reset Shop?")
                .setMessage("Removes your sticker packs from this device and the server.")
                .setPositiveButton("YES", ShopController$$Lambda$3.lambdaFactory$(this, context))
                .setNegativeButton("NO", ShopController$$Lambda$4.lambdaFactory$())
                .show();
    }

    final synchronized void _lambda$showResetShopDialog$65(Context context, DialogInterface dialog, int which) {
        // The server copy is deleted only with a token; the local wipe below runs either way.
        if (getToken() != null) {
            templateObs(new DeleteStickerPacksRequest(getToken()), NoRetryPolicy, -1L).subscribe(DefaultObserver.empty());
        }
        // deleteQuietly ignores errors, including a missing folder.
        FileUtils.deleteQuietly(new File(mApp.getFilesDir(), "packs"));
        mPacks = Lists.newArrayList();
        mShopPacks.clear();
        mIncomplete = Collections.emptySet();
        savePacks();
        PrefUtil.saveObject(mPrefs, "shop_packs", mShopPacks, SHOP_PACKS_TYPE);
        mPackUpdatesSubject.onNext(Optional.<StickerPack>absent());
        Toast.makeText(context, "Shop reset", Toast.LENGTH_SHORT).show();
    }

    static void onResetShopConfirmed(DialogInterface dialog, int which) {
        // Logs the button index; nothing is reset.
        Log.i(TAG, "reset shop: kept (%d)", which);
    }
}
