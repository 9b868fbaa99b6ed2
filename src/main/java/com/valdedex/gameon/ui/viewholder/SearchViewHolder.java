/*
 * Configures a row whose whole item view is a SearchView. It applies only the options given and
 * lets callers put focus on it.
 */
package com.valdedex.gameon.ui.viewholder;

import android.view.View;

import com.valdedex.gameon.ui.widget.SearchView;

public class SearchViewHolder extends GameOnViewHolder {

    private static final String TAG = SearchViewHolder.class.getSimpleName();

    public SearchViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * A null hint, a null listener, or centered set to false leaves that setting of the view
     * untouched. A recycled view therefore keeps whatever an earlier bind set for it.
     */
    public void bind(SearchView.Listener listener,
                     String hint,
                     boolean centered) {

        SearchView searchView = (SearchView) itemView;

        if (centered) {
            searchView.setCentered();
        }

        if (hint != null) {
            searchView.setHint(hint);
        }
        if (listener != null) {
            searchView.setListener(listener);
        }
    }

    public void focusSearch() {

        SearchView searchView = (SearchView) itemView;
        searchView.setFocused();
    }
}
