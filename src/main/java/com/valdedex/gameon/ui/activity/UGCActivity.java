package com.valdedex.gameon.ui.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.MediaActionSound;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.valdedex.gameon.Constants;
import com.valdedex.gameon.R;
import com.valdedex.gameon.ui.fragment.UGCFragment;
import com.valdedex.gameon.ui.supertooltips.ToolTipRelativeLayout;
import com.valdedex.gameon.ui.widget.TextView;
import com.valdedex.gameon.util.BitmapUtil;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.Dump;
import com.valdedex.gameon.util.EmptySubscription;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.RXUtil;
import com.valdedex.gameon.util.Triplet;
import com.valdedex.gameon.util.UGCUtil;
import com.valdedex.gameon.util.Utils;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Activity for taking photos and recording short videos, or picking local media,
 * which are then shown in a {@link com.valdedex.gameon.ui.fragment.UGCFragment} preview.
 * <p>
 * 拍照、录制短视频或选择本地媒体的Activity，结果在{@link com.valdedex.gameon.ui.fragment.UGCFragment}中预览
 */
public class UGCActivity extends ModelActivity implements TextureView.SurfaceTextureListener {

    private static final String TAG = UGCActivity.class.getSimpleName();

    protected static final String VIDEO_FILE_SUFFIX = "mp4";

    /**
     * first is the hardware camera id, second the opened camera if any, third its info.
     */
    protected List<Triplet<Integer, Optional<Camera>, Camera.CameraInfo>> mCameras;
    // Current camera resource
    // 当前的摄像头资源
    protected Optional<Camera> mCamera = Optional.absent();
    protected TextureView mTextureView;
    protected View mSnapButton;
    protected View mFlipButton;
    protected ProgressBar mProgress;
    protected TextView mTimestamp;
    protected View mSourceSize;
    protected TextView mNoCamera;
    // A simulated bright white flicker effect
    protected View mFlash;
    protected View mCloseButton;
    protected View mUploadButton;
    protected Handler mHandler;
    // Camera is recording or not
    protected boolean mRecording;
    protected long mRecordingStartTime;
    protected MediaRecorder mMediaRecorder;
    protected MediaActionSound mMediaActionSound;
    protected boolean mTakingPicture;
    protected int mCameraCount;
    // The camera identifier, when multiple cameras
    // 当前切换的摄像头标识，可以有多个摄像头
    protected int mCurrentCameraIndex = -1;
    protected String mHuddleId;
    protected boolean mPreviewOpen;
    protected boolean mRequestedLoadImage;
    // Full File Path
    // 原图文件地址
    protected Optional<String> mMediaPath = Optional.absent();
    // Scale file path
    // 压缩文件地址
    protected Optional<String> mThumbPath = Optional.absent();
    protected Subscription mTutorialSub = EmptySubscription.emptySubscription();
    protected int mOriginalOrientation;
    protected boolean mPreparing;
    protected boolean mRequestStop;
    /**
     * Passed to MediaRecorder.setOrientationHint.
     */
    protected int mHintRotation; // clockwise camera rotation

    // A tooltip displayed in the Activity
    // 页面的显示的tooltip提示框
    protected ToolTipRelativeLayout mTipView;

    protected int mRotationAngle;
    protected Camera.Size mMaxPreviewSize;
    protected String mSource = "Local";
    // Flag required permissions
    // 当前是否正在请求权限标识
    protected boolean mRequestingPermissions;
    protected SurfaceTexture mTextureSurface;
    // Incremented whenever the camera is released, so a camera opened for an earlier request is
    // dropped when it arrives.
    private int mCameraRequest;

    private UGCFragment mPreviewFragment = new UGCFragment();

    /**
     * 长按屏幕
     * <p>
     * 执行{@link #startRecording}
     */
    protected final Runnable mLongPressed = this::startRecording;

    /**
     * 执行一个Handler录制runnable
     */
    private final Runnable mRecordRunnable = new Runnable() {
        @Override
        public void run() {
            // When recording time is reached the maximum 30 seconds, stop recording
            // 当录制时间达到最大30秒，停止录制
            if (mRecording) {
                long now = System.currentTimeMillis();
                long diff = now - mRecordingStartTime;
                // The 30000 ms cap matches setMaxDuration(30000) in prepareRecording. Crossing it
                // stops the recording and opens the preview fragment, as a finger release would.
                if (diff >= 30000) {
                    // The video recording is stopped and the preview fragment is displayed
                    // 视频录制停止时，显示预览片段，即fragment
                    stopRecording(/* preview */true);
                } else {
                    // Updates how long the recording has recorded
                    // 更新录制共录制了多久
                    String label = Long.toString(diff / 1000) + "s";
                    if (mTimestamp != null) {
                        mTimestamp.setText(label);
                    }
                    // Progress bar follows the recording time
                    // 录制的时候，录相进度条随时间的变化效果
                    long scale = mProgress.getMax() * diff / 30000;
                    mProgress.setProgress((int) scale);
                    // Reposts itself every 50 ms while mRecording is true. Clearing mRecording, or
                    // removing the callback in stopRecording, ends the loop.
                    mHandler.postDelayed(this, 50);
                }
            }
        }
    };
    /**
     * 拍照亮屏回调
     * <p>
     * 通过视觉变化，让用户知晓已经拍过照
     */
    protected final Camera.ShutterCallback mShutterCallback = () -> {
        // The flash view fades in over 60 milliseconds,
        // then fades out over 30 milliseconds and is finally hidden.
        // 闪光视图在60毫秒内显现，然后在30毫秒内变为不可见，最终隐藏
        mFlash.setVisibility(View.VISIBLE);
        mFlash.animate().setDuration(60).alpha(1).withEndAction(
                () -> mFlash.animate().setDuration(30).alpha(0).withEndAction(
                        () -> mFlash.setVisibility(View.GONE)).start()).start();
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.mark(TAG);
        super.onCreate(savedInstanceState);

        // 从保存的页面中恢复状态
        if (savedInstanceState != null) {
            mPreviewOpen = savedInstanceState.getBoolean("previewOpen");
            mMediaPath = Optional.fromNullable(savedInstanceState.getString("mediaPath"));
            mThumbPath = Optional.fromNullable(savedInstanceState.getString("thumbPath"));
            Log.i(TAG, "mPreviewOpen: %s", mPreviewOpen);
            Log.i(TAG, "mMediaPath: %s", mMediaPath);
            Log.i(TAG, "mThumbPath: %s", mThumbPath);
        }

        mCameras = mApp.getCameras();
        // mCameras is the list held by mApp, and clearing it drops entries left by an earlier
        // instance.
        mCameras.clear();

        mHandler = new Handler();
        mHuddleId = getIntent().getStringExtra("huddleId");
        mMediaActionSound = new MediaActionSound();

        // Saved so unlockOrientation can restore it after recording.
        mOriginalOrientation = getRequestedOrientation();

        initViews();
        hideProgress();
        checkPermissions();
    }

