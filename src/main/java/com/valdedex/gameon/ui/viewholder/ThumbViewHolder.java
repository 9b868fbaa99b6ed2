/*
 * Renders an image or video chat item as a tappable thumbnail. bind checks the chat and then
 * delegates to bindImage. bindImage shows a play icon for video and wires a tap to open the full
 * media in ShowMediaActivity, which also logs an analytics event. A long-press offers a download.
 * The thumbnail corners are rounded by pill position and by which side sent the message. For the
 * sender's own items, bindImage applies the send and retry state, then sizes the view from the
 * thumbnail's dimensions and loads the image through Ion before binding avatars.
 */
package com.valdedex.gameon.ui.viewholder;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Chat;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.Media;
import com.valdedex.gameon.model.UGC;
import com.valdedex.gameon.ui.activity.ShowMediaActivity;
import com.valdedex.gameon.ui.adapter.ChatAdapter;
import com.valdedex.gameon.ui.widget.RoundRectLayout;
import com.valdedex.gameon.util.Lytics;
import com.valdedex.gameon.util.RXUtil;
import com.valdedex.gameon.util.Utils;
import com.google.common.base.Preconditions;
import com.koushikdutta.ion.Ion;

public class ThumbViewHolder extends ChatViewHolder {
    private static final String TAG = ThumbViewHolder.class.getSimpleName();

    public ThumbViewHolder(View itemView, Huddle huddle, String userId, ChatAdapter.Listener listener) {
        super(itemView, huddle, userId, listener);
    }

    @Override
    public void bind(Chat chat) {
        Preconditions.checkNotNull(chat, "chat == null");
        super.bind(chat);

        // Either an image or a video UGC is accepted. Anything else throws, after super.bind has
        // already run.
        if (!(chat.isUGCImage() || chat.isUGCVideo())) {
            throw new IllegalArgumentException("ThumbViewHolder must bind to valid ugc!");
        }

        boolean fromMe = chat.isFromMe(mUserId);
        bindImage(chat, fromMe);
    }

    private void bindImage(Chat chat, boolean fromMe) {
        Preconditions.checkNotNull(chat, "chat == null");

        // get ugc
        UGC ugc = chat.getUGC();
        Preconditions.checkNotNull(ugc, "ugc == null");

        // get thumbnail widget
        ImageView thumbView = (ImageView) itemView.findViewById(R.id.thumb);

        // show playicon for video
        View playIcon = itemView.findViewById(R.id.playicon);
        playIcon.setVisibility(chat.isUGCVideo() ? View.VISIBLE : View.GONE);
        // open the full image/video on user click
        RXUtil.onClick(thumbView, v -> openUserMedia(chat));
        // Returning true consumes the long-press, so the tap handler does not also fire.
        thumbView.setOnLongClickListener(v -> {
            // The full media's URL and type are read from the captured ugc at press time, not at
            // bind time.
            Utils.showAskDownloadMediaDialog(itemView.getContext(), ugc.getMedia().getURL(), ugc.getMedia().getType());
            return true;
        });

        updateThumbnailBubble(chat, fromMe);

        if (fromMe) {
            boolean sendError = chat.isSendFailure();
            itemView.setAlpha(!chat.isSending() && !sendError ? 1.0f : 0.6f);
            View retryView = itemView.findViewById(R.id.taptoretry);
            retryView.setVisibility(!sendError ? View.GONE : View.VISIBLE);
            // The retry click on the row is attached only when the send failed.
            if (sendError) {
                RXUtil.onClick(itemView, v -> retrySending(chat, retryView));
            }
        }

        // show the thumbnail picture
        Media thumb = ugc.getThumbnail();
        String url = thumb.getURL();
        // The thumbnail's width and height are parsed with Utils.parseInt and used to size the
        // view before the image arrives.
        resizeViewForMedia(thumbView, Utils.parseInt(thumb.getWidth()), Utils.parseInt(thumb.getHeight()));
        ColorDrawable cd = new ColorDrawable(-3355444); // light gray
        // The placeholder is set at once, so a recycled row does not keep showing its previous
        // image while Ion loads.
        thumbView.setImageDrawable(cd);
        Ion.with(thumbView).placeholder(cd).animateLoad(R.anim.huddle_image_load).load(url);

        bindAvatars(chat, this.itemView);
    }

    private void openUserMedia(Chat chat) {
        Preconditions.checkNotNull(chat, "chat == null");

        // get the full media url
        Media media = chat.getUGC().getMedia();
        String url = media.getURL();
        // open the full image/video
        if (!url.isEmpty()) {
            Intent intent = new Intent(itemView.getContext(), ShowMediaActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("type", media.getType());
            itemView.getContext().startActivity(intent);
            // The Type value is "Image" when the MIME type starts with "image" and "Video"
            // otherwise. For example, "video/mp4" gives Video.
            Lytics.tagEvent("View Huddle Item", "Huddle ID", mHuddle.getId(), "Huddle Name", mHuddle.getName(), "Huddle Type", mHuddle.isPublic() ? "Public" : "Private", "Type", media.getType().startsWith("image") ? "Image" : "Video");
        }
    }

    private void updateThumbnailBubble(Chat chat, boolean fromMe) {
        RoundRectLayout thumbLayout = (RoundRectLayout) itemView.findViewById(R.id.thumb_layout);
        Chat.PillType pillType = chat.getPillType();
        // TOP always rounds the first two corners and the last two by side. BOTTOM always rounds
        // the last two and the first two by side. MIDDLE rounds only the side-dependent corners.
        // Any other value rounds all four.
        switch (pillType) {
            case TOP:
                thumbLayout.setRoundedCorners(true, true, fromMe, !fromMe);
                break;
            case MIDDLE:
                thumbLayout.setRoundedCorners(fromMe, !fromMe, fromMe, !fromMe);
                break;
            case BOTTOM:
                thumbLayout.setRoundedCorners(fromMe, !fromMe, true, true);
                break;
            default:
                thumbLayout.setRoundedCorners(true, true, true, true);
                break;
        }
    }
}
