/*
 * Robolectric tests that drive the real account screens against a stub server. Before each test
 * Host boots the server and app; a test then taps views, takes each intent the app starts from
 * Host.nextStarted, opens it with Host.launch and checks the saved token and user, followed topics
 * and teams, and subscribed channels. Each next call must match the screen the app actually opens,
 * so tests walk the screens in order. Users are prepared through the app's own request classes,
 * with login codes read from the stub server. After each test Host closes the open screens.
 */
package com.valdedex.gameon;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.octo.android.robospice.SpiceManager;
import com.valdedex.gameon.model.Team;
import com.valdedex.gameon.model.Topic;
import com.valdedex.gameon.model.User;
import com.pubnub.api.Pubnub;
import com.valdedex.gameon.msg.Messaging;
import com.valdedex.gameon.net.sports.EditFollowsRequest;
import com.valdedex.gameon.net.sports.FollowsTeamsRequest;
import com.valdedex.gameon.net.sports.FollowsTopicsRequest;
import com.valdedex.gameon.net.user.CodeRequest;
import com.valdedex.gameon.net.user.EditProfileRequest;
import com.valdedex.gameon.net.user.LoginRequest;
import com.valdedex.gameon.net.user.ProfileRequest;
import com.valdedex.gameon.ui.activity.FavoritesActivity;
import com.valdedex.gameon.ui.activity.LandingActivity;
import com.valdedex.gameon.ui.activity.MyTeamsEditActivity;
import com.valdedex.gameon.ui.activity.OnboardStartActivity;
import com.valdedex.gameon.ui.activity.OnboardTopicsActivity;
import com.valdedex.gameon.ui.activity.PhotoPickerActivity;
import com.valdedex.gameon.ui.activity.ProfileActivity;
import com.valdedex.gameon.ui.activity.RegisterActivity;
import com.valdedex.gameon.ui.activity.StartActivity;
import com.valdedex.gameon.ui.fragment.RegisterCodeFragment;
import com.valdedex.gameon.ui.fragment.RegisterDoneFragment;
import com.valdedex.gameon.ui.fragment.RegisterPhoneFragment;
import com.valdedex.gameon.ui.fragment.RegisterUserFragment;
import com.valdedex.gameon.util.Launch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;


import stubs.server.Server;

