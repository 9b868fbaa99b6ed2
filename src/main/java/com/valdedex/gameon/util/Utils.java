/*
 * Static helpers used across the app: hiding and showing the keyboard, a one-shot layout callback,
 * a Gson and a Jackson mapper set up for the app's JSON, null-to-empty guards for collections,
 * naming of output media files, a download prompt, user text search and lenient number and file
 * reading. Only the Jackson mapper is shared state; it is built once and reused. Parse, bind and
 * read failures are logged or swallowed and come back as 0, null or absent rather than as
 * exceptions.
 */
package com.valdedex.gameon.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdedex.gameon.R;
import com.valdedex.gameon.model.User;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import rx.functions.Action1;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Unknown JSON properties are skipped instead of failing the bind, so extra server fields
     * don't turn a jsonToPOJO result into null.
     */
    private static final ObjectMapper sMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static void closeKeyboard(Activity activity) {
        if (activity == null) return;
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view's window token still names the window whose
        // keyboard should be hidden.
        if (view == null) view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void openKeyboard(Context context) {
        if (context == null) return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only an activity can report a focused view; for other contexts, or when nothing has
        // focus, the keyboard is toggled instead of shown for a view.
        View view = context instanceof Activity ? ((Activity) context).getCurrentFocus() : null;
        if (view != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    /** Calls the action once, after the view's next layout. */
    public static void observeViewTree(final View view, final Action1<View> action) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Global layout fires on every later layout pass, so the listener removes itself
                // before calling the action, keeping it to one call.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                action.call(view);
            }
        });
    }

    /** Gson that writes Joda DateTimes as ISO-8601 strings and reads them back. */
    public static Gson newGson() {
        // nullSafe wraps the adapter so a JSON null reads as a null DateTime and a null field is
        // written as JSON null; write and read therefore never receive null.
        return new GsonBuilder().registerTypeAdapter(DateTime.class, new TypeAdapter<DateTime>() {
            @Override
            public void write(JsonWriter out, DateTime value) throws IOException {
                // Joda's toString gives ISO-8601 with the zone offset, which parseUTCDate reads
                // back and converts to UTC.
                out.value(value.toString());
            }

            @Override
            public DateTime read(JsonReader in) throws IOException {
                return DateUtil.parseUTCDate(in.nextString());
            }
        }.nullSafe()).create();
    }

    /** 0 when the text is not a number. */
    public static int parseInt(String text) {
        try {
            // trim lets " 42 " parse as 42; null text, "4x" and an overflow such as "3000000000"
            // all throw and end in 0.
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * A mutable map of the values by key, in the values' order (the huddle caches hand their lists
     * back in the server's order); a repeated key keeps the last value.
     */
    public static <K, V> Map<K, V> uniqueIndex(Iterable<V> values, Function<? super V, K> keyFunction) {
        // LinkedHashMap keeps insertion order, and putting a repeated key again replaces its value
        // but leaves the key where it first appeared.
        Map<K, V> map = new LinkedHashMap<>();
        for (V value : values) {
            map.put(keyFunction.apply(value), value);
        }
        return map;
    }

    /**
     * The empty fallbacks here and below are immutable, so callers may read them but not add to
     * them.
     */
    public static <T> Collection<T> collectionOrEmpty(Collection<T> collection) {
        return collection != null ? collection : Collections.<T>emptyList();
    }

    public static <K, V> Map<K, V> mapOrEmpty(Map<K, V> map) {
        return map != null ? map : Collections.<K, V>emptyMap();
    }

    public static <T> List<T> listOrEmpty(List<T> list) {
        return list != null ? list : Collections.<T>emptyList();
    }

    /**
     * A new file path in the app's pictures or movies folder, named by date and MIME type. A
     * thumbnail is always a JPEG. Absent when the folder can't be made.
     */
    public static Optional<String> createOutputMediaFile(Context context, Date date, String mimeType, boolean thumb) {
        // Any MIME type starting with "video" goes to the movies folder with a VID_ prefix; null
        // and every other type go to pictures with IMG_.
        boolean video = mimeType != null && mimeType.startsWith("video");
        File dir = context.getExternalFilesDir(video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir returns null when external storage is unavailable, so the internal
        // files folder is used instead.
        if (dir == null) dir = context.getFilesDir();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "can't create %s", dir);
            return Optional.absent();
        }
        // The extension is the MIME subtype: "video/mp4" gives "mp4"; with no slash, indexOf gives
        // -1, the substring starts at 0 and the whole type is kept.
        String ext = thumb || mimeType == null ? "jpg" : mimeType.substring(mimeType.indexOf('/') + 1);
        if (ext.equals("jpeg")) ext = "jpg";
        // Locale.US keeps the stamp's digits ASCII whatever the device locale is; a null date uses
        // the current time.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(date != null ? date : new Date());
        // For example "video/mp4" with thumb set gives VID_<stamp>_thumb.jpg, and "image/jpeg"
        // without it gives IMG_<stamp>.jpg.
        String name = (video ? "VID_" : "IMG_") + stamp + (thumb ? "_thumb." : ".") + ext;
        return Optional.of(new File(dir, name).getAbsolutePath());
    }

    /** Asks whether to save the media at the URL, and downloads it into the public folder. */
    public static void showAskDownloadMediaDialog(Context context, String url, String type) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.media_download_ask)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    // Only the Yes button downloads; the file goes under the URL's last path
                    // segment in the public movies or pictures folder, chosen by the same video
                    // prefix test, and its notification stays after completion.
                    Uri uri = Uri.parse(url);
                    boolean video = type != null && type.startsWith("video");
                    DownloadManager.Request request = new DownloadManager.Request(uri)
                            .setMimeType(type)
                            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                            .setDestinationInExternalPublicDir(video ? Environment.DIRECTORY_MOVIES
                                    : Environment.DIRECTORY_PICTURES, uri.getLastPathSegment());
                    ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
                })
                .show();
    }

    /** Binds the JSON to the type; null when it doesn't bind. */
    public static Object jsonToPOJO(JSONObject json, JavaType type) {
        try {
            // The org.json object is written back to text so Jackson can bind it; bind errors come
            // as IOException subclasses and are logged with the target type.
            return sMapper.readValue(json.toString(), type);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "jsonToPOJO %s: %s", type, e);
            return null;
        }
    }

    /** Whether the user's names, alias or phone contain the text, ignoring case. */
    public static boolean userContainsString(User user, String text) {
        // Both sides are lowercased in the default locale to ignore case; null fields are skipped,
        // and empty text matches any user with at least one non-null field.
        String query = text.toLowerCase(Locale.getDefault());
        for (String s : new String[]{user.getFirstName(), user.getLastName(), user.getAlias(), user.getPhone()}) {
            if (s != null && s.toLowerCase(Locale.getDefault()).contains(query)) {
                return true;
            }
        }
        return false;
    }

    /** null when the file can't be read. */
    public static byte[] readFileToByteArray(String path) {
        try {
            return FileUtils.readFileToByteArray(new File(path));
        } catch (IOException e) {
            Log.exception(TAG, e);
            return null;
        }
    }

    /**
     * Guava's Objects.equal is true when both are null or a.equals(b), so a List and a Set holding
     * the same items compare unequal.
     */
    public static <T> boolean equal(Collection<T> a, Collection<T> b) {
        return Objects.equal(a, b);
    }

    /** A deliberate crash, for testing crash reporting. */
    public static void crash() {
        throw new RuntimeException("Test crash");
    }
}
