/*
 * Turns a user-picked image or video into two Media records, one for the full file and one for a
 * JPEG thumbnail, and decides whether the current user may post such content to a huddle.
 * prepareImageMedia and prepareVideoMedia resolve the path and read size, duration and
 * caller-supplied rotation. They then build the thumbnail through createImageThumbnail or
 * createVideoThumbnail, both sized by dynamicWidthFromHeight. Sizes travel back through
 * caller-owned Point objects that the thumbnail methods fill in.
 */
package com.valdedex.gameon.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import com.valdedex.gameon.Constants;
import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.Media;
import com.valdedex.gameon.model.User;
import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;

import static com.google.common.base.Preconditions.checkNotNull;

@SuppressWarnings("deprecation")
public class UGCUtil
{
    private static final String TAG = UGCUtil.class.getSimpleName();

    /**
     * Huddle admins and non-public huddles always allow posting; a public huddle needs a signed-in
     * user whose account is verified, and an absent user counts as unverified.
     */
    public static boolean canPostUGC(Huddle huddle)
    {
        Optional<User> user = GameOnApplication.getInstance().account().getUser();

        final boolean verified = user.isPresent() && user.get().isVerified();

        return huddle.isAdminValue() || !huddle.isPublicValue() || verified;
    }

    /**
     * Thumbnail height in pixels; the width follows from the source aspect ratio.
     */
    public static final int THUMB_HEIGHT = 300;
    public static final int IMAGE_Q = 80;

    /**
     * Decodes, optionally rotates, scales to fit dstWidth by dstHeight and saves to dstPath,
     * writing the saved bitmap's real size into dstSize. Returns true only when the save produced
     * a file; any Throwable, including a failed decode, is logged and gives false.
     */
    public static boolean createImageThumbnail(String srcPath, String dstPath, Point srcSize, int dstHeight, Point dstSize, int rotation)
    {
        checkNotNull(srcPath, "path == null");
        checkNotNull(dstPath, "thumbPath == null");
        checkNotNull(srcSize, "mediaSize == null");
        checkNotNull(dstSize, "returnSize == null");

        // This runs before the try block, so a zero source dimension throws ArithmeticException to
        // the caller instead of returning false.
        int dstWidth = dynamicWidthFromHeight(srcSize, dstHeight, rotation);

        try
        {
            Bitmap bmRead = BitmapFactory.decodeFile(srcPath);
            // Any rotation other than the first Constants.ROTATIONS entry rebuilds the bitmap
            // through a rotating Matrix over the full srcSize area.
            if (rotation != Constants.ROTATIONS[0])
            {
                Log.d(TAG, "rotate: " + rotation + ", rotating thumbnail");
                Matrix matrix = new Matrix();
                matrix.setRotate(rotation);
                bmRead = Bitmap.createBitmap(bmRead, 0, 0, srcSize.x, srcSize.y, matrix, false);
            }
            Bitmap bm = BitmapUtil.fitBitmapInside(bmRead, dstWidth, dstHeight);
            dstSize.x = bm.getWidth();
            dstSize.y = bm.getHeight();
            File bmSaved = BitmapUtil.saveBitmap(bm, dstPath, IMAGE_Q);
            if (bmSaved != null)
            {
                bmRead.recycle();
                bm.recycle();
                return true;
            }
        }
        catch (Throwable e)
        {
            Log.exception(TAG, e);
        }
        return false;
    }

