/*
 * Shows one image or video full screen, chosen by the "type" and "url" intent extras read in
 * onCreate. Each onResume shows the spinner and then takes one of two paths. Images are loaded by
 * Ion straight into the zoomable view. Videos are first written by Ion to a VideoCache file, then
 * the cache is trimmed and the local file URI is handed to the VideoView. Once prepared, the video
 * loops while a handler-posted runnable refreshes the timestamp every 50 ms, until onPause stops
 * playback and removes the runnable.
 */
package com.valdedex.gameon.ui.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.valdedex.gameon.R;
import com.valdedex.gameon.ui.widget.TextView;
import com.valdedex.gameon.ui.widget.TouchImageView;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.RXUtil;
import com.valdedex.gameon.util.Utils;
import com.valdedex.gameon.util.VideoCache;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.io.File;

public class ShowMediaActivity extends ModelActivity {
    private final String TAG = ShowMediaActivity.class.getSimpleName();
    private View mCloseButton;
    private VideoView mVideoView;
    private TouchImageView mPhotoView;
    private ProgressBar mProgress;
    private View mPlayIcon;
    private TextView mTimestamp;
    private Handler mHandler;
    private String mType;
    private String mURL;

    // Updates the timestamp and secondary progress while the video plays.
    private final Runnable mVideoRunnable = new Runnable() {
        @Override
        public void run() {
            int pos = mVideoView.getCurrentPosition();
            int duration = mVideoView.getDuration();
            mTimestamp.setText(String.format("%ds", pos / 1000));
            long max = mProgress.getMax();
            // Scales the playback position to the bar's range in long arithmetic, since max is
            // long; e.g. pos 3000 ms of a 12000 ms duration with max 100 gives 25.
            long secondaryProgress = pos * max / duration;
            mProgress.setSecondaryProgress((int) secondaryProgress);
            // Reposts itself, so the loop keeps running until removeCallbacks clears it.
            mHandler.postDelayed(this, 50);
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate on the main thread, so the runnable always updates views on that
        // thread.
        mHandler = new Handler();

        // The type must be present because onResume calls startsWith on it; any type not starting
        // with "image" is treated as a video.
        mType = getIntent().getStringExtra("type");
        mURL = getIntent().getStringExtra("url");

        setContentView(R.layout.activity_showmedia);
        mCloseButton = findViewById(R.id.closebutton);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        mTimestamp = (TextView) findViewById(R.id.timestamp);
        mPhotoView = (TouchImageView) findViewById(R.id.photo);
        mVideoView = (VideoView) findViewById(R.id.video);
        mPlayIcon = findViewById(R.id.playicon);
        hidePlayIcon();

        RXUtil.onClick(mCloseButton, v -> finish());
        mVideoView.setOnLongClickListener(v -> {
            Utils.showAskDownloadMediaDialog(this, mURL, mType);
            return true;
        });

        mPhotoView.setOnLongClickListener(v -> {
            Utils.showAskDownloadMediaDialog(this, mURL, mType);
            return true;
        });
    }


    public void onResume() {
        super.onResume();
        // Loading restarts on every resume because onPause stops playback and hides the progress
        // views.
        showSpinner();

        if (mType.startsWith("image"))
            previewImage(mURL);
        else
            previewVideo(mURL);
    }

    public void onPause() {
        super.onPause();
        stopVideo();
    }

    private void previewImage(String url) {
        hideProgress();
        mPhotoView.setVisibility(View.VISIBLE);
        mVideoView.setVisibility(View.GONE);
        Ion.with(this)
                .load(url)
                .intoImageView(mPhotoView)
                .withBitmapInfo()
                .setCallback((e, result) -> hideSpinner());
    }


    private void previewVideo(String url) {
        hideProgress();
        // The download target file is derived from the URL by VideoCache.
        File file = VideoCache.getVideoFileForUri(this, url);
        Ion.with(this).load(url).write(file).setCallback((e, video) -> {
            // Runs after every write completes, successful or not, before playback starts or the
            // activity finishes.
            VideoCache.trim(this);
            if (video != null && e == null)
                playVideo(Uri.fromFile(video).toString());
            else {
                Toast.makeText(this, "Can't load this video", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    private void playVideo(String url) {
        RXUtil.onClick(mPlayIcon, v -> restartVideo());
        RXUtil.onClick(mVideoView, v -> finish());
        RXUtil.onClick(mVideoView, null);
        mVideoView.setVisibility(View.VISIBLE);
        mPhotoView.setVisibility(View.GONE);
        resetProgress();

        // Returning true marks the error as handled, and the activity closes.
        mVideoView.setOnErrorListener((mp, what, extra) -> {
            Log.e(TAG, "VideoView playback error. What: %d Extra: %d", what, extra);
             Toast.makeText(this, "Can't play this video", Toast.LENGTH_SHORT).show();
             finish();
             return true;
        });

        mVideoView.setOnPreparedListener(mp -> {
            // With looping on, playback never completes, so the update loop only stops through
            // stopVideo.
            mp.setLooping(true);
            hideSpinner();
            showProgress();
            mVideoView.start();
            // Removing before posting keeps a single runnable chain if the prepared callback fires
            // more than once.
            mHandler.removeCallbacks(mVideoRunnable);
            mHandler.post(mVideoRunnable);
        });
        // The URI is set last so both listeners are registered before preparation begins.
        mVideoView.setVideoURI(Uri.parse(url));
    }

    private void restartVideo() {
        showSpinner();
        hidePlayIcon();
        // resume re-opens the video after stopPlayback, so the prepared listener again hides the
        // spinner, shows progress and restarts the update loop.
        mVideoView.resume();
        RXUtil.onClick(mVideoView, null);
    }

    private void stopVideo() {
        hideProgress();
        mHandler.removeCallbacks(mVideoRunnable);
        mVideoView.stopPlayback();
        // After a stop, tapping the video calls restartVideo, which clears this tap handler again.
        RXUtil.onClick(mVideoView, v -> restartVideo());
    }

    private void showProgress() {
        mProgress.setVisibility(View.VISIBLE);
        mTimestamp.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        mProgress.setVisibility(View.GONE);
        mTimestamp.setVisibility(View.GONE);
    }

    private void showPlayIcon() {
        mPlayIcon.setVisibility(View.VISIBLE);
    }

    private void hidePlayIcon() {
        mPlayIcon.setVisibility(View.GONE);
    }

    private void resetProgress() {
        // Both values are cleared so a newly loaded video starts from an empty bar.
        mProgress.setSecondaryProgress(0);
        mProgress.setProgress(0);
    }
}
