/*
 * Adapts a list of huddles for an AdapterView, drawing each as a square tile. CreateHuddle entries
 * get a placeholder tile that opens the landing section activity. Every other huddle gets a
 * HuddleItemSquare bound to it. Because getItemViewType separates the two kinds, each recycled
 * convertView matches the kind of row it is reused for.
 */
package com.valdedex.gameon.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valdedex.gameon.model.CreateHuddle;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.ui.widget.HuddleItemSquare;
import com.valdedex.gameon.ui.widget.HuddleSquarePlaceholder;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.RXUtil;

import java.util.Collections;
import java.util.List;

public class LandingHuddlesAdapter extends BaseAdapter {

    private final int HUDDLE_VIEWTYPE = 0;
    private final int CREATEHUDDLE_VIEWTYPE = 1;
    private final int VIEWTYPES = 2;

    private List<Huddle> mData;

    private Activity mActivity;

    public LandingHuddlesAdapter(Activity activity) {
        // Starts empty, so the adapter reports zero rows until replaceData is called.
        this.mData = Collections.emptyList();
        this.mActivity = activity;
    }

    /**
     * Keeps the given list reference and redraws every row from it.
     */
    public void replaceData(List<Huddle> data) {
        this.mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        Huddle huddle = mData.get(position);
        // Subclass type decides the row kind, matching the instanceof check in getView.
        return huddle instanceof CreateHuddle ? CREATEHUDDLE_VIEWTYPE : HUDDLE_VIEWTYPE;
    }

    @Override
    public int getViewTypeCount() {
        return VIEWTYPES;
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

	    Huddle huddle = mData.get(position);

        View view;
        if (huddle instanceof CreateHuddle) {
            // The click listener is attached only when the tile is first inflated. A recycled
            // placeholder keeps the listener it already has, since the listener does not depend on
            // position.
            if (convertView == null) {
                convertView = HuddleSquarePlaceholder.inflate(mActivity, parent);
                RXUtil.onClick(convertView,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Passes null as the second argument to landingSectionActivity.
                                Launch.landingSectionActivity(mActivity, null);
                            }
                        }
                );
            }
            view = convertView;
        } else {
            // The cast depends on the view type split, so a recycled view here is always a
            // HuddleItemSquare or null.
            HuddleItemSquare square = (HuddleItemSquare) convertView;
            if (square == null) {
                square = HuddleItemSquare.inflate(mActivity, parent);
            }
            // Rebinds on every call, since a recycled square may still show another huddle.
            square.bind(huddle);
            view = square;
        }

        return view;
	}
}
