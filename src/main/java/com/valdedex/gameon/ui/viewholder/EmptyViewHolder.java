/*
 * Holds a list row that shows nothing of its own; bind does no work and reads no data.
 */
package com.valdedex.gameon.ui.viewholder;

import android.view.View;

public class EmptyViewHolder extends GameOnViewHolder {

    private static final String TAG = EmptyViewHolder.class.getSimpleName();

    public EmptyViewHolder(View itemView) {
        super(itemView);
    }

    public void bind() {
        // no-op
    }
}
