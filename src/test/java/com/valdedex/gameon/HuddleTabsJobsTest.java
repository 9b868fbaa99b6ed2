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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.valdedex.gameon.model.Article;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.net.DataResponse;
import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.net.user.CodeRequest;
import com.valdedex.gameon.net.user.EditProfileRequest;
import com.valdedex.gameon.net.user.LoginRequest;
import com.valdedex.gameon.ui.activity.EditHuddleActivity;
import com.valdedex.gameon.ui.activity.GameInfoActivity;
import com.valdedex.gameon.ui.activity.HuddleActivity;
import com.valdedex.gameon.ui.activity.HuddleCreatedActivity;
import com.valdedex.gameon.ui.activity.LandingActivity;
import com.valdedex.gameon.ui.activity.ScheduleActivity;
import com.valdedex.gameon.ui.activity.StartActivity;
import com.valdedex.gameon.ui.activity.WebActivity;
import com.valdedex.gameon.ui.widget.ContactItem;
import com.valdedex.gameon.ui.widget.GameHeaderItem;
import com.valdedex.gameon.ui.widget.GameItem;
import com.valdedex.gameon.ui.widget.HuddleItemTile;
import com.valdedex.gameon.ui.widget.SectionView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.springframework.web.client.RestTemplate;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import rx.Observable;
import rx.Subscription;

import stubs.server.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 12: the huddle's tabs (latest, scores, about), game info and the schedule screen. */
@RunWith(RobolectricTestRunner.class)
public class HuddleTabsJobsTest {
    static final long WAIT = 10000;
    static final int LATEST = 1, SCORES = 2, ABOUT = 3;

    private Server server;
    private GameOnApplication app;
    private ActivityController<HuddleActivity> huddleScreen;
    private EditHuddleActivity editScreen;

    @Before
    public void boot() {
        server = Host.boot();
        // A person drives the phone by touch.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        try { org.robolectric.shadows.ShadowLog.stream = new java.io.PrintStream(new java.io.FileOutputStream("/tmp/t-huddle.log", true)); } catch (Exception e) { }
    }

    /** Job 1: the Latest tab lists the huddle's news; a card opens in WebActivity; share posts it into another huddle. */
    @Test
    public void latestTabOpensAndSharesNews() throws Exception {
        Activity landing = signIn("+15555554001", "Lia");
        Huddle mine = get(app.huddles().newHuddleObs("Lia's News", null, "", Optional.of(false)));
        HuddleActivity huddle = openHuddle(restart(landing), "Hawks Fans");
        View tab = tab(huddle, LATEST);
        View card = await(tab, v -> v.getId() == R.id.content_card && shows(v, "Hawks sign a new kicker"));

        click(card);
        Intent web = Host.nextStarted(WAIT);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        WebView page = (WebView) Host.launch(web).findViewById(R.id.webview);
        assertEquals("https://api.sportsapp.example/stickers/red.png", shadowOf(page).getLastLoadedUrl());

        click(within(card, R.id.sharebutton));
        View share = huddle.findViewById(R.id.overlay_fragments);
        click(await(share, v -> v.getId() == R.id.select_huddle_icon));
        click(await(share, v -> v.getParent() instanceof AdapterView && shows(v, "Lia's News")));
        click(await(share, v -> isText(v, "Send")));
        assertTrue(waitFor(() -> huddle.getSupportFragmentManager().getBackStackEntryCount() == 0));

        List<Article> posts = get(app.huddles().getHuddleLatestObs(mine.getId(), null, null, 11));
        assertEquals("Hawks sign a new kicker", posts.get(0).getTitle());
    }

