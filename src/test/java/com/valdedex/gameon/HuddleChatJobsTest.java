/*
 * Drives the app's landing, search, huddle, chat and sticker screens under Robolectric against a
 * stub server that Host boots fresh for each test. Each test signs in through the app's own
 * controllers and sets up other people and messages straight on the server through the app's
 * request classes. It then opens screens by following the intents that the app starts: a click
 * comes first, then started collects the intent and open creates the activity and records its
 * controller. It asserts by polling the views, the chat adapter and the server with waitUntil.
 * State shared across helpers is the server, the application and the list of opened controllers.
 */
package com.valdedex.gameon;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.koushikdutta.ion.bitmap.BitmapInfo;
import com.valdedex.gameon.model.Chat;
import com.valdedex.gameon.model.ChatHistory;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.StickerPack;
import com.valdedex.gameon.model.Topic;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.net.huddle.HuddleRequest;
import com.valdedex.gameon.net.huddle.HuddlesRequest;
import com.valdedex.gameon.net.huddle.LoadMessageHistoryRequest;
import com.valdedex.gameon.net.huddle.NewHuddleRequest;
import com.valdedex.gameon.net.huddle.SendMessageRequest;
import com.valdedex.gameon.net.user.CodeRequest;
import com.valdedex.gameon.net.user.EditProfileRequest;
import com.valdedex.gameon.net.user.LoginRequest;
import com.valdedex.gameon.ui.activity.HuddleActivity;
import com.valdedex.gameon.ui.activity.HuddleOptionsActivity;
import com.valdedex.gameon.ui.activity.LandingActivity;
import com.valdedex.gameon.ui.activity.LandingSectionActivity;
import com.valdedex.gameon.ui.activity.StartActivity;
import com.valdedex.gameon.ui.adapter.ChatAdapter;
import com.valdedex.gameon.ui.fragment.ChatFragment;
import com.valdedex.gameon.ui.fragment.StickerFragment;
import com.valdedex.gameon.ui.widget.LandingRowView;
import com.valdedex.gameon.ui.widget.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import stubs.server.Server;

import static com.valdedex.gameon.Host.await;
import static com.valdedex.gameon.Host.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Landing, opening and joining a huddle, huddle chat, stickers in chat. */
@RunWith(RobolectricTestRunner.class)
public class HuddleChatJobsTest {
    /**
     * Upper bound in milliseconds for every polled wait, in both waitUntil and started; a
     * condition still false after this long fails the test.
     */
    private static final long WAIT = 20000;

    /**
     * Fresh stub server for this test; signUp reads login codes from it.
     */
    private Server server;
    private GameOnApplication app;
    /**
     * Controllers this test opened, newest at index 0 because open inserts at the front; counting
     * from the end reaches the earliest screens.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void boot() {
        // Booting before each test gives every test an empty server, so the names and phone
        // numbers of one test never meet another's.
        server = Host.boot();
        // The Robolectric application, cast so the tests can reach its huddle, account, shop and
        // messaging controllers.
        app = (GameOnApplication) RuntimeEnvironment.getApplication();
    }

    /** Ends the test's screens, so that none of their work runs on into the next test. */
    @After
    public void end() {
        Host.closeScreens();
    }

