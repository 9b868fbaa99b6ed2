/*
 * Full-screen downtime notice. It shows a header and body taken from the launching intent's
 * "title" and "body" extras, closes the other activities on the app's stack, and plays a packaged
 * video through VideoImageHelper. The helper is built in onCreate, started in onResume and stopped
 * in onPause, so playback runs only while the screen is in the foreground.
 */
package com.valdedex.gameon.ui.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.valdedex.gameon.R;
import com.valdedex.gameon.ui.widget.TextView;
import com.valdedex.gameon.ui.widget.TextureVideoView;

import java.util.List;

public class DowntimeActivity extends ModelActivity {
    private static final String TAG = DowntimeActivity.class.getSimpleName();

    private VideoImageHelper mVideoImageHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_downtime);

        ((TextView) findViewById(R.id.header)).setText(getIntent().getStringExtra("title"));

        ((TextView) findViewById(R.id.body)).setText(getIntent().getStringExtra("body"));


        //Clear anything that could have been in the stack
        List<Activity> stack = mApp.getActivityStack();
        // Only entries that are not DowntimeActivity are finished, so this screen and any other
        // downtime screen stay open while the rest of the stack is closed.
        for (Activity a : stack) {
            if (!(a instanceof DowntimeActivity)) {
                a.finish();
            }
        }

        ImageView mBackgroundImage = (ImageView) findViewById(R.id.video_error_image);
        TextureVideoView mVideoView = (TextureVideoView) findViewById(R.id.video);
        // The video is addressed as an android.resource URI made from this app's package name and
        // a numeric resource id.
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/2131099655");
        mVideoImageHelper = new VideoImageHelper(this, mVideoView, mBackgroundImage, uri);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This relies on onCreate having built the helper; in the activity lifecycle, onResume
        // always follows onCreate.
        mVideoImageHelper.startVideo();
    }

    @Override
    public void onPause() {
        super.onPause();
        mVideoImageHelper.stopVideo();
    }
}
