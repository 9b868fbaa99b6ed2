package com.valdedex.gameon.ui.fragment;

import com.valdedex.gameon.model.Huddle;

import rx.Observable;

/**
 * Contract for huddle detail editors. Create and save emit the resulting Huddle through an
 * Observable.
 */
public interface HuddleDetailsInterface
{
	/**
	 * Is huddle changed from original
	 */
	boolean isChanged();

	/**
	 * Can continue on
	 */
	boolean canAdvance();

	/**
	 * Create huddle
	 */
	Observable<Huddle> create();

	/**
	 * Save
	 */
	Observable<Huddle> save();

	/**
	 * Cancel
	 */
	void cancel();

	/**
	 * Clear
	 */
	void clear();

	/**
	 * Return the updated huddle
	 */
	Huddle getUpdatedHuddle();
}
