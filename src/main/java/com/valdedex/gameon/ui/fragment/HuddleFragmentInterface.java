package com.valdedex.gameon.ui.fragment;

import android.view.View;

/**
 * y is a vertical list offset in pixels.
 */
public interface HuddleFragmentInterface
{
	/**
	 * Move the scroll to the position
	 */
	void setScrollY(int y, int flexibleSpace);

	/**
	 * Update the flex space
	 */
	void updateFlexibleSpace(int y, View view, boolean animate);
}
