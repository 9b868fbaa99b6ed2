/*
 * Robolectric tests drive the sticker shop through its real screens, checking the UI, the shop
 * model's pack states, files on disk and the server's pack list. Each test signs a user in against
 * the local stub server, or stays signed out, then walks from the start screen through landing and
 * profile to the shop. The static helpers carry the shared steps: start and openShop reach the
 * screens, row lays out a list so a position has a view, click taps and lets the app run, and
 * online swaps the network info. The app field must be set, by a test or by openShop(String),
 * before online, keyboardPages, serverPack or serverPacks run.
 */
package com.valdedex.gameon;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.PaidStore;
import com.google.common.base.Optional;
import com.valdedex.gameon.kbd.KeyboardIMEService;
import com.valdedex.gameon.model.StickerPack;
import com.valdedex.gameon.net.shop.PostReceiptRequest;
import com.valdedex.gameon.net.shop.StickerPacksRequest;
import com.valdedex.gameon.net.user.CodeRequest;
import com.valdedex.gameon.net.user.EditProfileRequest;
import com.valdedex.gameon.net.user.LoginRequest;
import com.valdedex.gameon.ui.activity.LandingActivity;
import com.valdedex.gameon.ui.activity.ProfileActivity;
import com.valdedex.gameon.ui.activity.RegisterActivity;
import com.valdedex.gameon.ui.activity.ShopActivity;
import com.valdedex.gameon.ui.activity.ShopDetailActivity;
import com.valdedex.gameon.ui.activity.ShopSigninActivity;
import com.valdedex.gameon.ui.activity.ShopTagActivity;
import com.valdedex.gameon.ui.activity.StartActivity;
import com.valdedex.gameon.ui.fragment.ShopExploreFragment;
import com.valdedex.gameon.ui.fragment.ShopMyStickersFragment;
import com.valdedex.gameon.ui.widget.Button;
import com.valdedex.gameon.ui.widget.ShopItem;
import com.valdedex.gameon.ui.widget.SlideViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.SecureCacheResponse;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.Principal;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import pl.droidsonroids.gif.GifDrawable;
import rx.Observable;
import stubs.server.Server;

