package com.valdedex.gameon;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.valdedex.gameon.controller.AccountController;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.ui.activity.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.Server;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class HuddleChatJobsTest {
    private static final long WAIT = 10000;
    private Server server;
    private GameOnApplication app;

    @Before
    public void boot() {
        server = Host.boot();
        app = (GameOnApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void probe() throws Exception {
        Activity landing = startSignedIn("+15555553001", "Probe");
        Host.waitFor(() -> false, 4000);
        dump(landing.getWindow().getDecorView(), "");
    }

    private Activity startSignedIn(String phone, String alias) throws Exception {
        AccountController account = GameOnApplication.getInstanceAndInit().account();
        account.requestCodeV1(phone).toBlocking().lastOrDefault(null);
        account.loginV1(phone, server.code(phone)).toBlocking().last();
        account.putProfile(Optional.of(alias), Optional.absent(), Optional.absent()).toBlocking().last();
        Host.launch(new Intent(Intent.ACTION_MAIN).setClassName(app, StartActivity.class.getName()));
        Intent next = Host.nextStarted(WAIT);
        assertNotNull(next);
        System.out.println("PROBE next " + next);
        return Host.launch(next);
    }

    static void dump(View v, String ind) {
        String text = v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : "";
        String id = v.getId() > 0 ? RuntimeEnvironment.getApplication().getResources().getResourceEntryName(v.getId()) : "";
        try { id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : ""; } catch (Exception e) { }
        System.out.println("PROBE " + ind + v.getClass().getSimpleName() + " " + id + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight() + text);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }
}