    /**
     * Takes the sync frame nearest time zero, writes a thumbnail of the given height to dstPath
     * and returns true on success. Unlike the image variant, srcSize is an output here: it gets
     * the decoded frame's size before the width is computed from it.
     */
    public static boolean createVideoThumbnail(String srcPath, String dstPath, int height, Point srcSize, Point dstSize, int rotation)
    {
        checkNotNull(srcPath, "path == null");
        checkNotNull(dstPath, "thumbPath == null");
        checkNotNull(srcSize, "mediaSize == null");
        checkNotNull(dstSize, "thumbSize == null");


        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            try
            {
                retriever.setDataSource(srcPath);
                Bitmap bm = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                srcSize.x = bm.getWidth();
                srcSize.y = bm.getHeight();

                int width = dynamicWidthFromHeight(srcSize, height, rotation);
                Bitmap bm2 = BitmapUtil.fitBitmapInside(bm, width, height);
                // A failed save returns false before dstSize is written; the finally block still
                // releases the retriever.
                if (BitmapUtil.saveBitmap(bm2, dstPath, IMAGE_Q) == null) return false;
                dstSize.x = bm2.getWidth();
                dstSize.y = bm2.getHeight();

                bm.recycle();
                bm2.recycle();
                return true;
            }
            catch (Throwable e)
            {
                Log.exception(TAG, e);
            }
            return false;
        }
        finally
        {
            try { retriever.release(); } catch (IOException e) { Log.exception(TAG, e); }
        }
    }

    /**
     * Scales the source width to the requested height, keeping aspect ratio and swapping axes for
     * the second and fourth Constants.ROTATIONS entries. Example: 1200x800 at height 300 gives
     * 1200*300/800 = 450; swapped, 800*300/1200 = 200. Integer division truncates.
     */
    public static int dynamicWidthFromHeight(Point srcSize, int height, int rotation)
    {
        checkNotNull(srcSize, "srcSize == null");
        if (rotation == Constants.ROTATIONS[1] || rotation == Constants.ROTATIONS[3])
        {
            Log.d(TAG, "rotate: " + rotation + ", swapping width and height");
            return srcSize.y * height / srcSize.x;
        }

        return srcSize.x * height / srcSize.y;
    }

    /**
     * An unreadable file is logged and gives absent, so callers never see the exception.
     */
    public static Optional<ExifInterface> getExif(String path)
    {
        checkNotNull(path, "path == null");

        Optional<ExifInterface> exif;
        try
        {
            ExifInterface exifImpl = new ExifInterface(path);
            exif = Optional.fromNullable(exifImpl);
        }
        catch (Exception e)
        {
            Log.exception(TAG, e);
            exif = Optional.absent();
        }
        return exif;
    }

    // gets image rotation angle
    public static int getImageRotation(ContentResolver cr, String uriString)
    {
        checkNotNull(cr, "resolver == null");
        checkNotNull(uriString, "path == null");

        // Stays 0 when the query gives no cursor or any step throws; otherwise it is the
        // orientation column of the first row, in degrees.
        int rotation = 0;
        Cursor cursor = null;
        try
        {
            cursor = cr.query(Uri.parse(uriString), new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
            if (null != cursor)
            {
                cursor.moveToFirst();

                int orientationColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION);
                rotation = cursor.getInt(orientationColumnIndex);
                Log.d(TAG, "rotated " + rotation + " degrees");
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, "error getting image rotation, setting to 0");
        }
        finally
        {
            // Closing here covers both the normal path and the exception path.
            if (cursor != null)
                cursor.close();
        }
        return rotation;
    }

    /**
     * Maps the EXIF orientation tag to degrees; missing EXIF, a missing tag or any value other
     * than the three rotate cases gives 0. The 270 case is returned as -90, the same quarter turn
     * counterclockwise.
     */
    public static int getImageRotation(String path)
    {
        checkNotNull(path, "path == null");

        int rotation = 0;
        Optional<ExifInterface> exif = getExif(path);
        if (exif.isPresent())
        {
            Log.i(TAG, "camera photo exif: %s", Dump.exif(exif.get()));
            String ori = exif.get().getAttribute(ExifInterface.TAG_ORIENTATION);
            if (ori != null)
            {
                int orientation = Utils.parseInt(ori);
                switch (orientation)
                {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = -90;
                        break;
                    default:
                        rotation = 0;
                        break;
                }
            }
        }
        return rotation;
    }

    // gets video duration, or -1 on failure
    public static int getVideoDuration(ContentResolver cr, String uriString)
    {
        checkNotNull(cr, "resolver == null");
        checkNotNull(uriString, "path == null");

        // Stays -1 when the query returns no cursor; the MediaStore duration column is in
        // milliseconds.
        int duration = -1;
        Cursor cursor = null;
        try
        {
            cursor = cr.query(Uri.parse(uriString), new String[]{MediaStore.Video.VideoColumns.DURATION}, null, null, null);
            if (null != cursor)
            {
                cursor.moveToFirst();

                int durationColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION);
                duration = cursor.getInt(durationColumnIndex);
                Log.d(TAG, "duration: " + duration);
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, "error getting video duration");
            duration = -1;
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return duration;
    }

    /**
     * Fills media with the full image and thumb with its thumbnail, returning true when both are
     * set. A content: or file: URI is resolved to a file path when GetMediaFile finds one. A zero
     * width or height returns false with neither record changed.
     */
    public static boolean prepareImageMedia(Context context, Media media, Media thumb, String fpath, String ftpath, String type, int rotation)
    {
        checkNotNull(context, "ctx == null");
        checkNotNull(media, "media == null");
        checkNotNull(thumb, "thumb == null");
        checkNotNull(fpath, "path == null");
        checkNotNull(ftpath, "thumbpath == null");
        checkNotNull(type, "mediaType == null");

        if (fpath.startsWith("content:") || fpath.startsWith("file:"))
        {
            String path = GetMediaFile.getPath(context, Uri.parse(fpath));
            if (path != null)
                fpath = path;
        }

        if (type.equals("image/png"))
        {
            // A null result keeps the original PNG path and type; otherwise later steps use the
            // cached JPEG.
            String convertedPath = convertPNGtoJPG(context, fpath);
            if (convertedPath != null)
            {
                fpath = convertedPath;
                type = "image/jpg";
            }
        }

        Log.d(TAG, "path: " + fpath);

        Point size = BitmapUtil.getLocalBitmapDimensions(context, fpath);

        if ((size.x != 0) && (size.y != 0))
        {
            // URLs are stored as file URIs built from the resolved path, and sizes as decimal
            // strings.
            String md = Uri.fromFile(new File(fpath)).toString();
            media.setURL(md);
            media.setType(type);
            media.setWidth(Integer.toString(size.x));
            media.setHeight(Integer.toString(size.y));

            Point thumbSize = new Point();

            boolean thumbed = false;
            // Only sources declared image/gif take this branch: no thumbnail file is written and
            // ftpath is unused.
            if (type.equals("image/gif"))
            {
                // GIFs are used as their own thumbnail
                thumb.setURL(media.getURL());
                thumb.setType(media.getType());
                thumb.setWidth(media.getWidth());
                thumb.setHeight(media.getHeight());
                return true;
            }
            else
            {
                if (createImageThumbnail(fpath, ftpath, size, THUMB_HEIGHT, thumbSize, rotation))
                {
                    String td = Uri.fromFile(new File(ftpath)).toString();
                    thumb.setURL(td);
                    thumb.setType("image/jpeg");
                    thumb.setWidth(Integer.toString(thumbSize.x));
                    thumb.setHeight(Integer.toString(thumbSize.y));
                    thumbed = true;
                }
            }

            if (thumbed)
            {
                Log.i(TAG, "created media path: %s", fpath);
                Log.i(TAG, "created media: %s", media);
                Log.i(TAG, "created thumb path: %s", ftpath);
                Log.i(TAG, "created thumb: %s", thumb);
                return true;
            }
            else
            {
                Log.i(TAG, "**** FAILED TO CREATE IMAGE THUMB");
                return false;
            }
        }
        else
        {
            Log.d(TAG, "unable to parse image height and width");
            return false;
        }
    }

    /**
     * media's URL, type and duration are set before the thumbnail is tried, so they stay set even
     * when this returns false; width and height come from the decoded frame and are set only on
     * success.
     */
    public static boolean prepareVideoMedia(Context context, Media media, Media thumb, String fpath, String ftpath, String type, int rotation)
    {
        checkNotNull(context, "ctx == null");
        checkNotNull(media, "media == null");
        checkNotNull(thumb, "thumb == null");
        checkNotNull(fpath, "path == null");
        checkNotNull(ftpath, "thumbpath == null");
        checkNotNull(type, "mediaType == null");

        // The duration lookup below queries the content resolver with this original string, while
        // the thumbnail is made from the resolved file path.
        String uriString = fpath;
        if (fpath.startsWith("content:") || fpath.startsWith("file:"))
        {
            String path = GetMediaFile.getPath(context, Uri.parse(fpath));
            if (path != null)
                fpath = path;
        }

        Log.d(TAG, "path: " + fpath);
        String md = Uri.fromFile(new File(fpath)).toString();


        media.setURL(md);
        media.setType(type);

        ContentResolver cr = context.getContentResolver();
        int duration = getVideoDuration(cr, uriString);
        Log.i(TAG, "duration: %d", duration);
        media.setDuration(duration);

        // Starts empty and is filled by createVideoThumbnail, since no dimensions are known
        // beforehand.
        Point size = new Point();
        Point thumbSize = new Point();

        boolean thumbed = false;

        if (createVideoThumbnail(fpath, ftpath, THUMB_HEIGHT, size, thumbSize, rotation))
        {
            media.setWidth(Integer.toString(size.x));
            media.setHeight(Integer.toString(size.y));
            String td = Uri.fromFile(new File(ftpath)).toString();
            thumb.setURL(td);
            thumb.setType("image/jpeg");
            thumb.setWidth(Integer.toString(thumbSize.x));
            thumb.setHeight(Integer.toString(thumbSize.y));
            thumbed = true;
        }

        if (thumbed)
        {
            Log.i(TAG, "created media path: %s", fpath);
            Log.i(TAG, "created media: %s", media);
            Log.i(TAG, "created thumb path: %s", ftpath);
            Log.i(TAG, "created thumb: %s", thumb);
            return true;
        }
        else
        {
            Log.i(TAG, "**** FAILED TO CREATE VIDEO THUMB");
            return false;
        }
    }

    /**
     * Queues an asynchronous media-scanner pass for a file path; content: URIs are skipped, and
     * the callback only logs the path and resulting URI.
     */
    public static void scanMedia(Context context, String fpath)
    {
        if (!fpath.startsWith("content:"))
        {
            MediaScannerConnection.scanFile(context, new String[]{fpath}, null, (path, uri) ->
            {
                Log.i(TAG, "MediaScanner finished for path %s uri:%s", path, uri);
            });
        }
    }

    /**
     * Re-encodes the decoded file as JPEG in a new temporary file under the cache directory and
     * returns the string form of the saved result, or null when decoding or temp-file creation
     * fails.
     */
    public static String convertPNGtoJPG(Context context, String path)
    {
        // Decode the path into bitmap.
        Bitmap bm = BitmapFactory.decodeFile(path);
        // Initialize a new file instance to save bitmap object to it
        if (bm != null)
        {
            try
            {
                // createTempFile gives each call a unique name, so repeated conversions do not
                // overwrite each other.
                File outputFile = File.createTempFile("gameon_", "jpg", context.getCacheDir());
                return BitmapUtil.saveBitmapToJPEGFile(context, bm, outputFile).toString();
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }

        }
        return null;
    }
}
