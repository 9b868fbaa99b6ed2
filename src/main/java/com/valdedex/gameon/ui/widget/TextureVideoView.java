/*
 * Wraps one MediaPlayer at a time, together with the Surface made from this view's SurfaceTexture.
 * setDataSource creates the player, hooks its listeners and prepares it asynchronously. The
 * surface is attached either right away, when the texture already exists, or later in
 * onSurfaceTextureAvailable. Prepare, completion and errors, including exceptions thrown while
 * setting up, reach the MediaPlayerListener. stop releases both player and surface, and it also
 * runs when the texture is destroyed.
 */
package com.valdedex.gameon.ui.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.valdedex.gameon.util.Log;

/**
 * Plays a video on a TextureView through a MediaPlayer. setDataSource prepares the video and
 * reports it prepared, ended or failed to the listener; play starts it and stop releases it.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = TextureVideoView.class.getSimpleName();

    public interface MediaPlayerListener {
        void onVideoPrepared();

        void onVideoEnd();

        void onVideoError(int what, int extra);
    }

    private MediaPlayer mPlayer;
    private MediaPlayerListener mListener;
    private Surface mSurface;

    public TextureVideoView(Context context) {
        this(context, null);
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setListener(MediaPlayerListener listener) {
        mListener = listener;
    }

    /** Starts preparing the video with a new player; a playing one is released first. */
    public void setDataSource(Context context, Uri uri) {
        // Frees the earlier player and surface, so only one player is ever held.
        stop();
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(mp -> {
            if (mListener != null) mListener.onVideoPrepared();
        });
        mPlayer.setOnCompletionListener(mp -> {
            if (mListener != null) mListener.onVideoEnd();
        });
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        mPlayer.setOnErrorListener((mp, what, extra) -> {
            onError(what, extra);
            return true;
        });
        try {
            mPlayer.setDataSource(context, uri);
            // If the texture is not ready yet, onSurfaceTextureAvailable attaches the surface
            // later.
            if (isAvailable()) {
                mSurface = new Surface(getSurfaceTexture());
                mPlayer.setSurface(mSurface);
            }
            // Preparation finishes asynchronously, so play is meant to follow onVideoPrepared.
            mPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "cannot play %s: %s", uri, e);
            // A failed setup reaches the listener in the same way as a player error, with
            // unknown/IO codes.
            onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    public void play() {
        if (mPlayer != null) {
            mPlayer.start();
        }
    }

    /**
     * Clears both fields, so later calls and play do nothing until setDataSource runs again.
     */
    public void stop() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    private void onError(int what, int extra) {
        if (mListener != null) {
            mListener.onVideoError(what, extra);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Without a player there is nothing to attach; setDataSource creates the surface itself
        // when the texture is already available.
        if (mPlayer != null) {
            mSurface = new Surface(surface);
            mPlayer.setSurface(mSurface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The player is released along with the texture. Returning true lets TextureView release
        // the SurfaceTexture itself.
        stop();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
