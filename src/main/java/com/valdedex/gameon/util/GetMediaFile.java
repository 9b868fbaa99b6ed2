/*
 * Turns a media URI into a file path, or copies what the URI holds into a file at a given path.
 * getPath returns the path of file and scheme-less URIs directly and asks the content resolver for
 * the MediaStore DATA column of content URIs; copyUriToFile streams the content into the file.
 * Failures are logged and reported as null or false instead of thrown.
 */
package com.valdedex.gameon.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * File paths for media URIs.
 */
public class GetMediaFile {
    private static final String TAG = GetMediaFile.class.getSimpleName();

    /** The file path of a file or content URI; null when it has none. */
    public static String getPath(Context context, Uri uri) {
        // A URI parsed from a bare path has no scheme, so it is handled like a file URI.
        if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        // A null cursor is allowed in try-with-resources; close is then skipped and the method
        // falls through to null.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws when the provider has no DATA column; the catch
                // below logs that and null is returned.
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (RuntimeException e) {
            Log.exception(TAG, e);
        }
        return null;
    }

    /** Copies what the URI holds into the file; false on failure. */
    public static boolean copyUriToFile(Context context, Uri uri, String path) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            FileUtils.copyInputStreamToFile(in, new File(path));
            return true;
        } catch (IOException | RuntimeException e) {
            Log.exception(TAG, e);
            return false;
        }
    }
}
