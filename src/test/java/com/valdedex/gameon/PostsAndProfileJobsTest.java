package com.valdedex.gameon;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.google.common.base.Optional;
import com.valdedex.gameon.model.Chat;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.Media;
import com.valdedex.gameon.net.DataResponse;
import com.valdedex.gameon.net.GOSpringAndroidSpiceRequest;
import com.valdedex.gameon.net.huddle.LoadMessageHistoryRequest;
import com.valdedex.gameon.net.huddle.SendMessageRequest;
import com.valdedex.gameon.ui.activity.HuddleActivity;
import com.valdedex.gameon.ui.activity.ShowMediaActivity;
import com.valdedex.gameon.ui.activity.StartActivity;
import com.valdedex.gameon.ui.activity.UGCActivity;
import com.valdedex.gameon.ui.adapter.ChatAdapter;
import com.valdedex.gameon.ui.fragment.ChatFragment;
import com.valdedex.gameon.ui.fragment.UGCFragment;
import com.valdedex.gameon.ui.widget.TouchImageView;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.VideoCache;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.springframework.web.client.RestTemplate;

import java.awt.image.BufferedImage;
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

import rx.Observable;
import stubs.server.Server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

    /** Job 1: the chat's camera button, a gallery pick, the preview, send: the photo is posted and shows in the chat. */
    @Test
    public void postPhotoFromGallery() throws Exception {
        HuddleActivity huddle = openHuddle(signIn("+15555555001", "Pia"), "Pia's Posts");
        File photo = jpeg("pick.jpg", 64, 48);
        Uri picked = Gallery.add(photo, "image/jpeg", 0);
        UGCActivity ugc = openCamera(huddle);

        Intent chooser = Host.nextStarted(WAIT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(ugc).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        View preview = fragmentView(ugc, UGCFragment.class);
        click(preview.findViewById(R.id.send));
        assertTrue(ugc.isFinishing());
        assertEquals("image", shadowOf(ugc).getResultIntent().getType());

        Chat posted = lastMessage(huddle.getIntent().<Huddle>getParcelableExtra("huddle").getId());
        assertTrue(posted.isUGCImage());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), download(posted.getUGC().getMedia().getURL()));
        ChatAdapter chats = (ChatAdapter) ((RecyclerView) chatFragment(huddle).getView().findViewById(R.id.recyclerview)).getAdapter();
        assertTrue("shows in the chat", Host.waitFor(() -> chats.getSortedMessages().stream()
                .anyMatch(c -> c.getId().equals(posted.getId()) && c.isUGCImage()), WAIT));
    }

    /** Job 3: tapping a photo in the chat shows it full screen; tapping a video caches it and plays the cached file. */
    @Test
    public void mediaOpensFullScreen() throws Exception {
        Activity landing = signIn("+15555555003", "Mo");
        Huddle h = await(app.huddles().newHuddleObs("Mo's Media", null, "media", Optional.of(false)));
        File clip = new File(app.getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        Chat photo = post(h, jpeg("full.jpg", 80, 60), "image/jpeg");
        Chat video = post(h, clip, "video/mp4");
        HuddleActivity huddle = open(landing, h);

        ShowMediaActivity shown = (ShowMediaActivity) Host.launch(tapThumb(huddle, photo));
        TouchImageView image = (TouchImageView) shown.findViewById(R.id.photo);
        System.out.println("PROBE d0 " + image.getDrawable());
        assertTrue("image shown", Host.waitFor(() -> image.getDrawable() != null, WAIT));
        System.out.println("PROBE d1 " + image.getDrawable() + " " + image.getDrawable().getIntrinsicWidth());
        Host.waitFor(() -> false, 3000);
        System.out.println("PROBE d2 " + image.getDrawable() + " " + image.getDrawable().getIntrinsicWidth());
        assertEquals(View.GONE, shown.findViewById(R.id.video).getVisibility());

        shown = (ShowMediaActivity) Host.launch(tapThumb(huddle, video));
        File cached = VideoCache.getVideoFileForUri(app, video.getUGC().getMedia().getURL());
        VideoView player = (VideoView) shown.findViewById(R.id.video);
        assertTrue("video cached", Host.waitFor(() -> shadowOf(player).getVideoURIString() != null, WAIT));
        assertEquals(Uri.fromFile(cached).toString(), shadowOf(player).getVideoURIString());
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(cached.toPath()));
        shadowOf(player).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertTrue(player.isPlaying());
    }

    /** Taps the thumbnail of the chat's media in the huddle's chat; the screen that it opens. */
    private static Intent tapThumb(HuddleActivity huddle, Chat chat) {
        RecyclerView list = (RecyclerView) chatFragment(huddle).getView().findViewById(R.id.recyclerview);
        ChatAdapter chats = (ChatAdapter) list.getAdapter();
        assertTrue("in the chat", Host.waitFor(() -> chats.getSortedMessages().contains(chat), WAIT));
        list.scrollToPosition(chats.getPositionForItem(chat));
        View[] thumb = new View[1];
        assertTrue("thumbnail shown", Host.waitFor(() -> {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(chats.getPositionForItem(chat));
            return holder != null && (thumb[0] = holder.itemView.findViewById(R.id.thumb)) != null;
        }, WAIT));
        click(thumb[0]);
        Intent intent = Host.nextStarted(WAIT);
        assertEquals(ShowMediaActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(chat.getUGC().getMedia().getURL(), intent.getStringExtra("url"));
        return intent;
    }

    /** A media message in the huddle, posted through the app's own request as a member's phone does. */
    private Chat post(Huddle huddle, File file, String type) throws Exception {
        Chat chat = new Chat();
        chat.setId(UUID.randomUUID().toString());
        chat.setType("chat");
        chat.newUGC();
        Media media = new Media();
        media.setURL(Uri.fromFile(file).toString());
        media.setType(type);
        chat.getUGC().setMedia(media);
        chat.getUGC().setThumbnail(media);
        return call(new SendMessageRequest(app.loadAuthTokenPrefs(), huddle.getId(), chat));
    }

    /** The chat's camera button, with the camera and storage granted: the UGC screen it opens. */
    private UGCActivity openCamera(HuddleActivity huddle) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        installGallery();
        tapRightEdge(chatFragment(huddle).getView().findViewById(R.id.comment));
        Intent intent = Host.nextStarted(WAIT);
        assertEquals(UGCActivity.class.getName(), intent.getComponent().getClassName());
        return (UGCActivity) Host.launch(intent);
    }

    /** A gallery app on the phone that answers GET_CONTENT for any type. */
    private void installGallery() throws Exception {
        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addDataType("*/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gallery, filter);
    }

    private static ChatFragment chatFragment(FragmentActivity huddle) {
        return (ChatFragment) huddle.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ChatFragment).findFirst().get();
    }

    /** The view of the fragment of that type, once the activity shows it. */
    private static View fragmentView(FragmentActivity activity, Class<? extends Fragment> type) {
        Fragment[] found = new Fragment[1];
        assertTrue(type.getSimpleName() + " not shown", Host.waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (type.isInstance(f) && f.getView() != null) found[0] = f;
            return found[0] != null;
        }, WAIT));
        return found[0].getView();
    }

    /** A tap, and the app's debounced click handling that follows it. */
    private static void click(View view) {
        assertTrue(view.performClick());
        Host.waitFor(() -> false, 500);
    }

    /** A JPEG of one colour in the app's cache, as a camera or gallery app leaves one. */
    private File jpeg(String name, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(0, 0, width / 2, height);
        File file = new File(app.getCacheDir(), name);
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /** The newest message the server holds for the huddle, once there is one. */
    private Chat lastMessage(String huddleId) throws Exception {
        List<Chat>[] found = new List[1];
        assertTrue("posted", Host.waitFor(() -> {
            try {
                found[0] = call(new LoadMessageHistoryRequest(app.loadAuthTokenPrefs(), huddleId, null, 1));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return !found[0].isEmpty();
        }, WAIT));
        return found[0].get(0);
    }

    private static <T> T call(GOSpringAndroidSpiceRequest<? extends DataResponse<T>> request) throws Exception {
        request.setRestTemplate(new RestTemplate());
        return request.loadDataFromNetwork().getData();
    }

    private static byte[] download(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return IOUtils.toByteArray(in);
        }
    }

    /** The host's gallery: files with their type, path, orientation and duration, as the media store gives them. */
    public static class Gallery extends ContentProvider {
        private static final Map<Uri, Object[]> ITEMS = new HashMap<>();

        static Uri add(File file, String type, int durationMs) {
            Robolectric.setupContentProvider(Gallery.class, "gallery.host");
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
            return (String) ITEMS.get(uri)[1];
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open((File) ITEMS.get(uri)[0], ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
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
        return open(landing, await(app.huddles().newHuddleObs(name, null, "posts", Optional.of(false))));
    }

    /** Opens the huddle from landing as a huddle tile does. */
    private HuddleActivity open(Activity landing, Huddle h) throws Exception {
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
