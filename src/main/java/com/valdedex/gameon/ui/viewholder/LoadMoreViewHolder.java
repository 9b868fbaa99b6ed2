/*
 * Shows a "load more" row backed by a LoadMore value that holds only a group number. bind stores
 * that group as the row view's tag and resets the row so its button shows instead of its spinner.
 */
package com.valdedex.gameon.ui.viewholder;

import android.view.View;

import com.valdedex.gameon.R;
import com.valdedex.gameon.util.RXUtil;

public class LoadMoreViewHolder extends GameOnViewHolder {
	private static final String TAG = LoadMoreViewHolder.class.getSimpleName();

	public LoadMoreViewHolder(View itemView) {
		super(itemView);
	}

	public void bind(LoadMore loadMore, View.OnClickListener listener) {
		View button = itemView.findViewById(R.id.loadmore_button);
		View spinner = itemView.findViewById(R.id.loadmore_spinner);

		itemView.setTag(loadMore.getGroup());

		// The spinner is hidden on every bind, so a reused row starts in its idle state.
		spinner.setVisibility(View.INVISIBLE);
		button.setVisibility(View.VISIBLE);

		RXUtil.onClick(itemView, listener);
	}

	public static class LoadMore {
		private final int group;

		public LoadMore(int group) {
			this.group = group;
		}

		public int getGroup() {
			return group;
		}
	}
}
