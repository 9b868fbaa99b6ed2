/*
 * Provides static bitmap helpers for an image-picking flow. They cover JPEG and Base64 encoding,
 * bounds-only size probing, loading, fitting, rotating, cropping and scaling, saving to files, and
 * building a chooser that offers camera and gallery apps. The chooser, the cleanup helper and the
 * result resolver all derive the same camera output file from the external cache directory and a
 * caller-supplied filename, so callers must pass the same filename to each. Scaling and rotation
 * go through an android.graphics.Matrix passed to Bitmap.createBitmap.
 */
package com.valdedex.gameon.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Base64;

import com.valdedex.gameon.Constants;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static java.lang.Math.abs;

public class BitmapUtil {

    private static final String TAG = BitmapUtil.class.getSimpleName();

    /**
     * Re-encodes at falling JPEG quality until the Base64 text fits maxLength. It tries qualities
     * 100, 90 and so on down to 30, at most eight attempts. After the pass at 30, quality becomes
     * 20 and the loop stops even if the text is still too long, so the result can exceed
     * maxLength. The measured length includes the line breaks that Base64.DEFAULT inserts.
     */
    public static String encodeBase64(Bitmap image, int maxLength) {
        checkNotNull(image, "image == null");

        String imageEncoded;
        int quality = 100;
        do {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            byte[] b = baos.toByteArray();
            imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);
            IOUtils.closeQuietly(baos);
            Log.i(TAG, "Image encoded (q: %d) with %d bytes", quality, imageEncoded.length());
            quality -= 10;
        }
        while (imageEncoded.length() > maxLength && quality > 20);

