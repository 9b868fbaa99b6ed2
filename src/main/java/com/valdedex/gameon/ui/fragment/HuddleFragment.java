/*
 * Base for scrolling huddle tabs that track their list offset in mScrollY and report it to the
 * host so it can move a shared collapsible header. The offset is seeded from initScrollY or the
 * "scroll_y" argument. It is restored in a global-layout pass once the view exists. After that it
 * is accumulated from each scroll delta in mScrollListener and pushed through updateFlexibleSpace
 * to the HuddleFragmentListener. When scrolling stops near the top, the header translation
 * reported by the listener is compared with mScrollY, and both are reset to zero if they disagree.
 * ChatFragment instances skip the restore and the scroll listener.
 */
package com.valdedex.gameon.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valdedex.gameon.R;
import com.valdedex.gameon.ui.activity.HuddleActivity;
import com.valdedex.gameon.ui.activity.HuddleFragmentListener;
import com.valdedex.gameon.util.Log;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;

public abstract class HuddleFragment extends ModelFragment implements HuddleFragmentInterface, ObservableScrollViewCallbacks
{
	private static final String TAG = HuddleFragment.class.getSimpleName();
	/**************************************************************************
	 * Member data
	 * @formatter:off
	 **************************************************************************/
	protected HuddleFragmentListener mListener;	// this is part of the header dance stuff
	protected View mBackground;
	protected ObservableRecyclerView mRecyclerView;
	protected LinearLayoutManager mLayoutManager;
	/**
	 * Read from the "huddleId" argument in onCreate, which dereferences getArguments, so the
	 * fragment must be created with arguments.
	 */
	protected String mHuddleId;
	/**
	 * Read from HuddleActivity in onAttach, and it stays 0 under any other host.
	 */
	protected int mFlexibleSpaceHeight = 0;
	/**
	 * When true and a positive offset is stored, the next scroll callback with dy 0 re-applies
	 * that offset once through setScrollY and clears the flag.
	 */
	protected boolean mDataLoaded;
	// negative until initialized from the arguments or initScrollY
	protected int mScrollY = -1;

