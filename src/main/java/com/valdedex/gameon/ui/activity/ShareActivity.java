/*
 * Handles an incoming share or, when the intent's action is not ACTION_SEND, hands the app's store
 * page to a share chooser and closes without showing a screen. For a real share, it lists the
 * huddles the application holds through an ArrayAdapter of HuddleItemTile rows. A tap runs
 * shareTo, which picks a path from the starting intent's extras: a text-only share is sent as a
 * message and the huddle opens, and anything else is forwarded as a copy of the share to
 * HuddleActivity with the huddle attached. Each path ends with finish.
 */
package com.valdedex.gameon.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.ui.widget.GameOnHeader;
import com.valdedex.gameon.ui.widget.HuddleItemTile;
import com.valdedex.gameon.util.Launch;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;

/**
 * Receives an image or a text that another app shares (ACTION_SEND) and lets the user pick one of
 * their huddles for it: an image goes on to HuddleActivity with the original share, which shows
 * it for sending; a text is sent to the huddle, which then opens. Started without a share (from
 * the profile), it shares the app itself.
 */
public class ShareActivity extends ModelActivity {

    private static final String TAG = ShareActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!Intent.ACTION_SEND.equals(getIntent().getAction())) {
            Launch.shareUrl(this, getString(R.string.app_name),
                    "https://play.google.com/store/apps/details?id=" + getPackageName(), R.string.share_to);
            finish();
            // Returning stops the layout and list setup from running on an activity that is
            // already finishing.
            return;
        }

        setContentView(R.layout.activity_share);

        GameOnHeader header = (GameOnHeader) findViewById(R.id.header);
        header.setTitle(R.string.select_huddle)
                .showBackButton()
                .showBottomDivider()
                .balance()
                .setListener((gameOnHeader, position) -> {
                    if (position == GameOnHeader.Position.BACK) {
                        finish();
                    }
                });

        // The collection is absent while huddles are not loaded, and or() then gives an empty
        // list, so the screen shows no rows.
        Optional<Collection<Huddle>> huddles = mApp.huddles().getHuddles();
        // The resource id 0 is never inflated because getView builds every row itself.
        ArrayAdapter<Huddle> adapter = new ArrayAdapter<Huddle>(this, 0,
                Lists.newArrayList(huddles.or(Collections.<Huddle>emptyList()))) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The cast holds because this adapter only ever returns HuddleItemTiles, and those
                // are what the ListView hands back for reuse.
                HuddleItemTile tile = convertView != null ? (HuddleItemTile) convertView : HuddleItemTile.inflate(getContext(), parent);
                tile.bind(getItem(position));
                return tile;
            }
        };
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> shareTo(adapter.getItem(position)));
    }

    private void shareTo(Huddle huddle) {
        Intent share = getIntent();
        // Text goes out directly only when there is no stream. A share with EXTRA_TEXT alone is
        // sent, but one with both EXTRA_STREAM and EXTRA_TEXT takes the else branch.
        if (share.getParcelableExtra(Intent.EXTRA_STREAM) == null && share.getStringExtra(Intent.EXTRA_TEXT) != null) {
            mApp.messaging().sendMessage(huddle, Optional.absent(), Optional.absent(),
                    Optional.of(share.getStringExtra(Intent.EXTRA_TEXT)), Optional.absent(), Optional.absent(), Optional.absent());
            Launch.huddleActivity(this, huddle);
        } else {
            // The copy keeps the ACTION_SEND action and its extras, so HuddleActivity receives the
            // original share, and setClass redirects it.
            startActivity(new Intent(share).setClass(this, HuddleActivity.class).putExtra("huddle", huddle));
        }
        // Finishing on every path keeps back navigation from returning to the picker.
        finish();
    }
}
