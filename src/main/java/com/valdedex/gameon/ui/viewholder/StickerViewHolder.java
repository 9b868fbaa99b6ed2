/*
 * Binds a sticker chat message into a StickerChatItem row. It stores the bound chat, sticker and
 * URLs on the item, so rebinding the same unchanged chat skips the reset step. bind checks that
 * the chat is a sticker. bindSticker then resets per-row state and starts a delayed spinner, and
 * bindStickerProper resolves the image and preview URLs from the owned pack or from the chat's own
 * sticker. The URL suffix then chooses the animated path or the static path. Each load callback
 * cancels the spinner subscription and hides the spinner, so a load that finishes within the delay
 * shows no spinner.
 */
package com.valdedex.gameon.ui.viewholder;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Chat;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.StickerPair;
import com.valdedex.gameon.ui.adapter.ChatAdapter;
import com.valdedex.gameon.ui.widget.StickerChatItem;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.Lytics;
import com.valdedex.gameon.util.RXUtil;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class StickerViewHolder extends ChatViewHolder {

    private static final String TAG = StickerViewHolder.class.getSimpleName();

    public StickerViewHolder(final View itemView, final Huddle huddle, final String userId, final ChatAdapter.Listener listener) {
        super(itemView, huddle, userId, listener);
    }

    @Override
    public void bind(final Chat chat) {
        Preconditions.checkNotNull(chat, "chat == null");
        super.bind(chat);
        // The type check runs after super.bind, so a non-sticker chat still gets the base binding
        // before the exception is thrown.
        if (!chat.isSticker()) {
            throw new IllegalArgumentException("StickerViewHolder must bind to sticker!");
        }

        final boolean isFromMe = chat.isFromMe(mUserId);
        bindSticker(getLayoutPosition(), chat, isFromMe);
    }

    private void bindSticker(final int pos, final Chat chat, final boolean isFromMe) {
        Preconditions.checkNotNull(chat, "chat == null");
        final int layoutBase = isFromMe?R.layout.row_chat_sticker_right:R.layout.row_chat_sticker_left;
        final StickerChatItem item = (StickerChatItem) itemView;

        item.imageView = (ImageView) item.findViewById(R.id.sticker);

        // When a reused row switches to a different sticker, the old image is cleared so it does
        // not show while the new one loads. Rebinding the same sticker keeps its drawable.
        if (item.imageView.getDrawable() != null && !chat.getSticker().getId().equals(item.sticker.getId())) {
            item.imageView.setImageDrawable(null);
        }

        // The full reset runs on the first bind, for a different chat, or when the send status
        // changed (for example sending to sent). Rebinding an identical chat keeps its play state
        // and spinner.
        if (item.chat == null || !Objects.equal(chat, item.chat) || !chat.getSendStatus().equals(item.chat.getSendStatus())) {

            item.chat = chat;
            item.position = pos;

            item.spinnerView = item.findViewById(R.id.sticker_spinner);
            item.spinnerView.setVisibility(View.GONE);

            item.layoutId = layoutBase;

            item.sticker = chat.getSticker();

            item.play = StickerChatItem.PlayStatus.NONE;


            // Clears any row click handler left from earlier binds. bindRetry below may attach a
            // new one for a failed send.
            RXUtil.onClick(item, null);

            //show the loading spinner after a short wait, in case we can pull stuff from the cache quick-like
            if (item.spinnerSub != null) {
                // Cancels the previous bind's timer, so a stale timer cannot reveal the spinner
                // after the new content has loaded.
                item.spinnerSub.unsubscribe();
            }

            // The spinner appears 250 ms after binding unless a load callback unsubscribes first.
            item.spinnerSub = Observable.timer(250, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnCompleted(() -> item.spinnerView.setVisibility(View.VISIBLE))
                    .subscribe(DefaultObserver.empty());

        }

        if (isFromMe) {
            final View retry = item.findViewById(R.id.taptoretry);
            bindRetry(chat, retry, item);
        }

        bindStickerProper(item, isFromMe);

        bindAvatars(chat, item);
    }

    private void bindStickerProper(final StickerChatItem item, final boolean isFromMe) {
        Preconditions.checkNotNull(item, "item == null");

        //the image may be image or GIF
        //if GIF, we want to load as bytearray, otherwise should be uri
        RXUtil.onClick(item.imageView, null);

        final String stickerId = item.sticker.getId();
        // A sticker pair is present when the user owns the pack. The URLs are then taken from that
        // pack rather than from the chat payload.
        final Optional<StickerPair> op = GameOnApplication.getInstance().shop().getStickerPair(stickerId);
        final boolean isPurchased = op.isPresent();

        if (isPurchased) {
            item.url = op.get().pack().getStickerImage(stickerId);
            item.previewUrl = op.get().pack().getStickerPreview(stickerId);
            item.packid = op.get().pack().getId();
        } else {
            item.url = item.chat.getSticker().getImageURL();
            item.previewUrl = item.chat.getSticker().getPreviewURL();
            item.packid = item.sticker.getStickerPackId();
        }

        if (!isFromMe) {
            //if it is from someone else, show the shop button if we don't have this sticker yet
            final View shopIcon = item.findViewById(R.id.shopicon);
            // Recycled rows keep their old state, so the shop icon is first hidden and made
            // unclickable. It is shown again, with a shop launch, only for stickers the user does
            // not own.
            shopIcon.setVisibility(View.GONE);
            RXUtil.onClick(shopIcon,null);

            if (!isPurchased) {
                shopIcon.setVisibility(View.VISIBLE);
                RXUtil.onClick(shopIcon, (view) -> {
                    Launch.shopDetailActivity(itemView.getContext(),item.packid,"Sticker");
                });
            }
        }


        // This is a plain suffix match: a URL ending in "gif" takes the byte-array GIF path, and
        // any other URL is loaded straight into the ImageView.
        if (item.url.endsWith("gif")) {
            setAnimatedSticker(item);
        } else {
            setStaticSticker(item,item.url);
        }
    }

    private void setAnimatedSticker(final StickerChatItem item) {
        Preconditions.checkNotNull(item, "item == null");

        // Captures the chat and URL at request time so the callback can detect that the row was
        // rebound meanwhile.
        final Chat chat = item.chat;
        final String url = item.url;
        Ion.with(itemView.getContext())
                .load(item.url)
                .asByteArray()
                .setCallback((e, result) -> {
                    // These are reference and string comparisons. If the row now shows another
                    // chat or URL, the downloaded bytes belong to an earlier binding and are
                    // dropped.
                    if (item.chat != chat || !url.equals(item.url)) {
                        return;
                    }
                    item.spinnerSub.unsubscribe();
                    item.spinnerView.setVisibility(View.GONE);
                    if (result != null) {
                        try {
                            item.gd = new GifDrawable(result);
                            // The view is sized to the GIF's intrinsic size before
                            // prepareAnimSticker, which may swap in the static preview instead.
                            resizeViewForMedia(item.imageView, item.gd.getIntrinsicWidth(), item.gd.getIntrinsicHeight());
                            prepareAnimSticker(item);
                        } catch (IOException ee) {
                            Log.exception(TAG, ee);
                            showPlaceholderSticker(item);
                        }
                    } else {
                        Log.e(TAG, "setAnimatedSticker error: %s", e);
                        showPlaceholderSticker(item);
                    }

                });
    }


    private void prepareAnimSticker(final StickerChatItem item) {
        Preconditions.checkNotNull(item, "item == null");

        // There are three cases. A sending chat shows the preview with no tap action. A live chat
        // plays once and its flag is cleared, so later rebinds do not autoplay. Any other chat
        // shows the preview with tap-to-play. An animation that is already playing is left
        // untouched.
        if (item.chat.isSending()) {
            RXUtil.onClick(item.imageView, null);
            setStaticSticker(item,item.previewUrl);
        } else if (item.chat.isLive()) {
            //this is a brand new one so let's play that baby once
            item.chat.setLive(false);
            playGIFOnce(item);

        } else if (!item.isPlaying()) {
            //not playing: display preview and allow user to tap to play
            setStaticSticker(item, item.previewUrl);
            setGIFClickListener(item);
        }
    }

    private void setGIFClickListener(final StickerChatItem item) {
        Preconditions.checkNotNull(item, "item == null");

        RXUtil.onClick(item.imageView, (view) -> {
            // The handler is removed on tap so repeated taps cannot restart playback.
            // onAnimationCompleted installs it again.
            RXUtil.onClick(item.imageView,null);
            Lytics.tagEvent("View Huddle Item", "Huddle ID", mHuddle.getId(), "Huddle Name", mHuddle.getName(), "Huddle Type", mHuddle.isPublic() ? "Public" : "Private", "Type", "Sticker");
            playGIFOnce(item);
        });
    }

    private void playGIFOnce(final StickerChatItem item) {
        Preconditions.checkNotNull(item, "item == null");

        // stop and reset rewind to the first frame before start. A loop count of 1 ends the
        // animation after one pass.
        item.imageView.setImageDrawable(item.gd);
        item.gd.stop();
        item.gd.reset();
        item.gd.setLoopCount(1);
        item.gd.start();
        item.startPlaying();
        final GifDrawable gd = item.gd;
        // The listener removes itself when playback completes, so listeners do not pile up across
        // plays of the same drawable. Completion marks the item as not playing and arms
        // tap-to-play again.
        gd.addAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationCompleted(final int n) {
                gd.removeAnimationListener(this);
                item.donePlaying();
                item.gd.stop();
                item.gd.setLoopCount(1);
                setGIFClickListener(item);
            }
        });
    }

    private void setStaticSticker(final StickerChatItem item, final String url) {
        Preconditions.checkNotNull(item, "item == null");
        Preconditions.checkNotNull(url, "url == null");

        // A failed load shows the placeholder drawable. The callback stops the spinner in every
        // case, and it resizes the view only on success, using the drawable Ion set.
        Ion.with(item.imageView)
                .error(R.drawable.sticker_store_placeholder)
                .load(url)
                .setCallback((e, result) -> {
                    item.spinnerSub.unsubscribe();
                    item.spinnerView.setVisibility(View.GONE);
                    if (e == null) {
                        final Drawable dr = item.imageView.getDrawable();
                        resizeViewForMedia(item.imageView, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
                    }
                });

    }


    private void bindRetry(final Chat chat, final View retry, final View item) {
        Preconditions.checkNotNull(chat, "chat == null");
        Preconditions.checkNotNull(item, "item == null");
        if (retry != null) {
            // The row is dimmed to 0.6 alpha while sending or after a failed send, and is fully
            // opaque otherwise. Only a failed send shows the retry view and makes the whole row
            // tap-to-retry.
            item.setAlpha(!chat.isSending() && !chat.isSendFailure() ? 1.0f : 0.6f);
            retry.setVisibility(chat.isSendFailure() ? View.VISIBLE : View.GONE);
            if (chat.isSendFailure()) {
                RXUtil.onClick(item, (v) -> {
                    retrySending(chat, retry);
                });
            }
        }
    }

    private void showPlaceholderSticker(final StickerChatItem item) {
        Preconditions.checkNotNull(item, "item == null");
        // Used when the GIF download or decode fails. Tapping the placeholder opens the shop for
        // the sticker's pack.
        item.imageView.setImageResource(R.drawable.sticker_store_placeholder);
        RXUtil.onClick(item.imageView, (view) -> Launch.shopActivity(itemView.getContext(), item.packid));
    }

}