        return imageEncoded;
    }

    /**
     * Reads only the image header, so no pixel memory is allocated. If decodeFile leaves a zero
     * dimension, path is retried as a content-resolver Uri string. When both attempts fail, the
     * returned Point holds whatever bounds the decoder last reported.
     */
    public static Point getLocalBitmapDimensions(Context context,
                                                 String path) {
        checkNotNull(context, "context == null");
        checkNotNull(path, "path == null");

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, bitmapOptions);
        Point point = new Point();
        point.x = bitmapOptions.outWidth;
        point.y = bitmapOptions.outHeight;

        // Paths such as content Uris cannot be opened by decodeFile, which is why the stream-based
        // fallback exists.
        if (point.x == 0 || point.y == 0) {
            // use alternative method to get size
            InputStream input = null;
            try {
                input = context.getContentResolver().openInputStream(Uri.parse(path));
                BitmapFactory.decodeStream(input, null, bitmapOptions);
                point.x = bitmapOptions.outWidth;
                point.y = bitmapOptions.outHeight;
                Log.d(TAG, "invalid height/width, new width: " + point.x + ", height: " + point.y);
            } catch (IOException e) {
                Log.e(TAG, "unable to find file: " + path);
            } finally {
                IOUtils.closeQuietly(input);
            }
        }

        return point;
    }

    /**
     * Requests a full 32-bit ARGB decode. Returns whatever decodeFile returns, including null when
     * the file cannot be decoded.
     */
    public static Bitmap loadBitmap(String path) {
        checkNotNull(path, "path == null");

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Scales down, never up, keeping the aspect ratio. Width is capped first, then height, then
     * width is recomputed from the capped height. For example, 2000x1000 into 800x600 gives
     * 800x400, and 1000x2000 into 800x600 gives 800x1600, then 300x600. Sizes are truncated by the
     * int cast.
     */
    public static Bitmap fitBitmapInside(Bitmap bitmap, int maxWidth, int maxHeight) {
        checkNotNull(bitmap, "bitmap == null");
        checkArgument(maxWidth > 0, "maxWidth <= 0");
        checkArgument(maxHeight > 0, "maxHeight <= 0");

        double h = (double) bitmap.getHeight();
        double w = (double) bitmap.getWidth();

        // Already fits: the same instance is returned and nothing is allocated.
        if ((w <= maxWidth) && (h <= maxHeight)) {
            return bitmap;
        }

        double aspect = w / h;
        w = Math.min(maxWidth, w);
        h = w / aspect;
        h = Math.min(maxHeight, h);
        w = h * aspect;

        return Bitmap.createScaledBitmap(bitmap, (int) w, (int) h, true);
    }

    /**
     * Save bitmap
     *
     * @param bitmap to be saved
     * @param path   to save
     * @param q      0..100
     * @return file object
     */
    public static File saveBitmap(Bitmap bitmap, String path, int q) {
        checkNotNull(bitmap, "bitmap == null");
        checkNotNull(path, "path == null");
        checkArgument((q >= 0 && q <= 100), "q out of range 0..100");

        File file = new File(path);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, q, out);
        } catch (Exception e) {
            e.printStackTrace();
            file = null;
        } finally {
            IOUtils.closeQuietly(out);
        }

        return file;
    }

    /**
     * Writes the bytes unchanged, without re-encoding. Any exception is logged and turns the
     * result to false, and the stream is closed in every case.
     */
    public static boolean saveBitmap(byte[] bytes, String path) {
        checkNotNull(bytes, "data == null");
        checkNotNull(path, "path == null");

        boolean ok = true;
        FileOutputStream fos = null;
        try {
            File file = new File(path);
            fos = new FileOutputStream(file);
            fos.write(bytes);
            fos.flush();
        } catch (Exception e) {
            Log.exception(TAG, e);
            ok = false;
        } finally {
            IOUtils.closeQuietly(fos);
        }

        return ok;
    }

    /**
     * Save bitmap in jpg at file specified.
     *
     * @param context the context
     * @param bitmap  the bitmap
     * @param photo   the photo
     * @return the file result
     */
    public static File saveBitmapToJPEGFile(Context context, Bitmap bitmap, File photo) {
        checkNotNull(context, "context == null");
        checkNotNull(bitmap, "bitmap == null");
        checkNotNull(photo, "file == null");

        FileOutputStream fileOutputStream = null;

        try {
            fileOutputStream = new FileOutputStream(photo);
            //the higher quality factor (from the second argument), the less compression applied to the output.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
        } catch (Exception e) {
            e.printStackTrace();
            photo = null;
        } finally {
            IOUtils.closeQuietly(fileOutputStream);
        }

        return photo;
    }

    /**
     * Rotate and crop bitmap to target width & size. Center crop.
     *
     * @param bitmap       source
     * @param rotation     rotation in degrees
     * @param targetWidth  target width
     * @param targetHeight target height
     * @return scaled bitmap
     */
    public static Bitmap rotateAndCropBitmap(Bitmap bitmap, int rotation, int targetWidth, int targetHeight) {
        checkNotNull(bitmap, "bitmap == null");

        Bitmap scaledBitmap = bitmap;
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        float aspect = (float) originalWidth / originalHeight;
        Log.d(TAG, "original bitmap size: %dx%d, aspect: %f", originalWidth, originalHeight, aspect);

        int width;
        int height;
        // Landscape sources are fitted by height so the width overflows and can be cropped;
        // portrait and square sources are fitted by width.
        if (aspect > 1) {
            // scale by height
            height = targetHeight;
            width = (int) (height * aspect);
        } else {
            // scale by width
            width = targetWidth;
            height = (int) (width / aspect);
        }
        // If no scale or rotation is needed, the input is returned uncropped even when it differs
        // from the target size.
        if (originalWidth != width || originalHeight != height || rotation != 0) {
            float scaleX = (float) width / originalWidth;
            float scaleY = (float) height / originalHeight;
            Matrix matrix = new Matrix();
            matrix.setScale(scaleX, scaleY);
            if (rotation != 0) {
                matrix.postRotate(rotation);
                // For the second and fourth entries of Constants.ROTATIONS, width and height are
                // exchanged with three XORs. This makes the crop offsets follow the rotated
                // bitmap's axes.
                if (rotation == Constants.ROTATIONS[1] || rotation == Constants.ROTATIONS[3]) {
                    width = width ^ height;
                    height = height ^ width;
                    width = width ^ height;
                }
            }
            scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, originalWidth, originalHeight, matrix, true);
            Log.d(TAG, "bitmap scaled size: %dx%d, scale: %f, %f, rotate: %d", width, height, scaleX, scaleY, rotation);

            int startX = abs((width / 2) - (targetWidth / 2));
            int startY = abs((height / 2) - (targetHeight / 2));

            Log.d(TAG, "scaled: %dx%d, startX: %d, startY: %d", scaledBitmap.getWidth(), scaledBitmap.getHeight(), startX, startY);
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, startX, startY, targetWidth, targetHeight);

            // Ownership of the input passes to this method once a new bitmap exists: the source is
            // recycled, so callers must not use it afterwards.
            if (scaledBitmap != bitmap) {
                bitmap.recycle();
            }
        }

        return scaledBitmap;
    }

    /**
     * Rotate bitmap and scale it down so that its longer side fits the target size.
     *
     * @param bitmap       source
     * @param rotation     rotation in degrees
     * @param aspect       source aspect width/height
     * @param targetSize   maximum size of the longer side
     * @return scaled bitmap
     */
    public static Bitmap rotateAndScaleBitmap(Bitmap bitmap, int rotation, float aspect, int targetSize) {
        checkNotNull(bitmap, "bitmap == null");

        Bitmap reducedBitmap = bitmap;
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        int reducedWidth = originalWidth;
        int reducedHeight = originalHeight;

        Log.i(TAG, "original bitmap size: %dx%d", originalWidth, originalHeight);
        Log.i(TAG, "aspect: %f", aspect);

        if (aspect < 1) {
            // portrait
            if (originalHeight > targetSize) {
                reducedHeight = targetSize;
                reducedWidth = (int) (reducedHeight * aspect);
            }
        } else {
            // landscape
            if (originalWidth > targetSize) {
                reducedWidth = targetSize;
                reducedHeight = (int) (reducedWidth / aspect);
            }
        }

        Log.i(TAG, "bitmap reduced size: %dx%d rotate: %d", reducedWidth, reducedHeight, rotation);
        if (reducedWidth != originalWidth || reducedHeight != originalHeight || rotation != 0) {
            float scaleX = (float) reducedWidth / originalWidth;
            float scaleY = (float) reducedHeight / originalHeight;
            Matrix matrix = new Matrix();
            matrix.setScale(scaleX, scaleY);
            if (rotation != 0) {
                matrix.postRotate(rotation);
            }
            reducedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        return reducedBitmap;
    }

    /**
     * Get the picture chooser intent.
     *
     * @param context    the context
     * @param filename   the filename
     * @param mimeTypes  the mime types
     * @return the intent
     */
    public static Intent getPickImageChooserIntent(Context context, String filename, String[] mimeTypes) {
        checkNotNull(context, "context == null");
        checkNotNull(filename, "filename == null");
        checkNotNull(mimeTypes, "mimeTypes == null");

        Uri outputFileUri = getCaptureImageOutputUri(context, filename);

        List<Intent> allIntents = Lists.newArrayList();
        PackageManager packageManager = context.getPackageManager();

        // collect all camera intents
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(res.activityInfo.packageName);
            intent.putExtra(MediaStore.EXTRA_LOCAL_ONLY, true);
            if (outputFileUri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            }
            allIntents.add(intent);
        }

        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);

        // From KitKat on, the gallery intent accepts any type and narrows it with
        // EXTRA_MIME_TYPES. Older releases get the types joined with ", " into a single type
        // string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            galleryIntent.setType("*/*");
            galleryIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        } else {
            String types = "";
            for (int i = 0; i < mimeTypes.length; i++) {
                if (i > 0) {
                    types += ", ";
                }
                types += mimeTypes[i];
            }
            galleryIntent.setType(types);
        }

        List<ResolveInfo> listGallery = packageManager.queryIntentActivities(galleryIntent, 0);
        for (ResolveInfo res : listGallery) {
            Intent intent = new Intent(galleryIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(res.activityInfo.packageName);
            allIntents.add(intent);
        }

        // Prefers the system documents activity as the main target, otherwise the last collected
        // intent. If no camera or gallery activity resolves, the list is empty and get throws
        // IndexOutOfBoundsException. getComponent cannot be null here because every collected
        // intent had setComponent called.
        Intent mainIntent = allIntents.get(allIntents.size() - 1);
        for (Intent intent : allIntents) {
            if (intent.getComponent().getClassName().equals("com.android.documentsui.DocumentsActivity")) {
                mainIntent = intent;
                break;
            }
        }
        // The main target is removed so the chooser does not list it twice.
        allIntents.remove(mainIntent);

        Intent chooserIntent = Intent.createChooser(mainIntent, "Select source");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toArray(new Parcelable[allIntents.size()]));

        return chooserIntent;
    }

    /**
     * Get URI to image from camera.
     *
     * @param context  the context
     * @param filename image name
     * @return output file Uri
     */
    private static Uri getCaptureImageOutputUri(Context context, String filename) {
        Uri outputFileUri = null;
        File getImage = context.getExternalCacheDir();
        if (getImage != null) {
            outputFileUri = Uri.fromFile(new File(getImage.getPath(), filename));
        }

        return outputFileUri;
    }

    /**
     * Remove pick image output file.
     *
     * @param context  the context
     * @param filename the filename
     * @return true if deleted or not exists
     */
    public static boolean removeOutputFile(Context context, String filename) {
        checkNotNull(context, "context == null");
        checkNotNull(filename, "filename == null");

        Uri outputFileUri = getCaptureImageOutputUri(context, filename);
        if (outputFileUri == null) {
            // no external cache dir, so no output file can exist
            return true;
        }
        File outputFile = new File(outputFileUri.getPath());

        return !outputFile.exists() || outputFile.delete();
    }

    /**
     * An empty file counts as missing, since a file that exists but holds zero bytes has no
     * captured image in it.
     */
    private static boolean outputImageAvailable(Context context, String filename) {
        Uri outputFileUri = getCaptureImageOutputUri(context, filename);
        if (outputFileUri == null) {
            return false;
        }
        File outputFile = new File(outputFileUri.getPath());

        return outputFile.exists() && outputFile.length() > 0;
    }

    /**
     * Get the image Uri from the listener.
     *
     * @param context  the context
     * @param data     the data received from listener
     * @param filename the filename used to pick an image
     * @return the Uri
     */
    public static Uri getPickImageResultUri(Context context, Intent data, String filename) {
        checkNotNull(context, "context == null");
        checkNotNull(filename, "filename == null");

        if (data == null) {
            return getCaptureImageOutputUri(context, filename);
        }

        boolean isCamera = true;
        String action = data.getAction();

        if (action == null || !action.equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
            isCamera = outputImageAvailable(context, filename) && data.getData() == null;
        }

        return isCamera ? getCaptureImageOutputUri(context, filename) : data.getData();
    }
}