    /** The slideshow and the five rows come from the server; see all and search list huddles. */
    @Test
    public void landingRowsSeeAllAndSearch() throws Exception {
        signIn("+15555553010", "Lana");
        // The huddle is created through the app, so the signed-in account owns it and it belongs
        // in My Huddles.
        Huddle mine = await(app.huddles().newHuddleObs("Quokka 3010", null, "q", Optional.of(true)));
        // Following a topic gives search a second way to match the huddle, by topic rather than by
        // name.
        await(app.huddles().putHuddleFollowsObs(mine, Collections.singletonList(topic("wombat-3010", "Wombat 3010"))));
        // The first featured huddle's name is the title the landing's slideshow header is expected
        // to show.
        String featured = await(app.huddles().fetchHuddlesObs(HuddlesRequest.Type.FEATURED)).get(0).getName();

        Activity landing = start();
        View root = landing.getWindow().getDecorView();
        TextView slide = (TextView) landing.findViewById(R.id.header).findViewById(R.id.title);
        // Waits for all five row titles, the new huddle in My Huddles, and the slide title
        // matching the first featured huddle.
        waitUntil(() -> texts(root).containsAll(Arrays.asList("My Huddles", "Featured", "Suggested", "Live", "Public"))
                && texts(row(root, "My Huddles")).contains("Quokka 3010") && featured.equals(slide.getText().toString()));

        row(root, "My Huddles").findViewById(R.id.title).performClick();
        // started asserts that tapping the row title launched the section screen; open then
        // creates it.
        Activity section = open(started(LandingSectionActivity.class)).get();
        View list = section.findViewById(R.id.list1);
        waitUntil(() -> texts(list).contains("Quokka 3010"));
        // the screen also fetches the featured huddles: they are for searching, not for this section
        Host.waitFor(() -> false, 2000);
        // The list texts are the failure message, so a stray featured huddle shows in the report.
        assertTrue(texts(list).toString(), texts(list).contains("Quokka 3010"));

        TextView box = (TextView) section.findViewById(R.id.searchbox);
        box.performClick();
        // Lower case against the huddle's mixed-case name; the result must still be labelled as a
        // name match and must carry no topic label.
        box.setText("quokka 3010");
        waitUntil(() -> texts(list).containsAll(Arrays.asList("Based on huddle name", "Quokka 3010"))
                && !texts(list).contains("Based on huddle topic"));
        box.setText("wombat 3010");
        // Matches only the followed topic's name, so the label switches to the topic one.
        waitUntil(() -> texts(list).containsAll(Arrays.asList("Based on huddle topic", "Quokka 3010"))
                && !texts(list).contains("Based on huddle name"));
        box.setText("nothing like 3010");
        // A query that matches nothing must show the empty message and drop the earlier result.
        waitUntil(() -> texts(list).contains("No results") && !texts(list).contains("Quokka 3010"));
    }

