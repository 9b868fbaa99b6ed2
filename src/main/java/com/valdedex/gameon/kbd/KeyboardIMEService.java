/*
 * An input method whose keyboard shows sticker packs as pages of a ViewPager, with a tab strip of
 * pack icons and one extra page at the end that points to the shop. onCreateInputView builds the
 * view and restores the last page from the "kbd_prefs" preferences. onWindowShown starts the
 * tutorial until it has been seen and reloads the pack list when the shop's enabled packs differ.
 * A subscription reloads the list whenever a pack becomes installed. Tapping a sticker either
 * sends a key event to this app's own chat field or shares a content URI with the client app; a
 * long press copies the image to external storage.
 */
package com.valdedex.gameon.kbd;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.InputMethodService;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.R;
import com.valdedex.gameon.model.PackContentProvider;
import com.valdedex.gameon.model.Sticker;
import com.valdedex.gameon.model.StickerPack;
import com.valdedex.gameon.ui.widget.PagerSlidingTabStrip;
import com.valdedex.gameon.ui.widget.TextView;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.RXUtil;
import com.google.common.base.Objects;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

public class KeyboardIMEService extends InputMethodService implements KeyboardStickersView.Listener {

    private static final String TAG = KeyboardIMEService.class.getSimpleName();
    /**
     * Passed as the flags argument of the KeyEvent that sendSticker builds for the in-app chat
     * field.
     */
    public static final int FLAG_SEND_STICKER = 4919;
    /**
     * Tutorial steps double as indexes into mTutView; the order matters because showTutorial
     * advances with step + 1.
     */
    private static final int TUT_START = 0;
    private static final int TUT_TAP = 1;
    private static final int TUT_PRESS = 2;
    private static final int TUT_SHOP = 3;
    private static final int TUT_SETTINGS = 4;
    private static final int TUT_COUNT = 5;

    /**
     * Filled in onCreateInputView; hideTutorialViews walks every entry, so it relies on the input
     * view having been created.
     */
    private final View[] mTutView = new View[TUT_COUNT];

    /**
     * Enabled packs from the shop; the pager shows one page per pack plus a trailing shop page.
     * The list is replaced on reload rather than edited, and packOrderChanged compares it by
     * reference.
     */
    private List<StickerPack> mPacks;
    private Sticker mSelectedSticker;
    private StickerPack mSelectedPack;

    /**
     * While delete is held, the first repeat comes 500 ms after the press and then one every 100
     * ms, so a one-second hold deletes about seven characters (press, 500, 600, 700, 800, 900,
     * 1000).
     */
    private static final int REPEAT_DELAY = 500;
    private static final int REPEAT_RATE = 100;

    private Handler mHandler;
    private SharedPreferences mPrefs;
    private SharedPreferences.OnSharedPreferenceChangeListener mPrefsListener;
    private RelativeLayout mInputView;
    private View mGlobeKey, mDeleteKey;
    private View mInfoKey;
    private View mPrevKey;
    private View mNextKey;
    private PagerSlidingTabStrip mPackPager;

    private TextView mTitleText;
    private ViewPager mViewPager;
    private MyPagerAdapter mAdapter;
    private InputMethodManager mInputMethodManager;
    private GameOnApplication mApp;

    /**
     * Key code the repeat runnable sends; set before the runnable is posted.
     */
    private int mRepeatKey;
    private CompositeSubscription mCompSubs;

