package com.valdedex.gameon.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.common.base.Optional;
import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.HuddleType;
import com.valdedex.gameon.section.LandingSection;
import com.valdedex.gameon.ui.activity.LandingActivity;
import com.valdedex.gameon.ui.widget.LandingRowView;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.RXUtil;

import java.util.Collection;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;

/**
 * The landing rows: one LandingRowView per huddle type the server lists (my huddles, featured,
 * suggested, live, public), each a pager of huddle squares. A tap on a row's title opens the
 * whole section.
 */
public class LandingHuddlesFragment extends ModelFragment {

    private static final String TAG = LandingHuddlesFragment.class.getSimpleName();

    /** Huddle squares on one page of a row. */
    private static final int COLUMNS = 3;

    private LinearLayout mRows;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRows = new LinearLayout(inflater.getContext());
        mRows.setOrientation(LinearLayout.VERTICAL);
        return mRows;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        load();
        // Joining, creating, leaving or reading a huddle publishes my huddles again.
        subscribeHuddlesPublish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A publish of no huddles (one's last huddle left) never reaches onMyHuddlesUpdated.
        Optional<Collection<Huddle>> mine = mApp.huddles().getHuddles();
        if (mine.isPresent() && mine.get().isEmpty()) load();
    }

    @Override
    public void onMyHuddlesUpdated(List<Huddle> huddles) {
        load();
    }

    public void load() {
        mApp.huddles().fetchHuddleTypesObs()
                .compose(this.<List<HuddleType>>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::showRows)
                .doOnTerminate(() -> ((LandingActivity) getActivity()).doneLoading())
                .subscribe(DefaultObserver.<List<HuddleType>>empty());
    }

    private void showRows(List<HuddleType> types) {
        mRows.removeAllViews();
        // Square huddle cells fill the width, so a page is as high as one cell is wide.
        int pagerHeight = getResources().getDisplayMetrics().widthPixels / COLUMNS;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < types.size(); i++) {
            LandingSection section = new LandingSection(getActivity(), types.get(i));
            LandingRowView row = (LandingRowView) inflater.inflate(R.layout.landing_row, mRows, false);
            row.bind(getActivity(), section, COLUMNS, pagerHeight, i == types.size() - 1);
            RXUtil.onClick(row.findViewById(R.id.title), v -> {
                Launch.landingSectionActivity(getActivity(), section);
                mModelActivity.animateActivityLeft();
            });
            mRows.addView(row);
        }
    }
}
