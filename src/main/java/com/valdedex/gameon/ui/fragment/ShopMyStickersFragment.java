/*
 * Lists the user's sticker packs and lets a signed-in user reorder them by dragging a row's
 * button. A drop reorders the adapter and sets mChanged, and the new order is handed to the shop
 * when the fragment pauses or stops being visible. It is also handed over when a server list
 * arrives while a change is pending, in which case the local order wins over the server's.
 * Signed-out users see a sign-in tile and a dimmed list filled from packs the shop already holds,
 * and dragging is refused. Pack update events show or hide a restore button for incomplete
 * purchases and refresh rows when a pack becomes installed.
 */
package com.valdedex.gameon.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.StickerPack;
import com.valdedex.gameon.ui.adapter.ShopMyStickersAdapter;
import com.valdedex.gameon.ui.draganddrop.DragListener;
import com.valdedex.gameon.ui.draganddrop.DragNDropListView;
import com.valdedex.gameon.ui.draganddrop.DropListener;
import com.valdedex.gameon.ui.widget.ShopItem;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.Dump;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.RXUtil;
import com.google.common.base.Optional;

import java.util.List;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ShopMyStickersFragment extends ModelFragment {

    private static final String TAG = "ShopMyStickersFragment";

    private View mSigninTile;
    private View mSigninButton;
    private View mRestoreButton;
    private ShopMyStickersAdapter mAdapter;
    private DragNDropListView mListView;
    /**
     * Set by a drop. Cleared once the order has been handed to the shop, and set again if a server
     * put fails.
     */
    private boolean mChanged;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate view layout and setup listview
        final View view = inflater.inflate(R.layout.fragment_shop_mystickers, container, false);
        mListView = (DragNDropListView) view.findViewById(R.id.listview);
        mSigninTile = view.findViewById(R.id.signin);
        mSigninButton = view.findViewById(R.id.signin_button);
        mRestoreButton = view.findViewById(R.id.restore);
        // Hidden until onPackUpdates finds incomplete purchases.
        mRestoreButton.setVisibility(View.GONE);
        mAdapter = new ShopMyStickersAdapter(mModelActivity);
        mListView.setAdapter(mAdapter);
        if (mListView instanceof DragNDropListView) {
            mListView.setDropListener(mDropListener);
            mListView.setDragListener(mDragListener);
        }
        // Dimmed to 0.7 alpha while signed out; onLogin sets it back to 1.
        if (!mApp.account().isLogin()) mListView.setAlpha(0.7f);

        // Fills the list from locally held packs, so rows show before any server load.
        updateAdapter();
        mSigninTile.setVisibility(mApp.account().isLogin() ? View.GONE : View.VISIBLE);
        RXUtil.onClick(mSigninButton, new View.OnClickListener() {
            @Override public void onClick(View v) {
                Launch.registerActivity(mModelActivity, "Shop", true);
            }
        });
        return view;
    }

    @Override public void onResume() {
        super.onResume();
        // Login and pack-update subscriptions are set up before the packs are loaded.
        subscribeLogin();
        subscribePackUpdates();
        loadStickerPacks();
    }

    @Override public void onPause() {
        super.onPause();
        // A pending reorder is saved when the fragment pauses.
        if (mChanged) updateStickerOrder();
    }

    @Override public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // It is also saved as soon as the fragment is reported not visible to the user.
        if (!isVisibleToUser && mChanged) updateStickerOrder();
    }

    /**
     * Stores the order locally, then asks the shop to update the server. The update is attempted
     * even offline, after a warning toast, and mChanged is cleared whether or not the server
     * accepts it. The null check covers calls that arrive before the view is created.
     */
    private void updateStickerOrder() {
        if (mAdapter != null) {
            if (!mApp.isConnected()) {
                Toast.makeText(mModelActivity, R.string.shop_cantsavemystickers, Toast.LENGTH_LONG).show();
            }
            final List<StickerPack> mystickers = mAdapter.getOrderedPacks();
            mApp.shop().setMyStickerPackOrder(mystickers);
            // Update server order
            mApp.shop().updateServerStickerPacks(mystickers);
            mChanged = false;
        }
    }

    @Override public void onLogin() {
        // Acts only while the tile is still showing, so repeated login events change nothing.
        if (mApp.account().isLogin() && mSigninTile != null && mSigninTile.getVisibility() == View.VISIBLE) {
            // Hide the login tile
            mSigninTile.setVisibility(View.GONE);
            if (mListView != null) mListView.setAlpha(1f);
        }
    }

    private void updateAdapter() {
        mAdapter.replaceData(mApp.shop().getPacks());
    }

    @Override public void onPackUpdates(final Optional<StickerPack> pack) {
        Log.mark("ShopMyStickersFragment");
        // Does nothing while signed out. The restore click listener is attached again on each
        // update.
        if (mApp.account().isLogin()) {
            Log.i(TAG, "mApp.shop().incompletePurchasesExist(): %s", mApp.shop().incompletePurchasesExist());
            mRestoreButton.setVisibility(mApp.shop().incompletePurchasesExist() ? View.VISIBLE : View.GONE);
            // Disabled while a restore is in progress.
            mRestoreButton.setEnabled(!mApp.shop().isRestoring());
            RXUtil.onClick(mRestoreButton, new View.OnClickListener() {
                @Override public void onClick(View v) {
                    mApp.shop().restorePacks();
                    // Hidden right after a restore starts; the next pack update sets it again from
                    // incompletePurchasesExist.
                    mRestoreButton.setVisibility(View.GONE);
                }
            });
            // Only updates reporting an installed pack refresh the rows.
            if (mAdapter != null && pack.isPresent() && pack.get().getState() == StickerPack.State.INSTALLED) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private void loadStickerPacks() {
        if (mApp.account().isLogin()) {
            mApp.shop().getStickerPacksObs().compose(bindToLifecycle())
                .doOnNext(new Action1<List<StickerPack>>() {
                    @Override public void call(List<StickerPack> serverPacks) {
                        // Example: if the user dropped a pack and then a server list arrives, the
                        // server list is discarded and the local order is stored and put.
                        if (!mChanged) { // UI and server sync'd
                            mAdapter.replaceData(serverPacks);
                        } else { // User order changed, post change to server
                            final List<StickerPack> mystickers = mAdapter.getOrderedPacks();
                            mApp.shop().setMyStickerPackOrder(mystickers);
                            // Cleared before the put, so only an error sets it back, and the next
                            // pause, hide or server emission tries again.
                            mChanged = false;
                            mApp.shop().putStickerPacksObs(mystickers)
                                .subscribeOn(Schedulers.computation())
                                .doOnError(new Action1<Throwable>() {
                                   @Override public void call(Throwable t) { mChanged = true; }
                                })
                                .subscribe(DefaultObserver.<Boolean>empty());
                        }
                    }
                })
                .subscribe(DefaultObserver.<List<StickerPack>>empty());
        } else {
            // Signed out: only packs already held by the shop are shown.
            mAdapter.replaceData(mApp.shop().getPacks());
        }
    }

    private final DropListener mDropListener = new DropListener() {
        @Override
        public void onDrop(int oldPosition, int newPosition) {
            // Index 0 is not a drop target
            if (newPosition == 0) newPosition = 1;
            Dump.stickerPacks(mAdapter.getPacks(), "Pre-Drop");
            mAdapter.onDrop(oldPosition, newPosition);
            // The order is not saved here; saving waits for pause, hide or the next server list.
            mChanged = true;
        }
    };

    private final DragListener mDragListener = new DragListener() {

        @Override public boolean canDrag(int position, final View view, int x, int y) {
            // Dragging needs, in order: a signed-in user, a StickerPack row, a ShopItem view that
            // reports draggable, a touch inside the button's horizontal bounds, and a connection.
            if (!mApp.account().isLogin()) return false;
            final Object obj = mAdapter.getItem(position);
            if (!(obj instanceof StickerPack)) return false;
            if (!(view instanceof ShopItem)) return false;
            final ShopItem item = (ShopItem) view;
            if (!item.isDraggable()) return false;
            // Example: with the button spanning 400 to 480, x = 420 may drag but x = 480 may not,
            // since the right edge is excluded.
            boolean draggable = x >= item.getButton().getLeft() && x < item.getButton().getRight();
            if (draggable && !mApp.isConnected()) {
                Toast.makeText(mModelActivity, R.string.shop_cantdragconnection, Toast.LENGTH_SHORT).show();
                draggable = false;
            }
            return draggable;
        }

        @Override public void onStartDrag(int initialPosition, View item) {
            final Object obj = mAdapter.getItem(initialPosition);
            if (obj instanceof StickerPack) {
                // Fades the picked-up row to 0.25 alpha and tells the adapter which pack is
                // moving.
                item.setAlpha(0.25f);
                final StickerPack dragPack = (StickerPack) obj;
                mAdapter.setDraggingPack(dragPack);
            }
        }

        @Override
        public void onDrag(int x, int y, ListView listView) {}

        @Override
        public void onStopDrag(int initialPosition, View item) {
            // Passes null to clear the dragging pack set in onStartDrag.
            mAdapter.setDraggingPack(null);        }
    };
}
