package com.valdedex.gameon;

import android.app.Activity;
import android.content.Intent;

import com.google.common.base.Optional;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.net.DataResponse;
import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.net.user.CodeRequest;
import com.valdedex.gameon.net.user.EditProfileRequest;
import com.valdedex.gameon.net.user.LoginRequest;
import com.valdedex.gameon.ui.activity.LandingActivity;
import com.valdedex.gameon.ui.activity.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.springframework.web.client.RestTemplate;

import stubs.server.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Issue 10: start, sign in by phone, onboarding, sign out. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private static final long WAIT = 10000;

    private Server server;
    private GameOnApplication app;

    @Before
    public void boot() {
        server = Host.boot();
        app = (GameOnApplication) RuntimeEnvironment.getApplication();
    }

    /** Job 1: a token and user saved by an earlier run are restored, checked and routed to landing. */
    @Test
    public void startRestoresSavedSessionToLanding() throws Exception {
        User user = signUp("+12015550141", "Ria");
        app.saveAuthTokenPrefs(Optional.of(user.getAuthToken()));
        app.saveUser(Optional.of(user));

        assertEquals(LandingActivity.class.getName(), start().getComponent().getClassName());
        assertTrue(app.account().isAuthTokenValid());
        assertEquals("Ria", app.account().getUser().get().getAlias());
    }

    /** Launches the app as the launcher does; returns the screen it routes to. */
    private Intent start() throws Exception {
        Host.launch(new Intent(Intent.ACTION_MAIN).setClassName(app, StartActivity.class.getName()));
        Intent next = Host.nextStarted(WAIT);
        assertNotNull("StartActivity routed nowhere", next);
        return next;
    }

    /** A user made on the server by an earlier run of the app, through its own request classes. */
    private User signUp(String phone, String alias) throws Exception {
        call(new CodeRequest(phone));
        User user = call(new LoginRequest(phone, server.code(phone)));
        call(new EditProfileRequest(user.getAuthToken(), Optional.of(alias), Optional.absent(), Optional.absent()));
        user.setAlias(alias);
        return user;
    }

    private static <T> T call(GOSpringAndroidSpiceRequest<? extends DataResponse<T>> request) throws Exception {
        request.setRestTemplate(new RestTemplate());
        return request.loadDataFromNetwork().getData();
    }
}
