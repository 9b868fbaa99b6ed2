package com.valdedex.gameon;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.msg.Channel;
import com.valdedex.gameon.msg.GcmIntentService;
import com.valdedex.gameon.ui.activity.DowntimeActivity;
import com.valdedex.gameon.ui.activity.HuddleActivity;
import com.valdedex.gameon.ui.activity.NoAccountActivity;
import com.valdedex.gameon.ui.activity.OnboardStartActivity;
import com.valdedex.gameon.ui.activity.RegisterActivity;
import com.valdedex.gameon.ui.activity.StartActivity;
import com.valdedex.gameon.ui.activity.TestPillsActivity;
import com.valdedex.gameon.ui.activity.TestTopicActivity;
import com.valdedex.gameon.ui.activity.TutorialActivity;
import com.valdedex.gameon.ui.layout.SimpleFlowLayoutManager;
import com.valdedex.gameon.ui.widget.Button;
import com.valdedex.gameon.util.Launch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import rx.Observable;
import stubs.server.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push notifications, the version check, the crash restart and the remaining screens (issue 15). */
@RunWith(RobolectricTestRunner.class)
public class PushAndVersionJobsTest {
    private static final long WAIT = 10000;
    private static final String VERSION_URL = "http://127.0.0.1/version/android_version_v4.json";

    private String mSavedVersion;

    @Before
    public void boot() throws Exception {
        Host.boot();
        ShadowLog.stream = System.out;
        mSavedVersion = http("GET", VERSION_URL, null);
    }

    @After
    public void restoreVersion() throws Exception {
        http("PUT", "http://127.0.0.1/admin/version", mSavedVersion);
    }

    // JOBS

    /** A push for a huddle, while the app is away, posts a notification that opens that huddle. */
    @Test
    public void pushForHuddleOpensHuddle() throws Exception {
        ActivityController<StartActivity> start = startApp();
        GameOnApplication app = GameOnApplication.getInstance();
        assertTrue("registered for push", Host.waitFor(() -> app.messaging().getRegistrationId(app).isPresent(), WAIT));
        User user = signIn("+15555552001");
        assertEquals(user.getId(), app.getGCMUserId());
        assertTrue("push enabled on the user channel", ShadowLog.getLogsForTag("Messaging").stream()
                .anyMatch(l -> l.msg.startsWith("Enable Push: Channel " + Channel.userChannel(user.getId()).channel)));
        Huddle huddle = await(app.huddles().newHuddleObs("Push Huddle 200", null, "push", Optional.of(false)));
        start.pause().stop();

        Notification n = push(huddle.getId(), "Sam: see you there");
        assertEquals("Sam: see you there", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        n.contentIntent.send();
        Intent top = null;
        for (Intent next; (next = Host.nextStarted(2000)) != null; ) top = next;
        assertEquals(HuddleActivity.class.getName(), top.getComponent().getClassName());
        Activity opened = Host.launch(top);
        TextView title = (TextView) opened.findViewById(R.id.header).findViewById(R.id.title);
        assertTrue("opens the huddle", Host.waitFor(() -> "Push Huddle 200".contentEquals(title.getText()), WAIT));
        assertFalse(opened.isFinishing());
    }

    /** A version file that this build may not run shows the downtime screen and closes the others. */
    @Test
    public void versionBelowRequiredShowsDowntime() throws Exception {
        http("PUT", "http://127.0.0.1/admin/version",
                "{\"required_version\":{\"build\":99,\"version\":\"9.9\"},\"latest_version\":{\"build\":99,\"version\":\"9.9\"}}");
        ActivityController<StartActivity> start = startApp();
        Intent next = Host.nextStarted(WAIT);
        assertEquals(OnboardStartActivity.class.getName(), next.getComponent().getClassName());
        Activity onboard = Host.launch(next);
        Intent downtime = Host.nextStarted(WAIT);
        assertNotNull("downtime started", downtime);
        assertEquals(DowntimeActivity.class.getName(), downtime.getComponent().getClassName());
        Activity screen = Host.launch(downtime);
        assertEquals(app().getString(R.string.update_required_title), ((TextView) screen.findViewById(R.id.header)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.body)).getText().toString().contains("9.9"));
        assertTrue("other screens closed", onboard.isFinishing());
        assertFalse(screen.isFinishing());
    }

