package com.valdedex.gameon;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.SpiceService;
import com.valdedex.gameon.controller.AccountController;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.net.DataResponse;
import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.net.GameOnSpiceService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.springframework.web.client.RestTemplate;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import rx.Observable;
import rx.Subscription;
import stubs.server.Server;

import static org.robolectric.Shadows.shadowOf;

/** The phone's part for the tests and the start: the backend stand-in, the service binding, the main looper. */
public final class Host {
    private static final List<ActivityController<? extends Activity>> sScreens = new ArrayList<>();

    private Host() {
    }

    /** Starts the backend stand-in and connects the app's bindService to its own GameOnSpiceService. */
    public static Server boot() {
        Server server = Server.start();
        // RoboSpice's own switch for tests: its service leaves the foreground notification alone. It
        // never posts one here, and the host's stopForeground would take down notification 0
        // instead, which is the app's chat notification.
        SpiceService.setIsJunit(true);
        Application app = RuntimeEnvironment.getApplication();
        GameOnSpiceService service = Robolectric.setupService(GameOnSpiceService.class);
        IBinder binder = service.onBind(new Intent(app, GameOnSpiceService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GameOnSpiceService.class), binder);
        return server;
    }

    /**
     * Signs in by phone through the app's account controller, and waits until the profile fetch
     * that the sign-in starts is answered and done with: RoboSpice can take a second ask for the
     * profile (the start's token check) into one that is just ending, and never answer it.
     */
    public static User signIn(String phone) {
        AccountController account = GameOnApplication.getInstanceAndInit().account();
        await(account.requestCodeV1(phone));
        int[] users = new int[1];
        Subscription counting = account.userObservable().subscribe(u -> users[0]++);
        User user = await(account.loginV1(phone, Server.start().code(phone)));
        // Three users: as it was, as the login gives it, and as the profile fetch gives it; then
        // RoboSpice has let go of that fetch.
        SpiceManager spice = GameOnApplication.getInstance().getSpiceManager();
        if (!waitFor(() -> users[0] >= 3 && spice.getRequestToLaunchCount() == 0 && spice.getPendingRequestCount() == 0, 20000)) {
            throw new AssertionError("profile not fetched");
        }
        counting.unsubscribe();
        return user;
    }

    /** Runs the main looper until the condition holds; false when the time runs out. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The last value of an observable of the app, running the main looper until it ends; an error fails the test. */
    public static <T> T await(Observable<T> obs) {
        Object[] out = new Object[2];
        boolean[] done = {false};
        obs.subscribe(v -> out[0] = v, e -> { out[1] = e; done[0] = true; }, () -> done[0] = true);
        if (!waitFor(() -> done[0], 30000)) throw new AssertionError("no answer");
        if (out[1] != null) throw new AssertionError((Throwable) out[1]);
        @SuppressWarnings("unchecked") T value = (T) out[0];
        return value;
    }

    /** Sends a request to the server straight from the test, as another client would. */
    public static <T> T call(GOSpringAndroidSpiceRequest<? extends DataResponse<T>> request) {
        request.setRestTemplate(new RestTemplate());
        try {
            return request.loadDataFromNetwork().getData();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the next activity the app starts; null when it starts none in that time. */
    public static Intent nextStarted(long millis) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, millis);
        return next[0];
    }

    /** The view of the fragment of that type, once the activity shows it. */
    public static View fragmentView(FragmentActivity activity, Class<? extends Fragment> type) {
        Fragment[] found = new Fragment[1];
        if (!waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (type.isInstance(f) && f.getView() != null) found[0] = f;
            return found[0] != null;
        }, 20000)) throw new AssertionError(type.getSimpleName() + " not shown");
        return found[0].getView();
    }

    /** Creates, starts and resumes the activity an intent names, as the host would. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return open(type, intent).get();
    }

    /** Creates, starts and resumes the activity; closeScreens ends it after the test. */
    public static <A extends Activity> ActivityController<A> open(Class<A> type, Intent intent) {
        ActivityController<A> screen = Robolectric.buildActivity(type, intent).setup();
        sScreens.add(screen);
        return screen;
    }

    /**
     * Ends the screens that the test opened, so that none of their work (a late answer that lays
     * out a list, say) runs on into the next test, where their app's receivers are gone.
     */
    public static void closeScreens() {
        for (ActivityController<? extends Activity> screen : sScreens) screen.close();
        sScreens.clear();
    }

    /** Draws the activity's window into a PNG. */
    public static File screenshot(Activity activity, File dir, String name) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
