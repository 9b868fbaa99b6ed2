/*
 * A UGCFragment variant that supplies its own layout through inflateLayout, always shows the
 * cancel button, and makes the send button open the share screen of JumbotronUGCActivity.
 */
package com.valdedex.gameon.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdedex.gameon.R;
import com.valdedex.gameon.ui.activity.JumbotronUGCActivity;
import com.valdedex.gameon.util.RXUtil;

public class JumbotronUGCFragment extends UGCFragment
{
	@SuppressWarnings ("unused")
	private static final String TAG = JumbotronUGCFragment.class.getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The superclass builds the view, so mCancelButton and mSendButton are used only after it
		// returns.
		View view = super.onCreateView(inflater, container, savedInstanceState);

		mCancelButton.setVisibility(View.VISIBLE);
		RXUtil.onClick(mSendButton, v -> openShareFragment());

		return view;
	}

	@Override
	protected View inflateLayout(LayoutInflater inflater, ViewGroup container)
	{
		return inflater.inflate(R.layout.fragment_ugc_jumbotron, container, false);
	}

	private void openShareFragment()
	{
		// Under any other host activity, pressing send does nothing.
		if (mActivity instanceof JumbotronUGCActivity)
		{
			JumbotronUGCActivity activity = (JumbotronUGCActivity) mActivity;
			activity.openShareFragment();
		}
	}

	public void updateButtons()
	{
		// Only relabels the cancel button to the "done" string and leaves its visibility and click
		// handling as they were.
		mCancelButton.setText(R.string.done);
	}
}
