/*
 * Previews a captured image or video and posts it to a huddle when the user sends. onCreateView
 * binds views inherited from ShareMediaFragment plus its own, then picks a preview by media type.
 * The video preview drives a self-reposting runnable on the shared handler, which updates the
 * progress bar and the seconds label. Retake, destroy and send all go through stopVideo, which
 * cancels that runnable before stopping playback. onSend builds media and thumbnail objects
 * through UGCUtil, sends them through the messaging service, then closes the activity.
 */
package com.valdedex.gameon.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.Media;
import com.valdedex.gameon.ui.activity.UGCActivity;
import com.valdedex.gameon.ui.widget.Button;
import com.valdedex.gameon.ui.widget.TextView;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.RXUtil;
import com.valdedex.gameon.util.UGCUtil;
import com.google.common.base.Optional;

public class UGCFragment
    extends ShareMediaFragment
{
  private static final String TAG = UGCFragment.class.getSimpleName();

  protected UGCActivity mActivity;
  protected VideoView   mVideoView;
  protected Button      mRetakeButton;
  protected ProgressBar mProgress;
  protected TextView    mTimestamp;
  protected boolean     mSentVideoLocyltics;

  @Override
  public View onCreateView(final LayoutInflater inflater,
                           final ViewGroup container,
                           final Bundle savedInstanceState)
  {
    final View v = super.onCreateView(inflater, container, savedInstanceState);

    // The cast assumes the host is a UGCActivity, since the retake, sent and finish calls go to
    // it.
    mActivity = (UGCActivity) getActivity();

    mRetakeButton = (Button) v.findViewById(R.id.retake);

    mRetakeButton.setVisibility(View.VISIBLE);
    mCancelButton.setVisibility(View.GONE);

    mProgress = (ProgressBar) v.findViewById(R.id.progress);
    mTimestamp = (TextView) v.findViewById(R.id.timestamp);
    mVideoView = (VideoView) v.findViewById(R.id.video);

    // Clears both progress values so the bar starts empty; the runnable only ever sets secondary
    // progress.
    resetProgress();

    RXUtil.onClick(mRetakeButton, vv -> {
      stopVideo();
      mActivity.onRetake();
    });

    // Only an "image" prefix selects the photo preview; any other type, including an unexpected
    // one, is played as video.
    if (mMediaType.startsWith("image")) {
      previewImage();
    } else {
      previewVideo();
    }

    return v;
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();

    // make sure video is stopped
    stopVideo();
  }

  @Override
  public void onSend()
  {
    // make the captured file visible to the media store
    UGCUtil.scanMedia(mActivity, mMediaPath);

    final GameOnApplication app = GameOnApplication.getInstance();
    // Empty when the huddle id is unknown; then nothing is sent and the activity stays open.
    final Optional<Huddle> h = mApp.huddles().getHuddle(mHuddleId);

    if (h.isPresent()) {
      final boolean isVideo = mMediaType.startsWith("video");

      // Stops playback and the progress ticker before the file is read to prepare media.
      if (mVideoView.isPlaying()) {
        stopVideo();
      }

      if (UGCUtil.canPostUGC(h.get())) {
        final Media m = new Media();
        final Media t = new Media();

        boolean success = false;

        m.setSource(mSource);

        if (isVideo) {
          success =
              UGCUtil.prepareVideoMedia(mActivity, m, t, mMediaPath, mThumbPath, mMediaType, mRotationAngle);
        } else {
          success =
              UGCUtil.prepareImageMedia(mActivity, m, t, mMediaPath, mThumbPath, mMediaType, mRotationAngle);
        }

        if (success) {
          Log.i(TAG, "media: %s", m);
          Log.i(TAG, "thumb: %s", t);

          app.messaging().sendMessage(h.get(),
                                      Optional.absent(),
                                      Optional.absent(),
                                      Optional.absent(),
                                      Optional.absent(),
                                      Optional.of(m),
                                      Optional.of(t));
          mActivity.onSent(isVideo ? "video" : "image");
        } else {
          Toast.makeText(mActivity, "Cannot create thumbnails", Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(mActivity, R.string.chat_share_image_not_owner, Toast.LENGTH_LONG).show();
      }

      // Runs after a successful send, after the thumbnail failure and after the permission refusal
      // alike.
      mActivity.finish();
    }
  }

  private void showProgress()
  {
    mProgress.setVisibility(View.VISIBLE);
    mTimestamp.setVisibility(View.VISIBLE);
  }

  private void hideProgress()
  {
    mProgress.setVisibility(View.GONE);
    mTimestamp.setVisibility(View.GONE);
  }

  private void previewVideo()
  {
    mVideoView.setVisibility(View.VISIBLE);
    mPhotoView.setVisibility(View.GONE);
    showProgress();

    mVideoView.seekTo(0);

    // resume reopens the video, so the prepared listener fires again and restarts it, looping the
    // preview.
    mVideoView.setOnCompletionListener(mp -> {
      mVideoView.resume();
    });

    mVideoView.setOnErrorListener((mp, what, extra) -> {
      Log.e(TAG, "VideoView playback error. What: %d Extra: %d", what, extra);
      return false;
    });

    mVideoView.setOnPreparedListener(mp -> {
      mVideoView.start();
      // Removing before posting keeps a single ticker running even when the prepared listener
      // fires again on each loop.
      mHandler.removeCallbacks(mVideoRunnable);
      mHandler.post(mVideoRunnable);

      if (!mSentVideoLocyltics) {
        mSentVideoLocyltics = true;
      }
    });

    // finally, prepare the preview URI
    mVideoView.setVideoURI(Uri.parse(mMediaPath));
  }

  private void stopVideo()
  {
    // The ticker is removed first so it cannot read the position of a view that has stopped
    // playback.
    mHandler.removeCallbacks(mVideoRunnable);
    mVideoView.stopPlayback();
    hideProgress();
  }

  private void resetProgress()
  {
    mProgress.setSecondaryProgress(0);
    mProgress.setProgress(0);
  }

  private final Runnable mVideoRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      final int cp = mVideoView.getCurrentPosition();
      final int tp = mVideoView.getDuration();

      mTimestamp.setText(String.format("%ds", cp / 1000));

      // calculate and set progress for the progress bar
      final long max = mProgress.getMax();
      // Computed as a long so max * cp cannot overflow an int; for example max 100, cp 2500 and tp
      // 10000 give 25, and the label shows "2s".
      final long share = max * cp / tp;

      mProgress.setSecondaryProgress((int) share);

      // Reposts itself every 50 ms until stopVideo removes it.
      mHandler.postDelayed(this, 50);
    }
  };
}
