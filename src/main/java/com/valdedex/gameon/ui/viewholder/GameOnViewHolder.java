/*
 * Base type for the row holders here; it adds no state or behaviour beyond handing the row view to
 * RecyclerView.ViewHolder.
 */
package com.valdedex.gameon.ui.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class GameOnViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = GameOnViewHolder.class.getSimpleName();

    public GameOnViewHolder(View itemView) {
        super(itemView);
    }

}
