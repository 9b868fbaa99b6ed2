/*
 * A screen for creating a huddle or editing its avatar, name, description and public flag.
 * onCreate keeps the huddle passed in as a working copy and snapshots its four fields. Each UI
 * edit writes into the working copy and calls updateStatus, which compares it with the snapshot,
 * sets four change flags and notifies the listener. isChanged, canAdvance and the fields sent by
 * save() all follow those flags, while create() sends every field. Picking an avatar first checks
 * camera permission, then opens a chooser; the result is scaled, encoded and shown, and only a
 * successful display stores it in the huddle.
 */
package com.valdedex.gameon.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.ui.widget.EditText;
import com.valdedex.gameon.ui.widget.SectionView;
import com.valdedex.gameon.ui.widget.TextView;
import com.valdedex.gameon.util.BitmapUtil;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.Lytics;
import com.valdedex.gameon.util.RXUtil;
import com.valdedex.gameon.util.StringUtil;
import com.valdedex.gameon.util.Utils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.IOException;
import java.util.List;

import rx.Observable;

public class HuddleDetailsFragment extends ModelFragment implements HuddleDetailsInterface,
        EditText.OnClickClearButtonListener {

    private static final String TAG = HuddleDetailsFragment.class.getSimpleName();

    /**
     * Temporary file name passed to both the chooser intent and the result lookup, and removed
     * once the new avatar has been shown.
     */
    private static final String TMP_FILENAME = "huddle_avatar.jpg";
    /**
     * The scaled bitmap is written under this name in the cache directory, so each new pick
     * overwrites the same file.
     */
    private static final String COMPRESSED_FILENAME = "huddle_image.jpg";

    /**
     * Working copy that edits write into; save(), create() and clear() replace it with a new
     * object.
     */
    private Optional<Huddle> mHuddle;
    /**
     * Snapshot of the four editable fields from onCreate; updateStatus compares against it and
     * cancel() restores from it.
     */
    private Huddle mInitialHuddle;
    /**
     * Encoded form of the last scaled bitmap; it becomes the huddle's avatar URL only after the
     * image loads into the view.
     */
    private String mAvatarEncoded;

    private ImageView mEditAvatar;
    private ImageView mAvatar;
    private View mAvatarGradient;
    private RelativeLayout mAvatarLayout;
    private Switch mSwitch;

    private SectionView mImageText;
    private SectionView mNameText;
    private SectionView mDescriptionText;
    private SectionView mSwitchTitle;
    private TextView mSwitchText;
    private TextView mSwitchExplanation;

    private EditText mHuddleName;
    private EditText mHuddleDescription;

    /**
     * These four flags are recomputed together by updateStatus and decide which fields save()
     * sends.
     */
    private boolean mUpdatedAvatar;
    private boolean mUpdatedName;
    private boolean mUpdatedDescription;
    private boolean mUpdatedIsPublic;

    private boolean mIsNewHuddle;
    private Listener mListener;
    private boolean mEditNameOpen;
    private boolean mEditDescriptionOpen;

    /**
     * Notified from updateStatus and after every text change in a field being edited.
     */
    public interface Listener {
        void huddleDetailsUpdated();
    }

    /**
     * Set when a camera permission request goes out; while true, onLoadImageClick does not open
     * the chooser until updatePermissions clears it.
     */
    private boolean mRequestingPermissions;

    /**
     * A null huddle is rejected with a NullPointerException before any arguments are built.
     */
    public static HuddleDetailsFragment newInstance(Huddle huddle, boolean isNewHuddle) {
        Preconditions.checkNotNull(huddle, "huddle == null");
        Bundle args = new Bundle();
        args.putParcelable("huddle", huddle);
        args.putBoolean("is_new", isNewHuddle);
        HuddleDetailsFragment fragment = new HuddleDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHuddle = Optional.fromNullable((Huddle) getArguments().getParcelable("huddle"));
        // Falls back to an empty Huddle if the arguments hold none, so later mHuddle.get() calls
        // never fail.
        if (!mHuddle.isPresent()) mHuddle = Optional.of(new Huddle());

        mIsNewHuddle = getArguments().getBoolean("is_new");

        // Fields are copied into a separate object so edits to the working copy leave the snapshot
        // unchanged.
        mInitialHuddle = new Huddle();
        mInitialHuddle.setPublic(mHuddle.get().isPublicValue());
        mInitialHuddle.setName(mHuddle.get().getName());
        mInitialHuddle.setAvatarURL(mHuddle.get().getAvatarURL());
        mInitialHuddle.setDescription(mHuddle.get().getDescription());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_huddle_details, parent, false);

        mAvatarLayout = (RelativeLayout) view.findViewById(R.id.edit_avatar_layout);
        RXUtil.onClick(mAvatarLayout, v -> onLoadImageClick());

        mAvatar = (ImageView) view.findViewById(R.id.avatar);
        mAvatarGradient = view.findViewById(R.id.avatar_gradient);
        mEditAvatar = (ImageView) view.findViewById(R.id.edit_avatar);
        // The image, gradient and edit icon appear only for an existing huddle that has a
        // non-empty avatar URL.
        if (mIsNewHuddle || StringUtil.isEmpty(mHuddle.get().getAvatarURL())) {
            mEditAvatar.setVisibility(View.GONE);
            mAvatarGradient.setVisibility(View.GONE);
        } else {
            mEditAvatar.setVisibility(View.VISIBLE);
            mAvatarGradient.setVisibility(View.VISIBLE);
            Ion.with(mModelActivity)
                    .load(mHuddle.get().getAvatarURL())
                    .withBitmap()
                    .placeholder(R.drawable.icon_landing_add_huddle)
                    .error(R.drawable.icon_landing_add_huddle)
                    .intoImageView(mAvatar);
        }

        mSwitch = (Switch) view.findViewById(R.id.huddle_switch);
        mSwitch.setEnabled(true);
        // A new huddle always starts private. The listener is attached after this, so this initial
        // state does not run toggleSwitch or mark the huddle changed.
        mSwitch.setChecked(!mIsNewHuddle && mHuddle.get().isPublicValue());
        mSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> toggleSwitch(isChecked));

        mImageText = (SectionView) view.findViewById(R.id.huddle_avatar_header);
        mImageText.setTitle(getString(R.string.huddle_avatar));
        initSectionView(mImageText, null);

        mNameText = (SectionView) view.findViewById(R.id.huddle_name_header);
        mNameText.setTitle(getString(R.string.huddle_name));
        initSectionView(mNameText, null);

        mDescriptionText = (SectionView) view.findViewById(R.id.huddle_description_header);
        mDescriptionText.setTitle(R.string.huddle_description);
        // Only the description header gets a gray overlay label (the "optional" string); the other
        // sections pass null to hide it.
        initSectionView(mDescriptionText, getString(R.string.optional));

        mSwitchTitle = (SectionView) view.findViewById(R.id.huddle_switch_title);
        mSwitchTitle.setTitle(getString(R.string.privacy_settings));
        initSectionView(mSwitchTitle, null);

        mSwitchText = (TextView) view.findViewById(R.id.huddle_switch_text);
        mSwitchExplanation = (TextView) view.findViewById(R.id.huddle_switch_explanation);

        // Needed because the change listener was not attached when the switch's initial state was
        // set.
        updateSwitchText(mSwitch.isChecked());

        mHuddleName = (EditText) view.findViewById(R.id.edit_huddle_name);
        mHuddleName.setHorizontallyScrolling(false);
        mHuddleName.setMaxLines(2);
        mHuddleName.setOnClickClearButtonListener(this);
        // No TextWatcher exists yet (editField adds it), so filling the field here does not count
        // as an edit.
        if (!mIsNewHuddle) mHuddleName.setText(mHuddle.get().getName());
        initEditText(mHuddleName);

        mHuddleDescription = (EditText) view.findViewById(R.id.edit_huddle_description);
        mHuddleDescription.setOnClickClearButtonListener(this);
        mHuddleDescription.setHorizontallyScrolling(false);
        mHuddleDescription.setMaxLines(8);
        if (!mIsNewHuddle) {
            String description = mHuddle.get().getDescription();
            if (!StringUtil.isEmpty(description)) {
                mHuddleDescription.setText(description);
            }
        }
        initEditText(mHuddleDescription);

        return view;
    }

    /**
     * Taps put the field into edit mode. Collapsing the keyboard, pressing back in the IME or
     * pressing Done all end editing.
     */
    private void initEditText(EditText editText) {
        setKeyboardCollapse(() -> stopEditing(), editText);

        RXUtil.onClick(editText, v -> editField(editText));

        editText.setOnEditTextImeBackListener((ctrl, text) -> stopEditing());
        editText.setOnEditorActionListener((v, actionId, event) -> {
            // Returning true consumes Done; any other action falls through to default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                stopEditing();
                return true;
            }
            return false;
        });
    }

    /**
     * A null overlayText hides the action text; otherwise it is shown in light gray.
     */
    private void initSectionView(SectionView section, String overlayText) {
        section.hideActionButton();
        section.showDivider(true, true);

        if (overlayText == null) {
            section.hideActionText();
        } else {
            section.setActionTextColor(R.color.light_gray);
            section.setActionText(overlayText);
            section.showActionText();
        }
    }

    /**
     * Copies the cleared text into the huddle right away, so clearing a field counts as an edit.
     */
    @Override
    public void onClickClearButton(View view) {
        getEnteredText(view);
    }

    public void setListener(Listener listener) {
        Preconditions.checkNotNull(listener, "listener == null");
        mListener = listener;
    }

    /**
     * Writes the new flag into the working copy before updateStatus compares it with the snapshot.
     */
    private void toggleSwitch(boolean isChecked) {
        mHuddle.get().setPublic(isChecked);
        updateSwitchText(isChecked);
        updateStatus();
    }

    private void updateSwitchText(boolean isPublic) {
        mSwitchExplanation.setText(isPublic ?
                getText(R.string.create_huddle_switch_public_details) :
                getText(R.string.create_huddle_switch_private_details));

        // Builds the public-switch label followed by the on or off word in parentheses.
        String switchTitle = getString(R.string.public_switch) +
                (isPublic ?
                        " (" + getString(R.string.switch_on) + ")" :
                        " (" + getString(R.string.switch_off) + ")");

        Spannable text = new SpannableStringBuilder(switchTitle);
        // The plain label's length splits the spans: the label is dark gray, and the parenthesized
        // suffix is medium gray at 80% size.
        int switchTextLength = getString(R.string.public_switch).length();
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mModelActivity, R.color.dark_gray)),
                0, switchTextLength, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mModelActivity, R.color.medium_gray)),
                switchTextLength, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        text.setSpan(new RelativeSizeSpan(0.8f), switchTextLength, text.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        mSwitchText.setText(text);
    }

    private void onLoadImageClick() {
        // If camera permission is missing, this sets mRequestingPermissions and asks for it, so
        // the chooser is skipped; updatePermissions later calls back into this method.
        checkPermissions();

        Log.d(TAG, "mRequestingPermissions: " + mRequestingPermissions);
        if (!mRequestingPermissions) {
            try {
                String[] mimeTypes = new String[]{"image/*"};
                Intent intent = BitmapUtil.getPickImageChooserIntent(mModelActivity, TMP_FILENAME, mimeTypes);
                // The request code 504 must match the one checked in onActivityResult.
                startActivityForResult(intent, 504);
            } catch (Exception e) {
                Log.exception(TAG, e);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results for other request codes and cancelled picks are ignored, and the avatar stays
        // unchanged.
        if ((requestCode != 504) || (resultCode != Activity.RESULT_OK)) {
            return;
        }

        Uri uri = BitmapUtil.getPickImageResultUri(mModelActivity, intent, TMP_FILENAME);
        try {
            setHuddleAvatar(uri);
        } catch (IOException e) {
            Log.e(TAG, "Error getting huddle avatar: " + e);
            Toast.makeText(mModelActivity, getString(R.string.load_avatar_failed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Requests only the camera permission, using request code 1, and only when the app reports it
     * is missing.
     */
    private void checkPermissions() {
        boolean haveCamera = mApp.haveCameraPermission();

        if (!haveCamera) {
            List<String> permsList = Lists.newArrayList();
            permsList.add(Manifest.permission.CAMERA);
            String[] permsArray = permsList.toArray(new String[permsList.size()]);
            mRequestingPermissions = true;
            ActivityCompat.requestPermissions(mModelActivity, permsArray, 1);
        }

    }

    /**
     * Always clears the pending flag; a callback value of 0 also retries the image pick.
     */
    public void updatePermissions(int callback) {
        mRequestingPermissions = false;

        if (callback == 0) {
            onLoadImageClick();
        }
    }

    private void setHuddleAvatar(Uri uri) throws IOException {
        // A null bitmap returns early, so neither the encoded avatar nor the view changes.
        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
        if (bitmap == null) {
            Log.i(TAG, "Null bitmap for uri: %s", uri.toString());
            return;
        }
        Log.i(TAG, "Bitmap is %dx%d", bitmap.getWidth(), bitmap.getHeight());
        // Scales the image to fit within 1024 by 768 before it is encoded and saved, so both use
        // the same reduced bitmap.
        bitmap = BitmapUtil.fitBitmapInside(bitmap, 1024, 768);
        Log.i(TAG, "Reduced bitmap to %dx%d", bitmap.getWidth(), bitmap.getHeight());
        mAvatarEncoded = BitmapUtil.encodeBase64(bitmap, 50000);

        File file = new File(getContext().getCacheDir(), COMPRESSED_FILENAME);
        BitmapUtil.saveBitmap(bitmap, file.getPath(), 80);

        // noCache makes Ion reread the file, which keeps the same path and would otherwise risk
        // showing an earlier pick.
        Ion.with(mModelActivity)
                .load(Uri.fromFile(file).toString())
                .noCache()
                .withBitmap()
                .placeholder(R.drawable.icon_landing_add_huddle)
                .error(R.drawable.icon_landing_add_huddle)
                .intoImageView(mAvatar)
                .setCallback((e, imageView) -> {
                    // On a failed load the view is null, so the huddle keeps its previous avatar
                    // URL and the change flags stay as they were.
                    if (imageView != null) {
                        loadAvatarSuccess();
                    }
                });

    }

    /**
     * Storing the encoded string as the avatar URL makes mUpdatedAvatar true whenever it differs
     * from the snapshot URL.
     */
    private void loadAvatarSuccess() {
        mAvatarGradient.setVisibility(View.VISIBLE);
        mEditAvatar.setVisibility(View.VISIBLE);
        mHuddle.get().setAvatarURL(mAvatarEncoded);
        BitmapUtil.removeOutputFile(mModelActivity, TMP_FILENAME);
        updateStatus();
    }

    /**
     * Makes the field focusable and shows the keyboard. The TextWatcher added here writes each
     * change into the huddle and then notifies the listener.
     */
    private void editField(EditText editText) {
        editText.setCursorVisible(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) mModelActivity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        setKeyboardCollapse(() -> stopEditing(), editText);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                getEnteredText(editText);
                if (mListener != null) mListener.huddleDetailsUpdated();
            }
        });
    }

    /**
     * Ends editing on both fields whichever one was active; clearField also saves each field's
     * text into the huddle.
     */
    final void stopEditing() {
        Utils.closeKeyboard(mModelActivity);
        clearKeyboardCollapse();
        clearField(mHuddleDescription);
        clearField(mHuddleName);
    }

    private void clearField(EditText editText) {
        // Turning off focusability stops the keyboard from opening until editField turns it back
        // on.
        editText.setFocusable(false);
        editText.setCursorVisible(false);
        editText.setFocusableInTouchMode(false);
        editText.clearFocus();
        getEnteredText(editText);
    }

    /**
     * Dispatches on which field the view is; any other view is ignored.
     */
    private void getEnteredText(View view) {
        if (view.equals(mHuddleName)) {
            String name = mHuddleName.getText().toString();
            Log.d(TAG, "updated name: " + name);
            mHuddle.get().setName(name);
            updateStatus();
        } else if (view.equals(mHuddleDescription)) {
            String description = mHuddleDescription.getText().toString();
            Log.d(TAG, "updated description: " + description);
            mHuddle.get().setDescription(description);
            updateStatus();
        }
    }

    private void updateStatus() {
        // Flags follow the current value, not the edit history. For example, if the snapshot name
        // is "A" and the user types "AB" and then deletes back to "A", mUpdatedName ends up false
        // again.
        mUpdatedName = !StringUtil.equal(mInitialHuddle.getName(), mHuddle.get().getName());
        mUpdatedAvatar = !StringUtil.equal(mInitialHuddle.getAvatarURL(), mHuddle.get().getAvatarURL());
        mUpdatedDescription = !StringUtil.equal(mInitialHuddle.getDescription(), mHuddle.get().getDescription());
        mUpdatedIsPublic = mInitialHuddle.isPublic() != mHuddle.get().isPublic();

        if (mListener != null) mListener.huddleDetailsUpdated();
    }

    /**
     * Restores only the huddle's fields; the views and the change flags keep their current state.
     */
    @Override
    public void cancel() {
        mHuddle.get().setName(mInitialHuddle.getName());
        mHuddle.get().setAvatarURL(mInitialHuddle.getAvatarURL());
        mHuddle.get().setPublic(mInitialHuddle.isPublicValue());
        mHuddle.get().setDescription(mInitialHuddle.getDescription());
    }

    /**
     * Resets the views and replaces the working huddle with an empty one; the snapshot is left
     * alone. If the switch changes state, its listener writes the public flag into the new huddle
     * and recomputes the flags.
     */
    @Override
    public void clear() {
        mHuddle = Optional.of(new Huddle());
        mAvatar.setImageResource(R.drawable.icon_huddle_add_image);
        mEditAvatar.setVisibility(View.GONE);
        mAvatarGradient.setVisibility(View.GONE);
        mHuddleName.setText("");
        mHuddleDescription.setText("");
        mSwitch.setChecked(!mIsNewHuddle);
    }

    @Override
    public boolean isChanged() {
        // True when any one of the four fields differs from the snapshot.
        return mUpdatedAvatar | mUpdatedName | mUpdatedDescription | mUpdatedIsPublic;
    }

    @Override
    public boolean canAdvance() {
        // Both the avatar and the name must differ from the snapshot. A new huddle built from an
        // empty one therefore needs both a picked image and a name.
        return mUpdatedAvatar && mUpdatedName;
    }

    @Override
    public Huddle getUpdatedHuddle() {
        return mHuddle.get();
    }

    /**
     * Fails with an error when there is no auth token. Unchanged fields go out as null or absent;
     * on success the server's huddle replaces the working copy and the stored entry.
     */
    @Override
    public Observable<Huddle> save() {
        if (!mAccount.hasAuthToken()) {
            return Observable.error(new Exception());
        }
        // Records which fields changed along with the huddle's id, name and type before the
        // request is made.
        Lytics.tagEvent("Edit Huddle", "Huddle ID", mHuddle.get().getId(),
                "Huddle Name", mHuddle.get().getName(),
                "Huddle Type", mHuddle.get().isPublic() ? "Public" : "Private",
                "Set Name", mUpdatedName ? "Yes" : "No",
                "Set Description", mUpdatedDescription ? "Yes" : "No",
                "Set Photo", mUpdatedAvatar ? "Yes" : "No",
                "Set Huddle Type", mUpdatedIsPublic ? "Yes" : "No"
        );
        return mApp.huddles().editHuddleObs(mHuddle.get().getId(),
                mUpdatedName ? mHuddle.get().getName() : null,
                mUpdatedAvatar ? mHuddle.get().getAvatarURL() : null,
                mUpdatedDescription ? mHuddle.get().getDescription() : null,
                mUpdatedIsPublic ? Optional.of(mHuddle.get().isPublicValue()) : Optional.absent()
        ).doOnNext(huddle -> {
            mApp.huddles().updateHuddle(huddle);
            mHuddle = Optional.of(huddle);
        });
    }

    @Override
    public Observable<Huddle> create() {
        return mAccount.hasAuthToken() ?
                mApp.huddles().newHuddleObs(mHuddle.get().getName(), mHuddle.get().getAvatarURL(),
                        mHuddle.get().getDescription(), Optional.of(mHuddle.get().isPublicValue()))
                        .doOnNext(huddle -> {
                            mApp.huddles().addHuddle(huddle);
                            mHuddle = Optional.of(huddle);
                        }) :
                Observable.error(new Exception());
    }
}