    /**
     * Reposts itself on every run, so only removeCallbacks stops the repeat.
     */
    private final Runnable mRepeatKeyRunnable = new Runnable() {
        @Override
        public void run() {
            keyDownUp(mRepeatKey);
            mHandler.postDelayed(mRepeatKeyRunnable, REPEAT_RATE);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        mHandler = new Handler();
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mApp = GameOnApplication.getInstance();
        mPrefs = getSharedPreferences("kbd_prefs", Context.MODE_PRIVATE);
        // Any change in these preferences, such as the saved page or the tutorial flag, asks the
        // application for a backup.
        mPrefsListener = (sharedPreferences, key) -> mApp.requestBackup();
        mPrefs.registerOnSharedPreferenceChangeListener(mPrefsListener);
        mCompSubs = new CompositeSubscription();

        // Subscribed at creation so installs that happen before the input view exists still
        // refresh mPacks; onPackStateChanged copes with mAdapter being null then.
        subscribePackStateChangesObs();
    }

    @Override
    public void onWindowShown() {
        // Reads mInputView and mAdapter, so it depends on onCreateInputView having run before the
        // window is shown.
        if (!seenTutorial()) {
            startTutorial();
        }

        // The keyboard height is set again on every show from the dimension resource.
        ViewGroup.LayoutParams inputViewParams = mInputView.getLayoutParams();
        inputViewParams.height = getResources().getDimensionPixelOffset(R.dimen.kbd_keyboard_height);
        mInputView.setLayoutParams(inputViewParams);

        // Refresh the pack list in case the order changed
        if (packOrderChanged()) {
            // notifyDataSetChanged makes the pager call getItemPosition for each live page to move
            // or drop it.
            mPacks = mApp.shop().getEnabledPacks();
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateInputView() {
        mInputView = (RelativeLayout) getLayoutInflater().inflate(R.layout.kbd_sticker, null);

        mTitleText = (TextView) mInputView.findViewById(R.id.title);
        mInfoKey = mInputView.findViewById(R.id.info);
        mPrevKey = mInputView.findViewById(R.id.previous);
        mNextKey = mInputView.findViewById(R.id.next);
        mDeleteKey = mInputView.findViewById(R.id.delete);
        mGlobeKey = mInputView.findViewById(R.id.globe);
        mPackPager = (PagerSlidingTabStrip) mInputView.findViewById(R.id.packs);
        mViewPager = (ViewPager) mInputView.findViewById(R.id.stickers);
        mTutView[TUT_START] = mInputView.findViewById(R.id.kbd_tut_start);
        mTutView[TUT_TAP] = mInputView.findViewById(R.id.kbd_tut_tap);
        mTutView[TUT_PRESS] = mInputView.findViewById(R.id.kbd_tut_press);
        mTutView[TUT_SHOP] = mInputView.findViewById(R.id.kbd_tut_shop);
        mTutView[TUT_SETTINGS] = mInputView.findViewById(R.id.kbd_tut_setting);

        boolean portrait = true;
        // With portrait fixed to true, the pager height comes from kbd_stickerpager_height.
        int pagerHeightRes = portrait ? R.dimen.kbd_stickerpager_height :
                R.dimen.kbd_stickerpager_height_land;

        ViewGroup.LayoutParams lp = mViewPager.getLayoutParams();
        lp.height = getResources().getDimensionPixelOffset(pagerHeightRes);
        mViewPager.setLayoutParams(lp);

        // A tap switches to the next input method using the window token from getToken; a long
        // press opens the system picker instead.
        RXUtil.onClick(mGlobeKey, v -> mInputMethodManager.switchToNextInputMethod(getToken(), false));
        mGlobeKey.setOnLongClickListener(v -> {
            mInputMethodManager.showInputMethodPicker();
            return true;
        });
        // Press sends one delete at once and arms the repeat after REPEAT_DELAY; release or cancel
        // removes it. Returning true claims the gesture so the up event reaches this listener.
        mDeleteKey.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    keyDownUp(KeyEvent.KEYCODE_DEL);
                    mRepeatKey = KeyEvent.KEYCODE_DEL;
                    mHandler.postDelayed(mRepeatKeyRunnable, REPEAT_DELAY);
                    v.setPressed(true);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    mHandler.removeCallbacks(mRepeatKeyRunnable);
                    v.setPressed(false);
                    break;
            }
            return true;
        });
        RXUtil.onClick(mPrevKey, v -> prevPack());
        RXUtil.onClick(mNextKey, v -> nextPack());
        RXUtil.onClick(mInfoKey, v -> startTutorial());

        // Clears any repeat still pending from an earlier input view.
        mHandler.removeCallbacks(mRepeatKeyRunnable);

        mPacks = mApp.shop().getEnabledPacks();
        mAdapter = new MyPagerAdapter();
        mViewPager.setAdapter(mAdapter);
        mPackPager.setViewPager(mViewPager);
        mPackPager.setPagerPositionOnClick(true);
        mPackPager.setOnPageChangeListener(mPageListener);
        // The saved page is applied in a posted task, after the adapter and tab strip set up above
        // are in place; setPosition clamps it if packs were removed since.
        final int pos = mPrefs.getInt("pos", 0);
        mViewPager.post(() -> setPosition(pos));

        return mInputView;
    }