    /** A huddle found by search opens with its header and tabs; options joins it. */
    @Test
    public void openHuddleAndJoinThroughOptions() throws Exception {
        // The owner exists only on the server; the huddle is created with the owner's token, so
        // the later signed-in account is not a member.
        User owner = signUp("+15555553021", "Owen");
        Huddle numbat = call(new NewHuddleRequest(owner.getAuthToken(), "Numbat 3020", "https://api.sportsapp.example/stickers/blue.png", "n", Optional.of(true)));
        signIn("+15555553020", "Nia");

        Activity landing = start();
        // The search icon in the landing header opens the section screen as a search.
        landing.findViewById(R.id.header).findViewById(R.id.search).performClick();
        Activity search = open(started(LandingSectionActivity.class)).get();
        ((TextView) search.findViewById(R.id.searchbox)).setText("Numbat 3020");
        View list = search.findViewById(R.id.list1);
        waitUntil(() -> texts(list).contains("Numbat 3020"));
        // tile climbs from the matching text to the list item, so the click goes to the whole
        // entry.
        tile(list, "Numbat 3020").performClick();

        ActivityController<HuddleActivity> huddle = open(started(HuddleActivity.class));
        View header = huddle.get().findViewById(R.id.header);
        ImageView join = (ImageView) header.findViewById(R.id.right1);
        // Exact tab order, the name in the header pager, and the add icon resource together mark a
        // huddle the user has not joined.
        waitUntil(() -> texts(huddle.get().findViewById(R.id.tabbar)).equals(Arrays.asList("Chat", "Latest", "Scores", "About"))
                && texts(huddle.get().findViewById(R.id.header_pager)).contains("Numbat 3020")
                && shadowOf(join.getDrawable()).getCreatedFromResId() == R.drawable.icon_header_add);

        join.performClick();
        Activity options = open(started(HuddleOptionsActivity.class)).get();
        View add = options.findViewById(R.id.add_my_huddles);
        // The add button is only tapped once it is both enabled and visible.
        waitUntil(() -> add.isEnabled() && add.getVisibility() == View.VISIBLE);
        add.performClick();
        waitUntil(options::isFinishing);
        // Membership is checked on the server, with the account's current token, not in the app's
        // copy.
        assertTrue(call(new HuddleRequest(app.account().getAuthToken().get(), numbat.getId())).isSubscribedValue());

        // Pausing and resuming makes the huddle screen refresh; the header icon must then switch
        // to the added resource and the header image must be loaded.
        huddle.pause().resume();
        waitUntil(() -> shadowOf(join.getDrawable()).getCreatedFromResId() == R.drawable.icon_header_added
                && ((ImageView) huddle.get().findViewById(R.id.header_image)).getDrawable() != null);

        // Back on the landing, My Huddles shows the joined huddle, and leaving it (her last) empties the row.
        // Its square draws the avatar bitmap that Ion shared with the huddle's header, which must not be recycled.
        close(huddle);
        View root = landing.getWindow().getDecorView();
        // squareBitmap returns null until Ion's drawable holds a bitmap, so this waits for the
        // avatar to load.
        waitUntil(() -> squareBitmap(root, "Numbat 3020") != null);
        assertFalse(squareBitmap(root, "Numbat 3020").isRecycled());
        ActivityController<HuddleActivity> again = openFromLanding(landing, "Numbat 3020");
        // The huddle handed to the reopened screen through its intent already carries the
        // subscription.
        assertTrue(((Huddle) again.get().getIntent().getParcelableExtra("huddle")).isSubscribedValue());
        again.get().findViewById(R.id.header).findViewById(R.id.right1).performClick();
        Activity leave = open(started(HuddleOptionsActivity.class)).get();
        View remove = leave.findViewById(R.id.remove_my_huddles);
        waitUntil(remove::isEnabled);
        remove.performClick();
        // Leaving asks for confirmation in an alert dialog; its positive button confirms.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The app's own huddle list must end up empty, not just the options screen closed.
        waitUntil(() -> leave.isFinishing() && app.huddles().getHuddles().get().isEmpty());
        close(again);
        // With newest first, size minus two is the second controller ever opened: the landing that
        // StartActivity started.
        ActivityController<?> back = opened.get(opened.size() - 2);
        // Pause and resume make the landing reload its rows.
        back.pause().resume();
        // The short-circuit keeps row from being called when the My Huddles row has disappeared,
        // since row throws when no row has that title.
        waitUntil(() -> !texts(root).contains("My Huddles") || !texts(row(root, "My Huddles")).contains("Numbat 3020"));
    }

    /** The cached chat shows before the server's; a sent text shows once and is cached. */
    @Test
    public void chatCacheThenServerAndSendText() throws Exception {
        // The other member exists only on the server, and their messages go straight to it, never
        // through the app.
        User sam = signUp("+15555553031", "Sami");
        signIn("+15555553030", "Cato");
        // Optional.of(false) here against Optional.of(true) in the landing test; this chat test
        // only needs the huddle to show in My Huddles.
        Huddle room = await(app.huddles().newHuddleObs("Chat 3030", null, "c", Optional.of(false)));
        post(sam, room, "first from sam 3030");

        Activity landing = start();
        ActivityController<HuddleActivity> huddle = openFromLanding(landing, "Chat 3030");
        ChatAdapter chat = chat(huddle.get());
        // The exact list proves the message shows once, with nothing else in the chat.
        waitUntil(() -> lines(chat).equals(Collections.singletonList("first from sam 3030")));

        TextView comment = (TextView) huddle.get().findViewById(R.id.comment);
        View send = huddle.get().findViewById(R.id.post);
        comment.performClick();
        waitUntil(() -> send.getVisibility() == View.VISIBLE);
        // Only spaces: the send button must stay disabled.
        comment.setText("   ");
        assertFalse(send.isEnabled());
        // Tapping the disabled button sends nothing; the box is cleared and the button hidden, and
        // the exact lists below confirm no blank message was added.
        send.performClick();
        waitUntil(() -> send.getVisibility() == View.GONE && comment.getText().length() == 0);
        comment.performClick();
        waitUntil(() -> send.getVisibility() == View.VISIBLE);
        comment.setText("hello from cato 3030");
        send.performClick();
        // sent with this text turns true only when every copy of the message has its send status
        // back at NONE.
        waitUntil(() -> lines(chat).contains("hello from cato 3030") && sent(chat, "hello from cato 3030"));
        // Newest first, matched by the server's own history for the other user below.
        assertEquals(Arrays.asList("hello from cato 3030", "first from sam 3030"), lines(chat));
        assertEquals(Arrays.asList("hello from cato 3030", "first from sam 3030"), history(sam.getAuthToken(), room));

        close(huddle);
        // Closing the screen caches the channel; both messages must be in the cache.
        waitUntil(() -> ChatHistory.getChannelCount(room.getId()) == 2);

        // Offline, the reopened chat can show only the cache, so the message posted meanwhile must
        // be missing at first.
        online(false);
        post(sam, room, "while away 3030");
        huddle = openFromLanding(landing, "Chat 3030");
        ChatAdapter again = chat(huddle.get());
        waitUntil(() -> lines(again).equals(Arrays.asList("hello from cato 3030", "first from sam 3030")));
        online(true);
        // Once the network is back, the server's newer message is merged on top of the cached two.
        waitUntil(() -> lines(again).equals(Arrays.asList("while away 3030", "hello from cato 3030", "first from sam 3030")));
    }

