/*
 * Robolectric tests that drive the sticker keyboard service and the sticker content provider
 * against the host booted before each test. Each test signs in through ShopJobsTest.start and
 * installs packs through the shop controller, then keeps the application in the app field, which
 * later steps read. showKeyboard binds a client text field to KeyboardIMEService as the system
 * would and shows it. find reads views from the keyboard's window, and pages walks the keyboard's
 * pager by its next key.
 */
package com.valdedex.gameon;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ImeTracker;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.PaidStore;
import com.google.common.base.Optional;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.valdedex.gameon.kbd.KeyboardIMEService;
import com.valdedex.gameon.model.Chat;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.PackContentProvider;
import com.valdedex.gameon.model.StickerPack;
import com.valdedex.gameon.net.huddle.LoadMessageHistoryRequest;
import com.valdedex.gameon.util.Launch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;

import static com.valdedex.gameon.ShopJobsTest.WAIT;
import static com.valdedex.gameon.ShopJobsTest.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/** The sticker keyboard and the sticker content provider. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardJobsTest {
    /**
     * Set by withShapes or by the test itself before any use; it is null until then.
     */
    private GameOnApplication app;

    @Before
    public void boot() {
        Host.boot();
    }

    @After
    public void close() {
        Host.closeScreens();
        // setPaid is static, so the paid flag turned on by
        // packInstalledBeforeInputViewKeepsKeyboardCurrent is reset here, and later tests start
        // unpaid.
        PaidStore.setPaid(false);
    }

    /**
     * The enable screen follows the phone's keyboard settings; in another app the keyboard
     * shows the installed pack and the shop page, a tap shares the sticker's content URI to that
     * app, a long press saves it (or asks for the permission) and the delete key deletes; in
     * this app's chat field a tap sends the sticker to the huddle.
     */
    @Test
    public void keyboardSharesSavesAndDeletes() throws Exception {
        // The avatar item opens the screen with the keyboard button, which in turn opens the
        // enable screen.
        Activity landing = withShapes("+15555556101");
        click(landing.findViewById(R.id.avataritem));
        click(Host.launch(Host.nextStarted(WAIT)).findViewById(R.id.keyboardbutton));
        Activity enable = Host.launch(Host.nextStarted(WAIT));
        View button = enable.findViewById(R.id.enable_keyboard_button);
        // After 300 ms the button is still enabled, because no input method of this app has been
        // registered as enabled yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue("not enabled yet", button.isEnabled());
        click(button);
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, Host.nextStarted(WAIT).getAction());
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Registers this app's keyboard as enabled in the phone's settings, as if the user had
        // turned it on there.
        shadowOf(imm).setEnabledInputMethodInfoList(Collections.singletonList(
                new InputMethodInfo(app.getPackageName(), KeyboardIMEService.class.getName(), "Stickers", null)));
        // Regaining window focus is how the screen notices a return from settings, so it re-checks
        // and greys the button.
        enable.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse("shown as enabled", button.isEnabled());

        String other = "com.example.chat";
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(other, other + ".Share"));
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(other, other + ".Share"), filter);
        EditText field = new EditText(app);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(field);
        field.setText("hi");
        field.requestFocus();
        // The cursor sits after both characters of "hi", which the delete-key check below relies
        // on.
        field.setSelection(2);
        KeyboardIMEService ime = showKeyboard(field, other);
        // The installed pack's page comes first, then the shop page.
        assertEquals(Arrays.asList("Shapes", "shop"), pages(ime));
        ((ViewPager) find(ime, R.id.stickers)).setCurrentItem(0);
        ViewGroup stickers = (ViewGroup) find(ime, R.id.frame);
        // The test expects exactly four sticker views on the Shapes page once layout has run.
        assertTrue("stickers laid out", Host.waitFor(() -> stickers.getChildCount() == 4, WAIT));

        click(stickers.getChildAt(0));
        Intent shared = Host.nextStarted(WAIT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The shared stream is the provider's content URI, not a file path, so the receiving app
        // reads it through PackContentProvider.
        assertEquals(PackContentProvider.getUriFor("p-shapes", "s-red"), shared.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/png", shared.getType());
        assertEquals(new ComponentName(other, other + ".Share"), shared.getComponent());
        // Sharing hides the keyboard, so it is shown again below before the next step.
        assertFalse(ime.isInputViewShown());

        ime = showKeyboard(field, other);
        // The fourth sticker is the GIF one, which is saved below as spark.gif.
        View gif = ((ViewGroup) find(ime, R.id.frame)).getChildAt(3);
        // With the write permission denied, a long press shows the settings prompt instead of
        // saving.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(gif.performLongClick());
        View prompt = find(ime, R.id.kbd_tut_setting);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        click(prompt.findViewById(R.id.yes));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Host.nextStarted(WAIT).getAction());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The save also needs mounted external storage, so the second long press can write the
        // file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(gif.performLongClick());
        // The saved name is the pack id and the file name joined by an underscore, in a GameOn
        // folder on external storage.
        File saved = new File(Environment.getExternalStorageDirectory(), "GameOn/p-shapes_spark.gif");
        assertArrayEquals(Files.toByteArray(new File(app.getFilesDir(), "packs/p-shapes/spark.gif")), Files.toByteArray(saved));
        assertEquals(app.getString(R.string.kbd_saved), ShadowToast.getTextOfLatestToast());

        View delete = find(ime, R.id.delete);
        long t = SystemClock.uptimeMillis();
        // The delete key is driven by raw touch events, a down and then an up 50 ms later. With
        // the cursor at 2 in "hi", one character before it goes, which leaves "h".
        delete.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        delete.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        Host.waitFor(() -> false, 100);
        assertEquals("h", field.getText().toString());

        Huddle huddle = Host.await(app.huddles().newHuddleObs("Sticker Fans 6101", null, "", Optional.of(false)));
        Launch.huddleActivity(landing, huddle);
        Activity chat = Host.launch(Host.nextStarted(WAIT));
        assertTrue("chat shown", Host.waitFor(() -> chat.findViewById(R.id.comment) != null, WAIT));
        // The client package is this app's own, so a tap sends the sticker into the huddle instead
        // of sharing it out.
        ime = showKeyboard(chat.findViewById(R.id.comment), app.getPackageName());
        ViewGroup mine = (ViewGroup) find(ime, R.id.frame);
        assertTrue("stickers laid out", Host.waitFor(() -> mine.getChildCount() == 4, WAIT));
        click(mine.getChildAt(1));
        assertTrue("sent to the huddle", Host.waitFor(() -> {
            // Only the newest message is fetched, and it must be a sticker whose id is s-blue, the
            // second sticker on the page.
            List<Chat> last = Host.call(new LoadMessageHistoryRequest(app.loadAuthTokenPrefs(), huddle.getId(), null, 1));
            return !last.isEmpty() && last.get(0).isSticker() && "s-blue".equals(last.get(0).getSticker().getId());
        }, WAIT));
    }

    /**
     * Another app reads a sticker of an installed pack through the content provider: its
     * type and its file; a pack the user lacks gives nothing.
     */
    @Test
    public void contentProviderServesStickers() throws Exception {
        withShapes("+15555556102");
        // Registers the provider under the authority that its URIs use, so the resolver calls
        // below reach it.
        Robolectric.setupContentProvider(PackContentProvider.class, "com.valdedex.gameon.packs");
        Uri gif = PackContentProvider.getUriFor("p-shapes", "s-spark");
        assertEquals("content://com.valdedex.gameon.packs/p-shapes/s-spark", gif.toString());
        // The MIME type follows the sticker file's format: GIF for spark and PNG for red.
        assertEquals("image/gif", app.getContentResolver().getType(gif));
        assertEquals("image/png", app.getContentResolver().getType(PackContentProvider.getUriFor("p-shapes", "s-red")));
        File file = new File(app.getFilesDir(), "packs/p-shapes/spark.gif");
        try (Cursor c = app.getContentResolver().query(gif, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The _data column gives the absolute path of the pack's file under the app's files
            // directory.
            assertEquals(file.getPath(), c.getString(c.getColumnIndexOrThrow("_data")));
        }
        try (InputStream in = app.getContentResolver().openInputStream(gif)) {
            assertArrayEquals(Files.toByteArray(file), ByteStreams.toByteArray(in));
        }
        // p-gems is never installed in this test, so its URI has no type and the query returns an
        // empty cursor.
        Uri missing = PackContentProvider.getUriFor("p-gems", "s-orange");
        assertNull(app.getContentResolver().getType(missing));
        try (Cursor c = app.getContentResolver().query(missing, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    /**
     * A pack installed while the keyboard service runs but before its input view exists leaves the
     * keyboard following later installs.
     */
    @Test
    public void packInstalledBeforeInputViewKeepsKeyboardCurrent() throws Exception {
        // Paid mode must be on before the purchases below; close turns it off again.
        PaidStore.setPaid(true);
        Activity landing = ShopJobsTest.start("+15555556103");
        app = (GameOnApplication) landing.getApplication();
        // The storefront is loaded first so that buyPack can find the packs by id.
        Host.await(app.shop().getStorefrontObs());
        // The service is created but onCreateInputView is not called yet, which is the case under
        // test.
        KeyboardIMEService ime = Robolectric.buildService(KeyboardIMEService.class).create().get();
        // Heard on the main thread right after the keyboard hears it.
        boolean[] installed = {false};
        app.shop().packStateChangedObs().observeOn(AndroidSchedulers.mainThread())
                .subscribe(pack -> installed[0] |= pack.getState() == StickerPack.State.INSTALLED);
        app.shop().buyPack(landing, "p-shapes");
        assertTrue("installed", Host.waitFor(() -> installed[0], WAIT));
        ViewPager pager = (ViewPager) ime.onCreateInputView().findViewById(R.id.stickers);
        // Two pages: the Shapes pack and the shop page.
        assertEquals(2, pager.getAdapter().getCount());
        app.shop().buyPack(landing, "p-gems");
        // The view made after the first install must still pick up the second install, which
        // brings the count to three.
        assertTrue("keyboard shows the new pack", Host.waitFor(() -> pager.getAdapter().getCount() == 3, WAIT));
    }

    /** Signs in, starts the app and installs the free Shapes pack through the shop's controller; the landing screen. */
    private Activity withShapes(String phone) throws Exception {
        Activity landing = ShopJobsTest.start(phone);
        app = (GameOnApplication) landing.getApplication();
        Host.await(app.shop().getStorefrontObs());
        app.shop().buyPack(landing, "p-shapes");
        // Waiting for exactly one enabled pack shows that the Shapes install has finished before
        // the test goes on.
        assertTrue("installed", Host.waitFor(() -> app.shop().getEnabledPacks().size() == 1, WAIT));
        return landing;
    }

    /**
     * Does the phone's part in showing the sticker keyboard for a text field of a client app:
     * creates the service, attaches its window token, binds the client and its field, and asks
     * the keyboard to show (a phone without a hardware keyboard).
     */
    static KeyboardIMEService showKeyboard(TextView field, String clientPackage) {
        Context context = RuntimeEnvironment.getApplication();
        // Derives a uid from the package name: masking the hash to 12 bits keeps it within 10000
        // to 14095. The package manager then reports that name for the uid, which the keyboard
        // sees as the client.
        int uid = 10000 + (clientPackage.hashCode() & 0xfff);
        shadowOf(context.getPackageManager()).setNameForUid(uid, clientPackage);
        // Setting this secure setting to 1 lets the keyboard show even when the device reports a
        // hardware keyboard.
        Settings.Secure.putInt(context.getContentResolver(), "show_ime_with_hard_keyboard", 1);
        KeyboardIMEService ime = Robolectric.setupService(KeyboardIMEService.class);
        InputMethod impl = ime.onCreateInputMethodInterface();
        IBinder token = new Binder();
        // Gives the service and its window the same token that the system would attach, so the
        // input window can be shown.
        ReflectionHelpers.setField(ime, "mToken", token);
        ReflectionHelpers.callInstanceMethod(ime.getWindow(), "setToken", from(IBinder.class, token));
        EditorInfo info = new EditorInfo();
        InputConnection ic = field.onCreateInputConnection(info);
        // The package name is put after onCreateInputConnection has filled info, so that call
        // cannot overwrite it.
        info.packageName = clientPackage;
        // The input must be bound before startInput, so the service has a client connection when
        // input starts.
        impl.bindInput(new InputBinding(ic, new Binder(), uid, 1));
        impl.startInput(ic, info);
        ReflectionHelpers.callInstanceMethod(impl, "showSoftInputWithToken", from(int.class, InputMethod.SHOW_EXPLICIT),
                from(ResultReceiver.class, null), from(IBinder.class, new Binder()), from(ImeTracker.Token.class, null));
        // The keyboard's window never takes the focus from the client's window.
        if (field.getViewRootImpl() != null) ((ShadowViewRootImpl) Shadow.extract(field.getViewRootImpl())).callWindowFocusChanged(true);
        // Runs the looper for 300 ms so the show request and the layout finish before the check.
        Host.waitFor(() -> false, 300);
        assertTrue("keyboard shown", ime.isInputViewShown());
        return ime;
    }

    /** The keyboard's page titles from the first page on, read by tapping its next key ("shop" for the shop page). */
    static List<String> pages(KeyboardIMEService ime) {
        // Precondition: consecutive pages have different titles, since each step waits for the
        // title to change.
        ViewPager pager = (ViewPager) find(ime, R.id.stickers);
        TextView title = (TextView) find(ime, R.id.title);
        // Starts from the first page, so the titles are listed in pager order.
        pager.setCurrentItem(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (i > 0) {
                String before = title.getText().toString();
                click(find(ime, R.id.next));
                assertTrue("next page", Host.waitFor(() -> !before.equals(title.getText().toString()), WAIT));
            }
            String t = title.getText().toString();
            // The shop page's title is the shop tutorial string, which is reported as "shop".
            titles.add(t.equals(ime.getString(R.string.kbd_tut_shop_title)) ? "shop" : t);
        }
        return titles;
    }

    /**
     * ime.getWindow() is the keyboard's dialog, and its own window holds the decor view that the
     * id is looked up in.
     */
    static View find(KeyboardIMEService ime, int id) {
        return ime.getWindow().getWindow().getDecorView().findViewById(id);
    }
}
