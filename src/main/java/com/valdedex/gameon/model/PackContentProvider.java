package com.valdedex.gameon.model;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.controller.ShopController;
import com.valdedex.gameon.util.Log;
import com.google.common.base.Optional;

import java.io.FileNotFoundException;
import java.util.List;

/**
 * Sticker store
 */
public class PackContentProvider extends ContentProvider {

  private static final String TAG = PackContentProvider.class.getSimpleName();

  // URI match code for all stickers within the pack
  private static final int STICKERS = 1;

  // URI match code for a single sticker within the pack
  private static final int STICKERID = 2;

  /**
   * These are indices into the URI path segments: the pack id is first and the sticker id is
   * second.
   */
  private static final int SEGMENT_PACK = 0;
  private static final int SEGMENT_STICKER = 1;

  // Content provider authority, a unique identifier for this content provider
  private static final String AUTHORITY = "com.valdedex.gameon.packs";

  private static final UriMatcher uriMatcher = getUriMatcher();

  private static final String COLUMN_PACKID = "packid";
  private static final String COLUMN_STICKERID = "stickerid";
  /**
   * openFileHelper reads the file path from a column named "_data", so this name must not change.
   */
  private static final String COLUMN_STICKERPATH = "_data";
  private static final String[] columns = {
          COLUMN_PACKID,
          COLUMN_STICKERID,
          COLUMN_STICKERPATH
  };

  private static UriMatcher getUriMatcher() {
    UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    uriMatcher.addURI(AUTHORITY, "*", STICKERS);
    uriMatcher.addURI(AUTHORITY, "*/*", STICKERID);
    return uriMatcher;
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  /**
   * Returns MIME type of sticker image based on extension.
   * Expects at least pack name in the path.
   * @param uri pack name and optional sticker Id
   * @return MIME type, e.g. "image/png"
   */
  @Override
  public String getType(Uri uri) {
    List<String> segments = uri.getPathSegments();
    Log.i(TAG, "segments: %s", segments);
    // A URI with no path segment makes this get throw IndexOutOfBoundsException.
    String packId = segments.get(SEGMENT_PACK);
    Optional<StickerPack> pack = shop().getPack(packId);
    if (pack.isPresent()) {
      int code = uriMatcher.match(uri);
      Log.i(TAG, "code: %d", code);
      String mime = null;
      // Only a sticker URI yields a type; a pack-only URI returns null. A path ending in "png" is
      // image/png, and every other ending is reported as image/gif.
      switch (code) {
        case STICKERID:
          String stickerId = segments.get(SEGMENT_STICKER);
          String path = pack.get().getStickerImage(stickerId);
          mime = path.endsWith("png") ? "image/png" : "image/gif";
        // fall through
        case STICKERS:
        default:
          break;
      }
      return mime;
    } else {
      return null;
    }
  }

  /**
   * Returns the image MIME types matching the filter.
   * @param uri resource Uri
   * @param mimeTypeFilter MIME type filter
   * @return MIME types supported by this content provider, e.g. "image/gif" for stickers with mimeTypeFilter="image/*"
   */
  @Override
  public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
    final String[] ret;

    // Only these four filters get an answer. Any other filter, such as image/jpeg, returns null.
    if (mimeTypeFilter.equals("image/gif")) {
      ret = new String[] { "image/gif" };
    } else if (mimeTypeFilter.equals("image/png")) {
      ret = new String[] { "image/png" };
    } else if (mimeTypeFilter.equals("image/*") || mimeTypeFilter.equals("*/*")) {
      ret = new String[] { "image/png", "image/gif" };
    } else {
      ret = null;
    }
    return ret;
  }

  /**
   * Return cursor with pack content. Expects at least pack name in the path.
   * @param uri pack name and optional sticker Id
   * @param projection columns for cursor, or null for all columns
   * @param selection ignored, use parameters from uri
   * @param selectionArgs ignored, use parameters from uri
   * @param sortOrder ignored
   * @return cursor for the content below uri
   */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    List<String> segments = uri.getPathSegments();
    Log.i(TAG, "segments: %s", segments);
    String packId = segments.get(SEGMENT_PACK);
    // With a null projection all three columns are used. An unknown pack returns this empty cursor
    // rather than null.
    MatrixCursor cursor = new MatrixCursor(projection == null ? columns : projection);
    Optional<StickerPack> pack = shop().getPack(packId);
    if (pack.isPresent()) {
      String stickerId;
      switch (uriMatcher.match(uri)) {
        case STICKERS:
          for (final Sticker s : pack.get().getStickers()) {
            addCursorRow(cursor, pack.get(), s.getId());
          }
          break;

        case STICKERID:
          stickerId = segments.get(SEGMENT_STICKER);
          addCursorRow(cursor, pack.get(), stickerId);
          break;

        default:
          // This is reached only when the pack exists but the URI has neither one nor two
          // segments.
          throw new IllegalArgumentException();
      }
    }
    Log.i(TAG, "returning %s", cursor);
    return cursor;
  }

  /**
   * Add row to cursor.
   * @param cursor to add the row to
   * @param stickerId sticker id
   */
  private void addCursorRow(MatrixCursor cursor, StickerPack pack, String stickerId) {
    Uri uri = Uri.parse(pack.getStickerImage(stickerId));
    String path = uri.getPath();
    MatrixCursor.RowBuilder row = cursor.newRow();
    // RowBuilder.add fills columns left to right, so values are added in the cursor's column
    // order.
    for (String col : cursor.getColumnNames()) {
      switch (col) {
        case COLUMN_PACKID:
          row.add(pack.getId());
          break;

        case COLUMN_STICKERID:
          row.add(stickerId);
          break;

        case COLUMN_STICKERPATH:
          row.add(path);
          break;
      }
    }
  }

  // make content provider read only

  @Override
  public Uri insert(Uri uri, ContentValues values) { return null; }

  /**
   * The provider is read-only. Insert returns null, and delete and update report 0 rows.
   */
  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }

  /**
   * Get Uri for this contentProvider.
   * @param packId id of pack
   * @param stickerId id of sticker
   * @return Uri in the form content://PACKAUTHORITY/packId/stickerId
   */
  public static Uri getUriFor(String packId, String stickerId) {
    StringBuilder builder = new StringBuilder();
    builder.append("content://");
    builder.append(AUTHORITY);
    builder.append("/");
    builder.append(packId);
    builder.append("/");
    builder.append(stickerId);
    return Uri.parse(builder.toString());
  }

  /**
   * Override openFile for unsupported URI association
   */
  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // openFileHelper queries this provider for "_data" and throws FileNotFoundException unless
    // exactly one row comes back. A pack URI therefore opens only when the pack holds a single
    // sticker.
    int uriType = uriMatcher.match(uri);
    if (uriType != STICKERS && uriType != STICKERID) {
      throw new IllegalArgumentException("URI invalid. Use an id-based URI only.");
    }
    return openFileHelper(uri, mode);
  }

  /**
   * The shop is looked up from the application instance on every call.
   */
  private ShopController shop() {
    return GameOnApplication.getInstance().shop();
  }

}