    /**
     * Job 2: the Scores tab lists the huddle's games, takes live scores from the games channel,
     * opens a game in GameInfoActivity and "see all" in ScheduleActivity, whose close goes back.
     */
    @Test
    public void scoresTabShowsLiveGamesGameInfoAndSchedule() throws Exception {
        Activity landing = signIn("+15555554002", "Max");
        Huddle mine = get(app.huddles().newHuddleObs("Max's Hawks", null, "", Optional.of(false)));
        follow(mine, "River Hawks");
        HuddleActivity huddle = openHuddle(restart(landing), "Max's Hawks");
        View tab = tab(huddle, SCORES);
        await(tab, v -> v instanceof SectionView && shows(v, app.getString(R.string.huddle_scores)));
        Predicate<View> g1 = v -> v instanceof GameItem && ((GameItem) v).getGame().getId().equals("g1");
        await(tab, g1);

        String score = String.valueOf(Integer.parseInt(get(app.sports().getGameObs("g1")).getAwayTeam().getMatchStats().getScore()) + 100);
        admin("g1", "{\"awayTeam\":{\"matchStats\":{\"score\":\"" + score + "\"}},"
                + "\"lastPlay\":{\"type\":\"pass\",\"description\":\"Deep pass to the end zone\",\"drive\":{\"id\":\"d-" + score + "\",\"playCount\":\"5\",\"yardTotal\":\"62\"}}}");
        View[] row = new View[1];
        assertTrue("live score not shown", waitFor(() -> (row[0] = find(tab, g1.and(v -> shows(v, score)))) != null));
        click(row[0]);

        Intent info = Host.nextStarted(WAIT);
        assertEquals(GameInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(mine.getId(), info.<Huddle>getParcelableExtra("huddle").getId());
        View game = Host.launch(info).findViewById(android.R.id.content);
        await(game, v -> v instanceof GameHeaderItem && shows(v, score));
        await(game, v -> isText(v, "Deep pass to the end zone"));
        await(game, v -> v instanceof HuddleItemTile && shows(v, "Hawks Fans"));

        click(await(tab, v -> v instanceof SectionView && shows(v, app.getString(R.string.huddle_scores))));
        Intent all = Host.nextStarted(WAIT);
        assertEquals(ScheduleActivity.class.getName(), all.getComponent().getClassName());
        Activity schedule = Host.launch(all);
        await(schedule.findViewById(android.R.id.content), v -> v instanceof GameItem && shows(v, "River Hawks"));
        click(schedule.findViewById(R.id.header).findViewById(R.id.right1));
        backTo(huddle, Host.nextStarted(WAIT));
        assertFalse(huddle.isFinishing());
        assertNull(shadowOf(huddle).getLastRequestedPermission());
    }

    /**
     * Job 3: the About tab shows details, topics, admins and members; a notification switch is
     * saved to the huddle's preferences; the only admin deletes the huddle.
     */
    @Test
    public void aboutTabShowsHuddleSavesSwitchesAndDeletes() throws Exception {
        Activity landing = signIn("+15555554003", "Ana");
        Huddle mine = get(app.huddles().newHuddleObs("Ana's Crew", null, "Game nights", Optional.of(false)));
        follow(mine, "River Hawks");
        get(app.huddles().addHuddleMembersObs(mine.getId(), Collections.singletonList(person("+15555554053", "Ben"))));
        HuddleActivity huddle = openHuddle(restart(landing), "Ana's Crew");
        View tab = tab(huddle, ABOUT);
        for (String shown : new String[]{"Game nights", "River Hawks", "Ana", "Ben"}) await(tab, v -> isText(v, shown));

        Switch gameStart = (Switch) await(tab, v -> v.getId() == R.id.gamestart_switch);
        assertTrue(gameStart.isChecked());
        click(gameStart);
        tab(huddle, 0);
        assertTrue(waitFor(() -> !get(app.huddles().getHuddlePreferencesObs(mine.getId())).isGameStart()));

        tab = tab(huddle, ABOUT);
        click(await(tab, v -> isText(v, app.getString(R.string.huddle_delete_title))));
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(LandingActivity.class.getName(), Host.nextStarted(WAIT).getComponent().getClassName());
        assertTrue(fails(app.huddles().checkHuddleExistsObs(mine.getId())));
    }

    /**
     * Job 4: from the landing section's create row, the new huddle gets topics, then details
     * (name, description, avatar from the photo picker), then members; it is created and opens
     * with its confirmation screen on top.
     */
    @Test
    public void createHuddleFromLandingSection() throws Exception {
        contacts("Dee Lane", person("+15555554054", "Dee"));
        Activity landing = signIn("+15555554004", "Cal");
        click(await(landing.findViewById(R.id.list), v -> v.getId() == R.id.title));
        Activity section = Host.launch(Host.nextStarted(WAIT));
        click(await(section.findViewById(R.id.list1), v -> v.isClickable() && shows(v, "Create a huddle")));
        EditHuddleActivity edit = (EditHuddleActivity) Host.launch(Host.nextStarted(WAIT));
        View page = edit.findViewById(R.id.edit_huddle_pager);
        View next = edit.findViewById(R.id.header).findViewById(R.id.right1);

        click(await(page, v -> isText(v, "River Hawks")));
        click(next);
        type(page, R.id.edit_huddle_name, "Cal's Corner");
        type(page, R.id.edit_huddle_description, "Sunday games");
        click(await(page, v -> v.getId() == R.id.edit_avatar_layout));
        Intent picker = Host.nextStarted(WAIT);
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo(edit)));
        assertTrue(waitFor(() -> draw(edit) && next.isEnabled()));
        click(next);
        click(await(page, v -> v instanceof ContactItem && shows(v, "Dee")));
        click(next);