import static com.valdedex.gameon.Host.await;
import static com.valdedex.gameon.Host.call;
import static com.valdedex.gameon.Host.fragmentView;
import static com.valdedex.gameon.model.StickerPack.State.BUYING;
import static com.valdedex.gameon.model.StickerPack.State.DOWNLOADING;
import static com.valdedex.gameon.model.StickerPack.State.DOWNLOAD_FAILED;
import static com.valdedex.gameon.model.StickerPack.State.INSTALLED;
import static com.valdedex.gameon.model.StickerPack.State.UNPURCHASED;
import static com.valdedex.gameon.model.StickerPack.State.VERIFIED;
import static com.valdedex.gameon.model.StickerPack.State.VERIFYING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sticker shop. */
@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest {
    /**
     * Time limit given to every Host.waitFor and Host.nextStarted; withinTime passes its value to
     * Thread.sleep, so 2 * WAIT gives the narrow-screen test 20000 ms before the main thread
     * counts as frozen.
     */
    static final long WAIT = 10000;

    /**
     * Application behind the screens under test; openShop(String) sets it, and tests that call the
     * static start set it from the landing screen themselves.
     */
    private GameOnApplication app;

    @Before
    public void boot() {
        // Runs before every test; unpaid() undoes the screens and the paid flag after each, so
        // tests do not depend on their order.
        Host.boot();
    }

    /**
     * The storefront shows the promoted pager and the sections with their first packs; a
     * section's "see all" opens its tag page; search lists the packs that match.
     */
    @Test
    public void exploreShowsStorefrontTagsAndSearch() throws Exception {
        ShopActivity shop = openShop("+15555556001");
        View explore = fragmentView(shop, ShopExploreFragment.class);
        ListView list = explore.findViewById(R.id.listview);
        // Eight rows: the checks below read row 0 as the promoted pager, row 1 as the "Featured"
        // title, rows 2 and 3 as its packs and row 4 as the "Sports" header.
        assertTrue("storefront", Host.waitFor(() -> list.getAdapter().getCount() == 8, WAIT));
        SlideViewPager promoted = (SlideViewPager) row(list, 0);
        // The pager fills its pages later than the list, so the wait needs both a child and the
        // text "Shapes" somewhere in its tree, gathered by texts().
        assertTrue("promoted pack shown", Host.waitFor(() -> promoted.getChildCount() > 0
                && texts(promoted).contains("Shapes"), WAIT));
        assertEquals("Featured", text(row(list, 1), R.id.title));
        assertEquals("Shapes", text(row(list, 2), R.id.name));
        assertEquals("Gems", text(row(list, 3), R.id.name));
        assertEquals("Sports", text(row(list, 4), R.id.title));

        // Tapping the section header starts the tag screen; the intent is taken before launch so
        // its section_id extra can be checked.
        click(row(list, 4));
        Intent intent = Host.nextStarted(WAIT);
        assertEquals("sports", intent.getStringExtra("section_id"));
        ShopTagActivity tag = (ShopTagActivity) Host.launch(intent);
        ListView tagList = fragmentView(tag, ShopExploreFragment.class).findViewById(R.id.listview);
        assertTrue("tag page", Host.waitFor(() -> tagList.getAdapter().getCount() == 1, WAIT));
        assertEquals("Team Colors", text(row(tagList, 0), R.id.name));

        // The click enters search mode, shown by the cancel view becoming visible; the results
        // then reuse the same list, so its count falls from 8 to 1 for "gem".
        EditText search = explore.findViewById(R.id.searchbox);
        click(search);
        assertTrue("search on", Host.waitFor(() -> explore.findViewById(R.id.cancel).getVisibility() == View.VISIBLE, WAIT));
        search.setText("gem");
        assertTrue("search results", Host.waitFor(() -> list.getAdapter().getCount() == 1, WAIT));
        assertEquals("Gems", text(row(list, 0), R.id.name));
        // A query that matches no pack shows the noresults view.
        search.setText("nothing like it");
        assertTrue("no results", Host.waitFor(() -> explore.findViewById(R.id.noresults).getVisibility() == View.VISIBLE, WAIT));

        // Runs the search on the shop model with three Optional filters, and names() keeps the
        // result's order; with "e" first, "true" third gives only Gems while "false" gives Shapes
        // and Team Colors.
        assertEquals(Arrays.asList("Shapes"), names(app.shop().searchStoreObs(Optional.absent(), Optional.of("true"), Optional.absent())));
        assertEquals(Arrays.asList("Gems"), names(app.shop().searchStoreObs(Optional.of("e"), Optional.absent(), Optional.of("true"))));
        assertEquals(Arrays.asList("Shapes", "Team Colors"), names(app.shop().searchStoreObs(Optional.of("e"), Optional.absent(), Optional.of("false"))));
    }

    /**
     * Blocks on the observable through Host.await and maps each pack to its name.
     */
    static List<String> names(Observable<List<StickerPack>> packs) {
        return await(packs).stream().map(StickerPack::getName).collect(Collectors.toList());
    }

    /**
     * A pack opens from the storefront with its stickers, and a GIF sticker plays once on
     * tap; the free pack downloads with progress and installs; buying a paid pack ends unpaid.
     */
    @Test
    public void packDetailDownloadsFreeAndBuysPaidUnpaid() throws Exception {
        ShopActivity shop = openShop("+15555556002");
        ListView list = fragmentView(shop, ShopExploreFragment.class).findViewById(R.id.listview);
        assertTrue("storefront", Host.waitFor(() -> list.getAdapter().getCount() == 8, WAIT));
        // Row 2 is Shapes, the first pack under Featured.
        ShopDetailActivity detail = openPack(list, 2);
        FrameLayout stickers = detail.findViewById(R.id.details);
        assertTrue("stickers shown", Host.waitFor(() -> stickers.getChildCount() == 4, WAIT));
        assertEquals("Shapes", text(detail.findViewById(R.id.shop_ad_detail), R.id.name));
        // The fourth sticker, at index 3, is the GIF; its play overlay shows once the GIF has
        // loaded.
        View play = stickers.getChildAt(3).findViewById(R.id.play);
        ImageView gif = stickers.getChildAt(3).findViewById(R.id.sticker);
        assertTrue("gif loaded", Host.waitFor(() -> play.getVisibility() == View.VISIBLE, WAIT));
        // A tap hides the overlay and starts the drawable; idling the main looper for one second
        // lets it run out, after which the overlay returns and the drawable has stopped.
        click(gif);
        assertTrue("playing", Host.waitFor(() -> play.getVisibility() == View.GONE, WAIT));
        assertTrue(((GifDrawable) gif.getDrawable()).isRunning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, play.getVisibility());
        assertFalse(((GifDrawable) gif.getDrawable()).isRunning());

        // The subscriber may append from another thread while waitFor reads the list; subscribing
        // before the tap records every transition of this purchase.
        List<StickerPack.State> states = new CopyOnWriteArrayList<>();
        app.shop().packStateChangedObs().subscribe(p -> states.add(p.getState()));
        Button buy = detail.findViewById(R.id.buybutton);
        // A free pack's button shows the shop_free string in place of a price.
        assertEquals(app.getString(R.string.shop_free), buy.getText().toString());
        click(buy);
        assertTrue("installed", Host.waitFor(() -> states.contains(INSTALLED), WAIT));
        // A free pack goes through verify, then download and install, with no BUYING step.
        assertEquals(Arrays.asList(VERIFYING, VERIFIED, DOWNLOADING, INSTALLED), states);
        // Once installed the pack is the first enabled pack, its progress is 100, its GIF sits
        // under files/packs/p-shapes/, and the server lists it.
        assertEquals("p-shapes", app.shop().getEnabledPacks().get(0).getId());
        assertEquals(100, app.shop().getPack("p-shapes").get().getProgress());
        assertTrue(new File(app.getFilesDir(), "packs/p-shapes/spark.gif").isFile());
        assertTrue(serverPacks().contains("p-shapes"));
        // An owned pack's button ends disabled and checked.
        assertTrue(Host.waitFor(() -> !buy.isEnabled() && buy.isChecked(), WAIT));

        detail.finish();
        // Row 3 is Gems, a paid pack priced $0.99.
        detail = openPack(list, 3);
        Button buyGems = detail.findViewById(R.id.buybutton);
        assertTrue("priced", Host.waitFor(() -> buyGems.getText().toString().equals("$0.99"), WAIT));
        // Cleared so the order checked below holds only this purchase's states.
        states.clear();
        click(buyGems);
        assertTrue("ended", Host.waitFor(() -> states.contains(UNPURCHASED), WAIT));
        // PaidStore is not set paid in this test, and the buy goes from BUYING straight back to
        // UNPURCHASED with no verify step.
        assertEquals(Arrays.asList(BUYING, UNPURCHASED), states);
        assertTrue(Host.waitFor(() -> buyGems.isEnabled() && !buyGems.isChecked(), WAIT));
        assertFalse(app.shop().isPackOwned("p-gems"));
        // The server still holds only the free pack.
        assertEquals(Arrays.asList("p-shapes"), serverPacks());
    }

    /** Signed out: buying a pack sends the person to the shop's sign-in prompt, and on to registration. */
    @Test
    public void signedOutBuyGoesToShopSignin() throws Exception {
        // With no phone, start goes through the getstarted button and no one is signed in.
        ShopActivity shop = openShop((String) null);
        ListView list = fragmentView(shop, ShopExploreFragment.class).findViewById(R.id.listview);
        assertTrue("storefront", Host.waitFor(() -> list.getAdapter().getCount() == 8, WAIT));
        ShopDetailActivity detail = openPack(list, 3);
        Button buy = detail.findViewById(R.id.buybutton);
        assertTrue("priced", Host.waitFor(() -> buy.getText().toString().equals("$0.99"), WAIT));
        // Signed out, the buy tap starts ShopSigninActivity and nothing is bought.
        click(buy);
        Activity signin = Host.launch(Host.nextStarted(WAIT));
        assertTrue(signin instanceof ShopSigninActivity);
        click(signin.findViewById(R.id.signin_button));
        // The registration screen is only checked by the started intent's class name, not
        // launched.
        assertEquals(RegisterActivity.class.getName(), Host.nextStarted(WAIT).getComponent().getClassName());
        assertFalse(app.shop().isPackOwned("p-gems"));
    }

    /**
     * My stickers lists the user's packs; drags reorder them and hide or show them, and
     * the keyboard and the server follow; restore posts a store purchase the server lacks; reset
     * clears the packs here and on the server.
     */
    @Test
    public void myStickersReorderHideRestoreAndReset() throws Exception {
        // Paid flag on so the store buys below complete; unpaid() turns it off after the test.
        PaidStore.setPaid(true);
        Activity landing = start("+15555556003");
        app = (GameOnApplication) landing.getApplication();
        // The storefront is loaded before the buys, which go straight through the model without a
        // screen.
        await(app.shop().getStorefrontObs());
        app.shop().buyPack(landing, "p-shapes");
        // Each buy is waited out before the next, so the server records Shapes before Gems.
        assertTrue(Host.waitFor(() -> app.shop().getEnabledPacks().size() == 1, WAIT));
        app.shop().buyPack(landing, "p-gems");
        assertTrue(Host.waitFor(() -> app.shop().getEnabledPacks().size() == 2, WAIT));
        // Offline the store purchase goes through but its receipt can't be posted, so p-team stays
        // an incomplete purchase that restore posts later.
        online(false);
        app.shop().buyPack(landing, "p-team");
        assertTrue("receipt not posted", Host.waitFor(() -> app.shop().isIncompletePurchase("p-team"), WAIT));
        online(true);

        ShopActivity shop = openShop(landing);
        TabLayout tabs = shop.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        View mine = fragmentView(shop, ShopMyStickersFragment.class);
        ListView list = mine.findViewById(R.id.listview);
        // The list follows the server's order (the order of purchase) once its refresh is back.
        assertTrue("listed", Host.waitFor(() -> list.getAdapter().getCount() == 4
                && Arrays.asList("Shapes", "Gems").equals(Arrays.asList(text(row(list, 1), R.id.name), text(row(list, 2), R.id.name))), WAIT));

        // Dropping Shapes (row 1) on row 3 hides it: the keyboard shows only Gems and the shop
        // page, and the server keeps it, disabled, after Gems. The waitFor result is ignored; the
        // assert after it reports the failure.
        drag(list, 1, 3);
        tabs.getTabAt(0).select();
        assertEquals(Arrays.asList("Gems", "shop"), keyboardPages());
        Host.waitFor(() -> !serverPack("p-shapes").isEnabled(), WAIT);
        assertEquals(Arrays.asList("p-gems", "p-shapes"), serverPacks());
        assertFalse(serverPack("p-shapes").isEnabled());
        tabs.getTabAt(1).select();
        // Dropping it back on row 2 shows it again, after Gems.
        drag(list, 3, 2);
        tabs.getTabAt(0).select();
        assertEquals(Arrays.asList("Gems", "Shapes", "shop"), keyboardPages());
        Host.waitFor(() -> serverPack("p-shapes").isEnabled(), WAIT);
        assertTrue(serverPack("p-shapes").isEnabled());

        tabs.getTabAt(1).select();
        // Restore is visible while p-team's purchase is incomplete; the click posts that receipt,
        // bringing the enabled packs to three.
        View restore = mine.findViewById(R.id.restore);
        assertEquals(View.VISIBLE, restore.getVisibility());
        click(restore);
        assertTrue("restored", Host.waitFor(() -> app.shop().getEnabledPacks().size() == 3, WAIT));
        assertFalse(app.shop().incompletePurchasesExist());
        assertTrue(serverPacks().contains("p-team"));

        // The positive button of the reset dialog empties the local packs and deletes the packs
        // folder at once; the server empties later, hence the wait.
        app.shop().showResetShopDialog(shop);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(app.shop().getPacks().isEmpty());
        assertFalse(new File(app.getFilesDir(), "packs").exists());
        assertTrue(Host.waitFor(() -> serverPacks().isEmpty(), WAIT));
    }

    /**
     * Pack states: a pack the user got on another phone is missing here until downloaded, and the
     * app tells of it; a download that fails can be tried again.
     */
    @Test
    public void packOwnedElsewhereIsMissingUntilDownloaded() throws Exception {
        // "pack.shapes" is posted as a free receipt before the app starts, so the server owns
        // p-shapes for this user while this phone has no files for it.
        Activity landing = start("+15555556004", "pack.shapes");
        app = (GameOnApplication) landing.getApplication();
        assertTrue("synced", Host.waitFor(() -> app.shop().isPackMissing("p-shapes"), WAIT));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The app posts one notification for the missing pack, titled with its name.
        assertTrue("told", Host.waitFor(() -> shadowOf(notifications).size() == 1, WAIT));
        assertEquals("Shapes", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        ShopActivity shop = openShop(landing);
        ((TabLayout) shop.findViewById(R.id.tabs)).getTabAt(1).select();
        ListView list = fragmentView(shop, ShopMyStickersFragment.class).findViewById(R.id.listview);
        assertTrue("listed", Host.waitFor(() -> list.getAdapter().getCount() == 3, WAIT));
        // Row 1 holds Shapes with its download button.
        Button download = row(list, 1).findViewById(R.id.buybutton);
        // Offline the download ends in DOWNLOAD_FAILED; back online the button is enabled again
        // and a second tap installs the pack.
        online(false);
        click(download);
        assertTrue("failed", Host.waitFor(() -> app.shop().getPack("p-shapes").get().getState() == DOWNLOAD_FAILED, WAIT));
        online(true);
        Host.waitFor(download::isEnabled, WAIT);
        assertTrue(download.isEnabled());
        click(download);
        assertTrue("installed", Host.waitFor(() -> app.shop().getEnabledPacks().size() == 1, WAIT));
        assertFalse(app.shop().isPackMissing("p-shapes"));
    }

    /** The purchase check: a free pack whose receipt can't be posted goes back to unpurchased, not incomplete, and can be asked for again. */
    @Test
    public void freePackFailingVerifyCanBeAskedAgain() throws Exception {
        Activity landing = start("+15555556005");
        app = (GameOnApplication) landing.getApplication();
        await(app.shop().getStorefrontObs());
        // Offline the free pack's receipt can't be posted, so the pack returns to UNPURCHASED,
        // neither owned nor incomplete, and the second buy online installs it.
        online(false);
        app.shop().buyPack(landing, "p-shapes");
        assertTrue(Host.waitFor(() -> app.shop().getAnyPack("p-shapes").get().getState() == UNPURCHASED, WAIT));
        assertFalse(app.shop().isPackOwned("p-shapes"));
        assertFalse(app.shop().incompletePurchasesExist());
        online(true);
        app.shop().buyPack(landing, "p-shapes");
        assertTrue("installed", Host.waitFor(() -> app.shop().getEnabledPacks().size() == 1, WAIT));
    }

    /** A pack zip that lists its folders as entries (as zip tools write them) unpacks into those folders and installs. */
    @Test
    public void packZipWithFolderEntriesInstalls() throws Exception {
        Activity landing = start("+15555556006");
        app = (GameOnApplication) landing.getApplication();
        await(app.shop().getStorefrontObs());
        // Builds the zip in memory with a bare "stickers/" folder entry before the file entry; the
        // PNG's bytes come from the stickers folder under the stubs.dir directory, "stubs" by
        // default.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("stickers/"));
            out.putNextEntry(new ZipEntry("stickers/red.png"));
            out.write(Files.readAllBytes(new File(System.getProperty("stubs.dir", "stubs"), "server/stickers/red.png").toPath()));
        }
        List<StickerPack.State> states = new CopyOnWriteArrayList<>();
        app.shop().packStateChangedObs().subscribe(p -> states.add(p.getState()));
        // serve answers the download of /packs/p-shapes.zip with this zip; the finally clears the
        // default cache so it can't affect later fetches.
        serve("/packs/p-shapes.zip", zip.toByteArray());
        try {
            app.shop().buyPack(landing, "p-shapes");
            // Waits on either end state, so a failed unpack shows as a wrong state list below
            // rather than a timeout.
            assertTrue("ended", Host.waitFor(() -> states.contains(INSTALLED) || states.contains(DOWNLOAD_FAILED), WAIT));
        } finally {
            ResponseCache.setDefault(null);
        }
        assertEquals(Arrays.asList(VERIFYING, VERIFIED, DOWNLOADING, INSTALLED), states);
        // The sticker lands inside its folder, packs/p-shapes/stickers/red.png.
        assertTrue(new File(app.getFilesDir(), "packs/p-shapes/stickers/red.png").isFile());
    }

    /** On a screen narrower than a sticker, the pack's detail screen gives each sticker a row of its own instead of freezing. */
    @Test
    @Config(qualifiers = "w100dp")
    public void stickerWiderThanRowGetsItsOwnRow() throws Throwable {
        // The w100dp qualifier makes the screen narrower than a sticker.
        ShopActivity shop = openShop("+15555556007");
        ListView list = fragmentView(shop, ShopExploreFragment.class).findViewById(R.id.listview);
        assertTrue("storefront", Host.waitFor(() -> list.getAdapter().getCount() == 8, WAIT));
        // withinTime turns a layout that never returns into a failure with the main thread's stack
        // instead of a hung test.
        withinTime(2 * WAIT, () -> {
            FrameLayout stickers = openPack(list, 2).findViewById(R.id.details);
            assertTrue("stickers shown", Host.waitFor(() -> stickers.getChildCount() == 4, WAIT));
            // Each sticker has its own row, so the second one starts below the first.
            assertTrue("own rows", stickers.getChildAt(1).getTop() > stickers.getChildAt(0).getTop());
        });
    }

    @After
    public void unpaid() {
        // Closes the screens and turns the paid flag off again after every test, even a failed
        // one.
        Host.closeScreens();
        PaidStore.setPaid(false);
    }

    /** Answers the app's https fetches of this path with these bytes in place of the stand-in (the JDK's response cache). */
    static void serve(String path, byte[] body) {
        // The JDK asks the default ResponseCache before a URLConnection request; a
        // SecureCacheResponse is what an https connection accepts, and null for other paths lets
        // those go to the network.
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                return !uri.getPath().equals(path) ? null : new SecureCacheResponse() {
                    @Override public Map<String, List<String>> getHeaders() {
                        Map<String, List<String>> h = new HashMap<>();
                        // Under the null key the headers carry the status line, from which
                        // HttpURLConnection reads the code 200.
                        h.put(null, Collections.singletonList("HTTP/1.1 200 OK"));
                        h.put("Content-Type", Collections.singletonList("application/zip"));
                        return h;
                    }
                    // A fresh stream on each call lets the body be read more than once.
                    @Override public InputStream getBody() { return new ByteArrayInputStream(body); }
                    @Override public String getCipherSuite() { return null; }
                    @Override public List<Certificate> getLocalCertificateChain() { return null; }
                    @Override public List<Certificate> getServerCertificateChain() { return null; }
                    @Override public Principal getPeerPrincipal() { return null; }
                    @Override public Principal getLocalPrincipal() { return null; }
                };
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                // Returning null stores nothing, so the answer stays the given bytes.
                return null;
            }
        });
    }

    /** Runs the step on this, the main, thread; one still running after the time given has frozen the app, and is stopped as a failure. */
    @SuppressWarnings("deprecation")
    static void withinTime(long millis, ThrowingRunnable step) throws Throwable {
        Thread main = Thread.currentThread();
        // over is a one-shot latch: whichever side sets it first wins, so the watchdog stops main
        // only if the step hasn't finished, and the finally interrupts the watchdog only if it
        // hasn't fired.
        AtomicBoolean over = new AtomicBoolean();
        // The stack is taken before main is stopped, so the failure points at where main was stuck
        // rather than where ThreadDeath landed.
        StackTraceElement[][] busy = new StackTraceElement[1][];
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                return;
            }
            // Losing the latch means the step already finished, so main is left alone.
            if (!over.compareAndSet(false, true)) return;
            busy[0] = main.getStackTrace();
            main.stop(); // interrupting a busy loop does nothing
        });
        // A daemon thread, so a watchdog still sleeping can't keep the JVM alive.
        watchdog.setDaemon(true);
        watchdog.start();
        try {
            step.run();
        } catch (ThreadDeath frozen) {
            AssertionError hung = new AssertionError("main thread still busy after " + millis + " ms, at:");
            hung.setStackTrace(busy[0]);
            throw hung;
        } finally {
            // E.g. with millis 20000 and a step taking 3000 ms the latch is won here and the
            // interrupt ends the watchdog's sleep.
            if (over.compareAndSet(false, true)) watchdog.interrupt();
        }
    }

    /** Signs in when a phone is given, starts the app and opens the shop. */
    ShopActivity openShop(String phone) throws Exception {
        // Taken from the shop's application, since the static start can't set the field.
        ShopActivity shop = openShop(start(phone));
        app = (GameOnApplication) shop.getApplication();
        return shop;
    }

    /** Signs in when a phone is given and starts the app; the landing screen it reaches. */
    static Activity start(String phone, String... freeSkus) throws Exception {
        GameOnApplication app = GameOnApplication.getInstanceAndInit();
        // Storage permission is granted up front so no permission prompt comes between the
        // screens.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (phone != null) {
            // Registered before, on another phone; here the person signs in.
            call(new CodeRequest(phone));
            // Logs in with the code the stub server holds for this phone, then names the profile.
            String token = call(new LoginRequest(phone, Server.start().code(phone))).getAuthToken();
            call(new EditProfileRequest(token, Optional.of("Shopper"), Optional.absent(), Optional.absent()));
            // Each free sku is posted as a receipt with no store receipt, so the server owns those
            // packs before the app starts.
            for (String sku : freeSkus) call(new PostReceiptRequest(token, Optional.absent(), sku));
            Host.signIn(phone);
        }
        // Starts the app at StartActivity; its next screen is landing when signed in, or the
        // get-started screen when not.
        Host.launch(new Intent(Intent.ACTION_MAIN).setClassName(app, StartActivity.class.getName()));
        Activity next = Host.launch(Host.nextStarted(WAIT));
        if (phone == null) {
            click(next.findViewById(R.id.getstarted));
            next = Host.launch(Host.nextStarted(WAIT));
        }
        assertTrue(String.valueOf(next), next instanceof LandingActivity);
        return next;
    }

    /** Opens the shop from the landing screen's profile, as a person does. */
    static ShopActivity openShop(Activity landing) throws Exception {
        // Avatar, then profile, then the shop button, as a person taps.
        click(landing.findViewById(R.id.avataritem));
        Activity profile = Host.launch(Host.nextStarted(WAIT));
        assertTrue(profile instanceof ProfileActivity);
        click(profile.findViewById(R.id.shopbutton));
        return (ShopActivity) Host.launch(Host.nextStarted(WAIT));
    }

    /** Turns the phone's network on or off. */
    void online(boolean on) {
        // Sets wifi and mobile to the same state.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            shadowOf(cm).setNetworkInfo(type, info);
        }
        // The active network is null when off, or the last info built, the mobile one, when on.
        shadowOf(cm).setActiveNetworkInfo(on ? info : null);
    }

    /** Drags a row of my stickers by its handle and drops it on another row, as a finger does. */
    static void drag(ListView list, int from, int to) {
        ShopItem item = (ShopItem) row(list, from);
        View handle = item.getButton();
        // The touch falls at the horizontal centre of the drag handle, in list coordinates.
        float x = item.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, item.getTop() + item.getHeight() / 2f, 0));
        // The drop row is looked up after the down event, at its centre.
        View target = list.getChildAt(to - list.getFirstVisiblePosition());
        float y = target.getTop() + target.getHeight() / 2f;
        // All three events share the down time t, with the move and up 100 and 200 ms later, which
        // marks them as one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y, 0));
        // The condition is never true, so this only lets the app run for 100 ms.
        Host.waitFor(() -> false, 100);
    }

    /** The titles of the sticker keyboard's pages as it shows them in another app ("shop" for the shop page). */
    List<String> keyboardPages() {
        // Shows the keyboard for a text field of another package, reads its page titles, and
        // destroys it so each call starts fresh.
        KeyboardIMEService ime = KeyboardJobsTest.showKeyboard(new EditText(app), "com.example.notes");
        List<String> titles = KeyboardJobsTest.pages(ime);
        ime.onDestroy();
        return titles;
    }

    StickerPack serverPack(String id) {
        // Fetches the server's packs with the stored token; get() throws when the id isn't there.
        return call(new StickerPacksRequest(app.loadAuthTokenPrefs())).stream().filter(p -> p.getId().equals(id)).findFirst().get();
    }

    /** Taps a pack row of the storefront and opens the detail screen it starts. */
    static ShopDetailActivity openPack(ListView list, int position) throws Exception {
        View row = row(list, position);
        // Passes the position as both position and id of the clicked row.
        list.performItemClick(row, position, position);
        return (ShopDetailActivity) Host.launch(Host.nextStarted(WAIT));
    }

    /** The ids of the packs the server holds for the signed-in user. */
    List<String> serverPacks() {
        return call(new StickerPacksRequest(app.loadAuthTokenPrefs())).stream().map(StickerPack::getId).collect(Collectors.toList());
    }

    /** Scrolls the list to a row and returns its view. */
    static View row(ListView list, int position) {
        // Measures and lays out the list at its current size after the jump, so it creates a view
        // for that position; the child index is the position minus the first visible one.
        list.setSelection(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String text(View view, int id) {
        // Text of the TextView with this id inside the view.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The texts that a view tree shows. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Depth first, each view's own text before its children's.
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    static void click(View view) {
        // Fails unless a click listener handled the tap, then lets the app run for half a second.
        assertTrue(view.performClick());
        Host.waitFor(() -> false, 500);
    }
}
