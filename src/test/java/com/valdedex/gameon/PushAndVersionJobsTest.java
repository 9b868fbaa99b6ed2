/*
 * Robolectric tests that drive the app end to end through Host, a local server whose version file
 * each test may replace, and push broadcasts run through GcmIntentService. Each test boots the app
 * in boot, which also saves the current version file, and restoreVersion closes the screens and
 * writes that file back, so a test's putVersion never reaches the next test. Activity intents the
 * app starts are claimed by type through started, which drains the shadow application's queue into
 * the shared sStarted list so intents of other types wait there for later calls. A class-wide
 * default crash handler records every exception handed to it, and the crash test reads it.
 */
package com.valdedex.gameon;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.msg.Channel;
import com.valdedex.gameon.msg.GcmIntentService;
import com.valdedex.gameon.net.huddle.EditHuddleRequest;
import com.valdedex.gameon.ui.activity.DowntimeActivity;
import com.valdedex.gameon.ui.activity.HuddleActivity;
import com.valdedex.gameon.ui.activity.NoAccountActivity;
import com.valdedex.gameon.ui.activity.OnboardStartActivity;
import com.valdedex.gameon.ui.activity.RegisterActivity;
import com.valdedex.gameon.ui.activity.SettingsActivity;
import com.valdedex.gameon.ui.activity.StartActivity;
import com.valdedex.gameon.ui.activity.TestPillsActivity;
import com.valdedex.gameon.ui.activity.TestTopicActivity;
import com.valdedex.gameon.ui.activity.TutorialActivity;
import com.valdedex.gameon.ui.layout.SimpleFlowLayoutManager;
import com.valdedex.gameon.ui.widget.Button;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.Tutorials;

import org.joda.time.DateTime;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;


import static com.valdedex.gameon.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push notifications, the version check, the crash restart and the remaining screens. */
@RunWith(RobolectricTestRunner.class)
public class PushAndVersionJobsTest {
    /**
     * Upper bound in milliseconds for Host.waitFor and started; a poll that runs out returns false
     * or null, and only the caller's assertion fails the test.
     */
    private static final long WAIT = 10000;
    /**
     * Read with GET in boot and written back after each test, so this must answer 200 or every
     * test fails in setup.
     */
    private static final String VERSION_URL = "http://127.0.0.1/version/android_version_v4.json";

    /**
     * Never cleared, so a test reads only its last element, which is the crash it has just caused.
     */
    private static final List<Throwable> sHandedOn = new ArrayList<>();
    private static Thread.UncaughtExceptionHandler sBefore;
    /**
     * Version file body as it stood before this test, restored in restoreVersion.
     */
    private String mSavedVersion;

    /** The app's crash handler hands a crash on to the one before it: here a harmless one that records it. */
    @BeforeClass
    public static void harmlessCrashHandler() {
        sBefore = Thread.getDefaultUncaughtExceptionHandler();
        // The recorder does not rethrow, so a crash handed on to it ends the crashing thread
        // quietly instead of failing the run.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> sHandedOn.add(e));
    }

    @AfterClass
    public static void restoreCrashHandler() {
        // Puts back the handler found before the class, so later test classes in the same JVM do
        // not report into sHandedOn.
        Thread.setDefaultUncaughtExceptionHandler(sBefore);
    }

    @Before
    public void boot() throws Exception {
        // Intents a previous test left unclaimed would otherwise match started here.
        sStarted.clear();
        Host.boot();
        mSavedVersion = http("GET", VERSION_URL, null);
    }

    @After
    public void restoreVersion() throws Exception {
        // Runs even when the test fails, so a version file put by a failing test is still undone.
        Host.closeScreens();
        putVersion(mSavedVersion);
    }

    // JOBS

