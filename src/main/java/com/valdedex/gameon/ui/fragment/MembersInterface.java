/*
 * Contract for a members editor that tracks ticked users, resets them and saves them to a huddle.
 */
package com.valdedex.gameon.ui.fragment;

import com.valdedex.gameon.model.User;

import java.util.List;

import rx.Observable;

public interface MembersInterface {

    void cancel();
    void clear();
    boolean isChanged();
    List<User> getSelection();
    Observable<List<User>> save(String huddleId);
}