    /**
     * 页面控件的初始化
     */
    protected void initViews() {
        setContentView(R.layout.activity_ugc);

        mFlipButton = findViewById(R.id.flipbutton);
        mSnapButton = findViewById(R.id.snapbutton);
        mUploadButton = findViewById(R.id.uploadbutton);
        mCloseButton = findViewById(R.id.closebutton);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        mTimestamp = (TextView) findViewById(R.id.timestamp);
        mNoCamera = (TextView) findViewById(R.id.nocamera);
        mTextureView = (TextureView) findViewById(R.id.preview);
        mSourceSize = findViewById(R.id.sourcesize);
        mFlash = findViewById(R.id.flash);
        mTipView = (ToolTipRelativeLayout) findViewById(R.id.tipview);

        mTextureView.setSurfaceTextureListener(this);

        RXUtil.onClick(mCloseButton, v -> finish());

        // 按压、长按、放开的逻辑
        mSnapButton.setOnTouchListener((v, event) -> {
            mSource = "Camera";
            int action = event.getAction();
            long eventTime = SystemClock.uptimeMillis();
            // Both times are on the uptime clock. That makes this the press duration so far, and
            // it is tested against the 500 ms long-press delay below.
            long pressTime = eventTime - event.getDownTime();
            if (action == MotionEvent.ACTION_DOWN) {
                // Press the photo button; recording starts after 500ms of holding
                // 按下拍照按钮，按住500毫秒后开始录制
                stopTutorials();
                mSnapButton.setPressed(true);
                // Removes the pending long press callback
                // 移除尚未执行的长按回调
                mHandler.removeCallbacks(mLongPressed);
                // Execute mLongPressed after a delay
                // 经过延时之后，执行 mLongPressed
                mHandler.postDelayed(mLongPressed, 500);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Cancels a pending long press, so a release before 500 ms never starts recording.
                mHandler.removeCallbacks(mLongPressed);
                mSnapButton.setPressed(false);
                if (mRecording || mPreparing) {
                    // After recording, you need to pop up the preview Fragment
                    // 停止录制后，需要弹出预览片段
                    stopRecording(true);
                } else if (action == MotionEvent.ACTION_UP) {
                    // When the press lasted less than 500ms, it is a short press: take a photo
                    // 当按下和放开时间小于500ms，认为是短按按钮
                    if (pressTime < 500) {
                        takePhoto();
                    }
                }
            }

            return true;
        });

        // Reverse camera
        RXUtil.onClick(mFlipButton, v -> flipCamera());
        // Select a picture or select a local video
        // 选择已存在的图片，或者选择本地视频
        RXUtil.onClick(mUploadButton, v -> onLoadImageClick());
    }

    /**
     * 检查应用程序权限、摄像头、录音、外部存储的读写权限
     */
    protected void checkPermissions() {
        boolean haveCameraPermission = mApp.haveCameraPermission();
        boolean haveAudioPermission = mApp.haveMicrophonePermission();
        boolean haveWritePermission = mApp.haveWriteStoragePermission();

        if (!haveCameraPermission || !haveWritePermission || !haveAudioPermission) {
            List<String> permissions = Lists.newArrayList();
            if (!haveCameraPermission) permissions.add(Manifest.permission.CAMERA);
            if (!haveAudioPermission) permissions.add(Manifest.permission.RECORD_AUDIO);
            if (!haveWritePermission) permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Only the missing permissions are requested, under request code 1.
            final String[] arr = permissions.toArray(new String[permissions.size()]);
            mRequestingPermissions = true;
            // Application requests permission
            // 应用请求权限
            ActivityCompat.requestPermissions(this, arr, 1);
        }
    }

    /**
     * 请求权限的回调函数
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Clears the pending flag whatever the outcome. start() then reads the actual permissions
        // via findAvailableCameras.
        mRequestingPermissions = false;
    }

    /**
     * 根据摄像头数量和录制状态更新按钮状态
     *
     * @see #start
     * @see #startRecording
     * @see #stopRecording
     */
    protected void updateButtons() {
        mNoCamera.setVisibility(mCameraCount == 0 ? View.VISIBLE : View.GONE);
        mSnapButton.setEnabled(mCameraCount > 0);
        mFlipButton.setEnabled((mCameraCount > 1) && !mRecording);
        mUploadButton.setEnabled(!mRecording);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("previewOpen", mPreviewOpen);
        // Full File Path
        // 原图文件地址
        if (mMediaPath.isPresent()) {
            outState.putString("mediaPath", mMediaPath.get());
        }
        // Scale file path
        // 压缩文件地址
        if (mThumbPath.isPresent()) {
            outState.putString("thumbPath", mThumbPath.get());
        }
        Log.i(TAG, "mPreviewOpen: %s", mPreviewOpen);
        Log.i(TAG, "mMediaPath: %s", mMediaPath);
        Log.i(TAG, "mThumbPath: %s", mThumbPath);
    }