    private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Swipes and tab taps save the page here as well, so the next input view reopens on
            // it.
            mPrefs.edit().putInt("pos", position).apply();
            toggleArrowButtons(position);
            // Index mPacks.size() is the trailing shop page, which has no pack and shows the shop
            // title.
            if (position != mPacks.size()) {
                mTitleText.setText(mPacks.get(position).getName());
            } else {
                mTitleText.setText(getString(R.string.kbd_tut_shop_title));
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    public View onCreateCandidatesView() {
        return null;
    }

    @Override
    public void onDestroy() {
        mCompSubs.unsubscribe();
        super.onDestroy();
    }

    private void prevPack() {
        // setPosition clamps, so stepping past either end just stays on the first or last page.
        setPosition(mViewPager.getCurrentItem() - 1);
    }

    private void nextPack() {
        setPosition(mViewPager.getCurrentItem() + 1);
    }

    /**
     * Clamps to 0..count-1 before moving; with three packs the count is four, so -1 becomes 0 and
     * 5 becomes 3. The pack title here goes through Html.fromHtml.
     */
    private void setPosition(int position) {
        if (mAdapter.getCount() > 0) {
            position = Math.max(0, Math.min(position, mAdapter.getCount() - 1));
            toggleArrowButtons(position);
            mViewPager.setCurrentItem(position);
            if (position < mPacks.size()) {
                mTitleText.setText(Html.fromHtml(mPacks.get(position).getName()));
            } else {
                mTitleText.setText(getString(R.string.kbd_tut_shop_title));
            }
            mPrefs.edit().putInt("pos", position).apply();
        }
    }

    /**
     * Hides previous on the first page and next on the last; with only the shop page both arrows
     * are hidden.
     */
    private void toggleArrowButtons(int position) {
        mNextKey.setVisibility(View.VISIBLE);
        mPrevKey.setVisibility(View.VISIBLE);
        if (position == 0) {
            mPrevKey.setVisibility(View.INVISIBLE);
        }
        if (position == (mAdapter.getCount() - 1)) {
            mNextKey.setVisibility(View.INVISIBLE);
        }
    }

    private void startTutorial() {
        // New users start at the intro step; users who finished it before get the tour from
        // TUT_TAP, skipping the intro.
        showTutorial(seenTutorial() ? TUT_TAP : TUT_START);
    }

    private boolean seenTutorial() {
        return mPrefs.getBoolean("seen_tutorial", false);
    }

    private void hideTutorialViews() {
        for (View view : mTutView) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Hides every step, shows the requested one, and sets its click handlers again each time.
     * Closing a step hides the overlay without setting seen_tutorial, so the tutorial comes back
     * on the next show; only tapping the shop step marks it seen.
     */
    private void showTutorial(int step) {
        hideTutorialViews();

        mTutView[step].setVisibility(View.VISIBLE);

        switch (step) {
            case TUT_START:
            case TUT_TAP:
                // Tapping moves on one step: start to tap, tap to press.
                RXUtil.onClick(mTutView[step], v -> showTutorial(step + 1));
                RXUtil.onClick(mTutView[step].findViewById(R.id.close), v -> hideTutorialViews());
                break;
            case TUT_PRESS:
                // From press the tour moves to the shop step; TUT_SETTINGS is never reached this
                // way, only from saveSticker.
                RXUtil.onClick(mTutView[step], v -> showTutorial(step + 1));
                RXUtil.onClick(mTutView[step].findViewById(R.id.close), v -> hideTutorialViews());
                break;
            case TUT_SHOP:
                RXUtil.onClick(mTutView[step], v -> {
                    hideTutorialViews();
                    mPrefs.edit().putBoolean("seen_tutorial", true).apply();
                });
                RXUtil.onClick(mTutView[step].findViewById(R.id.close), v -> hideTutorialViews());
                break;
            case TUT_SETTINGS:
                // The settings step asks for storage permission: yes opens the app's system
                // settings page, no just closes the overlay.
                RXUtil.onClick(mTutView[step].findViewById(R.id.yes), v -> {
                    hideTutorialViews();
                    openSettings();
                });

                RXUtil.onClick(mTutView[step].findViewById(R.id.no), v -> hideTutorialViews());
        }
    }

    /**
     * Sends a full press, down then up, through the current input connection.
     */
    private void keyDownUp(int keyEventCode) {
        getCurrentInputConnection().sendKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode));
        getCurrentInputConnection().sendKeyEvent(
                new KeyEvent(KeyEvent.ACTION_UP, keyEventCode));
    }

    /**
     * Token for switchToNextInputMethod, taken from the window's attributes; null when the dialog
     * or its window is absent.
     */
    private IBinder getToken() {
        final Dialog dialog = getWindow();
        if (dialog == null) {
            return null;
        }
        final Window window = dialog.getWindow();
        return window == null ? null : window.getAttributes().token;
    }

    // internal listener

    @Override
    public void onClickSticker(StickerPack pack, Sticker sticker) {
        mSelectedPack = pack;
        // The selection is kept in fields before sending.
        mSelectedSticker = sticker;
        sendSticker(mSelectedPack, mSelectedSticker);
    }