    /** The crash handler restarts the app at StartActivity, which shows its dialog before routing. */
    @Test
    public void crashRestartsAtStartWithDialog() throws Exception {
        app();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread crashing = new Thread(() -> { throw new IllegalStateException("crash"); });
        crashing.setUncaughtExceptionHandler(handler);
        crashing.start();
        crashing.join();
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        Intent restart = Host.nextStarted(WAIT);
        assertEquals(StartActivity.class.getName(), restart.getComponent().getClassName());
        Host.launch(restart);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app().getString(R.string.app_crashed_body), shadowOf(dialog).getMessage().toString());
        assertNull("waits for the dialog", Host.nextStarted(1500));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent next = Host.nextStarted(WAIT);
        assertEquals(OnboardStartActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The intro help page opens from Tutorials and closes on a tap after its minimum time. */
    @Test
    public void introHelpPageOpensAndClosesOnTap() throws Exception {
        Activity start = startApp().get();
        app().getTutorials().showIntroPhoneHelp(start);
        Intent intent = Host.nextStarted(WAIT);
        assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());
        Activity page = Host.launch(intent);
        assertNotNull(page.findViewById(R.id.header));
        Host.waitFor(() -> false, 700);
        page.findViewById(R.id.content).performClick();
        assertTrue("closes on a tap", Host.waitFor(page::isFinishing, WAIT));
    }

    /** Creating a huddle signed out offers sign-up, which opens registration with the source. */
    @Test
    public void noAccountSignUpOpensRegistration() throws Exception {
        Activity start = startApp().get();
        Host.nextStarted(WAIT);
        Launch.createHuddleActivity(start);
        Intent intent = Host.nextStarted(WAIT);
        assertEquals(NoAccountActivity.class.getName(), intent.getComponent().getClassName());
        Activity screen = Host.launch(intent);
        screen.findViewById(R.id.signup).performClick();
        Intent register = Host.nextStarted(WAIT);
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        assertEquals("Create Huddle", register.getStringExtra("source"));
        assertTrue(register.getBooleanExtra("finishOnComplete", false));
        assertTrue(screen.isFinishing());
    }

    /** The pill test screen shows its three checked pills. */
    @Test
    public void testPillsShowsCheckedPills() throws Exception {
        startApp();
        Activity screen = Host.launch(new Intent(app(), TestPillsActivity.class));
        assertTrue(((Button) screen.findViewById(R.id.checked1)).isChecked());
        assertTrue(((Button) screen.findViewById(R.id.checked3)).isChecked());
    }

    /** The topic test screen lays out the pills in flow rows; the left title toggles one row. */
    @Test
    public void testTopicFlowRows() throws Exception {
        RuntimeEnvironment.setQualifiers("w200dp");
        startApp();
        Activity screen = Host.launch(new Intent(app(), TestTopicActivity.class));
        RecyclerView left = (RecyclerView) screen.findViewById(R.id.left);
        assertTrue(((SimpleFlowLayoutManager) left.getLayoutManager()).getRows() > 1);
        assertEquals(6, left.getChildCount());
        screen.findViewById(R.id.left_title).performClick();
        assertTrue("one row", Host.waitFor(() -> left.getChildCount() < 6, WAIT));
        screen.findViewById(R.id.left_title).performClick();
        assertTrue("all rows", Host.waitFor(() -> left.getChildCount() == 6, WAIT));
        Button pill = (Button) ((RecyclerView) screen.findViewById(R.id.full)).getChildAt(0);
        pill.performClick();
        assertTrue("toggles", Host.waitFor(pill::isChecked, WAIT));
    }

    // HELPERS

    private static GameOnApplication app() {
        return (GameOnApplication) RuntimeEnvironment.getApplication();
    }

    /** Launches the app as from the launcher and waits for it to route. */
    private static ActivityController<StartActivity> startApp() {
        Intent main = new Intent(Intent.ACTION_MAIN).setClass(app(), StartActivity.class);
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class, main).setup();
        Host.waitFor(() -> start.get().isFinishing(), WAIT);
        return start;
    }

    private static User signIn(String phone) {
        GameOnApplication app = app();
        await(app.account().requestCodeV1(phone));
        return await(app.account().loginV1(phone, Server.start().code(phone)));
    }

    /** The last value of an observable, running the main looper meanwhile. */
    private static <T> T await(Observable<T> obs) {
        Object[] out = new Object[2];
        boolean[] done = {false};
        obs.subscribe(v -> out[0] = v, e -> { out[1] = e; done[0] = true; }, () -> done[0] = true);
        assertTrue("completed", Host.waitFor(() -> done[0], WAIT));
        assertNull(out[1]);
        @SuppressWarnings("unchecked") T value = (T) out[0];
        return value;
    }

    /** Delivers a push broadcast as the host does and runs the service it starts; the posted notification. */
    private static Notification push(String huddleId, String alert) {
        GameOnApplication app = app();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("from", Constants.GCM_SENDER_ID).putExtra("huddleId", huddleId).putExtra("alert", alert);
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(0);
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
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            return buf.toString("UTF-8");
        }
    }
}
