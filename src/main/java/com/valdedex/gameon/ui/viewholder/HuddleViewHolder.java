/*
 * Shows one huddle as a list row: bind passes the huddle to the tile widget, sets whether its
 * bottom divider shows, and attaches a click that opens that huddle's screen from the activity
 * given at construction.
 */
package com.valdedex.gameon.ui.viewholder;

import android.app.Activity;
import android.view.View;

import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.ui.widget.HuddleItemTile;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.RXUtil;

public class HuddleViewHolder extends GameOnViewHolder {
	private static final String TAG = HuddleViewHolder.class.getSimpleName();

	private HuddleItemTile mItem;
	private Activity mActivity;

	public HuddleViewHolder(Activity activity, HuddleItemTile itemView) {
		super(itemView);

		mItem = itemView;
		mActivity = activity;
	}

	public void bind(Huddle huddle, boolean showBottomDivider) {
		mItem.bind(huddle);

		mItem.showBottomDivider(showBottomDivider);

		RXUtil.onClick(mItem, v -> Launch.huddleActivity(mActivity, huddle));
	}
}
