package com.valdedex.gameon;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.google.common.base.Optional;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.ui.activity.HuddleActivity;
import com.valdedex.gameon.ui.activity.StartActivity;
import com.valdedex.gameon.util.Launch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.Observable;

import stubs.server.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Issue 12: the huddle's tabs, game info and the schedule screen. */
@RunWith(RobolectricTestRunner.class)
public class HuddleTabsJobsTest {
    private static final long WAIT = 10000;

    private Server server;
    private GameOnApplication app;

    @Before
    public void boot() {
        server = Host.boot();
        try { org.robolectric.shadows.ShadowLog.stream = new java.io.PrintStream(new java.io.FileOutputStream("/tmp/t-huddle.log")); } catch (Exception e) { }
    }

    @Test
    public void explore() throws Exception {
        Activity landing = signIn("+15555554001", "Tara");
        Huddle h = get(app.huddles().newHuddleObs("Tara's Tabs", null, "desc", Optional.of(true)));
        Launch.huddleActivity(landing, h);
        HuddleActivity huddle = (HuddleActivity) Host.launch(Host.nextStarted(WAIT));
        Host.waitFor(() -> false, 3000);
        ViewPager pager = (ViewPager) huddle.findViewById(R.id.viewpager);
        for (int i = 1; i < 4; i++) { pager.setCurrentItem(i); Host.waitFor(() -> false, 2000); }
        dump(huddle.getWindow().getDecorView(), "");
    }

    static void dump(android.view.View v, String ind) {
        String t = v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : "";
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        System.out.println("DUMP " + ind + v.getClass().getSimpleName() + " " + id + t + (v.getVisibility() != 0 ? " (hidden)" : "") + " " + v.getWidth() + "x" + v.getHeight());
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
    }

    /** Signs in by phone through the account controller, names the user, and starts the app to landing. */
    private Activity signIn(String phone, String alias) throws Exception {
        app = GameOnApplication.getInstanceAndInit();
        get(app.account().requestCodeV1(phone).defaultIfEmpty(null));
        get(app.account().loginV1(phone, server.code(phone)));
        get(app.account().putProfile(Optional.of(alias), Optional.absent(), Optional.absent()));
        Host.launch(new Intent(Intent.ACTION_MAIN).setClassName(app, StartActivity.class.getName()));
        Intent next = Host.nextStarted(WAIT);
        assertNotNull(next);
        return Host.launch(next);
    }

    /** The observable's last value, idling the main looper while it runs. */
    static <T> T get(Observable<T> obs) {
        Object[] out = new Object[1];
        boolean[] done = new boolean[1];
        Throwable[] err = new Throwable[1];
        obs.subscribe(v -> out[0] = v, e -> { err[0] = e; done[0] = true; }, () -> done[0] = true);
        assertTrue("timed out", Host.waitFor(() -> done[0], WAIT));
        if (err[0] != null) throw new AssertionError(err[0]);
        @SuppressWarnings("unchecked") T t = (T) out[0];
        return t;
    }
}
