/*
 * Robolectric tests that run the app's screens end to end against the stub server that Host.boot
 * returns. Each test signs in or starts the app through helpers, drives views by clicks and touch
 * events, and captures each screen the app starts with Host.nextStarted before launching it with
 * Host.launch. Results are checked on the server through the app's own requests (message history,
 * profile) and by downloading posted media. Media picks come from the Gallery content provider
 * below, whose static item map outlives each test. Host.closeScreens runs after every test,
 * whether it passed or failed.
 */
package com.valdedex.gameon;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.common.base.Optional;
import com.valdedex.gameon.model.Chat;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.Media;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.net.huddle.LoadMessageHistoryRequest;
import com.valdedex.gameon.net.huddle.SendMessageRequest;
import com.valdedex.gameon.net.user.CodeRequest;
import com.valdedex.gameon.net.user.EditProfileRequest;
import com.valdedex.gameon.net.user.LoginRequest;
import com.valdedex.gameon.net.user.ProfileRequest;
import com.valdedex.gameon.ui.activity.HelpOverlayActivity;
import com.valdedex.gameon.ui.activity.HuddleActivity;
import com.valdedex.gameon.ui.activity.JumbotronUGCActivity;
import com.valdedex.gameon.ui.activity.LandingActivity;
import com.valdedex.gameon.ui.activity.PhotoPickerActivity;
import com.valdedex.gameon.ui.activity.ProfileActivity;
import com.valdedex.gameon.ui.activity.ProfileEditActivity;
import com.valdedex.gameon.ui.activity.ProfileWebActivity;
import com.valdedex.gameon.ui.activity.RegisterActivity;
import com.valdedex.gameon.ui.activity.ReportActivity;
import com.valdedex.gameon.ui.activity.SettingsActivity;
import com.valdedex.gameon.ui.activity.ShareActivity;
import com.valdedex.gameon.ui.activity.ShowMediaActivity;
import com.valdedex.gameon.ui.activity.StartActivity;
import com.valdedex.gameon.ui.activity.UGCActivity;
import com.valdedex.gameon.ui.activity.WebActivity;
import com.valdedex.gameon.ui.adapter.ChatAdapter;
import com.valdedex.gameon.ui.fragment.ChatFragment;
import com.valdedex.gameon.ui.fragment.LatestFragment;
import com.valdedex.gameon.ui.fragment.RegisterCodeFragment;
import com.valdedex.gameon.ui.fragment.RegisterPhoneFragment;
import com.valdedex.gameon.ui.fragment.RegisterUserFragment;
import com.valdedex.gameon.ui.fragment.ShareChooserFragment;
import com.valdedex.gameon.ui.fragment.ShareLatestFragment;
import com.valdedex.gameon.ui.fragment.ShareMediaFragment;
import com.valdedex.gameon.ui.fragment.UGCFragment;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.VideoCache;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import stubs.server.Server;

import static com.valdedex.gameon.Host.await;
import static com.valdedex.gameon.Host.call;
import static com.valdedex.gameon.Host.fragmentView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Posts and media, web links, sharing into the app, profile and settings. */
@RunWith(RobolectricTestRunner.class)
public class PostsAndProfileJobsTest {
    /**
     * Time limit for every polling wait on the app or server. The short fixed pauses elsewhere
     * (300, 500, 1500) use the same calls.
     */
    private static final long WAIT = 10000;

    /**
     * Used to read the login code the server issued for a phone number, as signIn and the
     * help-overlay test do.
     */
    private Server server;
    /**
     * The application under test, cast so that its account, huddle and settings accessors are
     * reachable.
     */
    private GameOnApplication app;

