/*
 * Shows a row of six share buttons and passes each tap on to the host activity as a fixed integer
 * share target. The layout is inflated, each button is looked up by id, and each gets a click
 * listener through RXUtil. The host activity does the actual sharing through onShare.
 */
package com.valdedex.gameon.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdedex.gameon.R;
import com.valdedex.gameon.ui.activity.JumbotronUGCActivity;
import com.valdedex.gameon.ui.widget.Button;
import com.valdedex.gameon.util.RXUtil;

public class ShareChooserFragment extends ModelFragment {

	private static final String TAG = ShareChooserFragment.class.getSimpleName();
	/**
	 * Host activity, cast once per view creation so the click listeners can call onShare; a host
	 * of any other type makes the cast throw ClassCastException.
	 */
	private JumbotronUGCActivity mActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Passing false keeps the view out of the container; the fragment manager attaches the
		// returned root itself.
		View rootView = inflater.inflate(R.layout.fragment_share_chooser, container, false);
		mActivity = (JumbotronUGCActivity) getActivity();

		Button gameonButton = (Button) rootView.findViewById(R.id.gameon_button);
		Button facebookButton = (Button) rootView.findViewById(R.id.facebook_button);
		Button twitterButton = (Button) rootView.findViewById(R.id.twitter_button);
		Button instagramButton = (Button) rootView.findViewById(R.id.instagram_button);
		Button textButton = (Button) rootView.findViewById(R.id.text_button);
		Button moreButton = (Button) rootView.findViewById(R.id.more_button);

		// Share targets: 0 GameOn, 1 Facebook, 2 Twitter, 3 Instagram, 4 text, 5 more
		RXUtil.onClick(gameonButton, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.onShare(0);
			}
		});
		RXUtil.onClick(facebookButton, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.onShare(1);
			}
		});
		RXUtil.onClick(twitterButton, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.onShare(2);
			}
		});
		RXUtil.onClick(instagramButton, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.onShare(3);
			}
		});
		RXUtil.onClick(textButton, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.onShare(4);
			}
		});
		RXUtil.onClick(moreButton, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.onShare(5);
			}
		});

		// The listeners capture mActivity, so taps after the view is recreated go to whichever
		// activity was cast most recently.
		return rootView;
	}
}
