/*
 * Stores objects in `SharedPreferences` under a key. Each object is turned into Gson JSON,
 * gzip-compressed and then Base64-encoded. `loadObject` reverses those steps. On a missing key or
 * any failure it falls back to the supplied default. `saveObject` removes the key when given a
 * null object.
 */
package com.valdedex.gameon.util;

import android.content.SharedPreferences;
import android.util.Base64;

import com.google.common.base.Preconditions;
import com.google.gson.Gson;

import java.lang.reflect.Type;

import rx.functions.Func0;

/**
 * Preferences util
 */
public class PrefUtil {

  private static final String TAG = PrefUtil.class.getSimpleName();

  public static <T> T loadObject(final SharedPreferences prefs, final String key, final Type type,
                                 final Func0<T> defaultValue) {
    Preconditions.checkNotNull(prefs, "prefs == null");
    Preconditions.checkNotNull(key, "key == null");
    Preconditions.checkNotNull(type, "type == null");
    // Base64, decompression and JSON parse errors are all swallowed here, so a corrupt stored
    // value behaves like a missing one.
    try {
      final String b64gzipData = prefs.getString(key, null);
      if (b64gzipData != null) {
        final byte[] gzipData = Base64.decode(b64gzipData, Base64.DEFAULT);
        if (gzipData != null) {
          final String json = StringUtil.decompressGZIP(gzipData);
          if (json != null) {
            Log.i(TAG, "(key: %s json size: %d compressed size: %d)", key, json.length(),
                gzipData.length);
            return Utils.newGson().fromJson(json, type);
          }
        }
      }
    } catch (final Exception ignored) {
    }
    // Returns null when no default supplier is given. The supplier is called only on this fallback
    // path.
    return defaultValue == null ? null : defaultValue.call();
  }

  public static void saveObject(final SharedPreferences prefs, final String key,
                                final Object object, final Type type) {
    Preconditions.checkNotNull(prefs, "prefs == null");
    Preconditions.checkNotNull(key, "key == null");
    try {
      String b64gzipData = null;
      if (object == null) {
        prefs.edit().remove(key).apply();
      } else {
        // `type` is required only when there is an object to serialise.
        Preconditions.checkNotNull(type, "type == null");
        final Gson gson = Utils.newGson();
        final String json = gson.toJson(object, type);
        Log.i(TAG, "saving json size: %s", json.length());
        Log.i(TAG, "saving json: %s", json);
        final byte[] gzipData = StringUtil.compressGZIP(json);
        Log.i(TAG, "saving bytes size: %s", gzipData == null ? 0 : gzipData.length);
        if (gzipData != null) {
          Log.i(TAG, "(key: %s json size: %d compressed size: %d)", key, json.length(),
              gzipData.length);
          b64gzipData = Base64.encodeToString(gzipData, Base64.DEFAULT);
        }
        // If compression yields null, a null string is written. A later `loadObject` then returns
        // the default.
        prefs.edit().putString(key, b64gzipData).apply();
      }
    } catch (final Exception e) {
      // Failures are logged and not rethrown, so callers cannot tell whether the save happened.
      Log.exception(TAG, e);
    }
  }
}
