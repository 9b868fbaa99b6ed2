/*
 * Callback contract through which model changes reach UI code. Each method takes one kind of
 * update: a game event, a huddle operation, member or admin lists, sticker pack changes, followed
 * topics, preferences, upcoming games or a play-by-play list. Login, logout, enter, leave and
 * connectivity changes arrive as signals with no argument or with a boolean. Every method returns
 * void, so implementers only react and hand nothing back.
 */
package com.valdedex.gameon.ui;

import com.valdedex.gameon.model.Game;
import com.valdedex.gameon.model.GameEvent;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.HuddleOperation;
import com.valdedex.gameon.model.HuddlePreferences;
import com.valdedex.gameon.model.StickerPack;
import com.valdedex.gameon.model.Topic;
import com.valdedex.gameon.model.User;
import com.google.common.base.Optional;

import java.util.List;

public interface ModelInterface {
    void onLogin();

    void onLogout();

    void onGameEventUpdate(GameEvent event);

    void onUserHuddlesOperation(HuddleOperation op);

    void onHuddleMembers(List<User> members);

    void onHuddleUpdated(Huddle huddle);

    void onPackStateChanged(StickerPack pack);

    void onHuddleFollows(List<Topic> subscribed);

    void onPackUpdates(Optional<StickerPack> updatedPack);

    void onConnectionChange(boolean online);

    void onHuddleAdmins(List<User> admins);

    void onMyHuddlesUpdated(List<Huddle> result);

    void onEnter();

    void onLeave();

    void onHuddlePreferences(HuddlePreferences preferences);

    void onMetroNext(List<Game> games);

    void onGamePbp(List<GameEvent> pbp);
}