    @Before
    public void boot() {
        // A fresh server handle is stored before each test, so server.code reads the codes of the
        // current run.
        server = Host.boot();
        app = (GameOnApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void close() {
        // JUnit runs this after every test, including failed ones.
        Host.closeScreens();
    }

    // JOBS

    /** The chat's camera button, a gallery pick, the preview, send: the photo is posted and shows in the chat. */
    @Test
    public void postPhotoFromGallery() throws Exception {
        // Signs in, then creates a private huddle and opens it from landing.
        HuddleActivity huddle = openHuddle(signIn("+1555555501", "Pia"), "Pia's Posts");
        // A 64 by 48 JPEG in the cache directory serves as the gallery photo.
        File photo = jpeg("pick.jpg", 64, 48);
        // Grants camera, audio and storage, installs a gallery app, and taps the camera icon at
        // the comment field's right edge.
        UGCActivity ugc = openCamera(huddle);

        // Registered with duration 0. pick waits for the chooser the UGC screen opens, then
        // answers with this Uri.
        pick(ugc, Gallery.add(photo, "image/jpeg", 0));
        click(fragmentView(ugc, UGCFragment.class).findViewById(R.id.send));
        // The UGC screen finishes once the upload completes, and its result intent carries the
        // media kind.
        assertTrue(Host.waitFor(ugc::isFinishing, WAIT));
        assertEquals("image", shadowOf(ugc).getResultIntent().getType());

        // Polls the server's history until a message exists, then takes the first entry.
        Chat posted = lastMessage(idOf(huddle));
        assertTrue(posted.isUGCImage());
        // Byte equality shows the photo was uploaded unchanged, not re-encoded.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), download(posted.getUGC().getMedia().getURL()));
        // The server holding the message is not enough; the chat's own adapter must also list it
        // with the same id as an image.
        ChatAdapter chats = chatAdapter(huddle);
        assertTrue("shows in the chat", Host.waitFor(() -> chats.getSortedMessages().stream()
                .anyMatch(c -> c.getId().equals(posted.getId()) && c.isUGCImage()), WAIT));
    }

    /**
     * A reaction composes the jumbotron; "more" shares the composed image, GameOn posts it to the huddle.
     * The chat rows hide their reaction buttons, so the test calls the chat's reaction handler as a row would.
     */
    @Test
    public void jumbotronReactionSharesAndPosts() throws Exception {
        HuddleActivity huddle = openHuddle(signIn("+1555555502", "Jo"), "Jo's Jumbotron");
        // Storage is granted first because the composed jumbotron is later read back from a file
        // path.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Built from lenient JSON: home team HAW with score 14, away team BEA with score 10.
        // deserialize returns an Optional, hence get().
        Chat event = Chat.deserialize(new JSONObject("{type:'event',gameEvent:{detail:'Touchdown',game:{"
                + "homeTeam:{alias:'HAW',matchStats:{score:'14'}},awayTeam:{alias:'BEA',matchStats:{score:'10'}}}}}")).get();
        // Reaction index 1 is passed, as a row's button would pass it.
        chatFragment(huddle).onPressReaction(event, 1);
        Intent intent = Host.nextStarted(WAIT);
        assertEquals(JumbotronUGCActivity.class.getName(), intent.getComponent().getClassName());
        JumbotronUGCActivity jumbo = (JumbotronUGCActivity) Host.launch(intent);
        // The home score is read from homeTeam.matchStats.score.
        assertEquals("14", text(jumbo, R.id.home_team_score));
        // The away alias comes first: BEA, then HAW.
        assertEquals("BEA vs HAW", text(jumbo, R.id.jumbotron_teams));

        click(jumbo.findViewById(R.id.share));
        // "More" wraps an ACTION_SEND in the system chooser. The inner intent is read from
        // EXTRA_INTENT.
        click(fragmentView(jumbo, ShareChooserFragment.class).findViewById(R.id.more_button));
        Intent chooser = Host.nextStarted(WAIT);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The hashtag is the teams line with the spaces removed: "BEA vs HAW" becomes "#BEAvsHAW".
        assertEquals("Reacting live to #BEAvsHAW", send.getStringExtra(Intent.EXTRA_TEXT));
        // The stream Uri's path is used directly as a file path, so the composed image must be a
        // file Uri that is already written.
        File composed = new File(send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath());
        assertTrue(composed.length() > 0);
        // After one share, the close button's label becomes the Done string.
        assertEquals(app.getString(R.string.done), text(jumbo, R.id.closebutton));

        // A second share, this time through the app's own button, posts to the huddle and ends the
        // jumbotron screen.
        click(jumbo.findViewById(R.id.share));
        click(fragmentView(jumbo, ShareChooserFragment.class).findViewById(R.id.gameon_button));
        assertTrue(Host.waitFor(jumbo::isFinishing, WAIT));
        Chat posted = lastMessage(idOf(huddle));
        assertTrue(posted.isUGCImage());
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(download(posted.getUGC().getMedia().getURL())));
        // The posted image has equal width and height; its exact size is not checked.
        assertEquals("the square jumbotron", image.getWidth(), image.getHeight());
    }

    /** Tapping a photo in the chat shows it full screen; tapping a video caches it and plays the cached file. */
    @Test
    public void mediaOpensFullScreen() throws Exception {
        Activity landing = signIn("+1555555503", "Mo");
        // The huddle is created through the app's huddle service, without opening any screen.
        Huddle h = await(app.huddles().newHuddleObs("Mo's Media", null, "media", Optional.of(false)));
        File clip = new File(app.getCacheDir(), "clip.mp4");
        // Twelve fixed bytes. They are only compared after the round trip through the cache;
        // nothing decodes them.
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        // Both messages are posted through SendMessageRequest with file Uris as their media URLs,
        // before the huddle screen opens.
        Chat photo = post(h, jpeg("full.jpg", 80, 60), "image/jpeg");
        Chat video = post(h, clip, "video/mp4");
        HuddleActivity huddle = open(landing, h);

        // tapThumb waits for the row, taps its thumbnail and returns the ShowMediaActivity intent,
        // which is then launched.
        ShowMediaActivity shown = (ShowMediaActivity) Host.launch(tapThumb(huddle, photo));
        // Each poll draws the screen, which lets the image load start, then checks whether the
        // spinner is still visible.
        assertTrue("image loaded", Host.waitFor(() -> {
            draw(shown);
            return !spinning(shown);
        }, WAIT));
        // The photo path shows the image view and hides the video view.
        assertEquals(View.VISIBLE, shown.findViewById(R.id.photo).getVisibility());
        assertEquals(View.GONE, shown.findViewById(R.id.video).getVisibility());

        ShowMediaActivity played = (ShowMediaActivity) Host.launch(tapThumb(huddle, video));
        // The cache file that VideoCache maps to the video's URL. The player must point at this
        // file, not at the remote URL.
        File cached = VideoCache.getVideoFileForUri(app, video.getUGC().getMedia().getURL());
        VideoView player = (VideoView) played.findViewById(R.id.video);
        // The player gets a URI only once caching is done, so its appearance is the signal to
        // continue.
        assertTrue("video cached", Host.waitFor(() -> shadowOf(player).getVideoURIString() != null, WAIT));
        assertEquals(Uri.fromFile(cached).toString(), shadowOf(player).getVideoURIString());
        // The cached file holds exactly the bytes that were posted.
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(cached.toPath()));
        // Robolectric's video view never prepares on its own, so the test fires the prepared
        // listener. Playback must then start and the spinner must hide.
        shadowOf(player).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertTrue(player.isPlaying());
        assertFalse(spinning(played));
    }

