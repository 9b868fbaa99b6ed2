package com.valdedex.gameon.util;

import android.content.Context;

import com.google.common.base.Optional;
import com.google.common.hash.Hashing;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Videos downloaded into the app's cache folder, one file per URL, the oldest dropped past a
 * size limit.
 */
public class VideoCache {
    private static final String TAG = VideoCache.class.getSimpleName();
    private static final long MAX_BYTES = 50L * 1024 * 1024;

    private static File dir(Context context) {
        File dir = new File(context.getCacheDir(), "videos");
        dir.mkdirs();
        return dir;
    }

    public static File getVideoFileForUri(Context context, String url) {
        return new File(dir(context), Hashing.sha1().hashString(url, StandardCharsets.UTF_8) + ".mp4");
    }

    /** Deletes the oldest videos until the folder is under the limit. */
    public static void trim(Context context) {
        File[] files = dir(context).listFiles();
        if (files == null) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long total = 0;
        for (File f : files) total += f.length();
        for (int i = 0; i < files.length && total > MAX_BYTES; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    /**
     * The cached file when the video is already here. Otherwise absent, and the video is
     * downloaded into a temporary file in the cache folder that the callback receives.
     */
    public static Optional<File> downloadVideo(Context context, String url, FutureCallback<File> callback) {
        File file = getVideoFileForUri(context, url);
        if (file.exists()) {
            return Optional.of(file);
        }
        try {
            File temp = File.createTempFile("video", ".tmp", dir(context));
            Ion.with(context).load(url).write(temp).setCallback(callback);
        } catch (IOException e) {
            Log.exception(TAG, e);
            callback.onCompleted(e, null);
        }
        return Optional.absent();
    }
}
