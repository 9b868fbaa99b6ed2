package com.valdedex.gameon;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.valdedex.gameon.model.Article;
import com.valdedex.gameon.model.Chat;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.Topic;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.net.huddle.RemoveHuddleRequest;
import com.valdedex.gameon.net.user.CodeRequest;
import com.valdedex.gameon.net.user.EditProfileRequest;
import com.valdedex.gameon.net.user.LoginRequest;
import com.valdedex.gameon.ui.activity.EditHuddleActivity;
import com.valdedex.gameon.ui.activity.GameInfoActivity;
import com.valdedex.gameon.ui.activity.HuddleActivity;
import com.valdedex.gameon.ui.activity.LandingActivity;
import com.valdedex.gameon.ui.activity.ScheduleActivity;
import com.valdedex.gameon.ui.activity.StartActivity;
import com.valdedex.gameon.ui.activity.WebActivity;
import com.valdedex.gameon.ui.widget.GameHeaderItem;
import com.valdedex.gameon.ui.widget.GameItem;
import com.valdedex.gameon.ui.widget.HuddleItemTile;
import com.valdedex.gameon.ui.widget.SectionView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import rx.Observable;

import stubs.server.Server;

import static com.valdedex.gameon.Host.call;
import static com.valdedex.gameon.HuddlePhone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The huddle's Latest, Scores and About tabs, game info and the schedule screen. */
@RunWith(RobolectricTestRunner.class)
public class HuddleTabsJobsTest {
    private HuddlePhone phone;

    @Before
    public void boot() {
        phone = new HuddlePhone();
    }

    @After
    public void close() {
        phone.close();
    }

    /** The Latest tab lists the huddle's news; a card opens in WebActivity; share posts it into another huddle. */
    @Test
    public void latestTabOpensAndSharesNews() throws Exception {
        Activity landing = phone.signIn("+15555554001", "Lia");
        Huddle mine = Host.await(app().huddles().newHuddleObs("Lia's News", null, "", Optional.of(false)));
        HuddleActivity huddle = phone.openHuddle(phone.restart(landing), "Hawks Fans");
        View card = await(tab(huddle, LATEST), v -> v.getId() == R.id.content_card && shows(v, "Hawks sign a new kicker"));

        click(card);
        WebView page = (WebView) phone.launch(started(WebActivity.class)).findViewById(R.id.webview);
        assertEquals("https://api.sportsapp.example/stickers/red.png", shadowOf(page).getLastLoadedUrl());

        View share = shareTo(huddle, card, "Lia's News");
        click(await(share, v -> isText(v, "Send")));
        assertTrue(waitFor(() -> huddle.getSupportFragmentManager().getBackStackEntryCount() == 0));
        List<Article> posts = Host.await(app().huddles().getHuddleLatestObs(mine.getId(), null, null, 11));
        assertEquals("Hawks sign a new kicker", posts.get(0).getTitle());
    }

    /** The Latest tab loads ten posts at a time; scrolling to the end loads the older ones. */
    @Test
    public void latestTabPagesOlderPostsOnScroll() throws Exception {
        Activity landing = phone.signIn("+15555554011", "Jo");
        Huddle mine = Host.await(app().huddles().newHuddleObs("Jo's Wire", null, "", Optional.of(false)));
        for (int i = 1; i <= 12; i++) {
            Article article = new Article();
            article.setTitle("Story " + i);
            article.setLink("https://api.sportsapp.example/stickers/red.png");
            Chat chat = new Chat();
            chat.setId(UUID.randomUUID().toString());
            chat.setType("news");
            chat.setArticle(article);
            Host.await(app().huddles().sendHuddleMessageObs(mine.getId(), chat));
        }
        View tab = tab(phone.openHuddle(phone.restart(landing), "Jo's Wire"), LATEST);
        await(tab, v -> isText(v, "Story 3"));
        assertNull(findScrolling(tab, v -> isText(v, "Story 2")));

        RecyclerView list = (RecyclerView) tab.findViewById(R.id.recyclerview);
        list.scrollToPosition(0);
        idle(0);
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        await(tab, v -> isText(v, "Story 1"));
    }