    /**
     * A push for a huddle, while the app is away, posts a notification that opens that huddle; a
     * rename that comes while it opens again and loads is taken from the load, and later ones live.
     */
    @Test
    public void pushForHuddleOpensHuddle() throws Exception {
        ActivityController<StartActivity> start = startApp();
        GameOnApplication app = app();
        // Push registration finishes off the test thread, so the id is polled rather than read
        // once.
        assertTrue("registered for push", Host.waitFor(() -> app.messaging().getRegistrationId(app).isPresent(), WAIT));
        User user = Host.signIn("+15555552001");
        assertEquals(user.getId(), app.getGCMUserId());
        // Matches by prefix on the Messaging log tag, so the line may carry more text after the
        // channel name.
        assertTrue("push enabled on the user channel", ShadowLog.getLogsForTag("Messaging").stream()
                .anyMatch(l -> l.msg.startsWith("Enable Push: Channel " + Channel.userChannel(user.getId()).channel)));
        Huddle huddle = await(app.huddles().newHuddleObs("Push Huddle 201", null, "push", Optional.of(false)));
        // Pausing and stopping the start screen puts the app in the background, which push needs
        // before it posts anything (see pushShownOnlyWhenAwaySignedInAndAllowed).
        start.pause().stop();

        Notification n = push(huddle.getId(), "Sam: see you there");
        assertEquals("Sam: see you there", text(n));
        // Firing the notification's PendingIntent starts the huddle screen as a tap would, and
        // started then claims that intent.
        n.contentIntent.send();
        Intent fromPush = started(HuddleActivity.class);
        Activity opened = Host.launch(fromPush);
        TextView title = (TextView) opened.findViewById(R.id.header).findViewById(R.id.title);
        // The title fills in only after the huddle loads, so it is polled.
        assertTrue("opens the huddle", Host.waitFor(() -> "Push Huddle 201".contentEquals(title.getText()), WAIT));
        assertFalse(opened.isFinishing());

        // a rename that arrives while the opened huddle is still loading waits for the load
        CountDownLatch answer = new CountDownLatch(1);
        // HttpURLConnection asks the default ResponseCache before each request; get returns null,
        // a miss, so every request still reaches the server, but a GET of this huddle first blocks
        // on the latch, which holds the second load open.
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) throws IOException {
                try {
                    // Only a GET of this exact path waits, and at most WAIT ms, so a latch never
                    // counted down delays the test instead of hanging it.
                    if (method.equals("GET") && uri.getPath().equals("/v1/huddles/" + huddle.getId())) answer.await(WAIT, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // ResponseCache.get may only throw IOException, so the interrupt is wrapped.
                    throw new IOException(e);
                }
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                // Returning null stores nothing, so no response is served from a cache later.
                return null;
            }
        });
        try {
            // Launching the same push intent again starts a second load, which the hook above
            // holds.
            Activity loading = Host.launch(fromPush);
            // its huddle channel's listener is added on another thread
            Host.waitFor(() -> false, 500);
            Host.call(new EditHuddleRequest(app.account().getAuthToken().get(), huddle.getId(), "Push Huddle 202", null, null, Optional.absent()));
            // A further pause of 1000 ms lets the rename's message arrive while the load is still
            // blocked; the assertion below expects 202, the name in the load's answer.
            Host.waitFor(() -> false, 1000);
            answer.countDown();
            TextView renamed = (TextView) loading.findViewById(R.id.header).findViewById(R.id.title);
            assertTrue("loads the renamed huddle", Host.waitFor(() -> "Push Huddle 202".contentEquals(renamed.getText()), WAIT));
            // Once loaded, a live rename must reach the title without another load.
            Host.call(new EditHuddleRequest(app.account().getAuthToken().get(), huddle.getId(), "Push Huddle 203", null, null, Optional.absent()));
            assertTrue("takes later renames", Host.waitFor(() -> "Push Huddle 203".contentEquals(renamed.getText()), WAIT));
        } finally {
            // Counting down again does nothing if the latch is already zero, but frees a blocked
            // request if an assertion failed first; clearing the default stops the hook from
            // affecting other tests.
            answer.countDown();
            ResponseCache.setDefault(null);
        }
    }

    /** A version file that this build may not run shows the downtime screen and closes the others. */
    @Test
    public void versionBelowRequiredShowsDowntime() throws Exception {
        // Build 99 is more than this build supplies, so the version check must refuse to run.
        putVersion("{\"required_version\":{\"build\":99,\"version\":\"9.9\"}}");
        startApp();
        // The onboarding screen is launched first so its isFinishing can show that the downtime
        // screen closed it.
        Activity onboard = Host.launch(started(OnboardStartActivity.class));
        Activity screen = Host.launch(started(DowntimeActivity.class));
        assertEquals(app().getString(R.string.update_required_title), text(screen, R.id.header));
        // The body names the required version from the file.
        assertTrue(text(screen, R.id.body).contains("9.9"));
        assertTrue("other screens closed", onboard.isFinishing());
        assertFalse(screen.isFinishing());
    }

    /** The crash handler restarts the app at StartActivity, which shows its dialog before routing. */
    @Test
    public void crashRestartsAtStartWithDialog() throws Exception {
        Thread crashing = new Thread(() -> { throw new IllegalStateException("crash"); });
        // Hands the crash to the default handler in place after boot; the assertion below shows it
        // reaches the class recorder that the app's handler passes crashes on to.
        crashing.setUncaughtExceptionHandler(Thread.getDefaultUncaughtExceptionHandler());
        crashing.start();
        // join waits until the handler has finished, so sHandedOn and the alarm are set before
        // they are read.
        crashing.join();
        assertEquals("crash", sHandedOn.get(sHandedOn.size() - 1).getMessage());
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // The restart is scheduled as an alarm; sending its PendingIntent starts StartActivity as
        // the alarm would.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        Host.launch(started(StartActivity.class));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app().getString(R.string.app_crashed_body), shadowOf(dialog).getMessage().toString());
        // Nothing is started within 1500 ms, so routing waits for the dialog's answer.
        assertNull("waits for the dialog", Host.nextStarted(1500));
        // Only after the negative button does routing go on, here to onboarding.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotNull(started(OnboardStartActivity.class));
    }

    /** The intro help page opens from Tutorials and closes on a tap after its minimum time. */
    @Test
    public void introHelpPageOpensAndClosesOnTap() throws Exception {
        app().getTutorials().showIntroPhoneHelp(startApp().get());
        Intent intent = started(TutorialActivity.class);
        // The default 0 would fail this check if the layout extra were missing.
        assertEquals(R.layout.tutorial_intro_phone, intent.getIntExtra(TutorialActivity.LAYOUT_EXTRA, 0));
        Activity page = Host.launch(intent);
        // A fixed 700 ms wait so the tap comes after the page's minimum time.
        Host.waitFor(() -> false, 700);
        page.findViewById(R.id.content).performClick();
        assertTrue("closes on a tap", Host.waitFor(page::isFinishing, WAIT));
    }

    /** Creating a huddle signed out offers sign-up, which opens registration with the source. */
    @Test
    public void noAccountSignUpOpensRegistration() throws Exception {
        Launch.createHuddleActivity(startApp().get());
        Activity screen = Host.launch(started(NoAccountActivity.class));
        screen.findViewById(R.id.signup).performClick();
        Intent register = started(RegisterActivity.class);
        // The source and finishOnComplete extras tell registration where it was opened from and to
        // finish when done.
        assertEquals("Create Huddle", register.getStringExtra("source"));
        assertTrue(register.getBooleanExtra("finishOnComplete", false));
        assertTrue(screen.isFinishing());
    }

    /** The pill test screen shows its three checked pills. */
    @Test
    public void testPillsShowsCheckedPills() throws Exception {
        Activity screen = Host.launch(new Intent(app(), TestPillsActivity.class));
        // Only the first and third pills are checked here.
        assertTrue(((Button) screen.findViewById(R.id.checked1)).isChecked());
        assertTrue(((Button) screen.findViewById(R.id.checked3)).isChecked());
    }

    /** The topic test screen lays out the pills in flow rows; the left title toggles one row. */
    @Test
    public void testTopicFlowRows() throws Exception {
        // A 200dp width is narrow enough that the pills wrap onto more than one row.
        RuntimeEnvironment.setQualifiers("w200dp");
        Activity screen = Host.launch(new Intent(app(), TestTopicActivity.class));
        RecyclerView left = (RecyclerView) screen.findViewById(R.id.left);
        assertTrue(((SimpleFlowLayoutManager) left.getLayoutManager()).getRows() > 1);
        // Six pills are laid out while all rows show.
        assertEquals(6, left.getChildCount());
        screen.findViewById(R.id.left_title).performClick();
        // Collapsing to one row leaves fewer than six children.
        assertTrue("one row", Host.waitFor(() -> left.getChildCount() < 6, WAIT));
        screen.findViewById(R.id.left_title).performClick();
        assertTrue("all rows", Host.waitFor(() -> left.getChildCount() == 6, WAIT));
        // The first pill of the full list must become checked when clicked.
        Button pill = (Button) ((RecyclerView) screen.findViewById(R.id.full)).getChildAt(0);
        pill.performClick();
        assertTrue("toggles", Host.waitFor(pill::isChecked, WAIT));
    }

    // RULES AND ERROR PATHS

    /** No notification while the app is in front, with push off in the settings, or signed out; sound follows its setting. */
    @Test
    public void pushShownOnlyWhenAwaySignedInAndAllowed() throws Exception {
        ActivityController<StartActivity> start = startApp();
        Host.signIn("+15555552002");
        // Settings is opened from the start screen, then claimed and driven through Host.open.
        Launch.settingsActivity(start.get());
        start.pause().stop();
        ActivityController<SettingsActivity> settings = Host.open(SettingsActivity.class, started(SettingsActivity.class));
        // Settings is resumed, so the app counts as in front and push returns null.
        assertNull("app in front", push("h1", "in front"));
        // The first click turns push off; a later click turns it back on.
        settings.get().findViewById(R.id.push_switch).performClick();
        settings.pause().stop();
        assertNull("push off", push("h1", "push off"));
        // Restart and resume bring settings to the front to flip the switches, and the stop below
        // sends the app away again.
        settings.restart().resume();
        settings.get().findViewById(R.id.push_switch).performClick();
        settings.get().findViewById(R.id.push_sound_switch).performClick();
        settings.pause().stop();
        Notification n = push("h1", "silent");
        assertEquals("silent", text(n));
        // With the sound switch off the notification carries no sound.
        assertNull(n.sound);
        app().account().logout(settings.get());
        assertNull("signed out", push("h1", "signed out"));
    }

    /** Pushes from two huddles summarise and open the start; a repeat is dropped; the app in front clears the history. */
    @Test
    public void pushHistorySummarisesAndClears() throws Exception {
        ActivityController<StartActivity> start = startApp();
        Host.signIn("+15555552003");
        start.pause().stop();
        // Four pushes: a1 and b1, a b1 repeat that is dropped, then a2, giving 3 messages in 2
        // huddles, which the summary below formats as 3 with its plural and 2 with its plural.
        push("h1", "a1");
        push("h2", "b1");
        push("h2", "b1");
        Notification n = push("h1", "a2");
        Resources res = app().getResources();
        assertEquals(res.getString(R.string.push_notifification, 3, res.getQuantityString(R.plurals.messages, 3),
                2, res.getQuantityString(R.plurals.conversations, 2)), text(n));
        // The summary opens the start screen, not either huddle.
        n.contentIntent.send();
        assertNotNull(started(StartActivity.class));
        // Bringing the app to the front clears the history, so the next push is alone and shows
        // its own text.
        start.restart().stop();
        assertEquals("a3", text(push("h1", "a3")));
    }

    /** A downtime that has begun shows its own message. */
    @Test
    public void downtimeBegunShowsItsMessage() throws Exception {
        // DateTime's toString gives an ISO date one minute in the past, so the downtime has
        // already begun; the file's required build 1 lets this build run.
        putVersion(String.format(DOWNTIME, DateTime.now().minusMinutes(1)));
        startApp();
        Activity screen = Host.launch(started(DowntimeActivity.class));
        assertEquals("Back soon 200", text(screen, R.id.header));
        assertEquals("Maintenance", text(screen, R.id.body));
    }

    /** This version may run and the downtime is still to come: only its notice shows. */
    @Test
    public void allowedVersionWithLaterDowntimeShowsItsNotice() throws Exception {
        DateTime starts = DateTime.now().plusHours(2);
        // Adds a notice object ahead of the message key in the same downtime.
        putVersion(String.format(DOWNTIME, starts).replace("\"message\"",
                "\"notice\":{\"header\":\"Downtime ahead 200\",\"body\":\"Plan for it\"},\"message\""));
        startApp();
        // The log line with id=7 shows the app has read this file before the screens are checked.
        assertTrue(Host.waitFor(() -> ShadowLog.getLogsForTag("GameOnApplication").stream()
                .anyMatch(l -> l.msg.startsWith("version:") && l.msg.contains("id=7")), WAIT));
        Activity onboard = Host.launch(started(OnboardStartActivity.class));
        Activity notice = Host.launch(started(TutorialActivity.class));
        assertEquals("Downtime ahead 200", text(notice, R.id.header));
        assertEquals("Plan for it", text(notice, R.id.body));
        // The expected start text uses the same DateUtils flags, so it matches in any test locale.
        assertEquals(app().getString(R.string.tutorial_downtime_notice_starts, DateUtils.formatDateTime(app(),
                starts.getMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)), text(notice, R.id.startsat));
        // Polls for 1000 ms and expects no downtime screen, since the start lies two hours ahead.
        assertNull("no downtime", started(DowntimeActivity.class, 1000));
        assertFalse(onboard.isFinishing());
    }

    /** A tutorial page completes when it closes and is not shown again. */
    @Test
    public void tutorialPageCompletesOnceClosed() throws Exception {
        Activity start = startApp().get();
        Bundle notice = new Bundle();
        notice.putString("starts_at", "10 pm");
        // One-element arrays let the callbacks set a flag from inside a lambda.
        boolean[] done = {false};
        app().getTutorials().showTutorialActivity(start, Tutorials.TUT_DOWNTIME_NOTICE, Tutorials.IMMEDIATELY, notice)
                .subscribe(v -> { }, e -> { }, () -> done[0] = true);
        ActivityController<TutorialActivity> page = Host.open(TutorialActivity.class, started(TutorialActivity.class));
        assertTrue(text(page.get(), R.id.startsat).contains("10 pm"));
        assertFalse(done[0]);
        // Destroying the page is what completes the observable.
        page.pause().stop().destroy();
        assertTrue("completed", Host.waitFor(() -> done[0], WAIT));
        boolean[] again = {false};
        app().getTutorials().showTutorialActivity(start, Tutorials.TUT_DOWNTIME_NOTICE, Tutorials.IMMEDIATELY)
                .subscribe(v -> { }, e -> { }, () -> again[0] = true);
        // The second call completes at once, before this line, and starts no page.
        assertTrue(again[0]);
        assertNull("not shown again", started(TutorialActivity.class, 1000));
    }

    // HELPERS

    private static final String DOWNTIME = "{\"required_version\":{\"build\":1,\"version\":\"1.0\"},"
            + "\"downtime\":{\"id\":7,\"enabled\":true,\"starts\":\"%s\",\"message\":{\"header\":\"Back soon 200\",\"body\":\"Maintenance\"}}}";
    /**
     * Intents drained from the shadow application but not yet claimed by started.
     */
    private static final List<Intent> sStarted = new ArrayList<>();

    /** The activity intent of that type that the app started; the others stay for later calls. */
    private static Intent started(Class<? extends Activity> type, long millis) {
        // An array so the lambda can store the match.
        Intent[] found = {null};
        Host.waitFor(() -> {
            // getNextStartedActivity removes each intent as it returns it, so all of them are
            // moved here and none of another type is lost.
            for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) sStarted.add(i);
            for (Intent i : sStarted) {
                // The loop keeps overwriting the match, so the latest intent of the type is
                // claimed.
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) found[0] = i;
            }
            // remove returns true once the match is taken out, which ends the wait; other intents
            // stay for later calls.
            return found[0] != null && sStarted.remove(found[0]);
        }, millis);
        // Null when nothing of the type started within millis.
        return found[0];
    }

    private static Intent started(Class<? extends Activity> type) {
        Intent intent = started(type, WAIT);
        // The two-argument form returns null instead; this one fails with the type's name.
        assertNotNull(type.getSimpleName() + " started", intent);
        return intent;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Notification n) {
        // Reads EXTRA_TEXT, the content text a notification builder sets.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void putVersion(String json) throws Exception {
        // The admin endpoint replaces the version file the app reads from VERSION_URL.
        http("PUT", "http://127.0.0.1/admin/version", json);
    }

    private static GameOnApplication app() {
        return (GameOnApplication) RuntimeEnvironment.getApplication();
    }

    /** Launches the app as from the launcher and waits for it to route. */
    private static ActivityController<StartActivity> startApp() {
        // ACTION_MAIN with StartActivity, as the launcher sends it.
        Intent main = new Intent(Intent.ACTION_MAIN).setClass(app(), StartActivity.class);
        ActivityController<StartActivity> start = Host.open(StartActivity.class, main);
        // Routing finishes StartActivity; if it never does, the controller is still returned after
        // WAIT.
        Host.waitFor(() -> start.get().isFinishing(), WAIT);
        return start;
    }

    /** Delivers a push broadcast as the host does and runs the service it starts; the notification it posts, or null. */
    private static Notification push(String huddleId, String alert) {
        GameOnApplication app = app();
        // Action, category and from extra are set as GCM delivers them, so the app's receiver
        // takes the broadcast.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("from", Constants.GCM_SENDER_ID).putExtra("huddleId", huddleId).putExtra("alert", alert);
        // Clearing first means getNotification below sees only this push, and null when it posted
        // nothing.
        notifications().cancelAll();
        // Clearing first makes getNextStartedService return the service started by this broadcast.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(push);
        // Idling the main looper runs the receiver, which starts the service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        // Runs the service's intent handling on this thread, so any notification is posted before
        // the next line.
        Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
        // Looks up the notification posted under id 0 with no tag.
        return shadowOf(notifications()).getNotification(0);
    }

    private static String http(String method, String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status but 200 fails the calling test or its setup.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            // read blocks until at least one byte or returns -1 at the end, so the loop stops only
            // at end of stream; the bytes are decoded as UTF-8.
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            return buf.toString("UTF-8");
        }
    }
}
