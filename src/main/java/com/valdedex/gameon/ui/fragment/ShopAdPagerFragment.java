/*
 * One page of a shop ad pager that shows a single sticker pack. newInstance stores the pack and
 * its origin label in the arguments, and onCreateView inflates a ShopAdItem. The view is bound in
 * onViewStateRestored, once it exists, and the price is shown only if the pack is not yet owned.
 */
package com.valdedex.gameon.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.model.StickerPack;
import com.valdedex.gameon.ui.widget.ShopAdItem;
import com.google.common.base.Preconditions;

public class ShopAdPagerFragment extends Fragment {

	private final String TAG = ShopAdPagerFragment.class.getSimpleName();

    /**
     * Both values must be non-null; Preconditions throws NullPointerException with the given
     * message otherwise.
     */
    public static Fragment newInstance(StickerPack pack, String goFrom) {

        Preconditions.checkNotNull(pack, "pack == null");
        Preconditions.checkNotNull(goFrom, "from == null");
        Bundle args = new Bundle();
        args.putParcelable("stickerpack", pack);
        args.putString("go_from", goFrom);
        Fragment instance = new ShopAdPagerFragment();
        instance.setArguments(args);
        return instance;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return ShopAdItem.inflate(inflater.getContext(), container);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {

		super.onViewStateRestored(savedInstanceState);

		// getView returns the ShopAdItem made in onCreateView, because this callback runs after
		// the view has been created.
		ShopAdItem view = (ShopAdItem) getView();
		StickerPack pack = getArguments().getParcelable("stickerpack");
		// Checked again each time the view is rebuilt, so a pack bought in the meantime shows
		// without a price.
		boolean showPrice = !GameOnApplication.getInstance().shop().isPackOwned(pack.getId());
		view.bind(getActivity(), pack, getArguments().getString("go_from"), showPrice);
	}
}
