package com.valdedex.gameon.ui.fragment;

import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.Topic;

import java.util.List;

import rx.Observable;

/**
 * Operations a topic picker offers its host: edit mode, the current selection, column limits, and
 * saving either the selection or a huddle's topic membership.
 */
public interface TopicsInterface {

    void setEditMode(boolean editMode);

    /** returns the current selected topics */
    List<Topic> getSelection();

    void setMaxFavoritesColumns(int maxColumns);

    void setMaxRecommendedColumns(int maxColumns);

    /** returns an observable of the current selected topics */
    Observable<List<Topic>> save();

    /** returns an observable to update huddle topic membership */
    Observable<List<Topic>> saveHuddle(Huddle huddle);

    /** clears the current selected topics */
    void clear();

    /** cancels the change in topic list selection */
    void cancel();

    boolean isChanged();

}
