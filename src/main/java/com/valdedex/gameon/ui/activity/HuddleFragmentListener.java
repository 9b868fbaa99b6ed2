/*
 * Callbacks that a huddle screen's fragments invoke on their host. They cover header translation
 * and scroll syncing, article sharing, the sticker wheel, opening and closing score search, a
 * sending indicator, and avatar taps.
 */
package com.valdedex.gameon.ui.activity;

import com.valdedex.gameon.model.Article;
import com.valdedex.gameon.model.Chat;
import com.valdedex.gameon.model.User;
import com.github.ksoichiro.android.observablescrollview.Scrollable;

public interface HuddleFragmentListener {
    int getHeaderTranslation();
    void onScrollChanged(int scrollY, Scrollable scrollable, boolean smooth);
    void onArticleShare(Article article);
    void openStickerWheel();
    boolean openScoresSearch();
    void closeScoresSearch();
    void showSendingIndicator(boolean show);
    void onPressAvatar(Chat chat, User user);
}
