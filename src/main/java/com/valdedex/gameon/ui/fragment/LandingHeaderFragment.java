/*
 * Shows the landing screen header: an avatar that opens the profile, a search button, and a
 * slideshow of featured huddles fetched from the app's huddle service. At first only a background
 * placeholder shows, with the pager, title, trending label and dots hidden. Once a non-empty
 * featured list arrives, the adapter gets the data, the placeholder is hidden and the slideshow
 * starts. A page-change listener keeps the title and selected dot in step with the current page,
 * onResume and onPause continue and pause the automatic sliding, and the avatar is rebound
 * whenever the user changes.
 */
package com.valdedex.gameon.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.net.huddle.HuddlesRequest;
import com.valdedex.gameon.ui.adapter.SlideViewPagerAdapter;
import com.valdedex.gameon.ui.widget.AvatarItem;
import com.valdedex.gameon.ui.widget.DotsView;
import com.valdedex.gameon.ui.widget.SlideFadeTransformer;
import com.valdedex.gameon.ui.widget.SlideViewPager;
import com.valdedex.gameon.ui.widget.TextView;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.RXUtil;
import com.google.common.base.Optional;

import java.util.Collections;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;

public class LandingHeaderFragment extends ModelFragment {

    private static final String TAG = LandingHeaderFragment.class.getSimpleName();

    private View mBackground;
    private DotsView mDotsView;
    private TextView mTrending;
    private TextView mTitle;
    private View mSearchButton;
    private SlideViewPager mViewPager;
    private MySlideViewPagerAdapter mPagerAdapter;
    /**
     * Starts as an empty list so the isEmpty check in onResume works before any fetch returns; it
     * is only ever replaced by a non-empty result.
     */
    private List<Huddle> mFeaturedHuddles = Collections.emptyList();
    private AvatarItem mAvatarView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_landing_header, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBackground = view.findViewById(R.id.background);
        mAvatarView = (AvatarItem) view.findViewById(R.id.avataritem);
        mTrending = (TextView) view.findViewById(R.id.trending);
        mTitle = (TextView) view.findViewById(R.id.title);
        mSearchButton = view.findViewById(R.id.search);
        mDotsView = (DotsView) view.findViewById(R.id.dots);
        mViewPager = (SlideViewPager) view.findViewById(R.id.pager);

        RXUtil.onClick(mSearchButton, v -> Launch.landingSectionActivity(getContext(), null));

        // The user's avatar is shown only when there is both an auth token and an alias; otherwise
        // the placeholder is used.
        if (mApp.account().hasAuthToken() && mApp.account().hasAlias()) {
            mAvatarView.bind(mApp.account().getUser().get(), AvatarItem.State.PLAIN);
        } else {
            mAvatarView.setPlaceholder();
        }
        RXUtil.onClick(mAvatarView, v -> Launch.profileActivity(getContext()));

        initSlideshow();
    }

    private void initSlideshow() {
        mBackground.setVisibility(View.VISIBLE);
        mViewPager.setVisibility(View.INVISIBLE);
        mTitle.setVisibility(View.INVISIBLE);
        mTrending.setVisibility(View.INVISIBLE);
        mDotsView.setVisibility(View.INVISIBLE);
        // Dots stay visible even when only one featured huddle exists.
        mDotsView.setHideOnOneDot(false);
        mViewPager.setOnItemClickListener(position -> {
            // Negative positions are ignored, and a huddle opens only when the connectivity check
            // passes.
            if (position >= 0 && mApp.isConnectedToast(getActivity())) {
                Huddle huddle = mPagerAdapter.getData(position);
                Launch.huddleActivity(getActivity(), huddle);
            }
        });
        mPagerAdapter = new MySlideViewPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setPageTransformer(false, new SlideFadeTransformer());
        mViewPager.addOnPageChangeListener(mPageChangeListener);

        load();
    }

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
        @Override
        public void onPageSelected(int position) {
            // The pager position can run past the number of huddles, so it is wrapped with a
            // modulo to get the data index; with 3 huddles, page 7 maps to index 1.
            int i = position % mPagerAdapter.getActualCount();
            Huddle huddle = mPagerAdapter.getData(i);
            mTitle.setText(huddle.getName());
            mDotsView.setSelection(i);
        }
        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        subscribeUser();
        // There is nothing to slide until featured huddles have loaded, so the slideshow only
        // resumes once the list is non-empty.
        if(!mFeaturedHuddles.isEmpty()) {
            mViewPager.continueSlideShow();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mViewPager.pauseSlideShow();
    }

    public void load() {
        subscribeHuddleType(HuddlesRequest.Type.FEATURED);
    }

    private void subscribeHuddleType(HuddlesRequest.Type type) {
        // The subscription is tied to the fragment lifecycle and its results are handled on the
        // main thread because they touch views. An empty result is ignored, which leaves the
        // placeholder showing, and any errors go to the empty observer.
        mApp.huddles().fetchHuddlesObs(type)
                .compose(bindToLifecycle()).observeOn(AndroidSchedulers.mainThread())
                .doOnNext(huddles -> {
                    if(!huddles.isEmpty()) {
                        mFeaturedHuddles = huddles;
                        mPagerAdapter.replaceData(mFeaturedHuddles);
                        startSlideshow();
                    }
                } )
                .subscribe(DefaultObserver.empty());
    }

    private void startSlideshow() {
        mBackground.setVisibility(View.GONE);
        mDotsView.setVisibility(View.VISIBLE);
        mTitle.setVisibility(View.VISIBLE);
        mTrending.setVisibility(View.VISIBLE);
        mViewPager.setVisibility(View.VISIBLE);

        // Sliding is paused while the dot count is reset to the new list size, then resumed.
        mViewPager.pauseSlideShow();
        mDotsView.setCount(mFeaturedHuddles.size());
        mViewPager.continueSlideShow();
        // Calls the listener by hand so the title and dots show the first huddle right away
        // instead of waiting for a page change.
        mPageChangeListener.onPageSelected(0);
    }

    @Override
    protected void onUserChanged(Optional<User> user) {
        super.onUserChanged(user);
        // Unlike the check at view creation, this path needs only an auth token and a present
        // user, not an alias.
        if (mApp.account().hasAuthToken() && user.isPresent()) {
            mAvatarView.bind(user.get(), AvatarItem.State.PLAIN);
        } else {
            mAvatarView.setPlaceholder();
        }
    }

    private class MySlideViewPagerAdapter extends SlideViewPagerAdapter<Huddle> {
        public MySlideViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getFragment(int position) {
            // Each page is an image fragment built from the avatar URL of the huddle at that
            // position.
            return ImageViewURLPagerFragment.newInstance(mItems.get(position).getAvatarURL());
        }
    }
}