    @Override
    public void onResume() {
        super.onResume();
        // start() is skipped while a permission request is pending, so the camera is not opened
        // before the result arrives.
        if (!mRequestingPermissions) {
            start();
        }
    }

    /**
     * 开始预览，按钮状态更新。
     */
    protected void start() {
        startTutorials();
        mCameraCount = findAvailableCameras();
        updateButtons();
        // The stored value is a list position. The default -1, when nothing is stored, falls back
        // to position 0, the first back camera if any.
        mCurrentCameraIndex = getLastCameraUsed();
        if (mCurrentCameraIndex < 0) {
            mCurrentCameraIndex = 0;
        }
        // 预览片段未打开，则打开相机预览
        if (!mPreviewOpen) {
            startPreview();
        }
        // If there is no camera, then choose to upload the image or video immediately
        // 如果没有相机，则立即选择上传图片或者视频
        if (mCameraCount == 0 && !mRequestedLoadImage) {
            mRequestedLoadImage = true;
            onLoadImageClick();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopTutorials();
        // While the preview fragment is open, the camera was already released when the capture
        // finished.
        if (!mPreviewOpen) {
            // Release the camera resources when preview is not open
            // 预览片段未打开时，释放相机资源
            stopRecording(/* preview */false);
            stopPreview();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the shutter sound resource created in onCreate.
        mMediaActionSound.release();
    }

    private void startTutorials() {

    }

    protected void stopTutorials() {
        mTutorialSub.unsubscribe();
    }

    protected void resetProgress() {
        mProgress.setSecondaryProgress(0);
        mProgress.setProgress(0);
    }

    protected void showProgress() {
        mProgress.setVisibility(View.VISIBLE);
        mTimestamp.setVisibility(View.VISIBLE);
    }

    protected void hideProgress() {
        mProgress.setVisibility(View.GONE);
        mTimestamp.setVisibility(View.GONE);
    }

    /**
     * 根据系统配置信息，锁定窗口显示方向
     * <p>
     * @see #startRecording 【开始录制视频，进行窗口方向锁定】
     * @see #stopRecording 【结束录制视频，进行窗口方向解锁】
     */
    protected void lockOrientation() {
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    /**
     * 恢复为原始的屏幕方向
     * <p>
     * @see #startRecording 【开始录制视频，进行窗口方向锁定】
     * @see #stopRecording 【结束录制视频，进行窗口方向解锁】
     */
    protected void unlockOrientation() {
        setRequestedOrientation(mOriginalOrientation);
    }

    /**
     * 在计算线程中打开摄像头并设置参数
     *
     * @param id 摄像头的标识
     * @return Camera对象
     */
    protected Observable<Camera> getCameraObservable(int id) {
        return Observable.<Camera>create(sub -> {
            try {
                // Throwing here routes the no-camera case through onError, and so to
                // noCameraAvailable in openCamera.
                if (mCameraCount == 0) {
                    throw new Resources.NotFoundException();
                }

                // Opened off the main thread. Camera callbacks go to the event loop of the opening
                // thread, or to the main loop when that thread has none.
                Camera camera = Camera.open(id);
                setCameraParameters(camera);
                Log.i(TAG, "**** OPEN camera: %d %s", id, camera);
                // Onsubscribe 返回的是手机摄像头资源Camera
                sub.onNext(camera);
                sub.onCompleted();
            } catch (Exception e) {
                sub.onError(e);
            }
        }).subscribeOn(Schedulers.computation());
    }

    /**
     * Sets the parameters for the camera
     * <p>
     * 设置相机的参数
     *
     * @param camera 当前配置的相机
     */
    protected void setCameraParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();

        // Displays supported sizes
        // 展示支持的尺寸

        List<Camera.Size> list = parameters.getSupportedPreviewSizes();
        for (Camera.Size size : list) {
            Log.i(TAG, "Supported preview size: %dx%d", size.width, size.height);
        }
        mMaxPreviewSize = getMaxPreviewSize(list);
        parameters.setPreviewSize(mMaxPreviewSize.width, mMaxPreviewSize.height);
        // Tells the camera the preview may be used for recording.
        parameters.setRecordingHint(true);

        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null) {
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
        }

        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes != null) {
            // Prefers flash off, falls back to auto, and otherwise leaves the flash mode
            // unchanged.
            if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            }
        }

