/*
 * Shows a list of stickers as StickerItem rows, binding each one with the application's shop
 * controller. replaceData treats null as an empty list and refreshes the view, and getView reuses
 * recycled rows. The list is held by reference rather than copied.
 */
package com.valdedex.gameon.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.R;
import com.valdedex.gameon.controller.ShopController;
import com.valdedex.gameon.model.Sticker;
import com.valdedex.gameon.ui.widget.StickerItem;

import java.util.Collections;
import java.util.List;

public class StickerAdapter extends BaseAdapter {

	private final static String TAG = StickerAdapter.class.getSimpleName();
	
	private List<Sticker> mList = Collections.emptyList();
	private final LayoutInflater mInflater;
	/**
	 * Fetched once at construction and passed to every row's bind.
	 */
	private final ShopController mShop;

	public StickerAdapter(GameOnApplication app, List<Sticker> stickers) {
		mInflater = LayoutInflater.from(app);
		mShop = app.shop();
		replaceData(stickers);
	}

	public void replaceData(List<Sticker> stickers) {
		// Mapping null to an empty list keeps getCount and getItem from failing before data
		// arrives.
		mList = stickers == null ? Collections.<Sticker>emptyList() : stickers;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Sticker getItem(int position) {
		return mList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A null view means no recycled row is available, so a new one is inflated below.
		StickerItem item = (StickerItem)view;
		if(item == null) {
			item = (StickerItem) mInflater.inflate(R.layout.sticker_item, parent, false);
		}
		item.bind(mShop, getItem(position));
		return item;
	}
}
