package com.valdedex.gameon.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

/**
 * A FragmentPagerAdapter whose pages are always the instances getItem returns: a copy the
 * fragment manager restored from saved state is dropped, so the host keeps talking to the
 * fragments it holds.
 */
public abstract class GOFragmentPagerAdapter extends FragmentPagerAdapter {

    private final FragmentManager mFragmentManager;

    public GOFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
        mFragmentManager = fm;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The tag FragmentPagerAdapter gives each page.
        Fragment restored = mFragmentManager.findFragmentByTag("android:switcher:" + container.getId() + ":" + getItemId(position));
        if (restored != null && restored != getItem(position)) {
            mFragmentManager.beginTransaction().remove(restored).commitNowAllowingStateLoss();
        }
        return super.instantiateItem(container, position);
    }
}