    @Override
    public void onLongClickSticker(StickerPack pack, Sticker sticker) {
        saveSticker(pack, sticker);
    }

    private void sendSticker(StickerPack pack, Sticker sticker) {
        InputBinding binding = getCurrentInputBinding();
        // Resolves the package name of the client app from the uid of the current input binding.
        String appName = getApplicationContext().getPackageManager().getNameForUid(binding.getUid());
        Intent shareIntent = new Intent();
        // Inside com.valdedex.gameon, the sticker is only sent when the editor's action label
        // equals the chat_edit_text string; other fields of that app get nothing.
        if (appName.equals("com.valdedex.gameon")) {
            String imeLabel = (String) getCurrentInputEditorInfo().actionLabel;

            if (imeLabel != null && imeLabel.equals(getString(R.string.chat_edit_text))) {
                // Uses the character-string form of the KeyEvent constructor, so the sticker id
                // travels as the event's characters together with FLAG_SEND_STICKER.
                KeyEvent stickerDownEvent = new KeyEvent(System.currentTimeMillis(), sticker.getId(), 0, FLAG_SEND_STICKER);
                getCurrentInputConnection().sendKeyEvent(stickerDownEvent);
            }
        } else {
            // Other apps get an ACTION_SEND with the sticker's content URI and MIME type;
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
            Uri uri = PackContentProvider.getUriFor(pack.getId(), sticker.getId());
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType(sticker.getImageMimeType());
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            List<ResolveInfo> resInfoList = findAvailableApps(shareIntent);
            // When the client app has its own activity for this share, the intent targets it
            // directly; otherwise the implicit intent lets the system pick a handler.
            ActivityInfo currentAppInfo = checkCurrentAppHandles(appName, resInfoList);
            if (currentAppInfo != null) {
                ComponentName componentName = new ComponentName(currentAppInfo.applicationInfo.packageName,
                        currentAppInfo.name);
                shareIntent.setComponent(componentName);
                startActivity(shareIntent);
            } else {
                startActivity(shareIntent);
            }
            // The keyboard window is hidden after the share starts.
            hideWindow();
        }
    }

    private void saveSticker(StickerPack pack, Sticker sticker) {
        // Check for permissions first
        if (!mApp.haveWriteStoragePermission()) {
            // Won't work. Suggest the permission
            showTutorial(TUT_SETTINGS);
        } else if (Objects.equal(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED)) {
            // The folder is named by the gameon string at the root of external storage; if storage
            // is not mounted, nothing happens and the user gets no message.
            File dir = new File(Environment.getExternalStorageDirectory(), getString(R.string.gameon));

            if (dir.exists() || dir.mkdirs()) {
                Uri srcUri = Uri.parse(pack.getStickerImage(sticker.getId()));
                File src = new File(srcUri.getPath());
                // The copy is named with the pack id and the source file name, so pack p1 with
                // image .../s3.png gives p1_s3.png, which keeps packs apart.
                File dst = new File(dir, pack.getId() + "_" + srcUri.getLastPathSegment());

                try {
                    // FileUtils.copyFile overwrites an earlier copy with the same name.
                    FileUtils.copyFile(src, dst);

                    // The media scanner is told about the new file so gallery apps can list it.
                    MediaScannerConnection.scanFile(this,
                            new String[]{dst.getAbsolutePath()},
                            null,
                            (path1, uri) -> Log.v(TAG, "MediaScanner finished for path %s uri:%s", path1,
                                    uri));
                } catch (IOException e) {
                    e.printStackTrace();
                    // On a failed copy the method returns before the saved toast.
                    return;
                }

                Toast.makeText(this, getString(R.string.kbd_saved), Toast.LENGTH_SHORT).show();
            } else {
                Log.e(TAG, "Failed to create GameOn directory");
            }
        }
    }