    /** A share the server refuses (its huddle was deleted meanwhile) says so and keeps the share open to retry. */
    @Test
    public void failedShareKeepsTheShareOpen() throws Exception {
        Activity landing = phone.signIn("+15555554012", "Kim");
        Huddle gone = Host.await(app().huddles().newHuddleObs("Kim's Box", null, "", Optional.of(false)));
        HuddleActivity huddle = phone.openHuddle(phone.restart(landing), "Hawks Fans");
        View card = await(tab(huddle, LATEST), v -> v.getId() == R.id.content_card && shows(v, "Hawks sign a new kicker"));
        View share = shareTo(huddle, card, "Kim's Box");
        call(new RemoveHuddleRequest(app().account().getAuthToken().get(), gone.getId()));

        View send = await(share, v -> isText(v, "Send"));
        click(send);
        // The send is retried three times (about 12 s) before it fails.
        assertTrue(waitFor(() -> app().getString(R.string.share_latest_failed).equals(ShadowToast.getTextOfLatestToast()), 3 * WAIT));
        assertTrue(send.isEnabled());
        assertEquals(1, huddle.getSupportFragmentManager().getBackStackEntryCount());
    }

    /**
     * The Scores tab lists the huddle's games, takes live scores from the games channel (an update
     * with no state keeps the clock), opens a game in GameInfoActivity and "see all" in
     * ScheduleActivity, whose close goes back.
     */
    @Test
    public void scoresTabShowsLiveGamesGameInfoAndSchedule() throws Exception {
        Activity landing = phone.signIn("+15555554002", "Max");
        Huddle mine = Host.await(app().huddles().newHuddleObs("Max's Hawks", null, "", Optional.of(false)));
        phone.follow(mine, "River Hawks");
        HuddleActivity huddle = phone.openHuddle(phone.restart(landing), "Max's Hawks");
        View tab = tab(huddle, SCORES);
        Predicate<View> huddleScores = v -> v instanceof SectionView && shows(v, app().getString(R.string.huddle_scores));
        Predicate<View> g1 = v -> v instanceof GameItem && ((GameItem) v).getGame().getId().equals("g1");
        await(tab, huddleScores);
        await(tab, g1);

        String score = String.valueOf(Integer.parseInt(Host.await(app().sports().getGameObs("g1")).getAwayTeam().getMatchStats().getScore()) + 100);
        admin("g1", "{\"awayTeam\":{\"matchStats\":{\"score\":\"" + score + "\"}},\"lastPlay\":{\"type\":\"pass\","
                + "\"description\":\"Deep pass to the end zone\",\"drive\":{\"id\":\"d-" + score + "\",\"playCount\":\"5\",\"yardTotal\":\"62\"}}}");
        View[] row = new View[1];
        assertTrue("live score not shown", waitFor(() -> (row[0] = find(tab, g1.and(v -> shows(v, score)))) != null));
        // an update that carries no state block leaves the clock running
        String later = String.valueOf(Integer.parseInt(score) + 1);
        publish("/games", "{\"operation\":\"update\",\"data\":[{\"id\":\"g1\",\"awayTeam\":{\"matchStats\":{\"score\":\"" + later + "\"}}}]}");
        assertTrue("clock kept", waitFor(() -> (row[0] = find(tab, g1.and(v -> shows(v, later) && shows(v, "08:12 3")))) != null));
        click(row[0]);

        Intent info = started(GameInfoActivity.class);
        assertEquals(mine.getId(), info.<Huddle>getParcelableExtra("huddle").getId());
        View game = phone.launch(info).findViewById(android.R.id.content);
        await(game, v -> v instanceof GameHeaderItem && shows(v, later));
        await(game, v -> isText(v, "Deep pass to the end zone"));
        await(game, v -> v instanceof HuddleItemTile && shows(v, "Hawks Fans"));

        click(await(tab, huddleScores));
        Activity schedule = phone.launch(started(ScheduleActivity.class));
        await(schedule.findViewById(android.R.id.content), v -> v instanceof GameItem && shows(v, "River Hawks"));
        click(schedule.findViewById(R.id.header).findViewById(R.id.right1));
        backTo(huddle, started(HuddleActivity.class));
        assertFalse(huddle.isFinishing());
        assertNull(shadowOf(huddle).getLastRequestedPermission());
    }

    /** The scores search opened from the tab knows its huddle: a game found opens with that huddle. */
    @Test
    public void scoresSearchOpensFoundGameWithItsHuddle() throws Exception {
        Activity landing = phone.signIn("+15555554010", "Ida");
        Huddle mine = Host.await(app().huddles().newHuddleObs("Ida's Search", null, "", Optional.of(false)));
        HuddleActivity huddle = phone.openHuddle(phone.restart(landing), "Ida's Search");
        click(await(tab(huddle, SCORES), v -> v.getId() == R.id.searchbox));
        View search = huddle.findViewById(R.id.overlay_fragments);
        type(search, R.id.searchbox, "Comets");
        click(await(search, v -> v instanceof GameItem && shows(v, "City Comets")));

        assertEquals(mine.getId(), started(GameInfoActivity.class).<Huddle>getParcelableExtra("huddle").getId());
    }

