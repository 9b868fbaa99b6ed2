/*
 * Hosts a ScoresFragment configured from the intent's "level", "id" and "settitle" extras, which
 * are passed on unchanged as fragment arguments. A white header always offers a close button at R1
 * that returns to HuddleActivity, and optionally a back button. The "show_back_button" extra,
 * which defaults to true, also picks the exit animation in finish.
 */
package com.valdedex.gameon.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.valdedex.gameon.R;
import com.valdedex.gameon.ui.fragment.ScoresFragment;
import com.valdedex.gameon.ui.widget.GameOnHeader;

public class ScheduleActivity extends ModelActivity {

	private static final String TAG = ScheduleActivity.class.getSimpleName();
	private GameOnHeader mHeaderView;
	private boolean mShowBackButton;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		ScoresFragment.Level level = ( ScoresFragment.Level ) getIntent().getSerializableExtra( "level" );
		String id = getIntent().getStringExtra( "id" );
		String title = getIntent().getStringExtra( "settitle" );
		mShowBackButton = getIntent().getBooleanExtra( "show_back_button", true );

		setContentView( R.layout.activity_schedule );

		mHeaderView = ( GameOnHeader ) findViewById( R.id.header );
		mHeaderView
				.setColorBackground( R.color.white )
				.showButton( GameOnHeader.Position.R1, GameOnHeader.Type.CLOSE_DARK );
		if(mShowBackButton) {
			mHeaderView.showBackButton();
		}

		mHeaderView.setListener( ( header, position ) -> {
			switch ( position ) {
				// CLEAR_TOP with SINGLE_TOP returns to an existing HuddleActivity in the task and
				// removes the activities above it, instead of stacking a new one.
				case R1: {
					Intent intent = new Intent( this, HuddleActivity.class );
					intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
					startActivity( intent );
					break;
				}
				// BACK and any other header position close this screen.
				case BACK:
				default: {
					finish();
					break;
				}
			}
		} );
		setTitle( level, title );
		mHeaderView.balance();

		Bundle args = new Bundle();
		args.putSerializable( "level", level );
		args.putString( "id", id );
		args.putString( "settitle", title );

		ScoresFragment scoresFragment = new ScoresFragment();
		scoresFragment.setArguments( args );
		getSupportFragmentManager().beginTransaction().add( R.id.fragmentroot, scoresFragment ).commit();
	}

	@Override
	public void finish() {
		super.finish();
		// Screens with a back button slide out to the right; screens opened without one slide
		// down.
		if(mShowBackButton) {
			animateActivityRight();
		} else{
			animateActivityDown();
		}
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * OVERVIEW ignores the passed title and uses the all-scores string, while every other level
	 * shows title as given. level must be non-null, because switching on a null enum throws
	 * NullPointerException.
	 */
	public void setTitle( ScoresFragment.Level level, CharSequence title ) {
		switch ( level ) {
			case OVERVIEW: {
				mHeaderView.setTitle( getResources().getString( R.string.scores_all ) );
				break;
			}
			default: {
				mHeaderView.setTitle( title );
				break;
			}
		}
	}
}
