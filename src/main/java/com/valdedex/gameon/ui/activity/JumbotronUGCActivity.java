/*
 * Builds a square jumbotron image and then sends or shares it. In camera mode (reaction type 0), a
 * camera shot or a picked image is framed by scanlines and a scoreboard; in sticker mode (types 1
 * to 3), the user picks a sticker from a pager instead. Intent extras set the mode and the score,
 * team and detail text, and onStart sizes every overlay from the screen width. In camera mode,
 * takePhoto or the picker result decodes the image, scales it and passes it to saveImage.
 * saveImage draws that image and the whole jumbotron layout into one bitmap written to mMediaPath,
 * then the preview fragment opens. In sticker mode the share button renders the current layout the
 * same way and opens a share sheet whose choice arrives in onShare.
 */
package com.valdedex.gameon.ui.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valdedex.gameon.Constants;
import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.Media;
import com.valdedex.gameon.ui.fragment.JumbotronUGCFragment;
import com.valdedex.gameon.ui.fragment.ShareChooserFragment;
import com.valdedex.gameon.ui.supertooltips.ToolTipRelativeLayout;
import com.valdedex.gameon.ui.widget.Button;
import com.valdedex.gameon.ui.widget.DotsView;
import com.valdedex.gameon.ui.widget.NoSwipeViewPager;
import com.valdedex.gameon.ui.widget.TextView;
import com.valdedex.gameon.util.BitmapUtil;
import com.valdedex.gameon.util.Dump;
import com.valdedex.gameon.util.GetMediaFile;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.RXUtil;
import com.valdedex.gameon.util.UGCUtil;
import com.valdedex.gameon.util.Utils;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;

import static com.google.common.base.Preconditions.checkNotNull;

public class JumbotronUGCActivity extends UGCActivity {

    private static final String TAG = JumbotronUGCActivity.class.getSimpleName();

    // fraction of the jumbotron width used by its screen
    private static final float SCREEN_RATIO = 0.68f;
    /**
     * Side length of the camera image before it is drawn into the screen area.
     * initializeJumbotronDimens and updateTextureMatrix set it, and getScaledCameraBitmap reads
     * it. Because it is static, every instance of this activity shares the last value written.
     */
    private static int JUMBOTRON_PREVIEW_IMAGE_SIZE;

    // layout ratios of the jumbotron image
    private static final float JUMBOTRON_BOT_MARGIN_RATIO = 0.021f;

    /**
     * The score box width is this fraction of the jumbotron side w, and its height is
     * SCORE_HEIGHT_RATIO of that width. The side margin is SCORE_SIDE_MARGIN_RATIO times the
     * width, and the top margin is SCORE_TOP_MARGIN_RATIO times the height.
     */
    private static final float SCORE_WIDTH_RATIO = 0.16f;
    private static final float SCORE_HEIGHT_RATIO = 0.5f;
    private static final float SCORE_SIDE_MARGIN_RATIO = 0.607f;
    private static final float SCORE_TOP_MARGIN_RATIO = 2.464f;

    /**
     * The teams line follows the same scheme: width is a fraction of w, height is a fraction of
     * that width, and the top margin is a multiple of the height.
     */
    private static final float TEAMS_WIDTH_RATIO = 0.43f;
    private static final float TEAMS_HEIGHT_RATIO = 0.1f;
    private static final float TEAMS_MARGIN_RATIO = 4.6f;

    /**
     * The detail line uses the same scheme as the teams line, with its own ratios.
     */
    private static final float DETAIL_WIDTH_RATIO = 0.4f;
    private static final float DETAIL_HEIGHT_RATIO = 0.05f;
    private static final float DETAIL_MARGIN_RATIO = 12.857f;

    /**
     * Sticker padding as a fraction of the screen-area side. For example, a 680 px screen area
     * gives 100 px.
     */
    private static final float STICKER_PADDING_RATIO = 0.1471f;


    /**
     * Share targets handled by onShare. Any other value only closes the share sheet and updates
     * the buttons.
     */
    public static final int SHARE_GAMEON = 0;
    public static final int SHARE_FACEBOOK = 1;
    public static final int SHARE_TWITTER = 2;
    public static final int SHARE_INSTAGRAM = 3;
    public static final int SHARE_TEXT = 4;
    public static final int SHARE_MORE = 5;

    /**
     * Taken from the "reaction_type" extra, defaulting to -1. A value of 0 selects the camera
     * layout. Values 1, 2 and 3 select the happy, sad and wow sticker arrays.
     */
    private int mReactionType;

    private FrameLayout mJumbotronLayout;
    private ImageView mScanlines;
    private ImageView mStickerBackdrop;

    private String mAwayScore;
    private String mHomeScore;
    private String mDetail;
    private String mTeams;
    private String mTime;
    /**
     * Set only in sticker mode; it stays null for type 0. Because it is a TypedArray, onDestroy
     * recycles it.
     */
    private TypedArray mReactionImages;

    private TextView mHomeScoreView;
    private TextView mAwayScoreView;
    private TextView mDetailView;
    private TextView mTeamsView;

    private ShareChooserFragment mShareFragment = new ShareChooserFragment();
    private JumbotronUGCFragment mPreviewFragment = new JumbotronUGCFragment();
    /**
     * Tracks whether mShareFragment is on the back stack, so that open and close are not repeated
     * and back presses close the sheet first.
     */
    private boolean mShareFragmentOpen;


