/*
 * Hosts the shop as two tabs on a pager that cannot be swiped: an explore list and the user's own
 * stickers, joined to a tab strip and to a header whose every button finishes the activity. A page
 * listener calls onLeave on the page being left and onEnter on the new one, and keeps the index in
 * mCurrentPosition. Purchase results for request 500 go to the shop service, and any other
 * RESULT_OK closes the shop. Write-storage permission is requested after a one-time explanation
 * dialog, and fragments can use packCheckPermissions to park a callback that runs once the
 * permission is granted.
 */
package com.valdedex.gameon.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.valdedex.gameon.R;
import com.valdedex.gameon.ui.fragment.ModelFragment;
import com.valdedex.gameon.ui.fragment.ShopExploreFragment;
import com.valdedex.gameon.ui.fragment.ShopMyStickersFragment;
import com.valdedex.gameon.ui.widget.GameOnHeader;
import com.valdedex.gameon.ui.widget.NoSwipeViewPager;
import com.valdedex.gameon.util.Utils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import rx.functions.Action1;

public class ShopActivity extends ModelActivity {
	private final String TAG = ShopActivity.class.getSimpleName();

	private NoSwipeViewPager mViewPager;
	private GameOnHeader mHeaderView;
	private TabLayout mTabLayout;
	private TabsAdapter mAdapter;
	/**
	 * Never changed in place: instantiateItem swaps in a whole new copy when the pager restores a
	 * different instance, and both the adapter and the page listener read it.
	 */
	private ImmutableList<ModelFragment> mFragments;
	/**
	 * -1 means no page has been entered yet, so the first onPageSelected skips onLeave.
	 */
	private int mCurrentPosition = -1;
	private int mGotoItem = -1;
	private final List<String> mTabTitles = Lists.newArrayList();

	/**
	 * Set by packCheckPermissions and held until the permission result arrives; mResumeBuy is the
	 * argument that mResumeCallback is later called with.
	 */
	private boolean mResumeBuy;
	private Action1<Boolean> mResumeCallback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop);

		mViewPager = (NoSwipeViewPager) findViewById(R.id.viewpager);
		mHeaderView = (GameOnHeader) findViewById(R.id.header);
		mTabLayout = (TabLayout) findViewById(R.id.tabs);

		// The adapter's constructor fills mTabTitles and mFragments, so it must exist before
		// setAdapter and setupWithViewPager read the count and titles.
		mAdapter = new TabsAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		// A limit of 2 covers both tabs, so neither page is destroyed when the other is shown.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.addOnPageChangeListener(mPageListener);
		mTabLayout.setupWithViewPager(mViewPager);

		// The listener ignores which button was pressed, so back and close both just finish.
		mHeaderView.setGreenBackground().setTitle(R.string.shop_shop).showBackButton()
				.showButton(GameOnHeader.Position.R1, GameOnHeader.Type.CLOSE_WHITE)
				.setListener((view, type) -> finish());


		mApp.shop().checkIncompletePurchases(false);

		// With false, checkPermissions can show the explanation dialog the first time but never
		// requests the permission itself.
		if (mAccount.isLogin()) {
			checkPermissions(false);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 500 is routed to the shop service; any other request that returns RESULT_OK
		// closes the shop too, as when ShopDetailActivity or ShopTagActivity is closed with its
		// close button.
		if (requestCode == 500) {
			mApp.shop().handleActivityResult(requestCode, resultCode, data);
		} else if (resultCode == RESULT_OK) {
			finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] perms, int[] results) {
		super.onRequestPermissionsResult(requestCode, perms, results);

		// Code 2 matches requestPermissions(); only the first entry is checked. On grant the
		// callback runs once and is cleared, and on denial it stays parked until the next
		// packCheckPermissions overwrites it.
		if (requestCode == 2 && perms.length > 0) {
			if (perms[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && results[0] == PackageManager.PERMISSION_GRANTED && mResumeCallback != null) {
				mResumeCallback.call(mResumeBuy);
				mResumeCallback = null;
				mResumeBuy = false;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reset to -1 after the jump so later resumes do not move the pager again.
		if(mGotoItem >= 0) {
			mViewPager.setCurrentItem(mGotoItem);
			mGotoItem = -1;
		}
	}

	private class TabsAdapter extends FragmentStatePagerAdapter {
		public TabsAdapter(FragmentManager fm) {
			super(fm);

			mTabTitles.add(getResources().getString(R.string.shop_explore).toUpperCase());
			mTabTitles.add(getResources().getString(R.string.shop_mystickers).toUpperCase());
			ImmutableList.Builder<ModelFragment> b = ImmutableList.builder();
			b.add(new ShopExploreFragment());
			b.add(new ShopMyStickersFragment());
			mFragments = b.build();
		}

		@Override
		public int getItemPosition(Object object) {
			// Fragments still in mFragments keep their page; any other object gets POSITION_NONE,
			// so the pager drops it.
			return mFragments.contains(object) ? POSITION_UNCHANGED : POSITION_NONE;
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// After a state restore the FragmentManager can hand back a recreated fragment instead
			// of the one getItem built, and that instance is copied into the list so onEnter and
			// onLeave reach the fragment on screen.
			ModelFragment f = (ModelFragment) super.instantiateItem(container, position);
			if (f != mFragments.get(position)) {
				List<ModelFragment> l = Lists.newArrayList(mFragments);
				l.set(position, f);
				mFragments = ImmutableList.copyOf(l);
			}
			return f;
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mTabTitles.get(position);
		}
	}

	private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			if (mCurrentPosition >= 0) {
				mFragments.get(mCurrentPosition).onLeave();
			}
			mFragments.get(position).onEnter();
			mCurrentPosition = position;
			// The keyboard is closed on every page change, including the first selection.
			Utils.closeKeyboard(ShopActivity.this);

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	/**
	 * If the permission is already held, checkPermissions does nothing and the callback is not
	 * called here; it only runs from onRequestPermissionsResult.
	 */
	public void packCheckPermissions(boolean buy, Action1<Boolean> callback) {
		mResumeBuy = buy;
		mResumeCallback = callback;
		checkPermissions(true);
	}

	/**
	 * Cases: permission held, nothing happens; explanation never shown, the dialog appears
	 * whatever the flag; explanation shown and flag true, the request goes out directly;
	 * explanation shown and flag false, nothing happens.
	 */
	private void checkPermissions(boolean requestPermissions) {
		if (!mApp.haveWriteStoragePermission()) {
			if (didShowExplanation() && requestPermissions) {
				requestPermissions();
			} else if (!didShowExplanation()) {
				showStoragePermExplanationDialog();
			}
		}
	}

	private void showStoragePermExplanationDialog() {
		// The preference is stored before the dialog opens, so it appears at most once even if it
		// is dismissed without pressing okay.
		showedExplanation();
		new AlertDialog.Builder(this)
				.setTitle(R.string.shop_needstorage_title)
				.setMessage(R.string.shop_needstorage_msg)
				.setPositiveButton(R.string.okay, (dialog, pos) -> requestPermissions())
				.show();
	}

	private void requestPermissions() {
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
	}

	/**
	 * Reads the same file and key that showedExplanation writes; false until the first dialog.
	 */
	private boolean didShowExplanation() {
		return getSharedPreferences("shop_prefs", MODE_PRIVATE).getBoolean("shop_perm_explanation", false);
	}

	private void showedExplanation() {
		getSharedPreferences("shop_prefs", MODE_PRIVATE).edit().putBoolean("shop_perm_explanation", true).apply();
	}
}