    /**
     * The About tab shows details, topics, admins and members; a notification switch is
     * saved to the huddle's preferences; the only admin deletes the huddle.
     */
    @Test
    public void aboutTabShowsHuddleSavesSwitchesAndDeletes() throws Exception {
        Activity landing = phone.signIn("+15555554003", "Ana");
        Huddle mine = Host.await(app().huddles().newHuddleObs("Ana's Crew", null, "Game nights", Optional.of(false)));
        phone.follow(mine, "River Hawks");
        Host.await(app().huddles().addHuddleMembersObs(mine.getId(), Collections.singletonList(phone.person("+15555554053", "Ben"))));
        HuddleActivity huddle = phone.openHuddle(phone.restart(landing), "Ana's Crew");
        View tab = tab(huddle, ABOUT);
        for (String shown : new String[]{"Game nights", "River Hawks", "Ana", "Ben"}) await(tab, v -> isText(v, shown));

        Switch gameStart = (Switch) await(tab, v -> v.getId() == R.id.gamestart_switch);
        assertTrue(gameStart.isChecked());
        click(gameStart);
        tab(huddle, 0);
        assertTrue(waitFor(() -> !Host.await(app().huddles().getHuddlePreferencesObs(mine.getId())).isGameStart()));

        click(await(tab(huddle, ABOUT), v -> isText(v, app().getString(R.string.huddle_delete_title))));
        confirm();
        started(LandingActivity.class);
        assertTrue(fails(app().huddles().checkHuddleExistsObs(mine.getId())));
    }

    /** An admin who is not the only admin is offered to leave, not to delete: the huddle stays. */
    @Test
    public void secondAdminLeavesWithoutDeleting() throws Exception {
        Activity landing = phone.signIn("+15555554013", "Lou");
        Huddle mine = Host.await(app().huddles().newHuddleObs("Lou's Lot", null, "", Optional.of(false)));
        Host.await(app().huddles().addHuddleAdminsObs(mine.getId(), Collections.singletonList(phone.person("+15555554063", "Mo"))));
        HuddleActivity huddle = phone.openHuddle(phone.restart(landing), "Lou's Lot");

        click(await(tab(huddle, ABOUT), v -> isText(v, app().getString(R.string.huddle_remove_my_huddles))));
        confirm();
        assertTrue(waitFor(() -> app().getString(R.string.huddle_unsubscribe_success).equals(ShadowToast.getTextOfLatestToast())));
        List<User> members = Host.await(app().huddles().getHuddleMembersObs(mine.getId()));
        assertEquals(1, members.size());
        assertEquals("Mo", members.get(0).getAlias());
    }

    /** Taps a card's share and picks the huddle to post it to; returns the share overlay. */
    static View shareTo(HuddleActivity huddle, View card, String target) {
        click(card.findViewById(R.id.sharebutton));
        View share = huddle.findViewById(R.id.overlay_fragments);
        click(await(share, v -> v.getId() == R.id.select_huddle_icon));
        click(await(share, v -> v.getParent() instanceof AdapterView && shows(v, target)));
        return share;
    }