	/**************************************************************************
	 * Recycler view listener
	 **************************************************************************/
	protected final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener()
	{
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy)
		{
			super.onScrolled(recyclerView, dx, dy);

			View view = getView();
			if (view != null)
			{
				// RecyclerView reports onScrolled with a zero delta after a layout pass, so this
				// branch re-applies the saved offset once the data has been laid out.
				if (mRecyclerView != null &&
						dy == 0 &&
						mDataLoaded &&
						mScrollY > 0)
				{
					mDataLoaded = false;
					setScrollY(mScrollY, mFlexibleSpaceHeight);
				}

				// Accumulates the deltas and clamps at zero: with mScrollY 30 and dy -50 the sum
				// is -20, so the header is told 0.
				mScrollY += dy;
				if (mScrollY < 0)
				{
					mScrollY = 0;
				}

				updateFlexibleSpace(mScrollY, getView(), false);
			}
		}

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState)
		{
			super.onScrollStateChanged(recyclerView, newState);

			if (newState == RecyclerView.SCROLL_STATE_IDLE)
			{
				// Returns -1 when no item is fully visible, which the check below excludes.
				int first = mLayoutManager.findFirstCompletelyVisibleItemPosition();
				// near the top: make sure the header translation matches the scroll position
				if (first < 2 && first > -1 && mScrollY > 0 && getView() != null && mListener != null)
				{
					int y = mListener.getHeaderTranslation();
					// Because && binds tighter than ||, this corrects when the header translation
					// is not the negative of mScrollY, or when item 0 is fully visible with a
					// non-zero offset; e.g. mScrollY 120 with translation -80 resets both to 0
					// with animation.
					if (-y != mScrollY || first == 0 && mScrollY != 0)
					{
						Log.d(TAG, "scrollY in a bad state correcting header...");
						mScrollY = 0;
						updateFlexibleSpace(0, getView(), true);
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mHuddleId = getArguments().getString("huddleId");

		// A value already set by initScrollY before onCreate wins over the "scroll_y" argument,
		// which defaults to 0.
		if (mScrollY < 0)
		{
			mScrollY = getArguments().getInt("scroll_y", 0);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Created here, so it is null before onViewCreated, and the scroll code null-checks it.
		mLayoutManager = new LinearLayoutManager(mModelActivity);

		mRecyclerView = (ObservableRecyclerView) view.findViewById(R.id.recyclerview);
		mBackground = view.findViewById(R.id.background);
		mRecyclerView.setTouchInterceptionViewGroup((ViewGroup) view.findViewById(R.id.root));
		mRecyclerView.setScrollViewCallbacks(this);

		/**
		 * Chat handles the scroll different
		 */
		if (!(this instanceof ChatFragment))
		{
			ScrollUtils.addOnGlobalLayoutListener(mRecyclerView, () ->
			{
				// Caps the restored offset at the header height: with mScrollY 500 and
				// mFlexibleSpaceHeight 300, item 0 is placed 300 px above the top, so the restore
				// never scrolls past the collapsible space.
				int scrollY = mScrollY > mFlexibleSpaceHeight && mFlexibleSpaceHeight >= 0
						? mFlexibleSpaceHeight
						: mScrollY;

				if (mLayoutManager != null)
				{
					mLayoutManager.scrollToPositionWithOffset(0, -scrollY);
				}
			});

			// Pushes the initial offset to the header before any scroll event arrives.
			updateFlexibleSpace(mScrollY, view, false);
			mRecyclerView.addOnScrollListener(mScrollListener);
		}
	}

	/**
	 * Both onAttach overloads repeat the same assignments, so running both leaves the same state.
	 * Without a HuddleFragmentListener host, mListener stays null and updateFlexibleSpace does
	 * nothing.
	 */
	@SuppressWarnings ("deprecation")
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		if (mModelActivity instanceof HuddleFragmentListener)
		{
			mListener = (HuddleFragmentListener) mModelActivity;
		}

		if (mModelActivity instanceof HuddleActivity)
		{
			mFlexibleSpaceHeight = ((HuddleActivity) mModelActivity).getFlexibleSpace();
		}
		else
		{
			Log.d(TAG, "HuddleFragment used outside huddle");
		}
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		if (mModelActivity instanceof HuddleFragmentListener)
		{
			mListener = (HuddleFragmentListener) mModelActivity;
		}

		if (mModelActivity instanceof HuddleActivity)
		{
			mFlexibleSpaceHeight = ((HuddleActivity) mModelActivity).getFlexibleSpace();
		}
		else
		{
			Log.d(TAG, "HuddleFragment used outside huddle");
		}
	}

	/**************************************************************************
	 * Init section
	 **************************************************************************/
	/**
	 * Add the recycler margin
	 */
	protected void addRecyclerMargin()
	{
		// The top margin is the header height plus the tab bar height, placing the list below
		// both. The cast requires the list's parent to be a FrameLayout.
		int margin = mModelActivity.getResources().getDimensionPixelOffset(R.dimen.gameon_header_height) +
				mModelActivity.getResources().getDimensionPixelOffset(R.dimen.tabbar_height);

		FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) mRecyclerView.getLayoutParams();
		param.topMargin = margin;
		mRecyclerView.setLayoutParams(param);
	}

	/**************************************************************************
	 * Scroll view settings
	 **************************************************************************/
	public void initScrollY(int scrollY)
	{
		// Takes effect over the argument only when it is called before onCreate, since onCreate
		// reads "scroll_y" only while mScrollY is negative.
		mScrollY = scrollY;
	}

	/**
	 * Move list view to particular position
	 */
	@Override
	public void setScrollY(int y, int flexibleSpaceHeight)
	{
		View view = getView();
		if (view == null || mRecyclerView == null)
		{
			return;
		}
		// The first child's height is used as the height of every row when converting a pixel
		// offset to a position.
		View vw = mRecyclerView.getChildAt(0);
		if (vw != null)
		{
			int position = 0;
			int offset = y;
			// past the threshold: derive item position and offset from the first child's height
			if (flexibleSpaceHeight < y)
			{
				int columnHeight = vw.getHeight();
				position = y / columnHeight;
				offset = y % columnHeight;
			}

			final int newPosition = position;
			final int newOffset = offset;

			if (mLayoutManager != null && mRecyclerView != null)
			{
				// The scroll runs 250 ms later on the list's handler instead of immediately.
				mRecyclerView.postDelayed(() ->
				{
					mLayoutManager.scrollToPositionWithOffset(newPosition, -newOffset);
				}, 250L);
			}
		}
	}

	@Override
	public void updateFlexibleSpace(int y, View view, boolean animate)
	{
		if (mListener != null)
		{
			ObservableRecyclerView list = (ObservableRecyclerView) view.findViewById(R.id.recyclerview);
			// The listener receives the offset with the list found in the given view, and from
			// these it positions the header.
			mListener.onScrollChanged(y, list, animate);
		}
	}

	/**
	 * Required by ObservableScrollViewCallbacks. Scroll tracking here is done by mScrollListener
	 * instead.
	 */
	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging)
	{
	}

	@Override
	public void onDownMotionEvent()
	{
	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState)
	{
	}

	public int getScrollValue()
	{
		// This is -1 if read before onCreate or initScrollY, and never negative once scrolling has
		// updated it.
		return mScrollY;
	}
}