    /**
     * A gameons:// link from another app opens WebActivity on the https page and shares its URL; an
     * article from a huddle's Latest tab is posted from WebActivity to one of the user's huddles.
     */
    @Test
    public void webLinksOpenShareAndPost() throws Exception {
        Activity landing = signIn("+1555555504", "Wes");
        Huddle mine = await(app.huddles().newHuddleObs("Wes's Reads", null, "reads", Optional.of(false)));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("gameons://api.sportsapp.example/stickers/red.png"));
        // resolve checks that the manifest routes this link to WebActivity, then makes the intent
        // explicit.
        WebActivity web = (WebActivity) Host.launch(resolve(link, WebActivity.class));
        WebView page = (WebView) web.findViewById(R.id.webview);
        // The gameons scheme is loaded as https with the same host and path.
        assertEquals("https://api.sportsapp.example/stickers/red.png", shadowOf(page).getLastLoadedUrl());
        // Robolectric's WebView records the URL but loads nothing, so the test calls the client's
        // onPageFinished itself.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        // Once the page has finished, the header subtitle shows the URL's host.
        assertEquals("api.sportsapp.example", text(web.findViewById(R.id.header), R.id.subtitle));
        click(web.findViewById(R.id.header).findViewById(R.id.right2));
        // The share button starts a chooser; the shared text is read from the inner intent.
        Intent share = Host.nextStarted(WAIT).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://api.sportsapp.example/stickers/red.png"));

