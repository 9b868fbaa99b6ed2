package com.valdedex.gameon;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.valdedex.gameon.model.Article;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.ui.activity.GameInfoActivity;
import com.valdedex.gameon.ui.activity.HuddleActivity;
import com.valdedex.gameon.ui.activity.ScheduleActivity;
import com.valdedex.gameon.ui.activity.StartActivity;
import com.valdedex.gameon.ui.activity.WebActivity;
import com.valdedex.gameon.ui.widget.GameHeaderItem;
import com.valdedex.gameon.ui.widget.GameItem;
import com.valdedex.gameon.ui.widget.HuddleItemTile;
import com.valdedex.gameon.ui.widget.SectionView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import rx.Observable;

import stubs.server.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 12: the huddle's tabs (latest, scores, about), game info and the schedule screen. */
@RunWith(RobolectricTestRunner.class)
public class HuddleTabsJobsTest {
    static final long WAIT = 10000;
    static final int LATEST = 1, SCORES = 2, ABOUT = 3;

    private Server server;
    private GameOnApplication app;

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

        String score = String.valueOf(Integer.parseInt(get(app.sports().getGameObs("g1")).getAwayTeam().getMatchStats().getScore()) + 7);
        admin("g1", "{\"awayTeam\":{\"matchStats\":{\"score\":\"" + score + "\"}},"
                + "\"lastPlay\":{\"type\":\"pass\",\"text\":\"Deep pass to the end zone\",\"drive\":{\"id\":\"d-" + score + "\",\"playCount\":\"5\",\"yardTotal\":\"62\"}}}");
        click(await(tab, v -> v instanceof GameItem && shows(v, score)));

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
        assertTrue(schedule.isFinishing());
        assertFalse(huddle.isFinishing());
    }

    // ---- the app as a person drives it

    /** Signs in by phone through the account controller, names the user, and starts the app to landing. */
    Activity signIn(String phone, String alias) throws Exception {
        app = GameOnApplication.getInstanceAndInit();
        get(app.account().requestCodeV1(phone));
        get(app.account().loginV1(phone, server.code(phone)));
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
        return (HuddleActivity) Host.launch(intent);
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
            assertTrue(v.performClick());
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
