/*
 * Base for pagers that loop without end over a list. getCount reports Integer.MAX_VALUE whenever
 * there are items, and getItem and getData reduce any pager position modulo the real count.
 * Subclasses supply getFragment for an index within range.
 */
package com.valdedex.gameon.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.Collections;
import java.util.List;

public abstract class SlideViewPagerAdapter<T> extends FragmentPagerAdapter {

	protected List<T> mItems = Collections.emptyList();

	public SlideViewPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public void replaceData(List<T> items) {
		// The list is held by reference, so later changes by the caller appear after the next
		// refresh.
		mItems = items;
		notifyDataSetChanged();
	}

    public T getData(int i) {
        // Example: with 3 items, position 7 gives 7 % 3 = 1, the second item.
        int index = i % getActualCount();
        return mItems.get(index);
    }

	public abstract Fragment getFragment(int i);
	
	@Override
	public Fragment getItem(int i) {
		int index = i % getActualCount();
		return getFragment(index);
	}

	@Override
	public int getCount() {
        // Report an effectively endless count so the pager can wrap around the items
        return getActualCount() == 0 ? 0 : Integer.MAX_VALUE;
	}

	public int getActualCount() {
		return mItems.size();
	}
}
