/*
 * Holds a row with nothing to bind. bind takes no arguments and does nothing, so the row shows
 * only what its layout defines.
 */
package com.valdedex.gameon.ui.viewholder;

import android.view.View;

public class SpinnerViewHolder extends GameOnViewHolder {

    private static final String TAG = SpinnerViewHolder.class.getSimpleName();

    public SpinnerViewHolder(View itemView) {
        super(itemView);
    }

    public void bind() {

    }
}
