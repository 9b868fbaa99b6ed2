package com.valdedex.gameon.util;

import android.content.res.Resources;
import android.graphics.Rect;
import android.text.Html;
import android.text.Spanned;

import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.R;
import com.valdedex.gameon.model.User;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

public class StringUtil {
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * GZIP the supplied String return the compressed byte array result.
     *
     * @param string to compress
     * @return byte[] the gzipped results
     */
    public static byte[] compressGZIP(String string) {
        Preconditions.checkNotNull(string, "string == null");
        // The string length is only an initial size hint, and the buffer grows as needed.
        ByteArrayOutputStream os = new ByteArrayOutputStream(string.length());
        GZIPOutputStream gos = null;
        try {
            gos = new GZIPOutputStream(os);
            // getBytes uses the platform default charset. decompressGZIP decodes with the same
            // default, so both sides must agree.
            gos.write(string.getBytes());
            gos.flush();
            os.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Returns null on any failure, and callers must handle that.
            return null;
        } finally {
            // Closing the commons-io ByteArrayOutputStream keeps its bytes, so toByteArray still
            // works after the finally block.
            IOUtils.closeQuietly(gos);
            IOUtils.closeQuietly(os);
        }
        // read after close so the gzip trailer is included
        return os.toByteArray();
    }

    /**
     * Decompress GZIP compressed byte array and return the results as a String.
     *
     * @param bytes
     * @return String decompressed results
     */
    public static String decompressGZIP(byte[] bytes) {
        Preconditions.checkNotNull(bytes, "bytes == null");
        ByteArrayInputStream is = new ByteArrayInputStream(bytes);
        GZIPInputStream gis = null;
        try {
            gis = new GZIPInputStream(is, 32);
            // collect raw bytes so multi-byte characters are not split between chunks
            ByteArrayOutputStream decoded = new ByteArrayOutputStream();
            byte[] data = new byte[32];
            int bytesRead;
            while ((bytesRead = gis.read(data)) != -1) {
                decoded.write(data, 0, bytesRead);
            }
            // Decodes with the platform default charset to match compressGZIP.
            return new String(decoded.toByteArray());
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(gis);
        }
        // Empty or corrupt input raises an IOException and ends here with null.
        return null;
    }

    /**
     * Build the HTML message for a sent sticker pack.
     *
     * @param packName
     * @param huddleName
     */
    public static Spanned formatStickerTextMessage(String packName, String huddleName) {
        Preconditions.checkNotNull(packName, "packName == null");
        GameOnApplication app = GameOnApplication.getInstance();
        // The article is chosen by first letter only. For example, "Owls" gets "an" and "Ducks"
        // gets "a".
        boolean vowel = packName.toLowerCase().matches("^[aeiou].*");
        String isAn = vowel ? "an" : "a";

        Resources res = app.getApplicationContext().getResources();
        Spanned htmlMessage = null;
        // The huddle message takes four format arguments and the inline one takes two.
        if (huddleName != null) {
            // sticker sent to HUDDLE
            Optional<User> user = app.account().getUser();
            htmlMessage = getStringWithHtml(res,
                    R.string.push_sticker,
                    user.isPresent() ? user.get().getAlias() : "Someone", isAn, packName, huddleName
            );
        } else {
            // inline sticker
            htmlMessage = getStringWithHtml(res,
                    R.string.huddle_sent_sticker,
                    isAn, packName);
        }
        return htmlMessage;
    }

    public static String getCallerName() {
        // The index is a fixed stack depth one frame deeper than getMethodName. Calling this
        // through another helper shifts the result by one frame.
        return Thread.currentThread().getStackTrace()[4].getMethodName();
    }

    public static String getMethodName() {
        return Thread.currentThread().getStackTrace()[3].getMethodName();
    }

    public static String getStringFromInputStream(InputStream is) {
        Preconditions.checkNotNull(is, "is == null");
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            br = new BufferedReader(new InputStreamReader(is));
            // readLine drops line terminators, so lines are joined with no separator. On
            // IOException, whatever was read so far is returned.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(br);
        }
        return sb.toString();
    }

    /**
     * Load resource with HTML support and return it as a Spanned.
     *
     * @param res
     * @param id
     * @param args
     * @return Spanned
     */
    public static Spanned getStringWithHtml(Resources res, int id, Object... args) {
        Preconditions.checkNotNull(res, "res = null");
        // Arguments are formatted into the resource before HTML parsing, so any markup inside them
        // is parsed too.
        return Html.fromHtml(res.getString(id, args));
    }

    /**
     * Return true if the string is null or is an empty string.
     *
     * @param src
     */
    public static boolean isEmpty(String src) {
        return src == null || src.isEmpty();
    }

    public static String rectString(Rect rect) {
        Preconditions.checkNotNull(rect, "rect == null");
        // The output order is left, right, top, bottom. For example, new Rect(1, 2, 3, 4) gives
        // "[1,3][2,4]".
        return rect != null ? String.format("[%d,%d][%d,%d]", rect.left, rect.right, rect.top, rect.bottom) : "null";
    }

    /**
     * Return the supplied String if it is not empty or null otherwise return
     * the default String.
     *
     * @param src
     * @param def
     * @return String or String default
     */
    public static String stringOrDefault(String src, String def) {
        return (src == null || src.isEmpty()) ? def : src;
    }

    public static String stringOrEmpty(String src) {
        return src == null ? "" : src;
    }

    public static boolean equal(String a, String b) {
        // null and "" count as equal here.
        return stringOrEmpty(a).equals(stringOrEmpty(b));
    }

}
