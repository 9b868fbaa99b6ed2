/*
 * Displays one sticker from a pack, loading either an animated GIF or a still image from the
 * pack's URL. It shows a spinner while loading and a reload button when loading fails. bind picks
 * the path by the URL's extension. The GIF path downloads bytes with Ion, builds a GifDrawable
 * kept in mGifDrawable, and shows its last frame as a still image with a play button. Tapping the
 * button or the image runs clickListener to replay the animation, and an animation listener
 * re-arms both when playback ends. Child views are found in onFinishInflate, so bind needs an
 * inflated instance.
 */
package com.valdedex.gameon.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Sticker;
import com.valdedex.gameon.model.StickerPack;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.RXUtil;
import com.koushikdutta.ion.Ion;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import rx.functions.Action0;

/**
 * The widget for a sticker.
 */
public class StickerView extends FrameLayout {
    private final String TAG = StickerView.class.getSimpleName();

    private ImageView mReload;

    private View mSpinner;
    private ImageView mImageView;
    private View mPlayButton;
    /**
     * Set only after a successful GIF download; clickListener and the animation listener both
     * dereference it, so they are handed over only once it exists.
     */
    private GifDrawable mGifDrawable;
    private final Context mContext;

    /**
     * Constructors, created because StickerView is a frame.
     */
    public StickerView(Context context) {
        super(context);
        mContext = context;
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public StickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * Inflates without attaching to parent; the cast requires the layout's root element to be a
     * StickerView.
     */
    public static StickerView inflate(Context context, ViewGroup parent) {
        return (StickerView) LayoutInflater.from(context).inflate(R.layout.stickerview, parent, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Skips the lookups in the layout editor preview.
        if (!isInEditMode()) {
            mSpinner = findViewById(R.id.sticker_spinner);
            mReload = (ImageView) findViewById(R.id.reload);
            mImageView = (GifImageView) findViewById(R.id.sticker);
            mPlayButton = findViewById(R.id.play);
            // touches on the play button are never consumed by it
            mPlayButton.setOnTouchListener((view, event) -> false);
        }
    }

    public void bind(StickerPack pack, Sticker sticker) {
        String url = pack.getStickerImage(sticker.getId());
        // Hidden first so a reused view does not keep a play button left over from an earlier GIF.
        mPlayButton.setVisibility(GONE);
        RXUtil.onClick(mPlayButton, null);

        // Case-insensitive suffix test: "a.GIF" and "a.gif" take the GIF path, while anything
        // else, such as "a.png", goes to the image loader.
        if (url.toLowerCase().endsWith("gif")) {
            setGIF(url);
        } else {
            setPNG(url);
        }
    }

    private void setGIF(final String url) {
        mReload.setVisibility(View.GONE);
        mSpinner.setVisibility(VISIBLE);
        Ion.with(mContext)
                .load(url)
                .asByteArray()
                .setCallback((e, o) -> {
                    mSpinner.setVisibility(GONE);
                    if (o == null) {
                        showReload(() -> setGIF(url));
                    } else {
                        try {
                            mGifDrawable = new GifDrawable(o);
                            setImageViewGIF();
                        } catch (IOException e1) {
                            Log.exception(TAG, e1);
                            showReload(() -> setGIF(url));
                        }
                    }
                });
    }

    private final OnClickListener clickListener = new OnClickListener() {
        // Passes null for both views to RXUtil.onClick while playing, then restarts the drawable
        // from its first frame with a loop count of one, so it plays a single time before the
        // completion listener runs.
        @Override
        public void onClick(View v) {
            mPlayButton.setVisibility(GONE);
            RXUtil.onClick(mPlayButton, null);
            RXUtil.onClick(mImageView, null);

            mImageView.setImageDrawable(mGifDrawable);
            mGifDrawable.stop();
            mGifDrawable.reset();
            mGifDrawable.setLoopCount(1);
            mGifDrawable.start();
        }
    };

    private void setImageViewGIF() {
        mPlayButton.setVisibility(VISIBLE);
        RXUtil.onClick(mPlayButton, clickListener);
        RXUtil.onClick(mImageView, clickListener);
        mGifDrawable.stop();
        // Shows a static bitmap of the final frame; for a 12-frame GIF that is frame index 11.
        mImageView.setImageBitmap(mGifDrawable.seekToFrameAndGet(mGifDrawable.getNumberOfFrames() - 1));

        // Runs when a loop finishes; after clickListener has set a loop count of one, that is
        // after a single playback, and it hands clickListener back to both views.
        mGifDrawable.addAnimationListener(loopNumber -> {
            mPlayButton.setVisibility(VISIBLE);
            RXUtil.onClick(mImageView, clickListener);
            RXUtil.onClick(mPlayButton, clickListener);
        });
    }

    private void setPNG(final String url) {
        mReload.setVisibility(View.GONE);
        mSpinner.setVisibility(VISIBLE);
        // Ion loads straight into the image view; the callback only handles the spinner and the
        // retry.
        Ion.with(mImageView)
                .load(url)
                .setCallback((e, o) -> {
                    mSpinner.setVisibility(GONE);
                    if (o == null) {
                        showReload(() -> setPNG(url));
                    }
                });
    }

    private void showReload(Action0 callback) {
        mReload.setVisibility(VISIBLE);
        // The button does not hide itself; setGIF and setPNG hide mReload when they start again.
        RXUtil.onClick(mReload, v -> {
            if (callback != null) {
                callback.call();
            }
        });
    }
}
