/*
 * Shows shop content in one of three modes: storefront sections when the fragment has no
 * arguments, the sticker packs for a section id taken from the arguments, or search results while
 * the search view is in search mode. update() picks the mode each time it runs, and it runs on
 * resume and on every search-view event. After the first load, storefront sections and section
 * packs are cached in Optional fields, so later updates refill the adapter without fetching again.
 * Tapping a sticker pack opens its detail activity, and a RESULT_OK reply from that activity
 * finishes the host activity.
 */
package com.valdedex.gameon.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.ShopSection;
import com.valdedex.gameon.model.StickerPack;
import com.valdedex.gameon.ui.activity.ShopDetailActivity;
import com.valdedex.gameon.ui.adapter.ShopExploreAdapter;
import com.valdedex.gameon.ui.widget.SearchView;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.Log;
import com.google.common.base.Optional;

import java.util.Collections;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ShopExploreFragment extends ModelFragment {

    private static final String TAG = ShopExploreFragment.class.getSimpleName();

    private ListView mListView;
    private View mNoResults;
    /**
     * Starts empty, so entering search mode before typing clears the list instead of running a
     * search.
     */
    private String mQuery = "";
    private SearchView mSearchView;
    /**
     * Set by onEnable and cleared only by onCancel; onDisable leaves it unchanged and just
     * refreshes.
     */
    private boolean mSearchMode;
    /**
     * The search in flight, or null. A new search unsubscribes it first, so results from an older,
     * slower query cannot replace newer ones.
     */
    private Subscription mSearchSub;

    // Cached shop data
    private Optional<List<ShopSection>> mShopSections = Optional.absent();
    /**
     * Packs for the arguments' section id; absent until the first load returns.
     */
    private Optional<List<StickerPack>> mShopPacks = Optional.absent();

    private ShopExploreAdapter mAdapter;

    private SearchView.Listener mSearchListener = new SearchView.Listener() {
        @Override public void onQuery(final String query) {
            // Query changes are ignored outside search mode, so mQuery keeps the last text typed
            // while searching.
            if (mSearchMode) {
                mQuery = query;
                update();
            }
        }
        @Override public void onEnable(SearchView sv) {
            mSearchMode = true;
            update();
        }
        @Override public void onDisable(SearchView sv) {
            update();
        }
        @Override public void onCancel(SearchView sv) {
            mSearchMode = false;
            update();
        }
    };

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate view layout and setup listview
        final View v = inflater.inflate(R.layout.fragment_shop_explore, container, false);
        mListView = (ListView) v.findViewById(R.id.listview);
        mSearchView = (SearchView) v.findViewById(R.id.search);
        mSearchView.setHint(getString(R.string.shop_search_hint));
        mSearchView.setListener(mSearchListener);
        mSearchView.setSearchLayoutColor(R.color.lightest_gray);
        mNoResults = v.findViewById(R.id.noresults);
        mNoResults.setVisibility(View.GONE);
        mAdapter = new ShopExploreAdapter(this, "Shop Front");
        mListView.setAdapter(mAdapter);
        mListView.setSelection(0);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Taps do nothing when isConnectedToast returns false.
                if (mApp.isConnectedToast(mModelActivity)) {
                    final Object obj = mAdapter.getItem(position);
                    // Only StickerPack rows open details; any other row type is ignored.
                    if (obj instanceof StickerPack) {
                        final String packid = ((StickerPack) obj).getId();
                        final Intent intent = new Intent(mModelActivity, ShopDetailActivity.class);
                        intent.putExtra("packid", packid);
                        // The request code is never checked in onActivityResult, so any RESULT_OK
                        // reply finishes the host activity.
                        startActivityForResult(intent, 0);
                        mModelActivity.animateActivityLeft();
                    }
                }
            }
        });
        return v;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The spinner is shown only for the storefront before sections are cached, because
        // hideSpinner is called only by the storefront load.
        if (getArguments() == null && !mShopSections.isPresent()) {
            showSpinner();
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            mModelActivity.finish();
        }
    }

    @Override public void onLeave() {
        if (isSearchEnabled()) {
            // Leaving while search is active cancels it on the search view.
            mSearchView.onCancel();
        }
    }

    @Override public void onResume() {
        super.onResume();
        update();
        // update runs before the pack-update subscription is made.
        subscribePackUpdates();
    }

    private boolean isSearchEnabled() {
        return mSearchMode;
    }

    private void update() {
        // Resets visibility first, because an earlier search with zero results hid the list and
        // showed the no-results view.
        mListView.setVisibility(View.VISIBLE);
        mNoResults.setVisibility(View.GONE);
        if (mSearchMode) {
            if (mQuery.isEmpty()) {
                // An empty query in search mode clears the list without sending a request.
                mAdapter.replacePacks(Collections.<StickerPack>emptyList());
                mNoResults.setVisibility(View.GONE);
            } else {
                search(mQuery);
            }
        } else if (getArguments() == null) {
            // No arguments means storefront; with arguments, the section's packs are shown
            // instead.
            loadShopfront();
        } else {
            loadShopPacks();
        }
    }

    private void loadShopfront() {
        if (mShopSections.isPresent()) {
            mAdapter.replaceSections(mShopSections.get());
        } else {
            // Tied to the fragment lifecycle through bindToLifecycle, with results delivered on
            // the main thread before the adapter is touched.
            mApp.shop().getStorefrontObs().compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1<List<ShopSection>>() {
                    @Override public void call(List<ShopSection> sections) {
                        mShopSections = Optional.of(sections);
                        mAdapter.replaceSections(sections);
                        hideSpinner();
                    }
                })
                .subscribe(DefaultObserver.<List<ShopSection>>empty());
        }
    }

    private void loadShopPacks() {
        if (mShopPacks.isPresent()) {
            mAdapter.replacePacks(mShopPacks.get());
        } else {
            // Read only on the first load, since later calls take the cached packs.
            final String sectionId = getArguments().getString("section_id");
            mApp.shop().getStickerPacksByTagObs(sectionId).compose(bindToLifecycle())
                .doOnNext(new Action1<List<StickerPack>>() {
                        @Override public void call(List<StickerPack> packs) {
                            mShopPacks = Optional.of(packs);
                            mAdapter.replacePacks(packs);
                        }
                })
                .subscribe(DefaultObserver.<List<StickerPack>>empty());
        }
    }

    private void search(String query) {
        if (mSearchSub != null) {
            mSearchSub.unsubscribe();
        }
        // Only the query is given; the other two Optional parameters are passed absent. Work runs
        // on the computation scheduler and results arrive on the main thread.
        mSearchSub = mApp.shop().searchStoreObs(Optional.of(query), Optional.<String>absent(), Optional.<String>absent())
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1<List<StickerPack>>() {
                    @Override public void call(final List<StickerPack> packs) {
                        Log.d(TAG, "search found %d results", packs.size());
                        // Example: zero packs hides the list and shows the no-results view; three
                        // packs shows the list and hides that view.
                        boolean noresults = packs.size() == 0;
                        mListView.setVisibility(noresults ? View.GONE : View.VISIBLE);
                        mNoResults.setVisibility(noresults ? View.VISIBLE : View.GONE);
                        mAdapter.replacePacks(packs);
                    }
                }).doAfterTerminate(new Action0() {
                    // Runs on completion or error, so a later search finds null and has nothing to
                    // unsubscribe.
                    @Override public void call() { mSearchSub = null; }
                })
                .subscribe(DefaultObserver.<List<StickerPack>>empty());
    }
}