        camera.setParameters(parameters);
    }

    /**
     * Turn on "Camera permissions" and "Storage permissions" required
     * <p>
     * 开启「摄像头权限」「存储权限」需要；后置摄像头排在列表前面
     *
     * @return 找到可用的Camera数量 foundNumberOfCameras
     */
    protected int findAvailableCameras() {
        int foundNumberOfCameras = 0;
        // Without both camera and write-storage permission, this returns 0 and leaves mCameras
        // untouched.
        if (mApp.haveCameraPermission() && mApp.haveWriteStoragePermission()) {
            mCameras.clear();
            int numberOfCameras = Camera.getNumberOfCameras();
            Log.i(TAG, "numberOfCameras: %d", numberOfCameras);
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    foundNumberOfCameras++;
                    // Front cameras are appended and back cameras are inserted at 0, so back
                    // cameras lead the list. With hardware ids 0 back, 1 front, 2 back, the list
                    // holds ids 2, 0, 1.
                    mCameras.add(new Triplet(i, Optional.absent(), info));
                    Log.i(TAG, "front camera: %d", i);
                } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    foundNumberOfCameras++;
                    mCameras.add(0, new Triplet(i, Optional.absent(), info));
                    Log.i(TAG, "back camera: %d", i);
                }
            }
            Log.i(TAG, "numberOfCameras found: %d", foundNumberOfCameras);
        }
        return foundNumberOfCameras;
    }

    /**
     * Reverse camera
     * <p>
     * 反转摄像头， 动态的摄像头列表中的当前摄像头标识
     */
    protected void flipCamera() {
        if (mCameras.size() > 1) {
            stopPreview();
            // 循环切换
            mCurrentCameraIndex = (mCurrentCameraIndex + 1) % mCameras.size();
            Log.i(TAG, "Switching to camera %d (%s)", mCameras.get(mCurrentCameraIndex).first,
                    (mCameras.get(mCurrentCameraIndex).third.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ?
                            "front" : "back");
            // 切换，开始预览
            openCamera(mCurrentCameraIndex,/* resume*/false);
        }
    }

    /**
     * Take a photo with the current camera
     * <p>
     * 使用当前摄像头拍照
     */
    protected void takePhoto() {
        if (mCamera.isPresent() && !mTakingPicture) {
            mTakingPicture = true;
            try {
                // Take a photo
                // 拍照
                mCamera.get().takePicture(mShutterCallback, null,
                        (data, camera) -> saveImage(data, camera));
            } catch (Exception e) {
                mTakingPicture = false;
                stopPreview();
                Toast.makeText(UGCActivity.this,
                        R.string.ugc_cannot_take_picture, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Starting the record video
     * <p>
     * 开始录制视频
     */

    protected void startRecording() {
        Observable.create(s -> {
            // Prepare the recorder; fail if a stop was requested meanwhile
            // 先准备录制，若期间请求了停止，则失败
            if (prepareRecording() && !mRequestStop) {
                s.onCompleted();
            } else {
                s.onError(new Exception("Prepare recording failed"));
            }
            // Consumes the stop request so it cannot cancel the next recording.
            mRequestStop = false;
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(e -> releaseMediaRecorder())
                .doOnCompleted(() -> {
                    mRecording = true;
                    mMediaRecorder.start();
                    mRecordingStartTime = System.currentTimeMillis();
                    //Updates the buttons
                    //更新按钮状态
                    updateButtons();
                    lockOrientation();
                    //Reset and show the recording Progress bar view
                    //重置并显示 录制进度条视图
                    resetProgress();
                    showProgress();
                    //After recording, updates the progress bar according to the time
                    //录制后，根据时间更新进度条
                    mHandler.post(mRecordRunnable);
                })
                .subscribe(DefaultObserver.empty());
    }

    /**
     * Stop recording and release the recorder; if still preparing, request a stop
     * <p>
     * 停止录制，释放录制器；若仍在准备阶段，则请求停止
     *
     * @param startPreview if true, open the preview fragment
     *                     <p>
     *                     【startPreview】是否打开预览片段
     */
    protected void stopRecording(boolean startPreview) {
        if (mRecording) {
            mRecording = false;
            // Stops the progress loop before tearing down the recorder.
            mHandler.removeCallbacks(mRecordRunnable);
            if (mMediaRecorder != null) {
                try {
                    mMediaRecorder.stop();
                } catch (Exception e) {
                    Log.exception(TAG, e);
                    startPreview = false;
                    // When the recording fails, delete the recording file
                    // 当录制失败，删除录制失败的文件
                    File file = new File(mMediaPath.get());
                    file.delete();
                }
                releaseMediaRecorder();
            }
            hideProgress();
            unlockOrientation();
            // Completes recording and begins to update the button
            // 完成录制，开始更新按钮
            updateButtons();
            if (startPreview) {
                // Releases the camera before the preview fragment takes over. onPause then skips
                // release while mPreviewOpen is true.
                stopPreview();
                openPreviewFragment("video/mp4");
            }
        } else if (mPreparing) {
            // Recording is still being prepared: ask it to stop once prepared
            // 仍在准备录制，准备完成后停止
            mRequestStop = true;
        }
    }

    /**
     * Release the media recorder and lock the camera again
     * <p>
     * 释放录制器，并重新锁定摄像头
     */
    protected void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();   // clear recorder configuration
            mMediaRecorder.release(); // release the recorder object
            mMediaRecorder = null;
            // Re-locks the camera unlocked in prepareRecording, so preview and photos can use it
            // again.
            if (mCamera.isPresent()) {
                mCamera.get().lock();           // lock camera for later use
            }
        }
    }

    /**
     * 配置MediaRecorder 进行录制
     *
     * @return is prepared recording, true the recording went well
     * <p>
     * 是否准备录制，正常情况下返回true
     */
    protected boolean prepareRecording() {
        try {
            mPreparing = true;
            // mCurrentCameraIndex is a list position. CamcorderProfile needs the hardware id
            // stored in the triplet.
            int cameraIndex = mCameras.get(mCurrentCameraIndex).first;

            mMediaRecorder = new MediaRecorder();
            // Step 1: Unlock the camera before handing it to the recorder
            // 在捕获之前，需要unlock
            mCamera.get().unlock();
            // Step 2: Set Camera
            mMediaRecorder.setCamera(mCamera.get());
            // Step 3: Setup source and output to parameters
            // 第3步：设置视频参数资源输出
            CamcorderProfile camcorderProfile = CamcorderProfile.get(cameraIndex, CamcorderProfile.QUALITY_720P);
            Log.i(TAG, "CamcorderProfile: %s", dumpProfile(camcorderProfile));

            boolean haveAudioPermission = mApp.haveMicrophonePermission();
            // Camera
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // Audio
            if (haveAudioPermission) {
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            }
            // File format
            mMediaRecorder.setOutputFormat(camcorderProfile.fileFormat);
            // animation Frame rate
            mMediaRecorder.setVideoFrameRate(camcorderProfile.videoFrameRate);
            // Video Size
            mMediaRecorder.setVideoSize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
            // Compression bit rate
            mMediaRecorder.setVideoEncodingBitRate(2 * 1000 * 1000);
            // Compression video format
            mMediaRecorder.setVideoEncoder(camcorderProfile.videoCodec);
            // orientation
            mMediaRecorder.setOrientationHint(mHintRotation);
            mMediaRecorder.setMaxDuration(30000);
            if (haveAudioPermission) {
                // Audio bit rate
                mMediaRecorder.setAudioEncodingBitRate(camcorderProfile.audioBitRate);
                mMediaRecorder.setAudioChannels(camcorderProfile.audioChannels);
                mMediaRecorder.setAudioSamplingRate(camcorderProfile.audioSampleRate);
                mMediaRecorder.setAudioEncoder(camcorderProfile.audioCodec);
            }
            // Step 4: Setup Video file Name
            if (!createMediaFiles("video/mp4")) {
                return false;
            }
            // The output file must be set before prepare().
            mMediaRecorder.setOutputFile(mMediaPath.get());

            // Step 5: Prepare the configured recorder
            // 准备配置好的录制器，可能抛出IllegalStateException和IOException
            try {
                mMediaRecorder.prepare();
                mMediaRecorder.setOnInfoListener((mr, what, extra) -> {
                    Log.e(TAG, "**** OnInfoListener... what: %d extra: %d", what, extra);
                });
                mMediaRecorder.setOnErrorListener((mr, what, extra) -> {
                    Log.e(TAG, "**** OnErrorListener... what: %d extra: %d", what, extra);
                });

            } catch (IllegalStateException e) {
                Log.d(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
                releaseMediaRecorder();
                return false;
            } catch (IOException e) {
                Log.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
                releaseMediaRecorder();
                return false;
            }
        } finally {
            // Clears mPreparing on every exit, including early returns and exceptions, so
            // stopRecording stops deferring to mRequestStop.
            mPreparing = false;
        }
        return true;
    }

    /**
     * Open the camera in the background, then set it up and start the preview on the main thread
     * <p>
     * 在后台线程中打开摄像头，然后在主线程中设置并开始预览
     *
     * @param resume if true, delay opening by one second
     * @param index  a dynamic camera list
     *               <p>
     *               【index】动态的摄像头列表
     *               【resume】是否延迟一秒打开
     */
    protected void openCamera(int index, boolean resume) {
        mNoCamera.setVisibility(View.GONE);
        if (mCameraCount == 0) {
            noCameraAvailable();
        } else {
            final int request = mCameraRequest;
            getCameraObservable(mCameras.get(index).first)
                    // UI update
                    // UI更新
                    .observeOn(AndroidSchedulers.mainThread())
                    .delaySubscription(resume ? 1000 : 0, TimeUnit.MILLISECONDS)
                    .doOnError(e -> {
                        noCameraAvailable();
                    })
                    .doOnNext(camera -> {
                        Log.i(TAG, "getCameraObservable: %s", camera);
                        if (request != mCameraRequest || mCamera.isPresent()) {
                            camera.release();
                            return;
                        }
                        // Replace mCamera
                        // 替换现有的mCamera
                        mCamera = Optional.fromNullable(camera);
                        mNoCamera.setVisibility(View.GONE);
                        // Updates the current camera instance
                        // 更新当前的Camera实例
                        mCameras.get(index).second = mCamera;
                        // Save the current camera is in use
                        // 保存当前可用的摄像头
                        setLastCameraUsed(index);
                        // Set the Camera rotation Angle display
                        // 对摄像头显示进行旋转角度设置
                        setCameraDisplayOrientation(mCameras.get(index));
                        // 开始预览
                        startPreview();
                    }).subscribe(DefaultObserver.empty());
        }
    }

    /**
     * No camera available
     * <p>
     * 没有摄像头可用
     */
    protected void noCameraAvailable() {
        mCamera = Optional.absent();
        mNoCamera.setVisibility(View.VISIBLE);
    }

    /**
     * Open the camera if needed, otherwise start preview
     * <p>
     * 需要时调用「openCamera」，否则开启摄像头预览
     */
    protected void startPreview() {
        // Without a camera, this opens one, and openCamera calls back here once it succeeds.
        // Without a surface, onSurfaceTextureAvailable starts the preview later.
        if (!mCamera.isPresent()) {
            // 没有摄像头，打开摄像头资源
            Log.i(TAG, "opening camera");
            openCamera(mCurrentCameraIndex, /* resume */false);
        } else if (mTextureSurface != null) {
            // Has camera resources, preview
            // 有摄像头资源，开始预览
            Log.i(TAG, "starting preview");
            try {
                // 调整TextureView的尺寸以匹配预览比例
                updateTextureMatrix();
                // The texture is sized to the preview ratio before frames start.
                mCamera.get().setPreviewTexture(mTextureSurface);
                mCamera.get().startPreview();
            } catch (Exception e) {
                stopPreview();
                Log.exception(TAG, e);
            }
        }
    }

    /**
     * Stop preview and release resources
     * <p>
     * 停止预览，并释放资源
     */
    protected void stopPreview() {
        mCameraRequest++;
        if (mCamera.isPresent()) {
            mCamera.get().stopPreview();
            mCamera.get().release();
            Log.i(TAG, "*** RELEASED camera %d %s ", mCameras.get(mCurrentCameraIndex).first, mCamera);
            mCamera = Optional.absent();
        }
    }

    /**
     * 获取最后使用的摄像头
     */
    private int getLastCameraUsed() {
        return mPrefs.getInt("last_camera", -1);
    }

    /**
     * 存入最后使用的摄像头标识
     */
    private void setLastCameraUsed(int index) {
        mPrefs.edit().putInt("last_camera", index).apply();
    }

    /**
     * Set the display orientation and picture rotation of the camera
     * <p>
     * 设置摄像头的显示方向和图片旋转角度
     *
     * @param t Optional mCamera and CameraInfo
     */
    private void setCameraDisplayOrientation(Triplet<Integer, Optional<Camera>, Camera.CameraInfo> t) {
        // Get default Display
        // 获取默认的Display
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        // Indexed by the display's Surface.ROTATION_* value.
        int degrees = Constants.ROTATIONS[rotation];
        int result;

        Camera.CameraInfo info = t.third;
        Camera camera = t.second.get();
        // Front
        int camDegrees;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // 设置前置摄像头旋转角度，预览需要镜像补偿
            camDegrees = (info.orientation + degrees) % 360;
            result = camDegrees;
            result = (360 - result) % 360;
        }
        // Rear
        else {
            // Rear camera: display rotation is subtracted, and +360 keeps the value non-negative.
            // With orientation 90 and degrees 270, this gives (90 - 270 + 360) % 360 = 180.
            camDegrees = (info.orientation - degrees + 360) % 360;
            result = camDegrees;
        }

        Log.i(TAG, "Display rotation: %d degrees: %d result: %d", rotation, degrees, result);
        camera.setDisplayOrientation(result);
        Camera.Parameters parameters = camera.getParameters();
        // The unmirrored camDegrees goes to the JPEG rotation parameter and to mHintRotation for
        // the recorder. Only the on-screen preview uses the mirrored result.
        parameters.setRotation(camDegrees);
        camera.setParameters(parameters);
        mHintRotation = camDegrees;
    }

    /**
     * On the result
     * <p>
     * 结果处理
     *
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        传输的数据
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 返回结果正常
        if (resultCode == RESULT_OK) {
            handleResult(data);
        }
    }

    /**
     * Handle the result
     * <p>
     * 处理返回的结果
     *
     * @param data 返回的数据
     */
    protected void handleResult(final Intent data) {
        // Stays image/jpeg when the result carries no data or URI. The picture is then in the file
        // created for the capture intents.
        String type = "image/jpeg";
        if (data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                ContentResolver contentResolver = getContentResolver();
                type = contentResolver.getType(uri);
                Log.i(TAG, "got uri: %s", uri);
                Log.i(TAG, "got type: %s", type);
                // From here, mMediaPath holds a content URI string rather than a file path.
                mMediaPath = Optional.of(uri.toString());
                if (Constants.sImageTypes.contains(type)) {
                    // Read the image rotation
                    // 读取图片的旋转角度
                    mRotationAngle = UGCUtil.getImageRotation(contentResolver, mMediaPath.get());
                } else if (type != null && type.contains("video/")) {
                    // Any video type is reported to the preview fragment as video/mp4.
                    type = "video/mp4";
                    int duration = UGCUtil.getVideoDuration(contentResolver, mMediaPath.get());
                    // Accepts durations from 0 to 30000 ms. A negative value is rejected along
                    // with videos that are too long.
                    if (duration > 30000 || duration < 0) {
                        Toast.makeText(UGCActivity.this,
                                getString(R.string.ugc_video_duration_error), Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(UGCActivity.this,
                            getString(R.string.ugc_unsupported_type), Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }
        openPreviewFragment(type);
    }

    /**
     * 处理「选择图片，或者选择本地视频的Intent」
     * <p>
     * Builds a chooser with the camera capture intents and the gallery intents
     */
    protected Intent getPickImageChooserIntent() {
        List<Intent> allIntents = Lists.newArrayList();
        PackageManager packageManager = getPackageManager();

        // 创建全路径自己的文件存储文件夹，初始化mMediaPath和mThumbPath
        if (createMediaFiles("image")) {
            // Temporary file the capture app writes the picture to
            File tempFile = new File(mMediaPath.get());

            // 拍照的Intent
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
            for (ResolveInfo res : listCam) {
                Intent intent = new Intent(captureIntent);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                intent.setPackage(res.activityInfo.packageName);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
                allIntents.add(intent);
            }

            Intent galleryIntent = new Intent();
            /**
             * {@link Intent#ACTION_GET_CONTENT} intent 的意思是「让用户选择一个特定类型的数据，并返回它」
             */
            galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

            // If it's above 19,
            // that we need to limit the scope of this only picture or video
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                // Use "*/*" with EXTRA_MIME_TYPE to avoid the conflict.
                galleryIntent.setType("*/*");
                galleryIntent.putExtra(Intent.EXTRA_MIME_TYPES, Constants.UGC_TYPES);
            } else {
                // 确保只允许 image/* 和 video/*文件
                galleryIntent.setType("image/*, video/*");
            }

            List<ResolveInfo> listGallery = packageManager.queryIntentActivities(galleryIntent, 0);
            for (ResolveInfo res : listGallery) {
                Intent intent = new Intent(galleryIntent);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                intent.setPackage(res.activityInfo.packageName);
                allIntents.add(intent);
            }

            // Use the documents UI as main intent if present, otherwise the last one
            // 优先使用系统文档界面作为主Intent，否则使用最后一个
            Intent mainIntent = allIntents.get(allIntents.size() - 1);
            for (Intent intent : allIntents) {
                if (intent.getComponent().getClassName().equals("com.android.documentsui.DocumentsActivity")) {
                    mainIntent = intent;
                    break;
                }
            }
            // 然后把它从列表中移除，不重复添加。
            allIntents.remove(mainIntent);

            // 创建一个选择器，添加相机Intent和相册Intent
            Intent chooserIntent = Intent.createChooser(mainIntent, "Select source");

            /**
             * 添加一组初始的Intent，传递给系统，相机Intent和相册Intent
             */
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toArray(new Parcelable[allIntents.size()]));

            return chooserIntent;
        } else {
            return null;
        }
    }


    /**
     * Select a picture or select a local video
     * <p>
     * 选择已存在的图片，或者选择本地视频
     */
    protected void onLoadImageClick() {
        mSource = "Local";
        try {
            // Request code 200. onActivityResult does not check the code.
            startActivityForResult(getPickImageChooserIntent(), 200);
        } catch (Exception e) {
            Log.exception(TAG, e);
        }
    }

    /**
     * Save the picture, then rotate, scale and compress it
     * <p>
     * 保存图片，并进行旋转、缩放和压缩
     *
     * @param data   需要保存的byte数组
     * @param camera Camera
     */
    protected void saveImage(byte[] data, Camera camera) {
        try {
            Log.i(TAG, "TextureView size: %dx%d", mTextureView.getWidth(), mTextureView.getHeight());
            Log.i(TAG, "data.length: %d", data.length);

            String type = "image/jpeg";
            if (createMediaFiles(type)) {
                // Write JPG file
                // 写入JPG文件
                if (BitmapUtil.saveBitmap(data, mMediaPath.get())) {
                    // Get the rotation of the photo
                    // 获取照片的旋转角度
                    int rotate = UGCUtil.getImageRotation(mMediaPath.get());
                    // Decodes the original bytes, rotating by the EXIF angle read from the
                    // just-written file.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    int oldWidth = bitmap.getWidth();
                    int oldHeight = bitmap.getHeight();
                    float aspectRatio = (float) oldWidth / oldHeight;
                    Bitmap scaledBitmap = BitmapUtil.rotateAndScaleBitmap(bitmap, rotate, aspectRatio, 1280);
                    // Overwrites the full-size file at the same path with the processed bitmap at
                    // quality 80.
                    BitmapUtil.saveBitmap(scaledBitmap, mMediaPath.get(), 80);
                    Log.i(TAG, "compressed file size: %d", new File(mMediaPath.get()).length());

                    try {
                        Log.i(TAG, "final image exif: %s", Dump.exif(new ExifInterface(mMediaPath.get())));
                    } catch (IOException e) {
                        Log.exception(TAG, e);
                    }

                    bitmap.recycle();
                    // The rotate and scale step may return the input bitmap, so it is recycled
                    // only once.
                    if (bitmap != scaledBitmap) {
                        scaledBitmap.recycle();
                    }

                    stopPreview();
                    openPreviewFragment(type);
                }
            }
        } finally {
            // Always clears the guard, so the next short press can take a photo.
            mTakingPicture = false;
        }
    }

    @Override
    public void onBackPressed() {
        // 预览打开时，点击返回键，回到拍照界面
        if (mPreviewOpen) {
            onRetake();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Init create mMediaPath and mThumbPath
     * <p>
     * 初始化，创建出mMediaPath和mThumbPath
     *
     * @return whether create successfully
     * <p>
     * 是否创建成功
     */
    protected boolean createMediaFiles(String type) {
        Date now = new Date();

        // 在自己的文件夹下，创建对应的原图文件
        mMediaPath = Utils.createOutputMediaFile(this, now, type, false);

        Log.i(TAG, "media path: %s", mMediaPath);
        if (mMediaPath.isPresent()) {
            // Create the thumbnail file
            // 创建缩略图文件
            mThumbPath = Utils.createOutputMediaFile(this, now, type, true);
            Log.i(TAG, "thumb path: %s", mThumbPath);

            if (!mThumbPath.isPresent()) {
                // Rolls mMediaPath back so the two paths are either both present or both absent.
                mMediaPath = Optional.absent();
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Open the preview Fragment
     * <p>
     * 打开preview片段
     *
     * @param type 文件类型
     */
    protected void openPreviewFragment(String type) {
        Bundle bundle = new Bundle();
        bundle.putString("huddleId", mHuddleId);
        // Both paths must be present here, or get() throws.
        bundle.putString("media_path", mMediaPath.get());
        bundle.putString("media_type", type);
        bundle.putString("thumb_path", mThumbPath.get());
        bundle.putString("thumb_type", "image/jpeg");
        // source means Camera or Local
        // source 有两种可能：Camera或者Local
        bundle.putString("source", mSource);
        bundle.putInt("image_rotation_angle", mRotationAngle);

        Log.i(TAG, "Sending bundle: %s", bundle);
        // The same fragment instance is reused for every preview.
        mPreviewFragment.setArguments(bundle);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.activity_open_enter, R.anim.activity_open_exit,
                R.anim.activity_open_enter, R.anim.activity_open_exit);
        // 添加preview片段
        ft.add(R.id.fragments, mPreviewFragment).addToBackStack("stack");
        // Allows the commit after onSaveInstanceState, as when a result arrives before resume.
        ft.commitAllowingStateLoss();
        // Runs the transaction now, so the fragment is attached before mPreviewOpen is set.
        fragmentManager.executePendingTransactions();
        mPreviewOpen = true;
    }

    protected void closePreviewFragment() {
        // 在栈里面弹出Fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        }
        mPreviewOpen = false;
    }

    public void onRetake() {
        if (mMediaPath.isPresent()) {
            // 删除拍照的文件
            boolean ret = new File(mMediaPath.get()).delete();
            Log.i(TAG, "Deleted file %s = %s", mMediaPath.get(), ret);
        }

        // 关闭预览Fragment
        closePreviewFragment();
        // 开始预览
        startPreview();
    }

    /**
     * Set a result Intent carrying the media type
     * <p>
     * 设置带有媒体类型的结果 Intent
     *
     * @param type Results MediaType
     */
    @Override
    public void onSent(String type) {
        Intent data = new Intent();
        // Reports only the media type to the caller.
        data.setType(type);
        setResult(RESULT_OK, data);
    }

    /**
     * Camera CamcorderProfile到String
     *
     * @param profile Camera CamcorderProfile
     * @return CamcorderProfile的所有属性
     * <p>
     * all properties of the CamcorderProfile
     */
    protected String dumpProfile(CamcorderProfile profile) {
        return MoreObjects.toStringHelper(this).omitNullValues()
                .add("fileFormat: ", profile.fileFormat)
                .add("quality: ", profile.quality)
                .add("duration: ", profile.duration)
                .add("videoBitRate: ", profile.videoBitRate)
                .add("videoFrameRate: ", profile.videoFrameRate)
                .add("videoCodec: ", profile.videoCodec)
                .add("videoFrameHeight: ", profile.videoFrameHeight)
                .add("videoFrameWidth: ", profile.videoFrameWidth)
                .add("audioBitRate: ", profile.audioBitRate)
                .add("audioSampleRate: ", profile.audioSampleRate)
                .add("audioCodec: ", profile.audioCodec)
                .add("audioChannels: ", profile.audioChannels)
                .toString();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mTextureSurface = surface;
        try {
            // The camera may open before the surface exists. In that case, the preview starts
            // here.
            if (mCamera.isPresent()) {
                updateTextureMatrix();
                mCamera.get().setPreviewTexture(surface);
                mCamera.get().startPreview();
            }
        } catch (IOException ioe) {

        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    /**
     * Forget the surface and release the camera
     * <p>
     * 清除Surface，并释放摄像头资源
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        mTextureSurface = null;
        if (mCamera.isPresent()) {
            mCamera.get().stopPreview();
            mCamera.get().release();
            mCamera = Optional.absent();
        }
        // Returning true lets the TextureView release the SurfaceTexture. The camera is released
        // first because its preview target is gone.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Returns the preview size with the largest area
     * <p>
     * 获取面积最大的Preview尺寸
     *
     * @return Preview Size
     */
    protected Camera.Size getMaxPreviewSize(List<Camera.Size> list) {
        Camera.Size maxPreviewSize = null;
        for (Camera.Size s : list) {
            if (maxPreviewSize == null) {
                maxPreviewSize = s;
            } else {
                // Compares by area, and ties keep the earlier size. 1920x1080 (2,073,600) beats
                // 1280x960 (1,228,800). An empty list returns null.
                if ((s.width * s.height) > (maxPreviewSize.width * maxPreviewSize.height)) {
                    maxPreviewSize = s;
                }
            }
        }
        return maxPreviewSize;
    }

    /**
     * Resize the TextureView so that it keeps the preview aspect ratio and fills the source view,
     * centered
     * <p>
     * 调整TextureView的尺寸，保持预览宽高比并填满源视图，居中显示
     */
    protected void updateTextureMatrix() {
        int viewWidth = mSourceSize.getWidth();
        int viewHeight = mSourceSize.getHeight();
        Log.i(TAG, "mTextureView size: %d x %d", viewWidth, viewHeight);

        Display display = getWindowManager().getDefaultDisplay();
        // 竖屏时，预览的宽高需要交换
        boolean swappedDimensions = false;
        // ROTATION_0 and ROTATION_180 are treated as portrait. In portrait the landscape-oriented
        // preview size is swapped, so 1920x1080 becomes 1080x1920.
        if (display.getRotation() == Surface.ROTATION_0 || display.getRotation() == Surface.ROTATION_180) {
            swappedDimensions = true;
        }

        int previewWidth = swappedDimensions ? mMaxPreviewSize.height : mMaxPreviewSize.width;
        int previewHeight = swappedDimensions ? mMaxPreviewSize.width : mMaxPreviewSize.height;

        Log.i(TAG, "mMaxPreviewSize size: %d x %d", previewWidth, previewHeight);

        // 宽高比
        float aspectRatioView = (float) viewWidth / viewHeight;
        float aspectRatioPreview = (float) previewWidth / previewHeight;

        Log.i(TAG, "ratioTexture: %f", aspectRatioView);
        Log.i(TAG, "ratioPreview: %f", aspectRatioPreview);

        // Enlarges one side so the view keeps the preview ratio and covers the source area; the
        // overflow is centered. With a 1080x1920 view (0.5625) and a 1080x1440 preview (0.75), the
        // width becomes 1920 * 0.75 = 1440, giving 1440x1920.
        if (aspectRatioPreview > aspectRatioView) {
            // 预览比视图更宽：保持高度，按比例放大宽度
            viewWidth = (int) (viewHeight * aspectRatioPreview);
        } else {
            // 预览比视图更高：保持宽度，按比例放大高度
            viewHeight = (int) (viewWidth / aspectRatioPreview);
        }

        Log.i(TAG, "mTextureView2 size: %d x %d", viewWidth, viewHeight);
        mTextureView.setLayoutParams(new FrameLayout.LayoutParams(viewWidth, viewHeight, Gravity.CENTER));
    }
}
