/*
 * Shows the web page named by the launching intent's data string under a header titled from the
 * "title" extra, with a back button that closes the screen.
 */
package com.valdedex.gameon.ui.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.valdedex.gameon.R;
import com.valdedex.gameon.ui.widget.GameOnHeader;

public class ProfileWebActivity extends ModelActivity {
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_profile_webview );

		WebView web = ( WebView ) findViewById( R.id.webview );
		web.loadUrl( getIntent().getDataString() );

		GameOnHeader headerView =
				( GameOnHeader ) findViewById( R.id.header );

		headerView
				.setTitle( getIntent().getStringExtra( "title" ) )
				.showBackButton()
				.balance()
				.showBottomDivider()
				.setListener( ( header, position ) -> {
					if ( position == GameOnHeader.Position.BACK ) {
						finish();
					}
				} );
	}

	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish, so every exit, the header back button included, uses the
		// rightward transition.
		animateActivityRight();
	}
}