        // Hawks Fans is the first result of a name search the test runs against the server.
        HuddleActivity hawks = open(landing, await(app.huddles().searchHuddlesByNameObs("Hawks Fans", 0, 10)).get(0));
        ((ViewPager) hawks.findViewById(R.id.viewpager)).setCurrentItem(1);
        RecyclerView latest = (RecyclerView) fragmentView(hawks, LatestFragment.class).findViewById(R.id.recyclerview);
        // Waits for the article title to be laid out. The loop below climbs to the card view that
        // holds the click listener.
        View card = childWithText(latest, "Preview: Hawks at Bears");
        while (card.getId() != R.id.content_card) card = (View) card.getParent();
        // Tapping the card starts a WebActivity for the article, which is then launched.
        click(card);
        Intent article = Host.nextStarted(WAIT);
        web = (WebActivity) Host.launch(article);
        // right3 opens the share-to-huddle sheet. select_huddle then loads the user's huddles into
        // huddle_list.
        click(web.findViewById(R.id.header).findViewById(R.id.right3));
        View sheet = fragmentView(web, ShareLatestFragment.class);
        click(sheet.findViewById(R.id.select_huddle));
        ListView huddles = (ListView) sheet.findViewById(R.id.huddle_list);
        // The list is polled until it has more than two items. Rows that are not Huddle objects
        // are skipped by the instanceof check in the loop.
        assertTrue(Host.waitFor(() -> huddles.getCount() > 2, WAIT));
        for (int i = 0; i < huddles.getCount(); i++)
            if (huddles.getItemAtPosition(i) instanceof Huddle && ((Huddle) huddles.getItemAtPosition(i)).getId().equals(mine.getId()))
                huddles.performItemClick(null, i, i);
        // The sheet's single button sends the article to the selected huddle.
        click(sheet.findViewById(R.id.one_button).findViewById(R.id.button));
        Chat posted = lastMessage(mine.getId());
        // The article arrives as a news message that keeps the title and the image/png media type.
        assertTrue(posted.isNews());
        assertEquals("Preview: Hawks at Bears", posted.getArticle().getTitle());
        assertEquals("image/png", posted.getArticle().getMediaType());
    }

    /**
     * An image shared from another app goes to ShareActivity; the picked huddle opens with it ready and
     * sends it. A shared text is sent to the picked huddle, which opens. A wildcard image type takes
     * its subtype from the Uri's last segment. A share that reaches an open huddle screen while
     * storage is refused ends that screen.
     */
    @Test
    public void shareImageIntoHuddle() throws Exception {
        signIn("+1555555505", "Sue");
        Huddle h = await(app.huddles().newHuddleObs("Sue's Shares", null, "shares", Optional.of(false)));
        // Storage is granted because the shared image is read from the stream before it is sent.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = jpeg("shared.jpg", 40, 30);
        // An outside app's image share: ACTION_SEND with a content Uri from the Gallery provider.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Gallery.add(photo, "image/jpeg", 0));
        // Picking a huddle closes ShareActivity and starts HuddleActivity, which opens holding the
        // image in ShareMediaFragment.
        chooseHuddle(Host.launch(resolve(send, ShareActivity.class)), h);
        HuddleActivity huddle = (HuddleActivity) Host.launch(Host.nextStarted(WAIT));
        click(fragmentView(huddle, ShareMediaFragment.class).findViewById(R.id.send));
        Chat posted = lastMessage(h.getId());
        assertTrue(posted.isUGCImage());
        // The posted bytes are identical to the shared JPEG.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), download(posted.getUGC().getMedia().getURL()));

        // A text share is sent by the app itself. HuddleActivity is started but never launched
        // here.
        send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this");
        chooseHuddle(Host.launch(resolve(send, ShareActivity.class)), h);
        // Only the started screen's class is checked; the message is confirmed on the server
        // below.
        assertEquals(HuddleActivity.class.getName(), Host.nextStarted(WAIT).getComponent().getClassName());
        // lastMessage throws checked exceptions, which a lambda cannot throw, so they are rethrown
        // as AssertionError.
        assertTrue(Host.waitFor(() -> {
            try {
                return "Look at this".equals(lastMessage(h.getId()).getText());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, WAIT));

        // A new huddle, so that its newest message is the wildcard share.
        Huddle stars = await(app.huddles().newHuddleObs("Sue's Stars", null, "stars", Optional.of(false)));
        send = new Intent(Intent.ACTION_SEND).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, Gallery.add(photo, "image/jpeg", 0));
        chooseHuddle(Host.launch(resolve(send, ShareActivity.class)), stars);
        huddle = (HuddleActivity) Host.launch(Host.nextStarted(WAIT));
        click(fragmentView(huddle, ShareMediaFragment.class).findViewById(R.id.send));
        // taken as png (no dot in the Uri's last segment), which is sent re-encoded as jpg
        assertEquals("image/jpg", lastMessage(stars.getId()).getUGC().getMedia().getType());

        // Opens a huddle screen directly through a controller, so that a later intent can be
        // delivered to it while it is on screen.
        ActivityController<HuddleActivity> open = Host.open(HuddleActivity.class,
                new Intent(app, HuddleActivity.class).putExtra("huddle", stars));
        // Storage is refused only now, after the screen is open.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A new share arrives at the open screen through onNewIntent.
        open.newIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Gallery.add(photo, "image/jpeg", 0)));
        // The screen asks for storage before it handles the shared image.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(open.get()).getLastRequestedPermission().requestedPermissions[0]);
        // Reports the request as denied, as the system would after the user refuses.
        open.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denied storage request ends the huddle screen.
        assertTrue(open.get().isFinishing());
    }

    /**
     * The profile shows the user; editing saves alias, email and an avatar that the photo picker
     * crops to a square.
     */
    @Test
    public void profileEditSavesAliasEmailAndSquareAvatar() throws Exception {
        Activity landing = signIn("+1555555506", "Pat");
        // The landing avatar opens the profile.
        click(landing.findViewById(R.id.avataritem));
        Activity profile = Host.launch(next(ProfileActivity.class));
        assertEquals("Pat", text(profile, R.id.profile_alias));
        click(profile.findViewById(R.id.profile_edit));
        ProfileEditActivity edit = (ProfileEditActivity) Host.launch(next(ProfileEditActivity.class));
        assertEquals("Pat", text(edit, R.id.alias));
        // type taps the field, sets its text and sends Done.
        type(edit, R.id.alias, "Patty");
        type(edit, R.id.email, "patty@example.com");

        // Camera is granted and the gallery installed, so the picker can offer both sources.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        installGallery();
        click(edit.findViewById(R.id.avataritem));
        Intent pickerIntent = next(PhotoPickerActivity.class);
        Activity picker = Host.launch(pickerIntent);
        // A 64 by 48 photo is picked. The crop step should reduce it to 48 by 48, its shorter
        // side.
        pick(picker, Gallery.add(jpeg("face.jpg", 64, 48), "image/jpeg", 0));
        click(picker.findViewById(R.id.crop));
        assertTrue(Host.waitFor(picker::isFinishing, WAIT));
        // Robolectric does not carry a finished activity's result back to its caller, so the
        // picker's result is handed to the edit screen by hand.
        shadowOf(edit).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // right1 in the header saves. The edit screen finishes once the save completes.
        click(edit.findViewById(R.id.header).findViewById(R.id.right1));
        assertTrue("saved", Host.waitFor(edit::isFinishing, WAIT));

        // The saved profile is read back from the server with the stored auth token.
        User saved = call(new ProfileRequest(app.loadAuthTokenPrefs()));
        assertEquals("Patty", saved.getAlias());
        assertEquals("patty@example.com", saved.getEmail());
        BufferedImage avatar = ImageIO.read(new ByteArrayInputStream(download(saved.getAvatarURL())));
        // 64 by 48 cropped to a square gives 48 by 48.
        assertEquals(48, avatar.getWidth());
        assertEquals(48, avatar.getHeight());
        // The local account is updated as well, not only the server copy.
        assertEquals("Patty", app.account().getUser().get().getAlias());
    }

    /** Terms, contact by email, and the settings switches, which the app then reads back. */
    @Test
    public void profileTermsContactAndSettings() throws Exception {
        Activity landing = signIn("+1555555507", "Tom");
        click(landing.findViewById(R.id.avataritem));
        Activity profile = Host.launch(next(ProfileActivity.class));

        click(profile.findViewById(R.id.termsbutton));
        Activity terms = Host.launch(next(ProfileWebActivity.class));
        // Terms come from a bundled asset, which must exist in the APK's assets.
        assertEquals("file:///android_asset/terms.html", shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl());
        assertNotNull(app.getAssets().open("terms.html"));
        // The header's left icon closes the terms screen.
        click(terms.findViewById(R.id.header).findViewById(R.id.lefticon));
        assertTrue(Host.waitFor(terms::isFinishing, WAIT));

        click(profile.findViewById(R.id.contactbutton));
        // The contact button starts a chooser around an email intent, whose recipients are read
        // from the inner intent.
        Intent email = Host.nextStarted(WAIT).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{app.getString(R.string.contact_to_address)}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // The current values are recorded first, so the test holds whatever the defaults are.
        boolean push = app.isPushEnabled(), sound = app.isPushSoundEnabled(), starts = app.areGameStartNotificationsEnabled(),
                vibration = app.isWheelVibrationEnabled();
        click(profile.findViewById(R.id.settingsbutton));
        Activity settings = Host.launch(next(SettingsActivity.class));
        // Each of the four switches is clicked once; each setting must flip.
        for (int id : new int[]{R.id.push_switch, R.id.push_sound_switch, R.id.gamestart_switch, R.id.vibration_switch})
            settings.findViewById(id).performClick();
        assertEquals(!push, app.isPushEnabled());
        assertEquals(!sound, app.isPushSoundEnabled());
        assertEquals(!starts, app.areGameStartNotificationsEnabled());
        assertEquals(!vibration, app.isWheelVibrationEnabled());
        // A fresh settings screen reads the stored value back into its switch.
        Activity again = Host.launch(new Intent(app, SettingsActivity.class));
        assertEquals(!push, ((CompoundButton) again.findViewById(R.id.push_switch)).isChecked());
    }

    /** The profile's developer switches (a long press on the version) clear the alias and the auth token. */
    @Test
    public void profileDebugSwitchesClearAliasAndToken() throws Exception {
        Activity landing = signIn("+1555555508", "Dee");
        click(landing.findViewById(R.id.avataritem));
        Activity profile = Host.launch(next(ProfileActivity.class));
        // The version label's long press must be handled, shown by performLongClick returning
        // true.
        assertTrue(profile.findViewById(R.id.version).performLongClick());
        // The first dialog's positive button clears the alias, which is polled because the change
        // is not immediate.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue("alias cleared", Host.waitFor(() -> app.account().getUser().get().getAlias().isEmpty(), WAIT));
        // A second dialog follows; its positive button removes the stored auth token.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(app.loadAuthTokenPrefs());
    }

    /**
     * In a public huddle, a member's avatar opens the report screen; Spam thanks and Done closes it. A
     * user who is neither admin nor verified gets no camera button there (the UGC posting rule).
     */
    @Test
    public void reportUserFromPublicHuddle() throws Exception {
        Activity landing = signIn("+1555555509", "Ray");
        // Hawks Fans is public, and the signed-in user is neither its admin nor verified.
        HuddleActivity hawks = open(landing, await(app.huddles().searchHuddlesByNameObs("Hawks Fans", 0, 10)).get(0));
        RecyclerView list = (RecyclerView) chatFragment(hawks).getView().findViewById(R.id.recyclerview);
        // A message known to be in the huddle. The loop below climbs to the row that is a direct
        // child of the list.
        View row = childWithText(list, "14-10 at the half");
        while (row.getParent() != list) row = (View) row.getParent();
        TextView comment = (TextView) chatFragment(hawks).getView().findViewById(R.id.comment);
        // getCompoundDrawables returns left, top, right and bottom in that order. Index 2 is the
        // right drawable, where the camera icon would sit.
        assertNull("no camera for a user who may not post here", comment.getCompoundDrawables()[2]);
        // The row's avatar opens ReportActivity, which gets the huddle name as an extra.
        click(row.findViewById(R.id.avataritem));
        Intent intent = next(ReportActivity.class);
        assertEquals("Hawks Fans", intent.getStringExtra("huddle_name"));
        Activity report = Host.launch(intent);
        // The report screen names the author of the tapped row.
        assertEquals("Alex", text(report, R.id.name1));
        click(report.findViewById(R.id.spam));
        // This wait's result is ignored; the two asserts below check the outcome.
        Host.waitFor(() -> report.findViewById(R.id.thanks).getVisibility() == View.VISIBLE, WAIT);
        assertEquals(View.VISIBLE, report.findViewById(R.id.thanks).getVisibility());
        assertEquals(View.GONE, report.findViewById(R.id.spam).getVisibility());
        click(report.findViewById(R.id.done));
        assertTrue(Host.waitFor(report::isFinishing, WAIT));
    }

    /**
     * During sign-in, the code page's help offers "email us" (the contact chooser), and the user page's
     * help offers "add later", which saves the guest profile and ends on the done page.
     */
    @Test
    public void helpOverlayEmailsUsAndAddsLater() throws Exception {
        // start() runs StartActivity, which routes a fresh install to onboarding.
        Activity onboard = Host.launch(start());
        click(onboard.findViewById(R.id.getstarted));
        Activity landing = Host.launch(next(LandingActivity.class));
        click(landing.findViewById(R.id.avataritem));
        Activity profile = Host.launch(next(ProfileActivity.class));
        click(profile.findViewById(R.id.signin_button));
        FragmentActivity register = (FragmentActivity) Host.launch(next(RegisterActivity.class));

        // The ten digits typed below reach the server as +12015555510, as the wait on server.code
        // shows.
        String phone = "+12015555510";
        ((TextView) fragmentView(register, RegisterPhoneFragment.class).findViewById(R.id.phonenumber)).append("2015555510");
        click(fragmentView(register, RegisterPhoneFragment.class).findViewById(R.id.nextbutton));
        // The code request has reached the server once a code exists for the phone.
        assertTrue(Host.waitFor(() -> server.code(phone) != null, WAIT));
        View code = fragmentView(register, RegisterCodeFragment.class);
        click(code.findViewById(R.id.needhelp));
        Activity help = Host.launch(next(HelpOverlayActivity.class));
        assertEquals(app.getString(R.string.help_email_support), text(help, R.id.help_action));
        click(help.findViewById(R.id.help_action));
        Intent email = Host.nextStarted(WAIT).getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{app.getString(R.string.contact_to_address)}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // Closed directly; the email chooser has already been checked.
        help.finish();

        // Typing the server's code and pressing Done submits it. The pager then moves to page 2,
        // the user page.
        TextView field = (TextView) code.findViewById(R.id.code);
        field.setText(server.code(phone));
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ViewPager pager = (ViewPager) register.findViewById(R.id.pager);
        assertTrue("user page", Host.waitFor(() -> pager.getCurrentItem() == 2, WAIT));
        View user = fragmentView(register, RegisterUserFragment.class);
        // "Add later" opens the help overlay with a different action than on the code page.
        click(user.findViewById(R.id.addlater));
        Intent later = next(HelpOverlayActivity.class);
        help = Host.launch(later);
        assertEquals(app.getString(R.string.help_add_later), text(help, R.id.help_action));
        click(help.findViewById(R.id.help_action));
        assertTrue(Host.waitFor(help::isFinishing, WAIT));
        // The overlay's result is passed back by hand. The register screen then saves a guest
        // profile and moves to page 3.
        shadowOf(register).receiveResult(later, shadowOf(help).getResultCode(), shadowOf(help).getResultIntent());
        assertTrue("done page", Host.waitFor(() -> pager.getCurrentItem() == 3, WAIT));
        // The guest profile's alias on the server is the app's guest string.
        assertEquals(app.getString(R.string.guest), call(new ProfileRequest(app.loadAuthTokenPrefs())).getAlias());
    }

    // RULES AND ERROR PATHS

    /** A gallery video over 30 s or a file of another type is refused; a 30 s video is posted. */
    @Test
    public void ugcTakesVideosUpToThirtySeconds() throws Exception {
        HuddleActivity huddle = openHuddle(signIn("+1555555511", "Vic"), "Vic's Videos");
        File clip = new File(app.getCacheDir(), "long.mp4");
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        UGCActivity ugc = openCamera(huddle);

        // 30001 ms is one millisecond over the limit, so a toast refuses it.
        pick(ugc, Gallery.add(clip, "video/mp4", 30001));
        assertEquals(app.getString(R.string.ugc_video_duration_error), ShadowToast.getTextOfLatestToast());
        // The upload button opens the gallery chooser again for each new try.
        click(ugc.findViewById(R.id.uploadbutton));
        pick(ugc, Gallery.add(clip, "text/plain", 0));
        assertEquals(app.getString(R.string.ugc_unsupported_type), ShadowToast.getTextOfLatestToast());
        // Neither refused pick opened the preview fragment.
        assertFalse(ugc.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof UGCFragment));

        click(ugc.findViewById(R.id.uploadbutton));
        // Exactly 30000 ms is accepted; the limit is inclusive.
        pick(ugc, Gallery.add(clip, "video/mp4", 30000));
        View preview = fragmentView(ugc, UGCFragment.class);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.video).getVisibility());
        // Gives the metadata retriever a frame at time 0 for the clip's path, so a thumbnail can
        // be made from it.
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 0, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        click(preview.findViewById(R.id.send));
        // This wait's result is ignored; the result type and the server check below confirm the
        // post.
        Host.waitFor(ugc::isFinishing, WAIT);
        assertEquals("video", shadowOf(ugc).getResultIntent().getType());
        Chat posted = lastMessage(idOf(huddle));
        assertTrue(posted.isUGCVideo());
        assertArrayEquals(Files.readAllBytes(clip.toPath()), download(posted.getUGC().getMedia().getURL()));
    }

    /** WebActivity: a failed page offers Reload, which loads it again; mail links leave for a mail app (with none, the page stays), web links stay. */
    @Test
    public void webPageErrorOffersReloadAndMailLinksLeave() throws Exception {
        GameOnApplication.getInstanceAndInit();
        // The gameon scheme, without the s, is loaded as http.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("gameon://api.sportsapp.example/none"));
        WebActivity web = (WebActivity) Host.launch(resolve(link, WebActivity.class));
        WebView page = (WebView) web.findViewById(R.id.webview);
        WebViewClient client = shadowOf(page).getWebViewClient();
        assertEquals("http://api.sportsapp.example/none", shadowOf(page).getLastLoadedUrl());
        // Simulates a failed host lookup through the client's error callback.
        client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://api.sportsapp.example/none");
        assertEquals(View.GONE, page.getVisibility());
        View reload = web.findViewById(R.id.reload_button);
        assertEquals(View.VISIBLE, reload.getVisibility());
        // Another URL is loaded first, so the check below shows that Reload loads the failed page
        // again rather than keeping the last URL.
        page.loadUrl("about:blank");
        click(reload);
        Host.waitFor(() -> page.getVisibility() == View.VISIBLE, WAIT);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals("http://api.sportsapp.example/none", shadowOf(page).getLastLoadedUrl());

        // Returning true means the app handles the mailto link itself, by starting a browsable
        // VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(page, "mailto:desk@example.com"));
        Intent mail = Host.nextStarted(WAIT);
        assertEquals("mailto:desk@example.com", mail.getDataString());
        assertTrue(mail.hasCategory(Intent.CATEGORY_BROWSABLE));
        // An https link returns false and stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(page, "https://api.sportsapp.example/next"));

        // With no mail app on the phone, a mail link leaves the page open.
        shadowOf(app).checkActivities(true);
        // With activity checking on, Robolectric fails startActivity for an intent nothing
        // resolves. No intent is started and the page stays.
        client.shouldOverrideUrlLoading(page, "mailto:someone@example.com");
        assertNull(Host.nextStarted(300));
        assertFalse(web.isFinishing());
        assertEquals(View.VISIBLE, page.getVisibility());
    }

    /** ShowMediaActivity closes with a notice when the video can't be downloaded, or can't be played. */
    @Test
    public void showMediaClosesWhenVideoFails() throws Exception {
        GameOnApplication.getInstanceAndInit();
        // The .invalid domain never resolves, so the download fails and the screen closes with a
        // toast.
        Activity shown = Host.launch(new Intent(app, ShowMediaActivity.class)
                .putExtra("url", "https://nowhere.invalid/clip.mp4").putExtra("type", "video/mp4"));
        assertTrue(Host.waitFor(shown::isFinishing, WAIT));
        assertEquals("Can't load this video", ShadowToast.getTextOfLatestToast());

        // A PNG served as video/mp4. It downloads but cannot play.
        Activity played = Host.launch(new Intent(app, ShowMediaActivity.class)
                .putExtra("url", "https://api.sportsapp.example/stickers/red.png").putExtra("type", "video/mp4"));
        VideoView player = (VideoView) played.findViewById(R.id.video);
        // The error listener exists only once the player is set up, so the test polls for it
        // before firing an error.
        assertTrue(Host.waitFor(() -> shadowOf(player).getOnErrorListener() != null, WAIT));
        shadowOf(player).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(played.isFinishing());
        assertEquals("Can't play this video", ShadowToast.getTextOfLatestToast());
    }

    /** A profile save made while the app checks the profile (as the start does) is sent, not merged into that check. */
    @Test
    public void profileSaveDuringProfileCheckIsSent() throws Exception {
        signIn("+1555555512", "Kim");
        // Starts a profile check without waiting for it, as app start does, then saves while it
        // may still be in flight.
        app.account().fetchAuthTokenValid().subscribe(DefaultObserver.empty());
        await(app.account().putProfile(Optional.of("Kimberly"), Optional.absent(), Optional.absent()));
        // The server must hold the new alias, so the save was sent on its own.
        assertEquals("Kimberly", call(new ProfileRequest(app.loadAuthTokenPrefs())).getAlias());
    }

    // HELPERS

    /** Taps the thumbnail of the chat's media in the huddle's chat; the screen that it opens. */
    private static Intent tapThumb(HuddleActivity huddle, Chat chat) {
        // Waits for the chat to list the message, scrolls to its position, then polls until the
        // holder is bound and has a thumb view.
        RecyclerView list = (RecyclerView) chatFragment(huddle).getView().findViewById(R.id.recyclerview);
        ChatAdapter chats = chatAdapter(huddle);
        assertTrue("in the chat", Host.waitFor(() -> chats.getSortedMessages().contains(chat), WAIT));
        list.scrollToPosition(chats.getPositionForItem(chat));
        // A one-slot array lets the lambda hand the found view out.
        View[] thumb = new View[1];
        assertTrue("thumbnail shown", Host.waitFor(() -> {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(chats.getPositionForItem(chat));
            return holder != null && (thumb[0] = holder.itemView.findViewById(R.id.thumb)) != null;
        }, WAIT));
        click(thumb[0]);
        Intent intent = Host.nextStarted(WAIT);
        assertEquals(ShowMediaActivity.class.getName(), intent.getComponent().getClassName());
        // The opened screen gets the media URL as its url extra.
        assertEquals(chat.getUGC().getMedia().getURL(), intent.getStringExtra("url"));
        return intent;
    }

    /** A media message in the huddle, posted through the app's own request as a member's phone does. */
    private Chat post(Huddle huddle, File file, String type) throws Exception {
        Chat chat = new Chat();
        // A random id keeps posts from different tests apart.
        chat.setId(UUID.randomUUID().toString());
        chat.setType("chat");
        chat.newUGC();
        Media media = new Media();
        media.setURL(Uri.fromFile(file).toString());
        media.setType(type);
        chat.getUGC().setMedia(media);
        // The same Media object is the thumbnail, so the thumbnail points at the full file.
        chat.getUGC().setThumbnail(media);
        // Posted through SendMessageRequest with the stored token; the server's returned message
        // is used as the Chat.
        return call(new SendMessageRequest(app.loadAuthTokenPrefs(), huddle.getId(), chat));
    }

    /** Picks the huddle in the share screen's list, which then closes. */
    private static void chooseHuddle(Activity share, Huddle huddle) {
        // Every list item is cast to Huddle. Clicking the matching row picks that huddle.
        ListView list = (ListView) share.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++)
            if (((Huddle) list.getItemAtPosition(i)).getId().equals(huddle.getId())) list.performItemClick(null, i, i);
        // A fixed 300 pause, then the share screen must be finishing.
        Host.waitFor(() -> false, 300);
        assertTrue(share.isFinishing());
    }

    /** The host's chooser answers with the item the person picks in the gallery. */
    private static void pick(Activity activity, Uri picked) {
        // The chooser is the intent the screen just started. It must be ACTION_CHOOSER before a
        // result is faked for it.
        Intent chooser = Host.nextStarted(WAIT);
        assertNotNull("chooser opened", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Delivers RESULT_OK with the picked Uri as data, as the gallery would, followed by a 300
        // pause.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        Host.waitFor(() -> false, 300);
    }

    /** The activity of this app that the system would pick for an outside intent. */
    private Intent resolve(Intent intent, Class<? extends Activity> expected) {
        // MATCH_DEFAULT_ONLY counts only filters with CATEGORY_DEFAULT, as when the system
        // resolves an implicit intent.
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        assertNotNull("no activity for " + intent, info);
        assertEquals(expected.getName(), info.activityInfo.name);
        // A copy of the intent with its class set explicitly, so Host.launch starts that exact
        // activity.
        return new Intent(intent).setClassName(app, info.activityInfo.name);
    }

    /** The next screen the app starts, which must be of the given type. */
    private static Intent next(Class<? extends Activity> type) {
        // Fails with the expected class's simple name when nothing was started.
        Intent next = Host.nextStarted(WAIT);
        assertNotNull(type.getSimpleName() + " not started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Launches the app as the launcher does; the screen it routes to. */
    private Intent start() throws Exception {
        // An ACTION_MAIN to StartActivity, as from the launcher. The intent it starts next is
        // returned, not launched.
        Host.launch(new Intent(Intent.ACTION_MAIN).setClassName(app, StartActivity.class.getName()));
        Intent next = Host.nextStarted(WAIT);
        assertNotNull("StartActivity routed nowhere", next);
        return next;
    }

    private static String text(Activity activity, int id) {
        // Searches the whole decor view, so views outside the content area are found too.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Taps a field, types into it and ends with the keyboard's Done. */
    private static void type(Activity activity, int id, String text) {
        // Clicks first so focus handling runs, then sets the text and sends Done.
        TextView field = (TextView) activity.findViewById(id);
        click(field);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Presses a button of the dialog on screen. */
    private static void answer(int button) {
        // The latest dialog Robolectric recorded must still be showing before its button is
        // pressed. A 300 pause follows.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        Host.waitFor(() -> false, 300);
    }

    /** Draws the screen once, as the phone does each frame: Ion starts loading a view's image when it is drawn. */
    private static void draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Whether the screen shows its progress spinner. */
    private static boolean spinning(Activity activity) {
        // Checks only direct children of the content view, with an exact class match, so
        // ProgressBar subclasses are not counted.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i).getClass() == ProgressBar.class && content.getChildAt(i).getVisibility() == View.VISIBLE) return true;
        return false;
    }

    /** The laid-out view under the list that shows the text, once the list shows it. */
    private static View childWithText(ViewGroup list, String text) {
        // Polls until a matching view exists. Fails with the text in its message if none appears
        // in time.
        View[] found = new View[1];
        assertTrue(text + " not shown", Host.waitFor(() -> (found[0] = withText(list, text)) != null, WAIT));
        return found[0];
    }

    private static View withText(View view, String text) {
        // Depth-first, in child order; the first TextView whose text equals the string character
        // for character is returned.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private static String idOf(HuddleActivity huddle) {
        // The huddle's id comes from the parcelable "huddle" extra the screen was started with.
        return huddle.getIntent().<Huddle>getParcelableExtra("huddle").getId();
    }

    private static ChatAdapter chatAdapter(HuddleActivity huddle) {
        // The chat list's adapter, cast to ChatAdapter for its sorted messages and positions.
        return (ChatAdapter) ((RecyclerView) chatFragment(huddle).getView().findViewById(R.id.recyclerview)).getAdapter();
    }

    /** The chat's camera button, with the camera and storage granted: the UGC screen it opens. */
    private UGCActivity openCamera(HuddleActivity huddle) throws Exception {
        // Camera, audio and storage are all granted, so the UGC screen opens without permission
        // prompts.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        installGallery();
        // The camera sits as the comment field's right drawable, so it is hit by a touch near that
        // edge rather than a click.
        tapRightEdge(chatFragment(huddle).getView().findViewById(R.id.comment));
        Intent intent = Host.nextStarted(WAIT);
        assertEquals(UGCActivity.class.getName(), intent.getComponent().getClassName());
        return (UGCActivity) Host.launch(intent);
    }

    /** A gallery app on the phone that answers GET_CONTENT for any type. */
    private void installGallery() throws Exception {
        // Any GET_CONTENT with any MIME type resolves to this activity. addActivityIfNotPresent
        // keeps repeated calls from adding it twice.
        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addDataType("*/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gallery, filter);
    }

    private static ChatFragment chatFragment(FragmentActivity huddle) {
        // The first ChatFragment in the manager; get() throws if there is none.
        return (ChatFragment) huddle.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ChatFragment).findFirst().get();
    }

    /** A tap, and the app's debounced click handling that follows it. */
    private static void click(View view) {
        // performClick returns true only when a click listener ran. The 500 pause lets debounced
        // handling finish.
        assertTrue(view.performClick());
        Host.waitFor(() -> false, 500);
    }

    /** A JPEG of one colour in the app's cache, as a camera or gallery app leaves one. */
    private File jpeg(String name, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // The left half is filled with the graphics context's current colour; the right half keeps
        // the buffer's initial pixels.
        image.getGraphics().fillRect(0, 0, width / 2, height);
        File file = new File(app.getCacheDir(), name);
        // Written with ImageIO's JPEG writer.
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /** The newest message the server holds for the huddle, once there is one. */
    private Chat lastMessage(String huddleId) throws Exception {
        // A one-slot array lets the lambda hand the history out.
        List<Chat>[] found = new List[1];
        assertTrue("posted", Host.waitFor(() -> {
            try {
                // Each poll fetches the history again; the first entry of the last non-empty fetch
                // is returned.
                found[0] = call(new LoadMessageHistoryRequest(app.loadAuthTokenPrefs(), huddleId, null, 1));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return !found[0].isEmpty();
        }, WAIT));
        return found[0].get(0);
    }

    private static byte[] download(String url) throws IOException {
        // URL.openStream reads both the server's http URLs and file URLs.
        try (InputStream in = new URL(url).openStream()) {
            return IOUtils.toByteArray(in);
        }
    }

    /** The host's gallery: files with their type, path, orientation and duration, as the media store gives them. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so items from earlier tests remain. Each value is {file, type, duration in ms}.
         */
        private static final Map<Uri, Object[]> ITEMS = new HashMap<>();

        static Uri add(File file, String type, int durationMs) {
            // Registers the provider under the gallery.host authority on every add.
            Robolectric.setupContentProvider(Gallery.class, "gallery.host");
            // The id is the map's size before the put. Nothing is removed, so ids count up 0, 1, 2
            // and are not reused.
            Uri uri = Uri.parse("content://gallery.host/" + ITEMS.size());
            ITEMS.put(uri, new Object[]{file, type, durationMs});
            return uri;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            Object[] item = ITEMS.get(uri);
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < row.length; i++)
                row[i] = projection[i].equals(MediaStore.MediaColumns.DATA) ? ((File) item[0]).getPath()
                        : projection[i].equals(MediaStore.Video.VideoColumns.DURATION) ? item[2] : 0;
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The type given to add, which may differ from the file's real content, as the
            // text/plain case uses.
            return (String) ITEMS.get(uri)[1];
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file read-only, whatever mode is asked for.
            return ParcelFileDescriptor.open((File) ITEMS.get(uri)[0], ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns null, and delete and update report 0 rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A tap on the right end of a view, where a compound drawable sits. */
    private static void tapRightEdge(View view) {
        // A touch two pixels inside the right edge, at mid-height. Example: a view at (0, 100),
        // 300 wide and 40 high, is hit at (298, 120). The up event follows the down by 50, then a
        // 300 pause.
        long t = SystemClock.uptimeMillis();
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() - 2, y = at[1] + view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.waitFor(() -> false, 300);
    }

    /**
     * Signs in by phone through the account controller, as a user who named themselves on an earlier phone
     * (through the app's own requests), and starts the app, which routes to landing.
     */
    private Activity signIn(String phone, String alias) throws Exception {
        // The user is made and named on the server first: request a code, log in with the code the
        // server holds, set the alias with the returned token.
        call(new CodeRequest(phone));
        User named = call(new LoginRequest(phone, server.code(phone)));
        call(new EditProfileRequest(named.getAuthToken(), Optional.of(alias), Optional.absent(), Optional.absent()));
        // Host.signIn then signs the app in for the same phone, and start() routes to landing,
        // which is launched.
        Host.signIn(phone);
        return Host.launch(start());
    }

    /** Makes a private huddle of the user's and opens it from landing as a huddle tile does. */
    private HuddleActivity openHuddle(Activity landing, String name) throws Exception {
        // Makes the huddle through the huddle service, then opens it as open does.
        return open(landing, await(app.huddles().newHuddleObs(name, null, "posts", Optional.of(false))));
    }

    /** Opens the huddle from landing as a huddle tile does. */
    private HuddleActivity open(Activity landing, Huddle h) throws Exception {
        // Launch.huddleActivity starts the screen from landing. The started intent is then
        // launched, with a 1500 pause for it to load.
        Launch.huddleActivity(landing, h);
        HuddleActivity huddle = (HuddleActivity) Host.launch(Host.nextStarted(WAIT));
        Host.waitFor(() -> false, 1500);
        return huddle;
    }
}
