package com.valdedex.gameon.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.widget.ImageView;

import com.valdedex.gameon.R;
import com.valdedex.gameon.util.BitmapUtil;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.RXUtil;
import com.google.common.collect.Lists;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.List;

/**
 * Displays the gallery and camera for choosing a photo.
 */
public class PhotoPickerActivity extends ModelActivity {
    /** log tag */
    private static final String TAG = PhotoPickerActivity.class.getSimpleName();

    /** name of temporary file for camera photo storage */
    private static final String RESULT_FILE = "pickImageResult.jpeg";

    /** I've returned with new image */
    private boolean mGotImage;

    /** used while requesting permissions */
    private boolean mRequestingPermissions;

    /** UI to crop and rotate the image */
    private CropImageView mCropImageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.mark(TAG);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photopicker);

        mCropImageView = (CropImageView) findViewById(R.id.CropImageView);

        // A fixed 1:1 ratio keeps the crop region square.
        mCropImageView.setCropShape(CropImageView.CropShape.OVAL);
        mCropImageView.setAspectRatio(1, 1);
        mCropImageView.setFixedAspectRatio(true);
        mCropImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        RXUtil.onClick(findViewById(R.id.load), v -> onLoadImageClick());
        RXUtil.onClick(findViewById(R.id.crop), v -> onCropImageClick());

        // ensure we have all the permissions
        checkPermissions();
    }
  
        @Override
    public void onResume() {
        super.onResume();

        // no image yet and no permission request pending: open the picker
        if (!mGotImage && !mRequestingPermissions) {
            onLoadImageClick();
        }
    }

    /** ensure we have permissions to access the camera */
    private void checkPermissions() {
        final boolean haveCamera = mApp.haveCameraPermission();
        if (!haveCamera) {
            final List<String> permsList = Lists.newArrayList();
            permsList.add(Manifest.permission.CAMERA);
            final String[] permsArray = permsList.toArray(new String[permsList.size()]);
            // Set before the request because onResume runs again when the permission dialog closes
            // and must not open the picker meanwhile.
            mRequestingPermissions = true;
            // Request code 1 is not checked; any permission result clears the pending flag.
            ActivityCompat.requestPermissions(this, permsArray, 1);
        }
    }

    /**
     * Handle click on the "Pick Image" button.
     */
    private void onLoadImageClick() {
        Log.mark(TAG);
        // Errors building or launching the chooser are only logged; the screen stays open with no
        // image.
        try {
            final String[] mimeTypes = {"image/*"};
            final Intent intent = BitmapUtil.getPickImageChooserIntent(this, RESULT_FILE, mimeTypes);
            // Request code 200 is not checked in onActivityResult, so any OK result with data is
            // treated as the picked image.
            startActivityForResult(intent, 200);
        } catch (final Exception e) {
            Log.exception(TAG, e);
        }
    }

    /**
     * Handle click on the "Crop Image" button.
     */
    private void onCropImageClick() {
        Log.mark(TAG);

        Bitmap cropped = mCropImageView.getCroppedImage();
        // A null crop does nothing and leaves the screen open.
        if (cropped != null) {
            // chop down to a smaller size
            cropped = BitmapUtil.fitBitmapInside(cropped, 300, 300);
            Log.i(TAG, "cropped: %d x %d", cropped.getWidth(), cropped.getHeight());

            // The file always has the same name in the app-private images directory; the caller
            // receives its absolute path in the "path" extra.
            final File cropFile = new File(
                    getDir("images", Context.MODE_PRIVATE),
                    "avatarURL");
            final File file = BitmapUtil.saveBitmapToJPEGFile(this, cropped, cropFile);
            // The camera's temporary file is no longer needed once the crop is saved.
            BitmapUtil.removeOutputFile(this, RESULT_FILE);

            final Intent data = new Intent();
            data.putExtra("path", file.getAbsolutePath());
            // -1 is RESULT_OK.
            setResult(-1, data);
            finish();
        }
     }

    /**
     * user has made a selection, or has canceled the activity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(TAG, "requestCode: %d resultCode: %d", requestCode, resultCode);

        // A cancel after an image is already loaded keeps that image instead of closing the
        // screen.
        if (resultCode == RESULT_OK) {
            // process the selected image...
            final Uri imageUri = BitmapUtil.getPickImageResultUri(this, data, RESULT_FILE);

            try {
                mCropImageView.setImageUri(imageUri);
                // Set only after setImageUri succeeds, so a failed load lets onResume open the
                // picker again.
                mGotImage = true;
                 } catch (final Exception e) {
                Log.exception(TAG, e);
                 }

        } else if (!mGotImage) {
            // nothing picked
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Cleared whether granted or denied; the picker opens on the next onResume either way.
        mRequestingPermissions = false;
    }
}