    /** The wheel shows the enabled packs and Recent; a tapped or keyboard sticker is sent, the latter after a recreate. */
    @Test
    public void stickersFromWheelAndKeyboard() throws Exception {
        signIn("+15555553040", "Stix");
        // The pack is loaded from the shop before it is bought.
        await(app.shop().getStickerPackObs("p-shapes"));
        // a free pack: the shop posts its receipt and installs it (no app store, so no activity)
        app.shop().buyPack(null, "p-shapes");
        // Installation finishes in the background; the pack counts once it is in the enabled list.
        waitUntil(() -> !app.shop().getEnabledPacks().isEmpty());
        Huddle room = await(app.huddles().newHuddleObs("Stickers 3040", null, "s", Optional.of(false)));

        ActivityController<HuddleActivity> huddle = openFromLanding(start(), "Stickers 3040");
        ChatAdapter chat = chat(huddle.get());
        StickerFragment wheel = openStickerWheel(huddle.get());
        // Enabled packs come first and Recent comes last; recentStickerIds depends on that order.
        assertEquals(Arrays.asList("Shapes", "Recent"), packNames(wheel));
        // tap reads the id of the sticker in the middle of the visible wheel before tapping it.
        String tapped = tap(currentStickerWheel(wheel));
        // each send goes out on its own thread: the key's waits for the tap's, so the order is known
        waitUntil(() -> lines(chat).equals(Collections.singletonList(tapped)) && sent(chat, null));
        // a turned screen (recreated) sends through the chat tab that it shows
        huddle.recreate();
        // After a recreate the old activity's fragments are gone, so the adapter is looked up
        // again.
        ChatAdapter shown = chat(huddle.get());
        // This KeyEvent constructor builds an event carrying the string as its characters; the
        // sticker id is typed into the window as a keyboard would.
        huddle.get().getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "s-green", 0, 4919));
        // Newest first: the keyboard sticker sits above the tapped one.
        waitUntil(() -> lines(shown).equals(Arrays.asList("s-green", tapped)) && sent(shown, null));
        assertEquals(Arrays.asList("s-green", tapped), history(app.account().getAuthToken().get(), room));
        // The wheel is opened again to read Recent after the sends; its first id is the tapped
        // sticker.
        assertEquals(tapped, recentStickerIds(openStickerWheel(huddle.get())).get(0));
    }

    /** Paging: the newest 50 show first, older ones come on scrolling up; the cache keeps the newest 50. */
    @Test
    public void olderPagesOnScrollAndCacheOfNewest() throws Exception {
        User sam = signUp("+15555553051", "Sam5");
        signIn("+15555553050", "Page");
        Huddle room = await(app.huddles().newHuddleObs("Pages 3050", null, "p", Optional.of(false)));
        List<String> all = new ArrayList<>();
        // Inserting at index 0 builds m53 down to m01, newest first; %02d pads the numbers so
        // string order equals number order.
        for (int i = 1; i <= 53; i++) all.add(0, String.format("m%02d", i));
        // Posted from the end of the list, so the server receives m01 first and m53 last.
        for (int i = all.size() - 1; i >= 0; i--) post(sam, room, all.get(i));

        ActivityController<HuddleActivity> huddle = openFromLanding(start(), "Pages 3050");
        ChatAdapter chat = chat(huddle.get());
        // The first page is the newest 50: m53 down to m04.
        waitUntil(() -> lines(chat).equals(all.subList(0, 50)));
        RecyclerView list = (RecyclerView) huddle.get().findViewById(R.id.recyclerview);
        // Scrolling to the last item, the oldest shown, asks for the older page; later advances
        // the looper so the smooth scroll runs.
        list.smoothScrollToPosition(chat.getItemCount() - 1);
        later(3000);
        // The three oldest, m03 to m01, must join below the first page.
        waitUntil(() -> lines(chat).equals(all));

        close(huddle);
        // Although 53 were shown, the cache keeps only 50.
        waitUntil(() -> ChatHistory.getChannelCount(room.getId()) == 50);
        List<String> cached = new ArrayList<>();
        for (Chat c : await(ChatHistory.loadCacheHistoryObs(room.getId()))) cached.add(c.getText());
        // The cache's order is not relied on; a reverse sort of the padded texts gives m53 down to
        // m04 again.
        Collections.sort(cached, Collections.reverseOrder());
        assertEquals(all.subList(0, 50), cached);
    }

    /** Live merge: another member's message arrives live, once; open means read; two quick sends both go out. */
    @Test
    public void liveMessageArrivesOnceAndOpenMarksRead() throws Exception {
        User sam = signUp("+15555553061", "Sam6");
        signIn("+15555553060", "Liv");
        Huddle room = await(app.huddles().newHuddleObs("Live 3060", null, "l", Optional.of(false)));
        // The other user is made a member, so their post counts as unread for the signed-in
        // account.
        await(app.huddles().addHuddleMembersObs(room.getId(), Collections.singletonList(sam.getId())));
        post(sam, room, "before you came 3060");
        // One post before opening gives an unread count of 1 on the server.
        assertEquals(1, unread(room));

        ActivityController<HuddleActivity> huddle = openFromLanding(start(), "Live 3060");
        ChatAdapter chat = chat(huddle.get());
        // Opening the chat must bring the server's unread count to 0.
        waitUntil(() -> lines(chat).equals(Collections.singletonList("before you came 3060")) && unread(room) == 0);

        post(sam, room, "live from sam 3060");
        // Equality with the full list proves the live message arrives once and above the earlier
        // one.
        waitUntil(() -> lines(chat).equals(Arrays.asList("live from sam 3060", "before you came 3060")));
        // A message that arrives while the chat is open stays read.
        waitUntil(() -> unread(room) == 0);

        // The app's own copy of the huddle is passed to the messaging controller.
        Huddle open = app.huddles().getHuddle(room.getId()).get();
        // Only the text argument is present; the send goes through the app, not straight to the
        // server.
        app.messaging().sendMessage(open, Optional.absent(), Optional.absent(), Optional.of("one 3060"), Optional.absent(), Optional.absent(), Optional.absent());
        app.messaging().sendMessage(open, Optional.absent(), Optional.absent(), Optional.of("two 3060"), Optional.absent(), Optional.absent(), Optional.absent());
        // the two go out on their own threads, so either may reach the server first
        List<String> all = sorted(Arrays.asList("two 3060", "one 3060", "live from sam 3060", "before you came 3060"));
        // Both sorted sides ignore arrival order; sent with null waits for every own message to be
        // confirmed.
        waitUntil(() -> sorted(lines(chat)).equals(all) && sent(chat, null));
        assertEquals(all, sorted(history(sam.getAuthToken(), room)));
    }

    // ---- helpers: people and the server

    /** Signs in through the app's account controller, with an alias so that the start goes to landing. */
    private void signIn(String phone, String alias) {
        // the profile fetch that login starts ends first, else its older copy may follow the alias
        Host.signIn(phone);
        // The awaited profile write finishes before the test goes on, so the start screen sees an
        // alias.
        await(GameOnApplication.getInstance().account().putProfile(Optional.of(alias), Optional.absent(), Optional.absent()));
    }

    /** Another person, signed up on the server through the app's request classes. */
    private User signUp(String phone, String alias) throws Exception {
        // The code request makes the stub server issue a code, which server.code reads back to log
        // in.
        call(new CodeRequest(phone));
        User user = call(new LoginRequest(phone, server.code(phone)));
        // The alias is set with the new user's own token.
        call(new EditProfileRequest(user.getAuthToken(), Optional.of(alias), Optional.absent(), Optional.absent()));
        return user;
    }

    /**
     * Builds a text message with a fresh random id and type "chat" and sends it with the sender's
     * token straight to the server.
     */
    private static void post(User from, Huddle huddle, String text) throws Exception {
        Chat chat = new Chat();
        chat.setId(UUID.randomUUID().toString());
        chat.setType("chat");
        chat.setText(text);
        call(new SendMessageRequest(from.getAuthToken(), huddle.getId(), chat));
    }

    /** The huddle's messages on the server, newest first: texts, and sticker ids. */
    private static List<String> history(String token, Huddle huddle) throws Exception {
        List<String> out = new ArrayList<>();
        // line maps sticker messages to their ids, so the list compares directly with lines.
        for (Chat c : call(new LoadMessageHistoryRequest(token, huddle.getId(), null, 50))) out.add(line(c));
        return out;
    }

    /** The huddle's unread count for the signed-in user, as the server tells it. */
    private int unread(Huddle huddle) {
        try {
            // The token is read at call time, so it belongs to whoever is signed in now.
            return call(new HuddleRequest(app.account().getAuthToken().get(), huddle.getId())).getUnreadCount();
        } catch (Exception e) {
            // The checked exception becomes an AssertionError so unread can be used inside
            // waitUntil lambdas.
            throw new AssertionError(e);
        }
    }

    private static Topic topic(String id, String name) {
        Topic topic = new Topic(id, name);
        // Every topic built here is given the type "publisher".
        topic.setType("publisher");
        return topic;
    }

    /** Lets the main looper's clock run on (animations, delayed posts). */
    private static void later(long millis) {
        // idleFor moves the paused main looper's clock forward and runs whatever falls due in that
        // time.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    private static void waitUntil(BooleanSupplier condition) {
        // Host.waitFor returns false on timeout, which assertTrue turns into a failure.
        assertTrue(Host.waitFor(condition, WAIT));
    }

    /** The network goes down or up, as the phone tells the app. */
    private void online(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow's active network becomes a Wi-Fi network, connected or disconnected as the
        // flag says.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, up));
        // The broadcast announces the change to the app's registered receivers.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    // ---- helpers: screens

    private Activity start() throws Exception {
        // StartActivity is opened by explicit class name; with a signed-in account that has an
        // alias it must start the landing, which started asserts.
        open(new Intent(Intent.ACTION_MAIN).setClassName(app, StartActivity.class.getName()));
        return open(started(LandingActivity.class)).get();
    }

    private static Intent started(Class<? extends Activity> type) {
        // Host.nextStarted waits up to WAIT for an activity start; null fails the test with the
        // expected type in the message.
        Intent intent = Host.nextStarted(WAIT);
        assertNotNull(type.getSimpleName() + " not started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Creates, starts and resumes the activity, as the host would; it is ended after the test. */
    private <A extends Activity> ActivityController<A> open(Intent intent) throws Exception {
        // The class is loaded from the intent's component name; the cast is unchecked, so A is
        // whatever the caller assigns to.
        @SuppressWarnings("unchecked") Class<A> type = (Class<A>) Class.forName(intent.getComponent().getClassName());
        ActivityController<A> controller = Host.open(type, intent);
        opened.add(0, controller);
        return controller;
    }

    /** Taps the huddle's square in the landing's "My Huddles" row. */
    private ActivityController<HuddleActivity> openFromLanding(Activity landing, String name) throws Exception {
        // Waits until the row and the named huddle are shown, since row and tile throw when either
        // is absent.
        View root = landing.getWindow().getDecorView();
        waitUntil(() -> texts(root).contains("My Huddles") && texts(row(root, "My Huddles")).contains(name));
        View square = tile(row(root, "My Huddles"), name);
        AdapterView<?> grid = (AdapterView<?>) square.getParent();
        // performItemClick runs the grid's item-click listener, which a plain click on the square
        // might not reach.
        grid.performItemClick(square, grid.indexOfChild(square), 0);
        return open(started(HuddleActivity.class));
    }

    /** The avatar bitmap that Ion shows in this huddle's square in "My Huddles", once it shows. */
    private static Bitmap squareBitmap(View root, String name) {
        // Returns null rather than throwing, so it can be polled while the landing reloads.
        if (!texts(root).contains("My Huddles") || !texts(row(root, "My Huddles")).contains(name)) return null;
        Drawable avatar = ((ImageView) tile(row(root, "My Huddles"), name).findViewById(R.id.avatar)).getDrawable();
        // Until Ion has set its own drawable there is no bitmap to read.
        if (!avatar.getClass().getSimpleName().equals("IonDrawable")) return null;
        try {
            Method getInfo = avatar.getClass().getMethod("getBitmapInfo");
            getInfo.setAccessible(true); // IonDrawable is package-private
            BitmapInfo info = (BitmapInfo) getInfo.invoke(avatar);
            // A missing BitmapInfo also counts as not loaded yet.
            return info == null ? null : info.bitmap;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Back in the header, then the host ends the activity. */
    private static void close(ActivityController<HuddleActivity> huddle) {
        // lefticon in the header is the back control.
        huddle.get().findViewById(R.id.header).findViewById(R.id.lefticon).performClick();
        waitUntil(huddle.get()::isFinishing);
        // The controller drives pause, stop and destroy by hand, so the screen is torn down before
        // the next step.
        huddle.pause().stop().destroy();
    }

    private static ChatAdapter chat(Activity huddle) {
        for (Fragment f : ((FragmentActivity) huddle).getSupportFragmentManager().getFragments()) {
            // The chat tab is the ChatFragment among the support fragments; its list's adapter
            // holds the messages.
            if (f instanceof ChatFragment) return (ChatAdapter) ((RecyclerView) f.getView().findViewById(R.id.recyclerview)).getAdapter();
        }
        throw new AssertionError("no chat tab");
    }

    /** The chat's texts and sticker ids, newest first. */
    private static List<String> lines(ChatAdapter chat) {
        List<String> out = new ArrayList<>();
        // Only text and sticker items count; any other kind of item in the adapter is skipped.
        for (int i = 0; i < chat.getItemCount(); i++) if (chat.getItem(i).isText() || chat.getItem(i).isSticker()) out.add(line(chat.getItem(i)));
        return out;
    }

    private static List<String> sorted(List<String> list) {
        // Copies first, so the caller's list keeps its order.
        List<String> out = new ArrayList<>(list);
        Collections.sort(out);
        return out;
    }

    private static String line(Chat chat) {
        // Stickers are identified by id, anything else by its text.
        return chat.isSticker() ? chat.getSticker().getId() : chat.getText();
    }

    /** Every own message with this text (any, when null) has come back from the server. */
    private static boolean sent(ChatAdapter chat, String text) {
        for (int i = 0; i < chat.getItemCount(); i++) {
            Chat c = chat.getItem(i);
            // The first matching item whose send status is not NONE makes the answer false; an
            // empty chat gives true, so callers pair it with a lines check.
            if ((text == null || text.equals(c.getText())) && c.getSendStatus() != Chat.SendStatus.NONE) return false;
        }
        return true;
    }

    /** Taps the sticker button at the left of the comment box. */
    private static StickerFragment openStickerWheel(HuddleActivity huddle) {
        View comment = huddle.findViewById(R.id.comment);
        long t = SystemClock.uptimeMillis();
        // Down and then up 50 ms later, at a point just inside the comment box's left edge.
        comment.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, comment.getLeft() + 4, 10, 0));
        comment.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, comment.getLeft() + 4, 10, 0));
        // A one-element array lets the lambda hand back the fragment it finds.
        StickerFragment[] wheel = {null};
        waitUntil(() -> {
            for (Fragment f : huddle.getSupportFragmentManager().getFragments()) {
                // Only a resumed fragment with a view counts, so a fragment still being added is
                // skipped.
                if (f instanceof StickerFragment && f.isResumed() && f.getView() != null) wheel[0] = (StickerFragment) f;
            }
            // The pack wheel must have laid out at least one child before it is used.
            return wheel[0] != null && ((WheelView) wheel[0].getView().findViewById(R.id.packwheel)).getChildCount() > 0;
        });
        // One more second on the looper lets the wheel's animations finish before anything is
        // read.
        later(1000);
        return wheel[0];
    }

    private static List<String> packNames(StickerFragment wheel) {
        AdapterView<?> packs = (AdapterView<?>) wheel.getView().findViewById(R.id.packwheel);
        List<String> out = new ArrayList<>();
        // Pack names in adapter order, Recent included.
        for (int i = 0; i < packs.getAdapter().getCount(); i++) out.add(((StickerPack) packs.getAdapter().getItem(i)).getName());
        return out;
    }

    private static List<String> recentStickerIds(StickerFragment wheel) {
        AdapterView<?> packs = (AdapterView<?>) wheel.getView().findViewById(R.id.packwheel);
        // The last adapter item is the Recent pack.
        StickerPack recent = (StickerPack) packs.getAdapter().getItem(packs.getAdapter().getCount() - 1);
        List<String> out = new ArrayList<>();
        for (com.valdedex.gameon.model.Sticker s : recent.getStickers()) out.add(s.getId());
        return out;
    }

    private static WheelView currentStickerWheel(StickerFragment wheel) {
        WheelView[] found = {null};
        waitUntil(() -> {
            // Two sticker wheels exist; the one in use is visible, has children and has a selected
            // view.
            for (int id : new int[]{R.id.stickerwheel1, R.id.stickerwheel2}) {
                WheelView w = (WheelView) wheel.getView().findViewById(id);
                if (w.getVisibility() == View.VISIBLE && w.getChildCount() > 0 && w.getSelectedView() != null) found[0] = w;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Taps the middle of a sticker wheel; returns the id of the sticker there. */
    private static String tap(WheelView wheel) {
        // The id is read before the touch, while the selected view still holds that sticker.
        String id = ((com.valdedex.gameon.ui.widget.StickerItem) wheel.getSelectedView()).getSticker().getId();
        long t = SystemClock.uptimeMillis();
        // The middle of the wheel, where the selected sticker sits.
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        return id;
    }

    private static LandingRowView row(View root, String title) {
        for (View v : find(root, LandingRowView.class)) {
            // The first row whose title text matches; a missing row throws, so callers check texts
            // first.
            if (title.equals(((TextView) v.findViewById(R.id.title)).getText().toString())) return (LandingRowView) v;
        }
        throw new AssertionError("no row " + title);
    }

    /** The list item (a direct child of its list) that shows this name. */
    private static View tile(View list, String name) {
        for (View v : find(list, TextView.class)) {
            // Only an exact text match is taken.
            if (!name.equals(((TextView) v).getText().toString())) continue;
            while (!(v.getParent() instanceof AdapterView || v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
            return v;
        }
        throw new AssertionError("no " + name + " in " + texts(list));
    }

    /** The texts shown under a view, in layout order. */
    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (View v : find(root, TextView.class)) {
            // Hidden views and empty texts are left out, so the list shows what a user would see.
            if (v.isShown() && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    private static List<View> find(View v, Class<?> type) {
        List<View> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(v);
        // Depth-first, parent before children, so results follow layout order; the root itself is
        // included when it matches.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(find(((ViewGroup) v).getChildAt(i), type));
        return out;
    }
}