        Intent opened = Host.nextStarted(WAIT);
        assertEquals(HuddleActivity.class.getName(), opened.getComponent().getClassName());
        Huddle made = opened.getParcelableExtra("huddle");
        assertTrue(edit.isFinishing());
        HuddleActivity huddle = (HuddleActivity) Host.launch(opened);
        Activity created = Host.launch(Host.nextStarted(WAIT));
        assertEquals(HuddleCreatedActivity.class, created.getClass());
        await(created.findViewById(android.R.id.content), v -> isText(v, "Cal's Corner"));
        click(created.findViewById(R.id.go_button));
        assertTrue(created.isFinishing());

        View about = tab(huddle, ABOUT);
        for (String shown : new String[]{"Sunday games", "River Hawks", "Dee"}) await(about, v -> isText(v, shown));
        assertFalse(get(app.huddles().getHuddleObs(made.getId())).getAvatarURL().isEmpty());
    }

    /**
     * Job 5: from the About tab an admin edits the huddle's follows (adds one topic, removes
     * another), its details, adds and removes members and adds an admin; each change shows there.
     */
    @Test
    public void editHuddleFromAboutTab() throws Exception {
        contacts("Finn Hale", person("+15555554055", "Finn"), "Gus Rey", person("+15555554056", "Gus"));
        Activity landing = signIn("+15555554005", "Eve");
        Huddle mine = get(app.huddles().newHuddleObs("Eve's Den", null, "Quiet", Optional.of(false)));
        follow(mine, "River Hawks");
        get(app.huddles().addHuddleMembersObs(mine.getId(), Collections.singletonList("+15555554055")));
        HuddleActivity huddle = openHuddle(restart(landing), "Eve's Den");
        View about = tab(huddle, ABOUT);
        await(about, v -> isText(v, "Finn"));

        View topics = edit(about, v -> v instanceof SectionView && shows(v, app.getString(R.string.following)));
        click(await(topics, v -> isText(v, "River Hawks")));
        click(await(topics, v -> isText(v, "Harbor Bears")));
        save();
        View details = edit(about, v -> v instanceof SectionView && shows(v, app.getString(R.string.row_about_details)));
        type(details, R.id.edit_huddle_name, "Eve's Hall");
        type(details, R.id.edit_huddle_description, "Loud");
        save();
        click(await(edit(about, v -> v instanceof ContactItem && shows(v, app.getString(R.string.add_members))), v -> v instanceof ContactItem && shows(v, "Gus")));
        save();
        click(await(edit(about, v -> v instanceof ContactItem && shows(v, app.getString(R.string.remove_members))), v -> v instanceof ContactItem && shows(v, "Finn")));
        save();
        click(await(edit(about, v -> v instanceof ContactItem && shows(v, app.getString(R.string.add_admin))), v -> v instanceof ContactItem && shows(v, "Gus")));
        save();

        for (String shown : new String[]{"Harbor Bears", "Eve's Hall", "Loud", "Gus"}) await(about, v -> isText(v, shown));
        assertNull(find(about, v -> isText(v, "River Hawks") || isText(v, "Finn")));
        List<User> admins = get(app.huddles().getHuddleAdminsObs(mine.getId()));
        assertEquals(2, admins.size());
    }

    // ---- the app as a person drives it

    /** Signs in by phone through the account controller, names the user, and starts the app to landing. */
    Activity signIn(String phone, String alias) throws Exception {
        app = GameOnApplication.getInstanceAndInit();
        get(app.account().requestCodeV1(phone));
        // The sign-in fetches the profile too; the alias is put once that fetch has landed.
        int[] users = new int[1];
        Subscription counting = app.account().userObservable().subscribe(u -> users[0]++);
        get(app.account().loginV1(phone, server.code(phone)));
        assertTrue(waitFor(() -> users[0] >= 3));
        counting.unsubscribe();
        get(app.account().putProfile(Optional.of(alias), Optional.absent(), Optional.absent()));
        return start();
    }

    Activity start() throws Exception {
        Host.launch(new Intent(Intent.ACTION_MAIN).setClassName(app, StartActivity.class.getName()));
        Intent next = Host.nextStarted(WAIT);
        assertNotNull("StartActivity routed nowhere", next);
        return Host.launch(next);
    }

    /** The landing screen again, so that it lists huddles made since it first loaded. */
    Activity restart(Activity landing) throws Exception {
        landing.finish();
        return start();
    }

    /** Taps the huddle's tile on the landing screen and opens the huddle screen it starts. */
    HuddleActivity openHuddle(Activity landing, String name) throws Exception {
        click(await(landing.getWindow().getDecorView(), v -> v.getParent() instanceof AdapterView && shows(v, name)));
        Intent intent = Host.nextStarted(WAIT);
        assertEquals(HuddleActivity.class.getName(), intent.getComponent().getClassName());
        huddleScreen = Robolectric.buildActivity(HuddleActivity.class, intent).setup();
        return huddleScreen.get();
    }

    /**
     * Taps a row of the About tab that opens the edit screen, and opens that screen over the
     * huddle screen, which pauses meanwhile as on a phone; returns the edit screen's page.
     */
    View edit(View about, Predicate<View> row) throws Exception {
        click(await(about, row));
        Intent intent = Host.nextStarted(WAIT);
        assertEquals(EditHuddleActivity.class.getName(), intent.getComponent().getClassName());
        huddleScreen.pause().stop();
        editScreen = (EditHuddleActivity) Host.launch(intent);
        return editScreen.findViewById(R.id.edit_huddle_pager);
    }

    /** Taps the edit screen's check; once it closes, the huddle screen comes back. */
    void save() {
        click(editScreen.findViewById(R.id.header).findViewById(R.id.right1));
        assertTrue(waitFor(() -> editScreen.isFinishing()));
        huddleScreen.restart().resume();
    }

    /** The huddle follows the topic that a topic search by this name finds first. */
    void follow(Huddle huddle, String topic) {
        get(app.huddles().putHuddleFollowsObs(huddle, get(app.sports().searchTopicsObs(topic)).subList(0, 1)));
    }

    /**
     * Hands an intent that brings back the huddle screen to the host as Android does: with
     * CLEAR_TOP and SINGLE_TOP the running screen gets it; otherwise a new screen starts from it.
     */
    static void backTo(HuddleActivity huddle, Intent intent) throws Exception {
        assertEquals(HuddleActivity.class.getName(), intent.getComponent().getClassName());
        int top = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals("the huddle screen would start again without its huddle", top, intent.getFlags() & top);
        ReflectionHelpers.callInstanceMethod(huddle, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
    }

    /** Server admin hook: merges a change into a game and publishes it on the games channel. */
    static void admin(String gameId, String change) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.sports.example/admin/games/" + gameId).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(change.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
    }

    /** Draws the screen as the phone does each frame (images load as they are drawn). */
    static boolean draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        return true;
    }

    /** Types into a text field as a person does: tap it, then type. */
    static void type(View root, int id, String text) {
        EditText field = (EditText) await(root, v -> v.getId() == id);
        click(field);
        field.setText(text);
    }

    /** A picture in the phone's storage, as the photo picker hands it back. */
    static Uri photo(Context context) throws Exception {
        File file = new File(context.getCacheDir(), "picked.png");
        Files.copy(new File("stubs/server/stickers/red.png").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return Uri.fromFile(file);
    }

    /** The phone's address book (name, phone, ...), its photo picker, and leave to read and take photos. */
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

    /** Stands in for the phone's contacts provider: answers the phone-number query. */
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

    /** Selects a tab of the huddle screen and returns its page. */
    View tab(HuddleActivity huddle, int index) {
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

    // ---- finding views

    static boolean isText(View v, String text) {
        return v instanceof TextView && text.equals(((TextView) v).getText().toString());
    }

    /** True when the view is, or holds, a shown text. */
    static boolean shows(View v, String text) {
        return find(v, c -> isText(c, text)) != null;
    }

    static View within(View v, int id) {
        for (View p = v; p != null; p = (View) p.getParent()) {
            View found = p.findViewById(id);
            if (found != null) return found;
            if (!(p.getParent() instanceof View)) break;
        }
        return null;
    }

    /** The first shown view under root that matches, scrolling lists to reach their rows. */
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

    /** Waits for a matching view, scrolling the lists under root row by row. */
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

    // ---- time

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
        get(obs.onErrorReturn(e -> { failed[0] = true; return null; }));
        return failed[0];
    }

    /** A user made on the server by an earlier run of the app on another phone; returns the phone. */
    String person(String phone, String alias) throws Exception {
        call(new CodeRequest(phone));
        User user = call(new LoginRequest(phone, server.code(phone)));
        call(new EditProfileRequest(user.getAuthToken(), Optional.of(alias), Optional.absent(), Optional.absent()));
        return phone;
    }

    static <T> T call(GOSpringAndroidSpiceRequest<? extends DataResponse<T>> request) throws Exception {
        request.setRestTemplate(new RestTemplate());
        return request.loadDataFromNetwork().getData();
    }

    /** The observable's last value, running the main looper while it works. */
    static <T> T get(Observable<T> obs) {
        Object[] out = new Object[1];
        boolean[] done = new boolean[1];
        Throwable[] err = new Throwable[1];
        obs.subscribe(v -> out[0] = v, e -> { err[0] = e; done[0] = true; }, () -> done[0] = true);
        assertTrue("timed out", waitFor(() -> done[0]));
        if (err[0] != null) throw new AssertionError(err[0]);
        @SuppressWarnings("unchecked") T t = (T) out[0];
        return t;
    }

    static void dump(View v, String ind) {
        String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        System.out.println("DUMP " + ind + v.getClass().getSimpleName() + " " + id + t + (v.getVisibility() != 0 ? " (hidden)" : "") + " " + v.getWidth() + "x" + v.getHeight());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }
}
