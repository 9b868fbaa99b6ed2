/*
 * Runs sign-up as a four-step pager of RegisterFragment pages (phone, code, user, done) that
 * cannot be swiped, so pages change only through gotoPage or back presses. Each page change goes
 * through enter, which calls onLeave on the outgoing fragment and onEnter on the incoming one. The
 * activity holds the phone number and launch source for the steps through setPhone, getPhone and
 * getSource. A background video is started in onResume and stopped in onPause.
 */
package com.valdedex.gameon.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.valdedex.gameon.R;
import com.valdedex.gameon.ui.adapter.GOFragmentPagerAdapter;
import com.valdedex.gameon.ui.fragment.RegisterCodeFragment;
import com.valdedex.gameon.ui.fragment.RegisterDoneFragment;
import com.valdedex.gameon.ui.fragment.RegisterFragment;
import com.valdedex.gameon.ui.fragment.RegisterPhoneFragment;
import com.valdedex.gameon.ui.fragment.RegisterUserFragment;
import com.valdedex.gameon.ui.widget.NoSwipeViewPager;
import com.valdedex.gameon.ui.widget.TextureVideoView;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.Utils;
import com.google.common.collect.ImmutableList;

public class RegisterActivity extends ModelActivity {
	private static final String TAG = RegisterActivity.class.getSimpleName();

	public enum Page {
		PHONE, CODE, USER, DONE
	}

	private ImmutableList<RegisterFragment> mRegFragments;
	private RegisterFragment mCurrentFragment;
	private NoSwipeViewPager mPager;
	private TopPagerAdapter mAdapter;
	private boolean mSkipToUserPage;
	private String mPhone;
	/**
	 * Stays "Unknown" unless the intent carries a "source" extra.
	 */
	private String mSource = "Unknown";

	// Video
	private ImageView mBackgroundImage;
	protected TextureVideoView mVideoView;
	private VideoImageHelper mVideoImageHelper;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_register );
		String source = getIntent().getStringExtra( "source" );
		if ( source != null ) {
			mSource = source;
		}

		mPager = ( NoSwipeViewPager ) findViewById( R.id.pager );
		// Creating the adapter also builds mRegFragments, so this must come before enter or
		// gotoPage reads that list.
		mAdapter = new TopPagerAdapter( getSupportFragmentManager() );

		mPager.setEnabled( false );
		mPager.setAdapter( mAdapter );
		mPager.addOnPageChangeListener( new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled( int position,
										float positionOffset,
										int positionOffsetPixels ) {
			}

			@Override
			public void onPageSelected( int position ) {
				enter( position );
			}

			@Override
			public void onPageScrollStateChanged( int state ) {
			}
		} );

		// A user who already has an auth token but no alias resumes at USER. That jump is deferred
		// through Utils.observeViewTree on the pager, and onPageSelected then calls enter(2).
		// Otherwise the first page is entered directly, because the pager already shows item 0.
		mSkipToUserPage = mAccount.hasAuthToken() && !mAccount.hasAlias();
		if ( mSkipToUserPage ) {
			Utils.observeViewTree( mPager,
					( v ) -> gotoPage( Page.USER ) );
		} else {
			enter( 0 );
		}

		mBackgroundImage = ( ImageView ) findViewById( R.id.video_error_image );
		mVideoView = ( TextureVideoView ) findViewById( R.id.video );
		// The resource URI is handed, along with the video and fallback image views, to
		// VideoImageHelper, which onResume and onPause start and stop.
		Uri uri = Uri.parse( "android.resource://" + getPackageName() + "/2131099655" );
		mVideoImageHelper = new VideoImageHelper(this,mVideoView, mBackgroundImage, uri);

	}

	@Override
	public void onResume() {
		super.onResume();
		mVideoImageHelper.startVideo();
	}

	@Override
	public void onPause() {
		super.onPause();
		mVideoImageHelper.stopVideo();
	}

	@Override
	public void onBackPressed() {
		// In skip mode, back leaves for the landing screen instead of revisiting the phone or code
		// steps. On the first page it closes the activity. Otherwise it steps back one ordinal,
		// for example from USER (2) to CODE (1).
		int pos = mPager.getCurrentItem();
		if ( mSkipToUserPage ) {
			Launch.landingActivity( this );
		} else if ( pos == 0 ) {
			finish();
			animateActivityRight();
		} else {
			gotoPage( Page.values()[ pos - 1 ] );
		}
	}

	public String getSource() {
		return mSource;
	}

	/**
	 * Notifies the previous fragment with onLeave before the fragment at position gets onEnter; on
	 * the first call there is no previous fragment.
	 */
	private void enter( int position ) {
		if ( mCurrentFragment != null ) {
			mCurrentFragment.onLeave();
		}

		mCurrentFragment = mRegFragments.get( position );
		Page page = Page.values()[ position ];
		mCurrentFragment.onEnter();
	}

	/**
	 * The pager is enabled only while setCurrentItem runs, which fires onPageSelected and so
	 * enter. PHONE has ordinal 0, so the closing condition is false for every page and the pager
	 * ends disabled.
	 */
	public void gotoPage( final Page page ) {
		mPager.setEnabled( true );
		mPager.setCurrentItem( page.ordinal() );
		mPager.setEnabled( page.ordinal() < Page.PHONE.ordinal() );
	}

	private class TopPagerAdapter extends GOFragmentPagerAdapter {

		public TopPagerAdapter( FragmentManager fm ) {
			super( fm );
			// Fragment order must match the Page ordinals, because enter, gotoPage and
			// onBackPressed index pages by ordinal.
			mRegFragments = new ImmutableList.Builder<RegisterFragment>()
					.add( new RegisterPhoneFragment() )
					.add( new RegisterCodeFragment() )
					.add( new RegisterUserFragment() )
					.add( new RegisterDoneFragment() )
					.build();
		}

		@Override
		public int getCount() {
			return mRegFragments.size();
		}

		@Override
		public Fragment getItem( int position ) {
			return ( Fragment ) mRegFragments.get( position );
		}

	}

	public void setPhone( String phone ) {
		mPhone = phone;
	}

	public String getPhone() {
		return mPhone;
	}

	/**
	 * With the "finishOnComplete" extra set, sign-in just closes this screen and returns to the
	 * caller; otherwise it opens the landing screen.
	 */
	public void signinSuccessful() {
		if ( getIntent().getBooleanExtra( "finishOnComplete", false ) ) {
			finish();
		} else {
			Launch.landingActivity( this );
		}
	}


}