    private List<ResolveInfo> findAvailableApps(Intent chooserIntent) {
        PackageManager pm = getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which are the
        // ones an implicit startActivity can reach.
        return pm.queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY);
    }

    /**
     * Returns the first activity whose package matches the client app, or null if none matches.
     */
    private ActivityInfo checkCurrentAppHandles(String currentApp, List<ResolveInfo> resInfoList) {
        for (ResolveInfo ri : resInfoList) {
            ActivityInfo aInfo = ri.activityInfo;
            if (aInfo.packageName != null && aInfo.packageName.equals(currentApp)) {
                return aInfo;
            }
        }
        return null;
    }

    private void openSettings() {
        Intent settingsIntent = new Intent();
        settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Opens this app's details page in system settings, where storage permission can be
        // granted.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        settingsIntent.setData(uri);
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(settingsIntent);
    }

    /**
     * Pager adapter with one page per pack plus a final shop page; it also gives the tab strip an
     * icon for each page.
     */
    class MyPagerAdapter extends PagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

        @Override
        public int getCount() {
            // The extra one is the shop page.
            return mPacks.size() + 1;
        }

        @Override
        public Drawable getPageIconDrawable(int position) {
            Drawable drawable;
            // The last tab gets the add icon; pack tabs decode the pack's wheel icon file with
            // inScaled off, so the bitmap keeps its pixel size.
            if (position == getCount()-1) {
                drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.sticker_keyboard_add);
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                String path = mPacks.get(position).getWheelIconUri().getPath();
                Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                drawable = new BitmapDrawable(getResources(), bitmap);
            }
            return drawable;
        }

        @Override
        public String getContentDescription(int position) {
            return null;
        }

        @Override
        public void onTabSelected(int position) {
            mViewPager.setCurrentItem(position);
        }

        @Override
        public void onTabReselected(int position) {

        }

        @Override
        public int getItemPosition(Object object) {
            // Pages carry their pack in the view tag. After a data change, the untagged shop page
            // moves to the new last index, a pack page moves to its pack's index in the new list,
            // and a page whose pack is gone returns POSITION_NONE and is removed.
            View itemView = (View)object;
            StickerPack pack = (StickerPack) itemView.getTag();

            // check for the shop icon
            if (pack == null)
                return getCount()-1;

            // must be a sticker page
            int index = mPacks.indexOf (pack);
            return index < 0 ? POSITION_NONE : index;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = getLayoutInflater();
            View view;

            // The shop page reuses the shop tutorial layout with its background and tutorial
            // controls hidden, and gets no tag, which getItemPosition relies on.
            if (position == getCount()-1) {
                view = inflater.inflate(R.layout.kbd_tut_shop, container, false);
                view.findViewById(R.id.kbd_tut_shop).setBackground(null);
                view.findViewById(R.id.sticker).setVisibility(View.GONE);
                view.findViewById(R.id.next).setVisibility(View.GONE);
                view.findViewById(R.id.close).setVisibility(View.GONE);

                container.addView(view);
            } else {
                ScrollView scrollView = (ScrollView) inflater.inflate(R.layout.keyboard_stickers, container, false);
                view = scrollView;
                container.addView(view);

                // The tag is what getItemPosition later uses to find this page's pack.
                scrollView.setTag(mPacks.get(position));
                KeyboardStickersView frame = (KeyboardStickersView) scrollView.findViewById(R.id.frame);
                // Filled in a posted task after the page is attached; the lambda reads mPacks when
                // it runs, not when it is posted.
                scrollView.post(() -> frame.setPack(mPacks.get(position), KeyboardIMEService.this));
            }

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Each page is one view added in instantiateItem, so removing it is all the cleanup.
            container.removeView((View) object);
        }
    }

    @Override
    public void onWindowHidden() {
        // Leaving the keyboard closes any open tutorial step; unless seen_tutorial was set, the
        // next show starts it again.
        hideTutorialViews();
    }

    /**
     * Pack updates are moved to the main thread because onPackStateChanged touches the adapter.
     * The subscription sits in mCompSubs, which onDestroy unsubscribes.
     */
    private void subscribePackStateChangesObs() {
        // Subscribe to pack state changes
        mCompSubs.add(mApp.shop().packStateChangedObs()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(pack -> onPackStateChanged((StickerPack)pack))
                .subscribe(DefaultObserver.empty()));
    }

    //
    // A pack state changed
    //
    final void onPackStateChanged(StickerPack pack) {
        // Only INSTALLED reloads the list; other states are ignored here.
        switch (pack.getState()) {
            case INSTALLED:
                Log.d(TAG, "New Pack " + pack.getName() + " installed");
                mPacks = mApp.shop().getEnabledPacks();
                // The adapter is null until onCreateInputView has run; mPacks is still refreshed
                // for when it does.
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * Compares the shop's current enabled packs with mPacks by reference, element by element. [A,
     * B] against [B, A] differs at index 0 and gives true, a different size gives true, and if
     * either list is null the result is false.
     */
    private boolean packOrderChanged() {
        boolean changed = true;
        List<StickerPack> newPacks = mApp.shop().getEnabledPacks();

        if (newPacks != null && mPacks != null) {
            if (newPacks.size() == mPacks.size()) {
                changed = false;

                for (int i = 0; i < newPacks.size(); i++) {
                    if (mPacks.get(i) != newPacks.get(i)) {
                        changed = true;
                        break;
                    }
                }
            }
        } else {
            changed = false;
        }

        return changed;
    }
}
