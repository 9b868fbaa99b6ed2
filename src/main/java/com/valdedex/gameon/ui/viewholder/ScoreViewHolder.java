/*
 * Binds one game into a list row. It keeps the game, hands it to the GameItem widget to draw, and
 * routes clicks on that widget through RXUtil to the given listener.
 */
package com.valdedex.gameon.ui.viewholder;

import android.view.View;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Game;
import com.valdedex.gameon.ui.widget.GameItem;
import com.valdedex.gameon.util.RXUtil;
import com.google.common.base.Preconditions;

public class ScoreViewHolder extends GameOnViewHolder {

    private static final String TAG = ScoreViewHolder.class.getSimpleName();

    // data
    private Game mGame;

    public ScoreViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Only the game is checked for null. The listener goes to RXUtil.onClick unchecked.
     */
    public void bind(Game game, View.OnClickListener listener) {

        Preconditions.checkNotNull(game, "game == null");

        mGame = game;

        GameItem gameItem = (GameItem) itemView.findViewById(R.id.gameitem);
        gameItem.bind(game);

        RXUtil.onClick(gameItem, listener);
    }
}