import static com.valdedex.gameon.Host.await;
import static com.valdedex.gameon.Host.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, sign in by phone, onboarding, sign out. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Limit in milliseconds for most waits on asynchronous work in these tests.
     */
    private static final long WAIT = 20000;

    /**
     * Registration pages in pager order; page() compares a fragment's index here with the pager's
     * current item, so this order must match the pager's.
     */
    private static final List<Class<?>> PAGES = Arrays.asList(RegisterPhoneFragment.class,
            RegisterCodeFragment.class, RegisterUserFragment.class, RegisterDoneFragment.class);

    /**
     * Stub server from Host.boot, asked for the login code it issued to each phone.
     */
    private Server server;
    private GameOnApplication app;

    /**
     * Runs before each test, keeping the server and the application object whose saved state the
     * tests check.
     */
    @Before
    public void boot() {
        server = Host.boot();
        app = (GameOnApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void close() {
        // Closes the screens a test opened so none carry over to the next test.
        Host.closeScreens();
    }

    /** A token and user saved by an earlier run are restored, checked and routed to landing. */
    @Test
    public void startRestoresSavedSessionToLanding() throws Exception {
        // signUp returns a user with a valid token; saving both recreates what an earlier run
        // would have stored.
        User user = signUp("+12015550141", "Ria");
        app.saveAuthTokenPrefs(Optional.of(user.getAuthToken()));
        app.saveUser(Optional.of(user));

        // With a valid token and an aliased user saved, the start must route straight to landing.
        next(LandingActivity.class, start());
        assertTrue(app.account().isAuthTokenValid());
        assertEquals("Ria", app.account().getUser().get().getAlias());
    }

    /**
     * A new user goes from the start through get-started and the profile's sign-in button
     * to the phone, code, user and done pages, lands, and the next start goes straight to landing.
     */
    @Test
    public void signInByPhone() throws Exception {
        String phone = "+12015550142";
        // With nothing saved, the start routes to onboarding.
        Activity onboard = Host.launch(next(OnboardStartActivity.class, start()));
        click(onboard.findViewById(R.id.getstarted));
        Activity landing = Host.launch(next(LandingActivity.class));
        click(landing.findViewById(R.id.avataritem));
        Activity profile = Host.launch(next(ProfileActivity.class));
        click(profile.findViewById(R.id.signin_button));
        FragmentActivity register = (FragmentActivity) Host.launch(next(RegisterActivity.class));

        View page = page(register, RegisterPhoneFragment.class);
        ((TextView) page.findViewById(R.id.phonenumber)).append("2015550142");
        click(page.findViewById(R.id.nextbutton));
        page = page(register, RegisterCodeFragment.class);
        TextView code = (TextView) page.findViewById(R.id.code);
        // The stub server reports the code it sent to this phone, so the right one is typed; the
        // Done editor action submits it.
        code.setText(server.code(phone));
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);

        page = page(register, RegisterUserFragment.class);
        ((TextView) page.findViewById(R.id.alias)).setText("Tess");
        // The placeholder opens the photo picker; the picker itself is not run, and
        // RegisterActivity instead receives the result the picker would return, with the path of a
        // small PNG.
        click(page.findViewById(R.id.placeholder));
        Intent picker = next(PhotoPickerActivity.class);
        shadowOf(register).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("path", photo()));
        click(page.findViewById(R.id.nextbutton));
        click(page(register, RegisterDoneFragment.class).findViewById(R.id.letsgo));
        next(LandingActivity.class);

        // The profile fetched with the saved token shows that the alias and the uploaded avatar
        // reached the server.
        String token = app.loadAuthTokenPrefs();
        User saved = call(new ProfileRequest(token));
        assertEquals("Tess", saved.getAlias());
        assertTrue(saved.getAvatarURL().startsWith("https://"));
        assertEquals(phone, app.account().getUser().get().getPhone());
        // A second start must skip onboarding now that a token is saved.
        next(LandingActivity.class, start());
    }

    /**
     * The intro (video placeholder, keyboard prompt, Get Started), then, signed in, the
     * topics picker, favourites and my teams screens that the Launch helpers open, each saving.
     */
    @Test
    public void onboarding() throws Exception {
        Activity onboard = Host.launch(next(OnboardStartActivity.class, start()));
        // The intro video's error image is shown in its place.
        assertEquals(View.VISIBLE, onboard.findViewById(R.id.video_error_image).getVisibility());
        View prompt = onboard.findViewById(R.id.enable_keyboard_frame);
        click(onboard.findViewById(R.id.keyboard_tutorial_text));
        // The prompt appears after the tap is handled, so its visibility is polled rather than
        // checked at once.
        assertTrue(Host.waitFor(() -> prompt.getVisibility() == View.VISIBLE, WAIT));
        click(onboard.findViewById(R.id.enable_keyboard_button));
        // The enable-keyboard button must open the system input method settings.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, Host.nextStarted(WAIT).getAction());
        click(onboard.findViewById(R.id.close_button));
        assertTrue(Host.waitFor(() -> prompt.getVisibility() == View.GONE, WAIT));
        click(onboard.findViewById(R.id.getstarted));
        Activity landing = Host.launch(next(LandingActivity.class));
        // Get Started is remembered on the application.
        assertTrue(app.didGetStarted());

        // The user is created on the server first and then signed in through Host, so the
        // following screens save with a token.
        signUp("+12015550143", "Omar");
        Host.signIn("+12015550143");
        // The Launch helper opens the screen from landing, so each next call checks the intent it
        // started.
        Launch.onboardTopicsActivity(landing);
        Activity topics = Host.launch(next(OnboardTopicsActivity.class));
        pick(topics, "Sports Wire");
        click(topics.findViewById(R.id.right1));
        next(LandingActivity.class);

        Launch.favoritesActivity(landing);
        Activity favorites = Host.launch(next(FavoritesActivity.class));
        click(favorites.findViewById(R.id.text));
        pick(favorites, "Daily Scores");
        click(favorites.findViewById(R.id.right1));
        String token = app.account().getAuthToken().get();
        // Topics saved through both screens are fetched back; names sorts them, so the server's
        // order doesn't matter.
        assertTrue(Host.waitFor(() -> names(call(new FollowsTopicsRequest(token)), Topic::getName).equals("Daily Scores, Sports Wire"), WAIT));

        Launch.myTeamsEditActivity(landing);
        Activity teams = Host.launch(next(MyTeamsEditActivity.class));
        ListView list = (ListView) teams.findViewById(android.R.id.list);
        // Team rows arrive from the network, so the test waits until the row is laid out before
        // tapping it.
        Host.waitFor(() -> row(list, "Ice Kings") >= 0, WAIT);
        list.performItemClick(list.getChildAt(row(list, "Ice Kings")), row(list, "Ice Kings"), 0);
        click(teams.findViewById(R.id.save));
        // The screen finishing marks Save as done; the server must then list only that team.
        assertTrue(Host.waitFor(teams::isFinishing, WAIT));
        assertEquals("Ice Kings", names(call(new FollowsTeamsRequest(token, false)), Team::getName));
    }

    /**
     * Signing out from the profile clears the token and user, leaves the live channels,
     * and the next start routes as a new user; signing in again logs in again.
     */
    @Test
    public void signOutFromProfile() throws Exception {
        signUp("+12015550144", "Lena");
        Host.signIn("+12015550144");
        // The app's per-user live channel is named from the user's id.
        String userChannel = "/users/" + app.account().getUser().get().getId();
        Activity landing = Host.launch(next(LandingActivity.class, start()));
        click(landing.findViewById(R.id.avataritem));
        Activity profile = Host.launch(next(ProfileActivity.class));
        // Opening the profile subscribes to the user's channel; the subscription is polled because
        // it happens asynchronously.
        assertTrue(Host.waitFor(() -> channels().contains(userChannel), WAIT));

        // On the profile, the version view leads to the sign-out confirmation; its positive button
        // signs out.
        click(profile.findViewById(R.id.version));
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, WAIT));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // Sign-out must clear the token and user both in saved preferences and in memory, and
        // leave the user's channel.
        assertNull(app.loadAuthTokenPrefs());
        assertFalse(app.loadUser().isPresent());
        assertFalse(app.account().getUser().isPresent());
        assertFalse(channels().contains(userChannel));
        assertTrue(profile.isFinishing());
        // After sign-out the profile starts StartActivity, which must route to onboarding as for a
        // new user.
        Host.launch(next(StartActivity.class));
        next(OnboardStartActivity.class);

        Host.signIn("+12015550144");
        assertTrue(Host.waitFor(() -> channels().contains(userChannel), WAIT));
        // Signing in again must resubscribe the channel and store the user's id as the GCM user
        // id.
        assertEquals(app.account().getUser().get().getId(), app.getGCMUserId());
    }

    /** A saved token that the server no longer takes (401 invalid token) is cleared; the start routes as new. */
    @Test
    public void startClearsRejectedToken() throws Exception {
        User user = signUp("+12015550145", "Ines");
        // Prefixing the real token makes one the server rejects.
        app.saveAuthTokenPrefs(Optional.of("expired" + user.getAuthToken()));
        app.saveUser(Optional.of(user));

        // The start must route to onboarding and clear both saved values and the in-memory token.
        next(OnboardStartActivity.class, start());
        assertNull(app.loadAuthTokenPrefs());
        assertFalse(app.loadUser().isPresent());
        assertFalse(app.account().hasAuthToken());
    }

    /** A token whose user has no alias yet goes to registration, straight to the user page. */
    @Test
    public void startWithoutAliasOpensUserPage() throws Exception {
        // A null alias skips the profile edit, so the user has a token but no alias.
        User user = signUp("+12015550146", null);
        app.saveAuthTokenPrefs(Optional.of(user.getAuthToken()));
        app.saveUser(Optional.of(user));

        Intent intent = next(RegisterActivity.class, start());
        // RegisterActivity is told, through the source extra, that it continues an existing
        // sign-in.
        assertEquals("Continue", intent.getStringExtra("source"));
        page((FragmentActivity) Host.launch(intent), RegisterUserFragment.class);
    }

    /** The phone page refuses a number libphonenumber rejects; a wrong code shows the code error; a failed resend can be retried. */
    @Test
    public void registrationRefusesBadPhoneAndWrongCode() throws Exception {
        FragmentActivity register = (FragmentActivity) Host.launch(new Intent(app, RegisterActivity.class));
        View page = page(register, RegisterPhoneFragment.class);
        TextView phone = (TextView) page.findViewById(R.id.phonenumber);
        phone.append("5555550160");
        // The phone check rejects this number, so Next stays disabled, and Done on the keyboard
        // must not send it either.
        assertFalse(page.findViewById(R.id.nextbutton).isEnabled());
        phone.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A condition that never holds makes this a fixed one-second pause, giving any stray
        // request time to reach the server before the check that no code was issued.
        Host.waitFor(() -> false, 1000);
        assertNull(server.code("+15555550160"));
        page(register, RegisterPhoneFragment.class);

        phone.setText("+1 2015550147");
        phone.onEditorAction(EditorInfo.IME_ACTION_DONE);
        page = page(register, RegisterCodeFragment.class);
        EditText code = (EditText) page.findViewById(R.id.code);
        // Picks a six-digit code that differs from the real one whatever the server issued.
        code.setText(server.code("+12015550147").equals("000000") ? "111111" : "000000");
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A wrong code turns the field red and shows the code error toast; this wait allows 30
        // seconds, more than WAIT.
        assertTrue(Host.waitFor(() -> code.getCurrentTextColor() == register.getColor(R.color.redalert), 30000));
        assertEquals(app.getString(R.string.intro_code_error), ShadowToast.getTextOfLatestToast());
        page(register, RegisterCodeFragment.class);
        assertNull(app.loadAuthTokenPrefs());

        // a resend that fails (the server can't be reached) can be tried again
        ProxySelector direct = ProxySelector.getDefault();
        // Sends only the API host through a proxy at local port 1, where the connection is
        // refused, so the resend fails as if the server were down while other hosts connect
        // directly.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(uri.getHost().equals("api.service.example") ? new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress("127.0.0.1", 1)) : Proxy.NO_PROXY);
            }

            // Connection failures are expected here, so nothing is recorded.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            View resend = page.findViewById(R.id.resend);
            resend.performClick();
            assertTrue(Host.waitFor(() -> app.getString(R.string.intro_phone_error).equals(ShadowToast.getTextOfLatestToast()), 30000));
            // After the failure the resend button must be enabled again so the user can retry.
            assertTrue(resend.isEnabled());
        } finally {
            // The default selector is restored even when an assertion fails, so later tests reach
            // the server.
            ProxySelector.setDefault(direct);
        }
    }

    /** A user who already has an alias skips the user page; a caller that asked for it gets the screen finished. */
    @Test
    public void returningUserSkipsUserPage() throws Exception {
        signUp("+12015550148", "Kai");
        // finishOnComplete asks RegisterActivity to finish once sign-in completes instead of going
        // on.
        Intent intent = new Intent(app, RegisterActivity.class).putExtra("finishOnComplete", true);
        FragmentActivity register = (FragmentActivity) Host.launch(intent);
        View page = page(register, RegisterPhoneFragment.class);
        TextView phone = (TextView) page.findViewById(R.id.phonenumber);
        phone.append("2015550148");
        phone.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TextView code = (TextView) page(register, RegisterCodeFragment.class).findViewById(R.id.code);
        code.setText(server.code("+12015550148"));
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);

        // With an alias already set, the code page completes the sign-in and the screen finishes
        // without showing the user page.
        assertTrue(Host.waitFor(register::isFinishing, WAIT));
        assertEquals("Kai", app.account().getUser().get().getAlias());
        // The saved token must match the in-memory one.
        assertEquals(app.account().getAuthToken().get(), app.loadAuthTokenPrefs());
    }

    /** A team unchecked on the my teams screen stays unchecked after the screen pauses and resumes, and Save unfollows it. */
    @Test
    public void myTeamsUnfollowOutlivesPause() throws Exception {
        signUp("+12015550149", "Noor");
        Host.signIn("+12015550149");
        String token = app.account().getAuthToken().get();
        // Two teams are followed on the server directly, by the stub server's team ids, before the
        // screen opens.
        call(new EditFollowsRequest(token, Optional.<Collection<String>>of(Arrays.asList("t-kings", "t-storm")), Optional.absent()));
        ActivityController<MyTeamsEditActivity> screen = Host.open(MyTeamsEditActivity.class, new Intent(app, MyTeamsEditActivity.class));
        ListView list = (ListView) screen.get().findViewById(android.R.id.list);
        assertTrue(Host.waitFor(() -> row(list, "Ice Kings") >= 0 && row(list, "North Storm") >= 0, WAIT));
        list.performItemClick(list.getChildAt(row(list, "Ice Kings")), row(list, "Ice Kings"), 0);

        // Pausing and resuming make the screen fetch the followed teams again; the unchecked team
        // must stay unchecked through that.
        screen.pause().resume();
        // The resumed screen fetches the followed teams again; the test waits until that is done.
        SpiceManager spice = app.getSpiceManager();
        // A fixed one-second pause lets the refetch get queued before the spice manager's queues
        // are polled until empty.
        Host.waitFor(() -> false, 1000);
        assertTrue(Host.waitFor(() -> spice.getRequestToLaunchCount() == 0 && spice.getPendingRequestCount() == 0, WAIT));
        // Save must then leave only the team that stayed checked followed on the server.
        click(screen.get().findViewById(R.id.save));
        assertTrue(Host.waitFor(screen.get()::isFinishing, WAIT));
        assertEquals("North Storm", names(call(new FollowsTeamsRequest(token, false)), Team::getName));
    }

    /** Launches the app as the launcher does; returns the screen it routes to. */
    private Intent start() throws Exception {
        // Starts StartActivity with ACTION_MAIN, as the launcher does; the screen it routes to is
        // the next started intent.
        Host.launch(new Intent(Intent.ACTION_MAIN).setClassName(app, StartActivity.class.getName()));
        return Host.nextStarted(WAIT);
    }

    /** The next screen the app starts, which must be of the given type. */
    private static Intent next(Class<? extends Activity> type) {
        // Takes the next started intent from Host, waiting up to WAIT.
        return next(type, Host.nextStarted(WAIT));
    }

    private static Intent next(Class<? extends Activity> type, Intent next) {
        // A null intent means nothing was started in time, so the message names the expected
        // screen; a wrong class stops the test at the first wrong route.
        assertNotNull(type.getSimpleName() + " not started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** A tap; the app handles it (debounced) shortly after. */
    private static void click(View view) {
        // performClick is true only when a click listener ran, so a view without one fails here;
        // the wait after it gives the app's handling of the tap a turn before the test goes on.
        assertTrue(view.performClick());
        Host.waitFor(() -> true, 0);
    }

    /** The view of a registration page, once the pager shows that page. */
    private static View page(FragmentActivity activity, Class<? extends Fragment> type) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // A one-element array lets the lambda record the fragment, since it can only write through
        // an effectively final reference.
        Fragment[] found = new Fragment[1];
        assertTrue(type.getSimpleName() + " not shown", Host.waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                // The last matching fragment with a view wins, and the page counts only once the
                // pager has scrolled to its index in PAGES.
                if (type.isInstance(f) && f.getView() != null) found[0] = f;
            }
            return found[0] != null && pager.getCurrentItem() == PAGES.indexOf(type);
        }, WAIT));
        return found[0].getView();
    }

    /** A picture in the app's files, as the photo picker leaves it. */
    private String photo() throws Exception {
        File file = new File(app.getFilesDir(), "avatar.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A new ARGB_8888 bitmap is fully transparent, so this writes a 16x16 transparent PNG
            // into the app's files folder.
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** Taps the enabled pill of the topics screen that shows the name, and waits until it shows as picked. */
    private static void pick(Activity activity, String name) {
        // Several shown views may carry the name; only an enabled one is tapped, and the pick
        // counts once any of them reads as checked.
        assertTrue(name + " not shown", Host.waitFor(() -> pills(activity, name).stream().anyMatch(View::isEnabled), WAIT));
        click(pills(activity, name).stream().filter(View::isEnabled).findFirst().get());
        assertTrue(name + " not picked", Host.waitFor(() -> pills(activity, name).stream().anyMatch(v -> ((Checkable) v).isChecked()), WAIT));
    }

    private static List<View> pills(Activity activity, String name) {
        ArrayList<View> views = new ArrayList<>();
        // findViewsWithText matches views whose text contains the name, ignoring case; only shown
        // views that can be checked count as pills.
        activity.getWindow().getDecorView().findViewsWithText(views, name, View.FIND_VIEWS_WITH_TEXT);
        return views.stream().filter(v -> v.isShown() && v instanceof Checkable).collect(Collectors.toList());
    }

    /** The position of the list row that shows the given text, or -1. */
    private static int row(ListView list, String text) {
        // Only laid-out children are searched, so a row scrolled off screen is not found; adding
        // the first visible position turns the child index into an adapter position.
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> views = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
            if (!views.isEmpty()) return list.getFirstVisiblePosition() + i;
        }
        return -1;
    }

    /** The names of topics or teams, sorted and joined. */
    private static <T> String names(List<T> items, Function<T, String> name) {
        // Sorting makes the result independent of the order the server returns, for example "Daily
        // Scores, Sports Wire".
        return items.stream().map(name).sorted().collect(Collectors.joining(", "));
    }

    /** The chat channels the app listens to now. */
    private List<String> channels() {
        try {
            // Reads the private mPubnub field of the app's Messaging by reflection and lists its
            // subscribed channels; if the field can't be read, the calling test fails with
            // IllegalStateException.
            Field pubnub = Messaging.class.getDeclaredField("mPubnub");
            pubnub.setAccessible(true);
            return Arrays.asList(((Pubnub) pubnub.get(app.messaging())).getSubscribedChannelsArray());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A user made on the server by an earlier run of the app, through its own request classes. */
    private User signUp(String phone, String alias) throws Exception {
        // Requests a code, then logs in with the code the stub server holds for the phone.
        call(new CodeRequest(phone));
        User user = call(new LoginRequest(phone, server.code(phone)));
        if (alias != null) {
            // The alias is set on the server, and setAlias copies it onto the returned object,
            // which still holds the profile from before the edit.
            call(new EditProfileRequest(user.getAuthToken(), Optional.of(alias), Optional.absent(), Optional.absent()));
            user.setAlias(alias);
        }
        return user;
    }
}
