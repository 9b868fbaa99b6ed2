package com.valdedex.gameon.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.koushikdutta.ion.Ion;
import com.valdedex.gameon.util.StringUtil;

/**
 * One page of a slideshow: an image loaded from a URL, filling the page.
 */
public class ImageViewURLPagerFragment extends Fragment {

	public static Fragment newInstance(String imageUrl) {

		Bundle args = new Bundle();
		args.putString("url", imageUrl);
		Fragment instance = new ImageViewURLPagerFragment();
		instance.setArguments(args);
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ImageView view = new ImageView(inflater.getContext());
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		String url = getArguments().getString("url");
		// A huddle without an avatar leaves the page empty.
		if (!StringUtil.isEmpty(url)) {
			Ion.with(view).load(url);
		}
		return view;
	}
}
