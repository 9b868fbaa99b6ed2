package com.valdedex.gameon;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.google.common.base.Optional;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.ui.activity.HuddleActivity;
import com.valdedex.gameon.ui.activity.StartActivity;
import com.valdedex.gameon.ui.fragment.ChatFragment;
import com.valdedex.gameon.util.Launch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import rx.Observable;
import stubs.server.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Issue 13: posts and media, web links, sharing into the app, profile and settings. */
@RunWith(RobolectricTestRunner.class)
public class PostsAndProfileJobsTest {
    private static final long WAIT = 10000;

    private Server server;
    private GameOnApplication app;

    @Before
    public void boot() {
        server = Host.boot();
        app = (GameOnApplication) RuntimeEnvironment.getApplication();
        ShadowLog.stream = System.out;
    }

    @Test
    public void probe() throws Exception {
        Activity landing = signIn("+15555555001", "Pia");
        HuddleActivity huddle = openHuddle(landing, "Pia's Posts");
        ChatFragment chat = (ChatFragment) huddle.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ChatFragment).findFirst().get();
        EditText comment = (EditText) chat.getView().findViewById(R.id.comment);
        System.out.println("PROBE comment " + comment.getWidth() + " " + comment.getCompoundDrawables()[2]);
        tapRightEdge(comment);
        System.out.println("PROBE started " + Host.nextStarted(2000));
    }

    /** A tap on the right end of a view, where a compound drawable sits. */
    private static void tapRightEdge(View view) {
        long t = SystemClock.uptimeMillis();
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() - 2, y = at[1] + view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.waitFor(() -> false, 300);
    }

    /** Signs in by phone through the account controller and starts the app, which routes to landing. */
    private Activity signIn(String phone, String alias) throws Exception {
        app = GameOnApplication.getInstanceAndInit();
        await(app.account().requestCodeV1(phone).defaultIfEmpty(null));
        await(app.account().loginV1(phone, server.code(phone)));
        await(app.account().putProfile(Optional.of(alias), Optional.absent(), Optional.absent()));
        Host.launch(new Intent(Intent.ACTION_MAIN).setClassName(app, StartActivity.class.getName()));
        Intent next = Host.nextStarted(WAIT);
        assertNotNull(next);
        return Host.launch(next);
    }

    /** Makes a private huddle of the user's and opens it from landing as a huddle tile does. */
    private HuddleActivity openHuddle(Activity landing, String name) throws Exception {
        Huddle h = await(app.huddles().newHuddleObs(name, null, "posts", Optional.of(false)));
        Launch.huddleActivity(landing, h);
        HuddleActivity huddle = (HuddleActivity) Host.launch(Host.nextStarted(WAIT));
        Host.waitFor(() -> false, 1500);
        return huddle;
    }

    /** The last value of an observable, running the main looper meanwhile. */
    private static <T> T await(Observable<T> obs) {
        Object[] out = new Object[2];
        boolean[] done = {false};
        obs.subscribe(v -> out[0] = v, e -> { out[1] = e; done[0] = true; }, () -> done[0] = true);
        assertTrue("completed", Host.waitFor(() -> done[0], WAIT));
        if (out[1] != null) throw new AssertionError((Throwable) out[1]);
        @SuppressWarnings("unchecked") T value = (T) out[0];
        return value;
    }
}
