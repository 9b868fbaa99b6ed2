/*
 * Binds one Announcement to a list row: the background image, the title and the subtitle, plus a
 * click handler on the whole row that opens the announcement's target URL. The view lookups run on
 * every bind, so the holder keeps no state of its own between binds. The row layout must contain
 * views with the ids background, title and subtitle, or the casts and setText calls fail.
 */
package com.valdedex.gameon.ui.viewholder;

import android.view.View;
import android.widget.ImageView;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Announcement;
import com.valdedex.gameon.ui.widget.TextView;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.RXUtil;
import com.google.common.base.Preconditions;
import com.koushikdutta.ion.Ion;

/**
 * View Holder for Announcements.
 */
public class AnnouncementViewHolder extends GameOnViewHolder {

    @SuppressWarnings("unused")
    private static final String TAG = AnnouncementViewHolder.class.getSimpleName();

    public AnnouncementViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Fails fast with a NullPointerException on a null announcement, before any view is touched.
     */
    public void bind(final Announcement announcement) {

        Preconditions.checkNotNull(announcement, "announcement == null");

        ImageView image = (ImageView) itemView.findViewById(R.id.background);

        TextView title = (TextView) itemView.findViewById(R.id.title);

        TextView subtitle = (TextView) itemView.findViewById(R.id.subtitle);

        // The click listener is attached on each bind and reads the announcement captured here, so
        // a recycled row opens the URL of the item it was last bound to.
        RXUtil.onClick(itemView, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Launch.webActivity(itemView.getContext(), announcement.getTargetURL(), announcement.getTitle(), null, null);
            }
        });

        // Ion loads the image into the view asynchronously; the title and subtitle below are set
        // without waiting for it.
        Ion.with(image).load(announcement.getBackgroundImageURL());

        title.setText(announcement.getTitle());

        subtitle.setText(announcement.getSubtitle());
    }

}
