/*
 * Lists the user's huddles as checkable tiles followed by a final create-huddle row, and passes
 * the checked huddles to the listener when Done is pressed. The data comes from mApp.huddles() and
 * is reloaded into the adapter in onEnter and whenever onMyHuddlesUpdated fires after the
 * subscription started in onResume. Done is enabled only while the list view reports at least one
 * checked item. Tapping the create row launches the create-huddle screen and cancels this flow.
 */
package com.valdedex.gameon.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.ui.widget.HuddleItemTile;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.RXUtil;
import com.valdedex.gameon.util.Utils;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class GameInfoHuddlesFragment extends GameInfoFragment {
    private static final String TAG = GameInfoHuddlesFragment.class.getSimpleName();

    private RelativeLayout mViewRoot;
    private View mBackButton;
    private View mDoneButton;

    private ListView mListView;
    private HuddleAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mViewRoot = (RelativeLayout)inflater.inflate(R.layout.fragment_gameinfohuddles, container, false);

        mBackButton = mViewRoot.findViewById(R.id.back);
        mDoneButton = mViewRoot.findViewById(R.id.done);

        mListView = (ListView) mViewRoot.findViewById(R.id.list);

        RXUtil.onClick(mBackButton, v -> {
            mListener.onBack();
        });

        RXUtil.onClick(mDoneButton, v -> {
            mListener.onHuddlesChosen(getSelectedHuddles());
        });

        mAdapter = new HuddleAdapter(mModelActivity);
        mListView.setAdapter(mAdapter);
        // Dispatches on the row's view type: the create row leaves this flow, while for a huddle
        // row the list has already updated its check state when it is in a choice mode, so only
        // the Done button needs refreshing.
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            int type = mAdapter.getItemViewType(position);

            switch (type) {
                case HuddleAdapter.CREATEHUDDLE_VIEWTYPE: {
                    Lists.newArrayList(mListener.getEvents());
                    Launch.createHuddleActivity(mModelActivity);
                    mListener.onCancel();
                    break;
                }
                case HuddleAdapter.HUDDLE_VIEWTYPE:
                default: {
                    updateButtons();
                    break;
                }
            }
        });

        return mViewRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
        subscribeMyHuddles();
    }

    @Override
    public void onMyHuddlesUpdated(List<Huddle> huddles) {
        updateAdapter();

        Utils.observeViewTree(mListView, v -> updateButtons());
    }

    @Override
    public void onEnter() {
        updateAdapter();
        updateButtons();
    }

    /**
     * Treats absent huddles as an empty collection, so the list then shows only the create row.
     */
    private void updateAdapter() {
        Optional<Collection<Huddle>> huddles = mApp.huddles().getHuddles();
        Collection<Huddle> data = huddles.isPresent() ? huddles.get() : Collections.<Huddle>emptyList();
        mAdapter.replaceData(data);
    }

    private void updateButtons() {
        mDoneButton.setEnabled(mListView.getCheckedItemCount() > 0);
    }

    /**
     * Walks positions up to, but not including, the last one, which replaceData always fills with
     * the create row; with three huddles, positions 0–2 are tested and position 3 is skipped.
     */
    private Collection<Huddle> getSelectedHuddles() {
        Collection<Huddle> huddles = Lists.newArrayList();

        SparseBooleanArray checked = mListView.getCheckedItemPositions();

        for (int i = 0; i < mAdapter.getCount() - 1 /* last item is the add-huddle item*/; i++) {
            if (checked.get(i)) {
                Huddle huddle = (Huddle) mAdapter.getItem(i);
                huddles.add(huddle);
            }
        }

        return huddles;
    }

    /**
     * Marker object appended as the last adapter entry; getItemViewType recognises it by its type
     * in order to render the create row.
     */
    private final class CreateHuddle {
    }

    /**
     * Keeps huddles and the trailing marker in one Object list, so adapter positions line up with
     * the list view's checked positions.
     */
    private class HuddleAdapter extends BaseAdapter {

        static final int HUDDLE_VIEWTYPE = 0;
        static final int CREATEHUDDLE_VIEWTYPE = 1;

        /**
         * Must match the two view types returned by getItemViewType, so that ListView recycles
         * each row only into a view of the same type.
         */
        private static final int TYPE_COUNT = 2;

        final List<Object> mList = Lists.newArrayList();

        private final LayoutInflater mInflater;

        public HuddleAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Clears and refills the list, always appending a fresh marker last, so getCount is the
         * huddle count plus one; an empty collection yields a single create row.
         */
        public void replaceData(Collection<Huddle> data) {
            mList.clear();
            mList.addAll(data);
            mList.add(new CreateHuddle());

            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {

            Object obj = mList.get(position);

            if (obj instanceof CreateHuddle) {
                return CREATEHUDDLE_VIEWTYPE;
            }

            return HUDDLE_VIEWTYPE;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_COUNT;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            Object obj = mList.get(position);
            return obj.hashCode();
        }

        /**
         * Reuses convertView when one is given, which ListView supplies only from rows of the same
         * view type, so the cast to HuddleItemTile holds. New tiles are inflated in check mode and
         * have setPublic called once, while every huddle row is rebound to its huddle.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Object obj = mList.get(position);

            View view;

            int type = getItemViewType(position);
            switch (type) {
                case HUDDLE_VIEWTYPE: {
                    HuddleItemTile containerView = (HuddleItemTile) convertView;
                    if (containerView == null) {
                        containerView = (HuddleItemTile) mInflater.inflate(R.layout.huddle_item_title, parent, false);
                        containerView.enableCheckMode();
                        containerView.setPublic();
                        view = containerView;
                    } else {
                        view = convertView;  // reuse
                    }

                    containerView.bind((Huddle) obj);
                    break;
                }

                case CREATEHUDDLE_VIEWTYPE: {

                    if (convertView == null) {
                        view = mInflater.inflate(R.layout.createhuddle, parent, false);
                    } else {
                        view = convertView;
                    }
                    break;
                }

                default: {
                    view = convertView;
                }
            }

            return view;
        }

    }
}
