/*
 * Lets the user report a chat participant as spam or inappropriate, reading the message id,
 * huddle, user and host flag from intent extras. The screen shows the user's avatar, alias and
 * verified badge. When the user is found among the account's GameOn users, it also shows their
 * first name. Choosing a reason switches the layout to a thanks state and records a "Report"
 * analytics event; close, cancel and done simply finish.
 */
package com.valdedex.gameon.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.ui.widget.AvatarItem;
import com.valdedex.gameon.ui.widget.TextView;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.Lytics;
import com.valdedex.gameon.util.RXUtil;
import com.google.common.base.Optional;

public class ReportActivity extends ModelActivity {
	private static final String TAG = ReportActivity.class.getSimpleName();

	private View mCloseButton;
	private View mCancelButton;
	private View mDoneButton;
	private View mSpamButton;
	private View mInappropriateButton;
	private View mThanksText;
	private AvatarItem mAvatar;
	private TextView mName1;
	private TextView mName2;
	private View mVerifiedUser;
	private String mHuddleId;
	private String mHuddleName;
	private User mUser;
	private boolean mIsHost;
	private String mMessageId;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		Bundle extras = getIntent().getExtras();
		// Without extras nothing is set up, and the activity finishes before any layout is
		// inflated.
		if ( extras == null ) {
			finish();
		} else {
			mMessageId = extras.getString( "chat_uuid" );
			mHuddleId = extras.getString( "huddleId" );
			mHuddleName = extras.getString( "huddle_name" );
			// The "user" extra is required, since mUser is dereferenced below for the contact
			// lookup, avatar and alias.
			mUser = extras.getParcelable( "user" );
			mIsHost = extras.getBoolean( "is_admin" );

			Log.i( TAG, "mHuddleId: %s", mHuddleId );
			Log.i( TAG, "mHuddleName: %s", mHuddleName );
			Log.i( TAG, "mIsHost: %s", mIsHost );
			Log.i( TAG, "mUser: %s", mUser );

			setContentView( R.layout.activity_report );

			mCloseButton = findViewById( R.id.close );
			mCancelButton = findViewById( R.id.cancel );
			mDoneButton = findViewById( R.id.done );
			mSpamButton = findViewById( R.id.spam );
			mInappropriateButton = findViewById( R.id.inappropriate );
			mThanksText = findViewById( R.id.thanks );
			mAvatar = ( AvatarItem ) findViewById( R.id.avataritem );
			mName1 = ( TextView ) findViewById( R.id.name1 );
			mName2 = ( TextView ) findViewById( R.id.name2 );
			mVerifiedUser = findViewById( R.id.verified );

			RXUtil.onClick( mCloseButton, ( v ) -> finish() );
			RXUtil.onClick( mCancelButton, ( v ) -> finish() );
			RXUtil.onClick( mDoneButton, ( v ) -> finish() );
			RXUtil.onClick( mSpamButton, ( v ) -> {
				done();
				tagEvent( "Spam" );
			} );
			RXUtil.onClick( mInappropriateButton, ( v ) -> {
				done();
				tagEvent( "Inappropriate" );
			} );

			mThanksText.setVisibility( View.GONE );
			// Done starts hidden and appears only after a reason is picked in done().
			mDoneButton.setVisibility( View.GONE );
			Optional<String> userName = getUserContact( mUser.getId() );

			mAvatar.bind( mUser, mIsHost );
			mName1.setText( mUser.getAlias() );
			if ( userName.isPresent() ) {
				mName2.setText( userName.get() );
			} else {
				mName2.setVisibility( View.GONE );
			}
			mVerifiedUser.setVisibility( mUser.isVerified() ? View.VISIBLE : View.GONE );
		}
	}

	/**
	 * Scans the account's GameOn users for a matching id and returns that user's first name. It
	 * returns absent when no id matches or the name is null, and onCreate then hides the second
	 * name line.
	 */
	private Optional<String> getUserContact( String id ) {
		for ( User user : mAccount.getGameOnUsers() ) {
			if ( user.getId().equals( id ) )
				return Optional.fromNullable( user.getFirstName() );
		}
		return Optional.absent();
	}

	/**
	 * Hides both reason buttons after one tap, so a second reason cannot be chosen on this screen.
	 */
	private void done() {
		mThanksText.setVisibility( View.VISIBLE );
		mDoneButton.setVisibility( View.VISIBLE );
		mCancelButton.setVisibility( View.GONE );
		mInappropriateButton.setVisibility( View.GONE );
		mSpamButton.setVisibility( View.GONE );
	}

	private void tagEvent( String type ) {
		// Sends alternating key/value pairs: the chosen type plus the huddle, user and message
		// details captured in onCreate.
		Lytics.tagEvent(
				"Report",
			"Type", type,
			"Huddle ID", mHuddleId,
			"Huddle Name", mHuddleName,
			"User ID", mUser.getId(),
			"User Alias", mUser.getAlias(),
			"User Avatar", mUser.getAvatarURL(),
			"Message ID", mMessageId
		);
	}
}