    private NoSwipeViewPager mPager;
    private DotsView mDots;
    private View mShareButton;
    /**
     * MIME type of the file at mMediaPath. onSend and the preview bundle read it.
     */
    private String mType;
    /**
     * Computed in initializeJumbotronDimens for sticker mode, and read by the pager adapter for
     * each page.
     */
    private int mStickerPadding;

    /**
     * The extras are read before super.onCreate because initViews and setJumbotronText depend on
     * these fields. The score extras must be non-null, since setJumbotronText calls isEmpty on
     * them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.mark(TAG);

        mReactionType = getIntent().getIntExtra("reaction_type", -1);
        mAwayScore = getIntent().getStringExtra("reaction_away_score");
        mHomeScore = getIntent().getStringExtra("reaction_home_score");
        mTeams = getIntent().getStringExtra("reaction_teams");
        mTime = getIntent().getStringExtra("reaction_time");
        mDetail = getIntent().getStringExtra("reaction_detail");

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_ugc_jumbotron);

        mFlipButton = findViewById(R.id.flipbutton);
        mSnapButton = findViewById(R.id.snapbutton);
        mUploadButton = findViewById(R.id.uploadbutton);
        mCloseButton = findViewById(R.id.closebutton);
        mShareButton = findViewById(R.id.share);

        mProgress = (ProgressBar) findViewById(R.id.progress);
        mNoCamera = (TextView) findViewById(R.id.nocamera);

        mTextureView = (TextureView) findViewById(R.id.preview);
        mJumbotronLayout = (FrameLayout) findViewById(R.id.jumbroton_layout);
        mScanlines = (ImageView) findViewById(R.id.scanlines);
        mStickerBackdrop = (ImageView) findViewById(R.id.sticker_backdrop);
        mHomeScoreView = (TextView) findViewById(R.id.home_team_score);
        mAwayScoreView = (TextView) findViewById(R.id.away_team_score);
        mTeamsView = (TextView) findViewById(R.id.jumbotron_teams);
        mDetailView = (TextView) findViewById(R.id.jumbotron_detail);
        mDots = (DotsView) findViewById(R.id.dots);
        mPager = ((NoSwipeViewPager)findViewById(R.id.viewpager));
        mFlash = findViewById(R.id.flash);
        mTipView = (ToolTipRelativeLayout) findViewById(R.id.tipview);
        // Close runs onCancel in both modes. onCancel drops the preview fragment before finishing.
        RXUtil.onClick(mCloseButton, (v) -> onCancel());

        //UGC
        if (mReactionType == 0) {
            // Any value other than 0, including the -1 default, takes the sticker branch below.
            initCameraViews();
        } else { //reaction sticker
            initStickerViews();
        }
        setJumbotronText();
    }

    private void initCameraViews() {
        mTextureView.setSurfaceTextureListener(this);

        // The listener consumes every event by returning true, so it receives the whole gesture.
        // ACTION_DOWN shows the pressed state. UP or CANCEL clears it and cancels any pending
        // mLongPressed callback.
        mSnapButton.setOnTouchListener((v, e) -> {
            int a = e.getAction();

            long t = SystemClock.uptimeMillis();
            long p = t - e.getDownTime();

            if (a == MotionEvent.ACTION_DOWN) {
                stopTutorials();
                mSnapButton.setPressed(true);
            } else if ((a == MotionEvent.ACTION_UP) || (a == MotionEvent.ACTION_CANCEL)) {
                mHandler.removeCallbacks(mLongPressed);
                mSnapButton.setPressed(false);
                // If recording is under way, lifting or cancelling the touch stops it. Otherwise
                // only a real ACTION_UP takes a photo, so a cancelled touch does nothing.
                if (mRecording) {
                    stopRecording(true);
                } else if (a == MotionEvent.ACTION_UP) {
                    takePhoto();
                }
            }

            return true;
        });

        RXUtil.onClick(mFlipButton, (v) -> {
            flipCamera();
        });

        RXUtil.onClick(mUploadButton, (v) -> {
            onLoadImageClick();
        });

        //Hide share & pager
        mShareButton.setVisibility(View.GONE);
        // The sticker-only views stay hidden in camera mode.
        mPager.setVisibility(View.GONE);
        mStickerBackdrop.setVisibility(View.GONE);
    }

    private void initStickerViews() {
        // This must run before setAdapter, because the adapter's getCount reads mReactionImages as
        // soon as it is attached.
        setReactionImages();

        //Hide Camera parts & show stickers
        mStickerBackdrop.setVisibility(View.VISIBLE);
        mShareButton.setVisibility(View.VISIBLE);
        RXUtil.onClick(mShareButton, (v) -> {
            shareClicked();
        });

        mPager.setEnabled(true);

        mPager.setAdapter(new ImagePagerAdapter());
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                // Keeps the page indicator dots on the same index as the visible sticker.
                mDots.setSelection(position);
            }
        });


        // The camera preview and every camera control are hidden, so only the pager, backdrop and
        // share button remain inside the frame.
        mTextureView.setVisibility(View.GONE);
        mSnapButton.setVisibility(View.GONE);
        mFlipButton.setVisibility(View.GONE);
        mUploadButton.setVisibility(View.GONE);
        findViewById(R.id.snap_controls).setVisibility(View.GONE);
        mNoCamera.setVisibility(View.GONE);
        mDots.setSelection(0);
    }

    private void setReactionImages() {
        // Any other type leaves mReactionImages null.
        if (mReactionType == 1 ){
            mReactionImages = getResources().obtainTypedArray(R.array.happy_reaction);
        } else if ( mReactionType == 2 ){
            mReactionImages = getResources().obtainTypedArray(R.array.sad_reaction);
        } else if ( mReactionType == 3 ){
            mReactionImages = getResources().obtainTypedArray(R.array.wow_reaction);
        }
    }

    private void setJumbotronText(){
        // An empty score shows as "0". Detail and team text are shown as given.
        mHomeScoreView.setText(mHomeScore.isEmpty() ? "0" : mHomeScore);
        mAwayScoreView.setText(mAwayScore.isEmpty() ? "0" : mAwayScore);
        mDetailView.setText(mDetail);
        mTeamsView.setText(mTeams);
    }

    private void initializeJumbotronDimens(){
        DisplayMetrics dm = new DisplayMetrics();
        // The width comes from the display metrics, not from a measured view. This lets the layout
        // be sized in onStart, before the first layout pass.
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        RelativeLayout.LayoutParams jParams = (RelativeLayout.LayoutParams) mJumbotronLayout.getLayoutParams();
        // The frame is a square whose side w is the screen width minus its horizontal margins.
        // Every ratio below is taken from w. For example, with w = 1000 the scores come out at
        // 160x80, with a side margin of 97 and a top margin of 197.
        int w = dm.widthPixels - jParams.rightMargin - jParams.leftMargin;
        jParams.width = w;
        jParams.height = w;
        mJumbotronLayout.setLayoutParams(jParams);

        FrameLayout.LayoutParams hsp = (FrameLayout.LayoutParams) mHomeScoreView.getLayoutParams();
        hsp.width = (int)(w * SCORE_WIDTH_RATIO);
        hsp.height = (int)((w * SCORE_WIDTH_RATIO) * SCORE_HEIGHT_RATIO);
        hsp.rightMargin = (int)((w * SCORE_WIDTH_RATIO) * SCORE_SIDE_MARGIN_RATIO);
        hsp.topMargin = (int)(((w * SCORE_WIDTH_RATIO) * SCORE_HEIGHT_RATIO) * SCORE_TOP_MARGIN_RATIO);
        mHomeScoreView.setLayoutParams(hsp);

        FrameLayout.LayoutParams asp = (FrameLayout.LayoutParams) mAwayScoreView.getLayoutParams();
        asp.width = (int)(w * SCORE_WIDTH_RATIO);
        asp.height = (int)((w * SCORE_WIDTH_RATIO) * SCORE_HEIGHT_RATIO);
        asp.leftMargin = (int)((w * SCORE_WIDTH_RATIO) * SCORE_SIDE_MARGIN_RATIO);
        asp.topMargin = (int)(((w * SCORE_WIDTH_RATIO) * SCORE_HEIGHT_RATIO) * SCORE_TOP_MARGIN_RATIO);
        mAwayScoreView.setLayoutParams(asp);

        FrameLayout.LayoutParams tp = (FrameLayout.LayoutParams) mTeamsView.getLayoutParams();
        // With w = 1000 the teams line is 430x43 with a 197 top margin, and the detail line is
        // 400x20 with a 257 top margin.
        tp.width = (int)(w * TEAMS_WIDTH_RATIO);
        tp.height = (int)((w * TEAMS_WIDTH_RATIO) * TEAMS_HEIGHT_RATIO);
        tp.topMargin = (int)(((w * TEAMS_WIDTH_RATIO) * TEAMS_HEIGHT_RATIO) * TEAMS_MARGIN_RATIO);
        mTeamsView.setLayoutParams(tp);

        FrameLayout.LayoutParams dp = (FrameLayout.LayoutParams) mDetailView.getLayoutParams();
        dp.width = (int)(w * DETAIL_WIDTH_RATIO);
        dp.height = (int)((w * DETAIL_WIDTH_RATIO) * DETAIL_HEIGHT_RATIO);
        dp.topMargin = (int)(((w * DETAIL_WIDTH_RATIO) * DETAIL_HEIGHT_RATIO) * DETAIL_MARGIN_RATIO);
        mDetailView.setLayoutParams(dp);

        //justifies against bottom
        int botPadding = (int)((w * SCREEN_RATIO) * JUMBOTRON_BOT_MARGIN_RATIO);

        // The screen area is a square of w * SCREEN_RATIO, bottom-aligned with botPadding. With w
        // = 1000 this is 680 px with a 14 px bottom margin. The scanlines always use it, and
        // whichever content view the current mode shows uses it too.
        FrameLayout.LayoutParams sp = (FrameLayout.LayoutParams) mScanlines.getLayoutParams();
        sp.height = (int)(w * SCREEN_RATIO);
        sp.width = (int)(w * SCREEN_RATIO);
        sp.bottomMargin = botPadding;
        mScanlines.setLayoutParams(sp);

        // Sticker mode sizes the backdrop and pager to the screen area, and camera mode sizes the
        // texture view to it. This keeps the views of the other mode untouched.
        if (mReactionType != 0) {
            FrameLayout.LayoutParams bp = (FrameLayout.LayoutParams) mStickerBackdrop.getLayoutParams();
            bp.height = (int)(w * SCREEN_RATIO);
            bp.width = (int)(w * SCREEN_RATIO);
            bp.bottomMargin = botPadding;
            mStickerBackdrop.setLayoutParams(bp);

            FrameLayout.LayoutParams pgr = (FrameLayout.LayoutParams) mPager.getLayoutParams();
            pgr.height = (int)(w * SCREEN_RATIO);
            pgr.width = (int)(w * SCREEN_RATIO);
            pgr.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            pgr.bottomMargin = botPadding;
            mPager.setLayoutParams(pgr);

            mStickerPadding = (int)((w * SCREEN_RATIO) * STICKER_PADDING_RATIO);
        } else {
            // This is a first estimate of the preview size. updateTextureMatrix later overwrites
            // it with the larger side of the scaled preview.
            JUMBOTRON_PREVIEW_IMAGE_SIZE = (int)(w * SCREEN_RATIO);
            FrameLayout.LayoutParams tex = (FrameLayout.LayoutParams) mTextureView.getLayoutParams();
            tex.height = (int)(w * SCREEN_RATIO);
            tex.width = (int)(w * SCREEN_RATIO);
            tex.bottomMargin = botPadding;
            mTextureView.setLayoutParams(tex);
        }
    }

    @Override
    protected void checkPermissions() {
        // Permissions are requested only when at least one is missing. In sticker mode only
        // storage is requested. If storage is granted but the camera is not, the list is empty and
        // no request is made.
        final boolean havePermission = mApp.haveCameraPermission();
        final boolean havePermissionMicrophone = mApp.haveMicrophonePermission();
        final boolean havePermissionWriteStorage = mApp.haveWriteStoragePermission();
        if (!havePermission || !havePermissionWriteStorage || !havePermissionMicrophone) {
            List<String> perms = Lists.newArrayList();

            // camera and microphone are only needed for the camera jumbotron
            if (mReactionType < 1) {
                if (!havePermission) perms.add(Manifest.permission.CAMERA);
                if (!havePermissionMicrophone) perms.add(Manifest.permission.RECORD_AUDIO);
            }
            if (!havePermissionWriteStorage) perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            String[] p = perms.toArray(new String[perms.size()]);
            if (p.length > 0) {
                mRequestingPermissions = true;
                // mRequestingPermissions is set before the request, and the request uses code 1.
                ActivityCompat.requestPermissions(this, p, 1);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so the sizes follow the current screen width each time the activity
        // becomes visible.
        initializeJumbotronDimens();
    }

    @Override
    protected void start() {
        // The inherited start is skipped for sticker types 1 and up. It runs for 0 and for the -1
        // default.
        if (mReactionType < 1) {
            super.start();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // mReactionImages is null in camera mode, so the recycle is guarded.
        if(mReactionImages != null){
            mReactionImages.recycle();
        }
    }

    @Override
    protected void showProgress() {
        mProgress.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideProgress() {
        mProgress.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void lockOrientation() {
        // Portrait is locked, which the portrait checks in updateTextureMatrix rely on.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }


    @Override
    protected void takePhoto() {
        if (!mCamera.isPresent()) {
            return;
        }

        // Camera absent or capture already under way: return without touching mTakingPicture.
        if (mTakingPicture) {
            return;
        }

        // Set before takePicture and cleared by saveCameraImage or when takePicture throws, so
        // taps while a capture is in flight are ignored.
        mTakingPicture = true;

        try {
            // Only the JPEG callback is supplied; the raw callback is null.
            mCamera.get().takePicture(mShutterCallback, null, (data, camera) -> {
                    saveCameraImage(data, camera);
            });
        } catch (Exception e) {
            mTakingPicture = false;
            Toast.makeText(this, R.string.ugc_cannot_take_picture, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed pick leaves the current state unchanged.
        if (resultCode == RESULT_OK) {
            handleResult(data);
        }
    }

    @Override
    protected void handleResult(Intent data) {
       // The default type is JPEG. It is replaced by the content resolver's type once a URI is
       // present. A null intent or URI ends the method silently.
       mType = "image/jpeg";

        if (data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                ContentResolver cr = getContentResolver();
                mType = cr.getType(uri);

                Log.i(TAG, "got uri: %s", mMediaPath);
                Log.i(TAG, "got type: %s", mType);

                // only supported image types
                if (Constants.sImageTypes.contains(mType)) {

                    // Only types listed in Constants.sImageTypes get past this point. The path is
                    // stored as the URI string, not as a file path.
                    mMediaPath = Optional.of(uri.toString());

                    // The rotation is read from the content URI here. After the rotation is
                    // applied to the pixels, getScaledGalleryBitmap resets it to 0.
                    mRotationAngle = UGCUtil.getImageRotation(cr, mMediaPath.get());

                    // The URI is resolved to a file path so its bytes can be read. A path that
                    // cannot be resolved, or bytes that cannot be read, each give its own error
                    // toast.
                    String realPath  = GetMediaFile.getPath(this, Uri.parse(mMediaPath.get()));
                    byte[] img_data  = null;
                    if(realPath!=null) {
                        img_data  = Utils.readFileToByteArray(realPath);
                        if (img_data != null) {
                            savePickerImage(img_data);
                        } else {
                            Toast.makeText(this, getString(R.string.ugc_file_data_error), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.ugc_file_error), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.ugc_unsupported_image), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public Intent getPickImageChooserIntent() {
        List<Intent> allIntents = Lists.newArrayList();
        PackageManager packageManager = getPackageManager();

        // create media
        if (!createMediaFiles("image")) {
            // When the output file cannot be made, no chooser is built and the caller gets null.
            return null;
        }

        // send camera output to absolute tmp location
        File tmp = new File(mMediaPath.get());

        // collect all camera intents
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // There is one explicit intent per camera app. Each writes its capture to the tmp file
        // through EXTRA_OUTPUT.
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            final Intent intent = new Intent(captureIntent);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(res.activityInfo.packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmp));
            allIntents.add(intent);
        }

        // collect all gallery intents
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            galleryIntent.setType("*/*");
            galleryIntent.putExtra(Intent.EXTRA_MIME_TYPES, Constants.IMAGE_TYPES);
        } else {
            galleryIntent.setType("image/*");
        }

        List<ResolveInfo> listGallery = packageManager.queryIntentActivities(galleryIntent, 0);
        for (ResolveInfo res : listGallery) {
            final Intent intent = new Intent(galleryIntent);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(res.activityInfo.packageName);
            allIntents.add(intent);
        }

        // use the KitKat 'documents' option as the main intent if present, otherwise the last one
        Intent mainIntent = allIntents.get(allIntents.size() - 1);
        // mainIntent was first set to the last entry, and that get throws if neither query found
        // an activity. This loop replaces it with the system documents UI when that is present.
        for (Intent intent : allIntents) {
            if (intent.getComponent().getClassName().equals("com.android.documentsui.DocumentsActivity")) {
                mainIntent = intent;
                break;
            }
        }
        // The main intent is removed so the chooser does not list it twice next to
        // EXTRA_INITIAL_INTENTS.
        allIntents.remove(mainIntent);

        // Create a chooser from the main intent
        Intent chooserIntent = Intent.createChooser(mainIntent, getString(R.string.ugc_chooser_title));

        // Add all other intents
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toArray(new  Parcelable[allIntents.size()]));

        // The caller receives the system chooser, with the main intent first and every other
        // intent listed after it.
        return chooserIntent;
    }

    @Override
    public void onCancel(){
        closePreviewFragment();
        finish();
    }

    private void shareClicked(){
        // Ignored while the sheet is open. Otherwise the current layout is rendered to a fresh
        // JPEG path before the sheet opens, so every share target has a file.
        if(!mShareFragmentOpen) {
            mType = "image/jpeg";
            if (createMediaFiles(mType)) {
                // Passing null skips the camera image, so the saved image is just the drawn layout
                // with the selected sticker page.
                saveImage(null,mMediaPath.get());
                openShareFragment();
            }
        }
    }

    public void onShare(int type){
        // Spaces are removed from the team text before it goes into the message. For example,
        // "Home Team" becomes "HomeTeam". mMediaPath must be present, because the URI below is
        // built from it.
        String teams = mTeams.replace(" " ,"");
        String socMessage = String.format(getString(R.string.jumbotron_text), teams);
        Uri uri = Uri.fromFile(new File(mMediaPath.get()));
        switch (type) {
            case SHARE_GAMEON:
                // When the preview fragment is open it sends its own media. Otherwise the
                // activity's onSend is used.
                if ( mPreviewOpen ) {
                    mPreviewFragment.onSend();
                } else {
                    onSend();
                }
                break;
            case SHARE_FACEBOOK:
                shareFacebookImage(uri, socMessage);
                break;
            case SHARE_TWITTER:
                shareTwitterImage(uri, socMessage);
                break;
            case SHARE_INSTAGRAM:
                shareInstagram(uri, socMessage);
                break;
            case SHARE_TEXT:
                shareTextImage(uri, socMessage);
                break;
            case SHARE_MORE:
                shareMore(uri, mType, socMessage);
                break;
            default: break;
        }
        // The sheet closes after every choice, including unknown codes.
        closeShareFragment();

        // Afterwards the preview fragment refreshes its buttons. Without a preview, the close
        // button is cast to Button and relabelled as done.
        if ( mPreviewOpen ) {
            mPreviewFragment.updateButtons();
        } else {
            ((Button)mCloseButton).setText(R.string.done);
        }
    }

    private void onSend() {
        // add media to gallery
        UGCUtil.scanMedia(this, mMediaPath.get());

        // The image is scanned into the gallery before the huddle is looked up, so it is added
        // even when nothing is sent. If the huddle is missing, nothing is sent and the activity
        // stays open.
        GameOnApplication app = GameOnApplication.getInstance();
        Optional<Huddle> huddle = mApp.huddles().getHuddle(mHuddleId);

        if (huddle.isPresent()) {
            // Users who may not post get a toast. In that case no media is built, but the activity
            // still finishes below.
            if (!UGCUtil.canPostUGC(huddle.get())) {
                Toast.makeText(this, R.string.chat_share_image_not_owner, Toast.LENGTH_LONG).show();
            } else {
                Media media = new Media();
                Media thumb = new Media();

                media.setSource("Jumbotron");
                thumb.setSource("Jumbotron");

                // The video branch runs only when mType starts with "video", and then takes the
                // duration from the saved file.
                if (mType.startsWith("video")) {
                    ContentResolver cr = this.getContentResolver();
                    int duration = UGCUtil.getVideoDuration(cr, mMediaPath.get());
                    Log.i(TAG, "duration: %d", duration);
                    media.setDuration(duration);
                }

                // Media and thumbnail are filled from the saved file and the thumb path. If
                // preparation fails, an error toast is shown and nothing is sent.
                boolean success = UGCUtil.prepareImageMedia(this, media, thumb, mMediaPath.get(), mThumbPath.get(), mType, mRotationAngle);

                if (success) {
                    Log.i(TAG, "media: %s", media);
                    Log.i(TAG, "thumb: %s", thumb);
                    // Only the media and thumbnail arguments are present; the other four are
                    // absent.
                    app.messaging().sendMessage(huddle.get(),
                            Optional.absent(),
                            Optional.absent(),
                            Optional.absent(),
                            Optional.absent(),
                            Optional.of(media),
                            Optional.of(thumb));
                    onSent("image");
                } else {
                    Toast.makeText(this, getString(R.string.ugc_thumbnail_error), Toast.LENGTH_LONG).show();
                }

            }
            // Once a huddle was found the activity finishes, whether the send succeeded, failed or
            // was refused.
            finish();
        }
    }

    protected void saveCameraImage(byte[] cameraData, Camera camera) {
        // This is the JPEG callback from takePhoto. The finally block clears mTakingPicture on
        // every exit, including an early return or an exception, so the snap button works again.
        checkNotNull(cameraData, "cameraData == null");
        checkNotNull(camera, "camera == null");
        try {
            Log.i(TAG, "Camera data.length: " + cameraData.length);
            Log.i(TAG, "TextureView size: %dx%d", mTextureView.getWidth(), mTextureView.getHeight());

            mType = "image/jpeg";

            // create media or bail
            if (!createMediaFiles(mType)) {
                // If no output file can be made, no preview opens.
                return;
            }

            // The bitmap comes back rotated upright and scaled. A null result means the raw bytes
            // could not be saved, and the camera view stays as it is.
            Bitmap scaledCameraBitmap = getScaledCameraBitmap(cameraData, mMediaPath.get());

            if (scaledCameraBitmap != null) {
                // saveImage overwrites the same path with the composed image and recycles the
                // scaled bitmap, so the bitmap must not be used after this call.
                saveImage(scaledCameraBitmap, mMediaPath.get());
                stopPreview();
                openPreviewFragment(mType);
            }
        } finally {
            mTakingPicture = false;
        }
    }

    protected void savePickerImage(byte[] galleryData) {
        // Works like saveCameraImage for picked images, but crops to the texture view size instead
        // of scaling to JUMBOTRON_PREVIEW_IMAGE_SIZE.
        checkNotNull(galleryData, "galleryData == null");
        Log.i(TAG, "Gallery data.length: " + galleryData.length);
        Log.i(TAG, "TextureView size: %dx%d", mTextureView.getWidth(), mTextureView.getHeight());

        mType = "image/jpeg";

        // create media or bail
        if (!createMediaFiles(mType)) {
            return;
        }

        Bitmap scaledGalleryBitmap = getScaledGalleryBitmap(galleryData, mMediaPath.get());

        if (scaledGalleryBitmap != null) {
            saveImage(scaledGalleryBitmap, mMediaPath.get());
            stopPreview();
            openPreviewFragment(mType);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open share sheet, and only then goes to the inherited handling.
        if(mShareFragmentOpen){
            closeShareFragment();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void openPreviewFragment(String type) {
        // mThumbPath and mMediaPath must both be present, since get is called on each. The bundle
        // carries mType, and the rotation angle is already 0 after the scaling step.
        Bundle bundle = new Bundle();
        bundle.putString("huddleId", mHuddleId);
        bundle.putString("media_path", mMediaPath.get());
        bundle.putString("media_type", mType);
        bundle.putString("thumb_path", mThumbPath.get());
        bundle.putString("thumb_type", "image/jpeg");
        bundle.putInt("image_rotation_angle", mRotationAngle);

        Log.i(TAG, "Sending bundle: %s", bundle);
        mPreviewFragment.setArguments(bundle);

        FragmentManager fm = getSupportFragmentManager();
        // commitAllowingStateLoss lets this run even after the activity's state has been saved, as
        // can happen when a capture callback arrives late.
        fm.beginTransaction()
                .setCustomAnimations(R.anim.activity_open_enter, R.anim.activity_open_exit,
                        R.anim.activity_open_enter, R.anim.activity_open_exit)
                .add(R.id.fragments, mPreviewFragment)
                .addToBackStack("stack")
                .commitAllowingStateLoss();
        // The transaction is run at once, so the fragment is attached before mPreviewOpen is set
        // and before onShare may call into it.
        fm.executePendingTransactions();

        mPreviewOpen = true;
    }

    protected void saveImage(Bitmap cameraOutputBitmap, String filepath) {
        // The output bitmap has the jumbotron layout's measured size, so the layout must already
        // be laid out; a zero size cannot make a bitmap.
        checkNotNull(filepath, "filepath == null");

        // take the jumbotron layout dimensions as basis to compose the full image result
        Bitmap bitmap = Bitmap.createBitmap(
                mJumbotronLayout.getWidth(),
                mJumbotronLayout.getHeight(),
                Bitmap.Config.ARGB_8888);

        // prepare canvas to draw on bitmap
        Canvas destCanvas = new Canvas(bitmap);

        /* Draw BG here */
        if (cameraOutputBitmap != null) {
            // The camera image is drawn first, and the layout is drawn over it later, so the
            // scanlines and scoreboard sit on top of the photo.
            Log.d(TAG, "jumbotron screen Bitmap size: %dx%d", cameraOutputBitmap.getWidth(), cameraOutputBitmap.getHeight());

            // These are the jumbotron's own RelativeLayout margins, and their bottom margin feeds
            // the vertical offset below.
            RelativeLayout.LayoutParams jParams = (RelativeLayout.LayoutParams) mJumbotronLayout.getLayoutParams();

            // calculate position to draw screen bitmap on canvas via scanline mask
            final int xPos = Math.abs(cameraOutputBitmap.getWidth() - mJumbotronLayout.getWidth()) / 2;
            // The image is centred horizontally, and its top is placed one texture-view height up
            // from the layout bottom, lifted by half the bottom margin. For example, a 1000 px
            // layout with a 680 px image gives xPos 160.
            final int yPos = mJumbotronLayout.getHeight() - mTextureView.getHeight() - (jParams.bottomMargin / 2);
            Log.d(TAG, "xPos: " + xPos + " yPos: " + yPos);

            // draw jumbotron screen
            destCanvas.drawBitmap(cameraOutputBitmap, xPos, yPos, null);

            // we don't need the bitmap anymore
            cameraOutputBitmap.recycle();
        }

        // The live preview and the flash are hidden so that drawing the layout does not paint them
        // over the composed image. onRetake shows the preview again.
        mTextureView.setVisibility(View.GONE);
        mFlash.setVisibility(View.GONE);

        // The view alpha is copied into the image alpha. For example, 0.5 becomes 127, so the
        // scanlines keep the same translucency in the drawn bitmap.
        int alpha = (int) (255 * mScanlines.getAlpha());
        mScanlines.setImageAlpha(alpha);

        // render scanlines & stickers onto the destination canvas
        mJumbotronLayout.draw(destCanvas);

        // The canvas holds the photo plus the layout drawn on top; dw and dh are its size.
        int dw = bitmap.getWidth();
        int dh = bitmap.getHeight();

        Log.i(TAG, "original photo size: %dx%d", dw, dh);

        // This is the width/height ratio, which is 1.0 for the square layout.
        float scale = (float)dw/(float)dh;

        // The call uses no rotation, the aspect ratio and 1280 as the size, and its result is
        // written to filepath.
        Bitmap scaledBitmap = BitmapUtil.rotateAndScaleBitmap(bitmap, 0, scale, 1280);

        BitmapUtil.saveBitmap(scaledBitmap, filepath, 80);

        Log.i(TAG, "compressed file size: %d", new File(filepath).length());

        try {
            // The EXIF of the written file is read only for logging. A read failure is logged and
            // otherwise ignored.
            ExifInterface exif = new ExifInterface(filepath);
            Log.i(TAG, "final image exif: %s", Dump.exif(exif));
        } catch (IOException e) {
            Log.exception(TAG, e);
        }

        bitmap.recycle();
        // The scaled bitmap is recycled only when it is a separate object, so a shared bitmap is
        // not recycled twice.
        if (bitmap != scaledBitmap) {
            scaledBitmap.recycle();
        }
    }

    private Bitmap getScaledCameraBitmap(byte[] cameraData, String filepath) {
        checkNotNull(cameraData, "cameraData == null");
        checkNotNull(filepath, "filepath == null");

        // The decoded bitmap is scaled below. The raw bytes are also written to filepath so their
        // EXIF orientation can be read from a file.
        Bitmap cameraBitmap = BitmapFactory.decodeByteArray(cameraData, 0, cameraData.length);

        // If the raw bytes cannot be saved, null is returned and the caller opens no preview.
        if (!BitmapUtil.saveBitmap(cameraData, filepath)) {
            return null;
        }

        int rotationAngle = UGCUtil.getImageRotation(filepath);

        // The width/height ratio of the decoded image, passed to the scaling call.
        float scale = (float)cameraBitmap.getWidth()/(float)cameraBitmap.getHeight();

        // Rotation is applied to the pixels here. That is why mRotationAngle is reset afterwards,
        // so the angle is not applied twice downstream.
        Bitmap scaledCameraBitmap = BitmapUtil.rotateAndScaleBitmap(cameraBitmap, rotationAngle, scale, JUMBOTRON_PREVIEW_IMAGE_SIZE);

        // bitmap holder has exif already .
        mRotationAngle = 0;

        // The source bitmap is recycled only when it was replaced, so the returned bitmap stays
        // valid.
        if (cameraBitmap != scaledCameraBitmap) {
            cameraBitmap.recycle();
        }

        return scaledCameraBitmap;
    }

    private Bitmap getScaledGalleryBitmap(byte[] galleryData, String filepath) {
        checkNotNull(galleryData, "galleryData == null");
        checkNotNull(filepath, "filepath == null");

        // As with the camera path, the picked bytes are decoded and also saved raw so the file's
        // EXIF rotation can be read.
        Bitmap galleryBitmap = BitmapFactory.decodeByteArray(galleryData, 0, galleryData.length);
        Bitmap scaledGalleryBitmap;

        if (!BitmapUtil.saveBitmap(galleryData, filepath)) {
            scaledGalleryBitmap = null;
        } else {
            int rotationAngle = UGCUtil.getImageRotation(filepath);

            // The picked image is rotated and cropped to the texture view's current size, so it
            // fills the preview area.
            scaledGalleryBitmap = BitmapUtil.rotateAndCropBitmap(galleryBitmap, rotationAngle, mTextureView.getWidth(), mTextureView.getHeight());

            // bitmap holder has exif already .
            mRotationAngle = 0;

            // don't recycle the gallery bitmap if it is the one being returned
            if (galleryBitmap != scaledGalleryBitmap) {
                galleryBitmap.recycle();
            }
        }

        return scaledGalleryBitmap;
    }

    public void openShareFragment(){
        // The guard stops a second add of the same fragment instance.
        if (!mShareFragmentOpen) {
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction()
                    .setCustomAnimations(R.anim.activity_enter_bottom, R.anim.activity_exit_bottom,
                            R.anim.activity_enter_bottom, R.anim.activity_exit_bottom)
                    .add(R.id.fragments, mShareFragment)
                    .addToBackStack("stack")
                    .commitAllowingStateLoss();
            // The sheet is attached at once, before the flag is set.
            fm.executePendingTransactions();

            mShareFragmentOpen = true;
        }
    }

    public void closeShareFragment(){
        if (mShareFragmentOpen) {
            FragmentManager fm = getSupportFragmentManager();
            // popBackStack removes the top entry, which is the share sheet when it was the last
            // one added. The flag is cleared even when the stack is empty.
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
            mShareFragmentOpen = false;
        }
    }


    @Override
    public void onRetake(){
        // saveImage hid the texture view, so it is shown again before the inherited retake runs.
        mTextureView.setVisibility(View.VISIBLE);
        super.onRetake();
    }

    @Override
    protected void updateTextureMatrix() {
        // Scales the preview so it fills the square texture view without distortion. The excess is
        // cropped at the centre, and the view is then moved into the jumbotron's screen area.
        final int dw = mTextureView.getWidth();
        final int dh = mTextureView.getHeight();
        Log.i(TAG, "mTextureView size: %d x %d", dw, dh);

        final Display display = getWindowManager().getDefaultDisplay();
        // Preview sizes are given in landscape, so in portrait rotations their width and height
        // are swapped.
        final boolean isPortrait = display.getRotation() == Surface.ROTATION_0 || display.getRotation() == Surface.ROTATION_180;

        // For example, a 1920x1080 preview in portrait becomes 1080x1920, which gives pRatio
        // 0.5625.
        int preDw = isPortrait ? mMaxPreviewSize.height : mMaxPreviewSize.width;
        int preDh = isPortrait ? mMaxPreviewSize.width : mMaxPreviewSize.height;
        Log.i(TAG, "mMaxPreviewSize size: %d x %d", preDw, preDh);

        // Comparing the two ratios decides which side is kept at the view size and which is
        // stretched past it.
        final float dRatio = (float) dw / dh;
        final float pRatio = (float) preDw / preDh;

        Log.i(TAG, "ratioTexture: %f", dRatio);
        Log.i(TAG, "ratioPreview: %f", pRatio);

        int textureWidth;
        int textureHeight;
        float xScale;
        float yScale;
        // When the preview is wider than the view, the height is kept and the width grows. For
        // example, a 16:9 landscape-sized preview on a square view gets xScale 1.78.
        if (pRatio > dRatio) {
            textureHeight = dh;
            textureWidth = (int) (pRatio * textureHeight);
            xScale = (float) textureWidth / dw;
            yScale = 1f;
        } else {
            // When the preview is taller than the view, the width is kept and the height grows.
            // For example, 680x680 with pRatio 0.5625 gives 680x1208 and yScale about 1.78.
            textureWidth = dw;
            textureHeight = (int) (textureWidth / pRatio);
            xScale = 1f;
            yScale = (float) textureHeight / dh;
        }

        // The longer scaled side becomes the camera image size used in getScaledCameraBitmap. In
        // the example above it is 1208.
        JUMBOTRON_PREVIEW_IMAGE_SIZE = Math.max(textureWidth, textureHeight);

        RelativeLayout.LayoutParams jParams = (RelativeLayout.LayoutParams) mJumbotronLayout.getLayoutParams();

        // Central cropping is automatic based on matrix scale , no need to offset for that.
        // Matrix bottom alignment doesn't work because it gets scaled based on ratio / bottom justifying is automatic
        Matrix matrix = new Matrix();

        // Scaling alone crops centrally, so no offset is needed for the crop itself.
        matrix.setScale(xScale, yScale);
        mTextureView.setTransform(matrix);

        // calculate extra offsets to position the preview inside the jumbotron
        final float xPos = Math.abs(dw - mJumbotronLayout.getWidth()) / 2;
        // The offsets are computed in int before the conversion to float. For example, a 680 px
        // view in a 1000 px layout with a 20 px bottom margin gives xPos 160 and yPos 310.
        final float yPos = Math.abs(dh - mJumbotronLayout.getHeight()) - (jParams.bottomMargin / 2);

        Log.i(TAG, "mScaledPreview size: %d x %d w/ scale: %f, %f and translate: %f, %f",
                textureWidth, textureHeight, xScale, yScale, xPos, yPos);
        mTextureView.setTranslationX(xPos);
        mTextureView.setTranslationY(yPos);
    }

    /**
     * Shows one page per entry of mReactionImages, and each page is an ImageView holding one
     * sticker.
     */
    class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // mReactionImages must be set before the adapter is attached.
            return mReactionImages.length();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its own view, so identity decides the match.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page's ImageView when the pager discards that position.
            container.removeView((ImageView) object);
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(JumbotronUGCActivity.this);
            int padding = mStickerPadding;
            int botPadding = (int)(mStickerPadding * 1.4); // extra spacing at the bottom of the sticker
            // The bottom padding is 1.4 times the side padding. For example, 100 px gives 140 px.
            imageView.setPadding(padding, padding, padding, botPadding);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // If the entry is not a resource, getResourceId returns 0.
            imageView.setImageResource(mReactionImages.getResourceId(position, 0));
            // The page is added at index 0 of mPager, the same pager that is passed in as
            // container.
            mPager.addView(imageView, 0);
            return imageView;
        }
    }
}
