/*
 * Plays a video in a TextureVideoView and falls back to showing an ImageView when playback fails.
 * startVideo sets the listener and then loads the URI. Each end of playback reloads the same URI,
 * which prepares and plays it again, so the video loops until stopVideo or an error.
 */
package com.valdedex.gameon.ui.activity;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.valdedex.gameon.ui.widget.TextureVideoView;

public class VideoImageHelper {

    private TextureVideoView mVideoView;
    private ImageView mImageView;

    private Context mContext;
    private Uri mVideoUri;

    public VideoImageHelper(Context ctx, TextureVideoView videoView, ImageView imageView, Uri videoUri) {
        mContext = ctx;
        mVideoView = videoView;
        mImageView = imageView;
        mVideoUri = videoUri;
    }

    public void startVideo() {

        // The listener is set before setDataSource so the prepared callback that starts playback
        // is not missed.
        mVideoView.setListener(new TextureVideoView.MediaPlayerListener() {
            @Override
            public void onVideoPrepared() {
                mVideoView.play();
            }

            @Override
            public void onVideoEnd() {
                // Reloading the source triggers a new prepare, and onVideoPrepared then plays it
                // again, which makes the video loop.
                mVideoView.setDataSource(mContext, mVideoUri);
            }

            // on a playback error, stop the video and switch to the static image
            @Override
            public void onVideoError(int what, int extra) {
                // Only this extra value is reported to Crashlytics. Every error still stops the
                // video and swaps in the image.
                if (extra == Integer.MIN_VALUE) {
                    Crashlytics.getInstance().core.logException(new Exception("Low Level MediaPlayer error"));
                }

                stopVideo();
                mVideoView.setVisibility(View.GONE);
                mImageView.setVisibility(View.VISIBLE);
            }
        });

        mVideoView.setDataSource(mContext, mVideoUri);
    }

    public void stopVideo() {
        mVideoView.stop();
    }

}
