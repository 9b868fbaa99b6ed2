/*
 * Previews one photo and sends it as a message into a huddle. onCreateView reads the media and
 * huddle details from the fragment arguments, wires the send and cancel buttons, and loads the
 * image into a zoomable view when the media type is an image. onSend checks the huddle and the
 * user's right to post, builds the full and thumbnail Media objects, and hands them to the
 * messaging service. Each outcome is reported back to the host activity through onSent or
 * onCancel. Subclasses can swap in their own layout through inflateLayout.
 */
package com.valdedex.gameon.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.Media;
import com.valdedex.gameon.ui.activity.ModelActivity;
import com.valdedex.gameon.ui.widget.Button;
import com.valdedex.gameon.ui.widget.TouchImageView;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.RXUtil;
import com.valdedex.gameon.util.UGCUtil;
import com.google.common.base.Optional;
import com.koushikdutta.ion.Ion;

import java.io.File;

/**
 * Displays a selected photo and allows the user to share it into the
 * Huddle.
 */

public class ShareMediaFragment extends ModelFragment {

    private static final String TAG = ShareMediaFragment.class.getSimpleName();

    /**
     * Created on the main thread in onCreateView, so any posted work runs on that thread.
     */
    protected Handler mHandler;

    protected String mSource;
    protected String mMediaPath;
    protected String mMediaType;
    protected String mThumbPath;
    protected String mThumbType;
    protected String mHuddleId;

    private ModelActivity mActivity;

    protected TouchImageView mPhotoView;

    /**
     * Rotation in degrees, passed through to image preparation so the stored image and thumbnail
     * come out upright.
     */
    protected int mRotationAngle;

    protected Button mSendButton;

    protected Button mCancelButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.mark(TAG);
        mActivity = (ModelActivity) getActivity();
        mHandler = new Handler();

        // delegate inflating the layout
        ViewGroup rootView = (ViewGroup) inflateLayout(inflater, container);

        mSendButton = (Button) rootView.findViewById(R.id.send);
        mCancelButton = (Button) rootView.findViewById(R.id.cancel);
        mPhotoView = (TouchImageView) rootView.findViewById(R.id.photo);

        RXUtil.onClick(mSendButton, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSend();
            }
        });

        RXUtil.onClick(mCancelButton, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.onCancel();
            }
        });

        // Arguments must be set before the view is created; a null bundle, or a missing
        // media_type, throws a NullPointerException here or in the startsWith check.
        Bundle args = getArguments();
        mSource = args.getString("source");
        mHuddleId = args.getString("huddleId");
        mMediaPath = args.getString("media_path");
        mMediaType = args.getString("media_type");
        mThumbPath = args.getString("thumb_path");
        mThumbType = args.getString("thumb_type");

        mRotationAngle = args.getInt("image_rotation_angle", 0);

        // Prefix match, so any image subtype such as image/jpeg or image/png gets a preview; other
        // types leave the photo view as it is in the layout.
        if (mMediaType.startsWith("image")) {

            previewImage();
        }

        return rootView;
    }

    /**
     * Hook for subclasses; the layout it returns must contain the send, cancel and photo ids read
     * in onCreateView.
     */
    protected View inflateLayout(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_ugc, container, false);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    /**
     * When no huddle matches mHuddleId, the method returns without a toast or callback and the
     * screen stays open.
     */
    public void onSend() {

        // Must scan media files so that they are visible from wherever
        UGCUtil.scanMedia(mActivity, mMediaPath);

        GameOnApplication app = GameOnApplication.getInstance();
        Optional<Huddle> opHuddle = mApp.huddles().getHuddle(mHuddleId);

        if (opHuddle.isPresent()){

            Huddle curHuddle = opHuddle.get();
            if (UGCUtil.canPostUGC(curHuddle)) {

                // Both objects take the same source so the full image and its thumbnail are tagged
                // alike.
                Media media = new Media();
                Media thumb = new Media();

                media.setSource(mSource);
                thumb.setSource(mSource);

                // Fills media and thumb from the file paths and rotation; false means they could
                // not be built, and nothing is sent.
                boolean prepared = UGCUtil.prepareImageMedia(mActivity, media, thumb, mMediaPath, mThumbPath, mMediaType, mRotationAngle);

                if (prepared) {

                    Log.i(TAG, "media: %s", media);
                    Log.i(TAG, "thumb: %s", thumb);
                    // Only the media and thumbnail slots are filled; every other optional part of
                    // the message is left absent.
                    app.messaging().sendMessage(curHuddle, Optional.absent(), Optional.absent(), Optional.absent(),
                        Optional.absent(), Optional.of(media), Optional.of(thumb));
                    mActivity.onSent("image");
                }
                else {

                    Toast.makeText(mActivity, "Cannot create thumbnails", Toast.LENGTH_LONG).show();
                    mActivity.onCancel();
                }
            }
            else {

                Toast.makeText(mActivity, R.string.chat_share_image_not_owner, Toast.LENGTH_LONG).show();
                mActivity.onCancel();
            }
        }
    }

    protected void previewImage() {

        mPhotoView.setVisibility(View.VISIBLE);
        // Ion loads the file asynchronously, so the image shows up after this method has returned.
        Ion.with(mPhotoView).load(mMediaPath); 
    }

    protected void addUriToGallery() {

        Log.i(TAG, "Media scanning %s", mMediaPath);
        // Asks the system media scanner to index the file so gallery apps can see it.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mMediaPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        mActivity.sendBroadcast(mediaScanIntent);
    }
}