    /** Says yes to the confirm dialog, once the app shows it (the tapped row answers after its debounce). */
    static void confirm() {
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Hands an intent that brings back the huddle screen to the host as Android does: with
     * CLEAR_TOP and SINGLE_TOP the running screen gets it; otherwise a new screen starts from it.
     */
    static void backTo(HuddleActivity huddle, Intent intent) {
        int top = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals("the huddle screen would start again without its huddle", top, intent.getFlags() & top);
        ReflectionHelpers.callInstanceMethod(huddle, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
    }

    /** Server admin hook: merges a change into a game and publishes it on the games channel. */
    static void admin(String gameId, String change) throws Exception {
        post("https://api.sports.example/admin/games/" + gameId, change);
    }

    /** Publishes a message on a channel of the chat network, as the backend would. */
    static void publish(String channel, String message) throws Exception {
        post("https://api.huddle.example/pubsub/publish?channel=" + URLEncoder.encode(channel, "UTF-8"), message);
    }

    private static void post(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
    }
}

/**
 * The phone a person holds in the huddle tests: signs in, starts and taps screens as the host
 * would, and gives the host's parts (address book, photo picker, screen drawing, pausing the
 * screen below another). Each test makes its own users and huddles.
 */
final class HuddlePhone {
    static final long WAIT = 10000;
    static final int LATEST = 1, SCORES = 2, ABOUT = 3;

    private final Server server;
    private final boolean touchMode = ShadowWindowManagerGlobal.getInTouchMode();
    private ActivityController<HuddleActivity> huddleScreen;
    private Activity editScreen;

    HuddlePhone() {
        server = Host.boot();
        // Animations an earlier test left running end now; their views belong to that test's
        // app, whose receivers are gone, so what they throw is not this test's.
        for (int i = 0; i < 5; i++) {
            try {
                idle(2000);
                break;
            } catch (RuntimeException leftover) {
                // the earlier test's
            }
        }
        // A person drives the phone by touch.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    static GameOnApplication app() {
        return GameOnApplication.getInstance();
    }

    /**
     * Lets the test's animations end and closes its screens, so that nothing of them runs on in
     * the next test's looper, and leaves touch mode as it was.
     */
    void close() {
        idle(2000);
        Host.closeScreens();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(touchMode);
    }

    /** Signs in by phone through the account controller, names the user, and starts the app to landing. */
    Activity signIn(String phone, String alias) throws Exception {
        // The sign-in fetches the profile too; the alias is put once that fetch has landed.
        Host.signIn(phone);
        Host.await(app().account().putProfile(Optional.of(alias), Optional.absent(), Optional.absent()));
        return start();
    }

    Activity start() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN).setClassName(app(), StartActivity.class.getName()));
        return launch(started(LandingActivity.class));
    }

    /** The landing screen again, so that it lists huddles made since it first loaded. */
    Activity restart(Activity landing) throws Exception {
        landing.finish();
        return start();
    }

    /** Starts a screen as the host does; it is closed after the test. */
    Activity launch(Intent intent) throws ClassNotFoundException {
        return Host.launch(intent);
    }

    /** Taps the huddle's tile on the landing screen and opens the huddle screen it starts. */
    HuddleActivity openHuddle(Activity landing, String name) throws Exception {
        click(await(landing.getWindow().getDecorView(), v -> v.getParent() instanceof AdapterView && shows(v, name)));
        huddleScreen = Host.open(HuddleActivity.class, started(HuddleActivity.class));
        return huddleScreen.get();
    }

    /**
     * Taps a row of the About tab that opens the edit screen, and opens that screen over the
     * huddle screen, which pauses meanwhile as on a phone; returns the edit screen's page.
     */
    View edit(View about, Predicate<View> row) throws Exception {
        click(await(about, row));
        Intent intent = started(EditHuddleActivity.class);
        huddleScreen.pause().stop();
        editScreen = launch(intent);
        return editScreen.findViewById(R.id.edit_huddle_pager);
    }

    /** Taps the edit screen's check; once it closes, the huddle screen comes back. */
    void save() {
        click(editScreen.findViewById(R.id.header).findViewById(R.id.right1));
        assertTrue(waitFor(() -> editScreen.isFinishing()));
        huddleScreen.restart().resume();
    }

    /** The huddle follows, for each name, the topic that a topic search by that name finds first. */
    void follow(Huddle huddle, String... names) {
        List<Topic> topics = new ArrayList<>();
        for (String name : names) topics.add(Host.await(app().sports().searchTopicsObs(name)).get(0));
        Host.await(app().huddles().putHuddleFollowsObs(huddle, topics));
    }

    /** A user made on the server by an earlier run of the app on another phone; returns the phone number. */
    String person(String phone, String alias) throws Exception {
        call(new CodeRequest(phone));
        User user = call(new LoginRequest(phone, server.code(phone)));
        call(new EditProfileRequest(user.getAuthToken(), Optional.of(alias), Optional.absent(), Optional.absent()));
        return phone;
    }


    /** The phone's address book (name, phone, ...), its photo picker, and leave to read contacts and take photos. */
    static void contacts(String... namesAndPhones) {
        Application phoneApp = RuntimeEnvironment.getApplication();
        shadowOf(phoneApp).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA);
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.android.documentsui";
        picker.activityInfo.name = "com.android.documentsui.DocumentsActivity";
        shadowOf(phoneApp.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), picker);
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        AddressBook.rows = new String[namesAndPhones.length / 2][];
        for (int i = 0; i < AddressBook.rows.length; i++) AddressBook.rows[i] = Arrays.copyOfRange(namesAndPhones, 2 * i, 2 * i + 2);
    }

    /** Stands in for the phone's contacts provider: answers the phone-number query with the rows given. */
    public static class AddressBook extends ContentProvider {
        static String[][] rows = {};

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (String[] row : rows) cursor.addRow(row);
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A picture in the phone's storage, as the photo picker hands it back. */
    static Uri photo(Context context) throws Exception {
        File file = new File(context.getCacheDir(), "picked.png");
        Files.copy(new File("stubs/server/stickers/red.png").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return Uri.fromFile(file);
    }

    /** Draws the screen as the phone does each frame (images load as they are drawn). */
    static boolean draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        return true;
    }

    /** The next screen the app starts, which must be of this type. */
    static Intent started(Class<? extends Activity> type) {
        Intent next = Host.nextStarted(WAIT);
        assertNotNull(type.getSimpleName() + " not started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Selects a tab of the huddle screen and returns its page. */
    static View tab(HuddleActivity huddle, int index) {
        ViewPager pager = (ViewPager) huddle.findViewById(R.id.viewpager);
        pager.setCurrentItem(index);
        waitFor(() -> false, 300);
        return pager.getChildAt(index);
    }

    /** Taps a view; a row of a list or grid is tapped through its list. */
    static void click(View v) {
        assertNotNull(v);
        if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            list.performItemClick(v, list.getPositionForView(v), 0);
        } else {
            assertTrue(v.performClick() || v instanceof CompoundButton);
        }
        waitFor(() -> false, 400);
    }

    /**
     * Taps the shown pill or person's row that matches, and waits until the app shows it picked, or
     * no longer picked: the tapped row itself, or a row on screen. The list is not scrolled
     * meanwhile: the app answers the tap after its debounce, from whatever the tapped row then shows.
     */
    static void toggle(View root, Predicate<View> p) {
        Predicate<View> item = p.and(v -> v instanceof Checkable);
        View tapped = await(root, item);
        boolean pick = !((Checkable) tapped).isChecked();
        click(tapped);
        assertTrue(waitFor(() -> pick == (find(root, item.and(v -> ((Checkable) v).isChecked())) != null)
                || (((Checkable) tapped).isChecked() == pick && item.test(tapped))));
    }

    /** Types into a text field as a person does: tap it, and once the app has given it the keyboard, type. */
    static void type(View root, int id, String text) {
        EditText field = (EditText) await(root, v -> v.getId() == id);
        click(field);
        assertTrue(waitFor(field::hasFocus));
        field.setText(text);
    }

    static boolean isText(View v, String text) {
        return v instanceof TextView && text.equals(((TextView) v).getText().toString());
    }

    /** True when the view is, or holds, a shown text. */
    static boolean shows(View v, String text) {
        return find(v, c -> isText(c, text)) != null;
    }

    /** The first shown view under root that matches. */
    static View find(View root, Predicate<View> p) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (p.test(root)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), p);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits for a matching view, scrolling the list under root row by row to reach it. */
    static View await(View root, Predicate<View> p) {
        View[] out = new View[1];
        waitFor(() -> (out[0] = findScrolling(root, p)) != null);
        if (out[0] == null) dump(root, "");
        assertNotNull("view not shown", out[0]);
        return out[0];
    }

    static View findScrolling(View root, Predicate<View> p) {
        View found = find(root, p);
        if (found != null) return found;
        RecyclerView list = (RecyclerView) find(root, v -> v instanceof RecyclerView && v.isShown());
        if (list == null || list.getAdapter() == null) return null;
        for (int i = 0; i < list.getAdapter().getItemCount() && found == null; i++) {
            list.scrollToPosition(i);
            idle(0);
            found = find(list, p);
        }
        return found;
    }

    /** Prints the view tree, to see what a failed wait found. */
    static void dump(View v, String indent) {
        System.out.println(indent + v.getClass().getSimpleName() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "")
                + (v.getVisibility() != View.VISIBLE ? " (hidden)" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
    }

    /** Runs the main looper, its clock moving on by the given time. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper (its clock too) until the condition holds. */
    static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, WAIT);
    }

    static boolean waitFor(BooleanSupplier condition, long millis) {
        return Host.waitFor(() -> {
            idle(20);
            return condition.getAsBoolean();
        }, millis);
    }


    /** True when the observable ends in an error. */
    static boolean fails(Observable<?> obs) {
        boolean[] failed = new boolean[1];
        Host.await(obs.onErrorReturn(e -> { failed[0] = true; return null; }));
        return failed[0];
    }
}
