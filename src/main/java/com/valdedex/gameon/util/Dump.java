/*
 * Static debug helpers that write numbered listings of chats, events, huddles, ids, games, sticker
 * packs, teams and users to the log. Most methods log a header with the item count and then one
 * line per item, numbered from 1. Output is gated by the compile-time flags in Constants (DEBUG,
 * PRODUCTION, BETA); the two game dumps can also send their lines to Crashlytics when the
 * application has extended logging turned on. exif returns its text instead of logging it, and
 * views walks a view tree recursively. Nothing is shared between calls except TAG.
 */
package com.valdedex.gameon.util;

import android.content.Context;
import android.content.res.Resources;
import android.media.ExifInterface;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.valdedex.gameon.Constants;
import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.model.Chat;
import com.valdedex.gameon.model.Event;
import com.valdedex.gameon.model.Game;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.model.StickerPack;
import com.valdedex.gameon.model.Team;
import com.valdedex.gameon.model.User;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.util.Collection;
import java.util.List;

public class Dump {

    private static final String TAG = Dump.class.getSimpleName();

    /**
     * The DEBUG gate comes before the null check, so a null chats collection is only rejected in
     * debug builds.
     */
    public static void messages(final String channelName,
                                final Collection<Chat> chats, final boolean verbose) {
        if (!Constants.DEBUG) return;
        Preconditions.checkNotNull(chats, "chats == null");
        // The counter is bumped inside the log arguments, so both branches number items the same
        // way.
        int i = 1;
        Log.d(TAG, "Chat dump for channel '%s' count: %d", channelName, chats.size());
        // verbose selects the pretty form at verbose level; otherwise toString is logged at info
        // level.
        for (final Chat c : chats)
            if (verbose)
                Log.v(TAG, "%d. %s", i++, c.toStringPretty());
            else
                Log.i(TAG, "%d. %s", i++, c);
    }

    public static void events(Collection<Event> events, String sub) {
        // Unlike messages, the null check runs before the DEBUG gate, so a null collection throws
        // even when nothing would be logged.
        Preconditions.checkNotNull(events, "events == null");
        if (!Constants.DEBUG) return;
        // A non-null sub becomes a bracketed label, e.g. 3 events with sub "live" log "3 (live)
        // events:"; a null sub gives "3 events:".
        Log.i(TAG, "%d %sevents:", events.size(), (sub != null ? "(" + sub + ") " : ""));
        int i = 1;
        for (final Event event : events) Log.v(TAG, "%d %s", i++, event);
    }

    public static String exif(ExifInterface exif) {
        Preconditions.checkNotNull(exif, "exif == null");
        // omitNullValues drops every tag the image lacks, so the result lists only the attributes
        // present, prefixed by the ExifInterface class name.
        return MoreObjects.toStringHelper(exif)
            .omitNullValues()
            .add("hasThumbnail", exif.hasThumbnail())
            .add("TAG_DATETIME", exif.getAttribute(ExifInterface.TAG_DATETIME))
            .add("TAG_GPS_DATESTAMP", exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP))
            .add("TAG_GPS_LATITUDE", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE))
            .add("TAG_GPS_LONGITUDE", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE))
            .add("TAG_IMAGE_LENGTH", exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH))
            .add("TAG_IMAGE_WIDTH", exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH))
            .add("TAG_ORIENTATION", exif.getAttribute(ExifInterface.TAG_ORIENTATION))
            .add("TAG_MAKE", exif.getAttribute(ExifInterface.TAG_MAKE))
            .add("TAG_MODEL", exif.getAttribute(ExifInterface.TAG_MODEL))
            .add("TAG_WHITE_BALANCE", exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE))
            .add("TAG_ISO", exif.getAttribute(ExifInterface.TAG_ISO))
            .toString();
    }

    /**
     * Debug dump for Huddles
     * @param huddles Huddle collection
     * @param sub sublabel for print statement
     */
    public static void huddles(Collection<Huddle> huddles, String sub) {
        // sub must be non-null here, while a null huddles collection is allowed and simply logs
        // nothing.
        Preconditions.checkNotNull(sub, "type == null");
        // Gated on PRODUCTION rather than DEBUG, so this dump also runs in non-production builds
        // where DEBUG is off.
        if (Constants.PRODUCTION) return;
        if (huddles == null) return;
        Log.i(TAG, "%d %shuddles:", huddles.size(), (sub != null ? "(" + sub + ") " : ""));
        int i = 1;
        // Each line shows id, quoted name, public or private, and explore or myhuddle.
        for (final Huddle h : huddles)
            Log.v(TAG, "%d. %s '%s' %s %s", i++, h.getId(), h.getName(),
                    h.isPublicValue() ? "public" : "private", h.isExplore() ? "explore" : "myhuddle");
    }

    public static void ids(Collection<String> ids, String label) {
        Preconditions.checkNotNull(ids, "ids == null");
        // label is required even though the header would print an empty label for null.
        Preconditions.checkNotNull(label, "type == null");
        if (!Constants.DEBUG) return;
        Log.i(TAG, "%d %s:", ids.size(), (label == null ? "" : label));
        int i = 1;
        for (final String id : ids) Log.v(TAG, "%d %s", i++, id);
    }

    /**
     * Debug dump for the Ion cache statistics and its stored files
     * @param context context
     */
    public static void ionFiles(Context context) {
        // The context must be non-null even when DEBUG is off.
        Preconditions.checkNotNull(context, "context == null");
        if (!Constants.DEBUG) return;
        Log.mark(TAG);
        // The following lines log Ion's store size and response-cache statistics: caching flag,
        // hit, store and network counts, and the file cache.
        Log.v(TAG, "store size: %d", Ion.getDefault(context).getStore().size());
        Log.v(TAG, "caching: %s", Ion.getDefault(context).configure().getResponseCache().getCaching());
        Log.v(TAG, "hit count: %d", Ion.getDefault(context).configure().getResponseCache().getCacheHitCount());
        Log.v(TAG, "store count: %d", Ion.getDefault(context).configure().getResponseCache().getCacheStoreCount());
        Log.v(TAG, "FileCache: %s", Ion.getDefault(context).configure().getResponseCache().getFileCache());
        Log.v(TAG, "network count: %d", Ion.getDefault(context).configure().getResponseCache().getNetworkCount());
        File files, caches;
        List<String> items;
        int i;
        // File.list() returns null when the "ion" directory is missing or not a directory; that
        // case is logged as an empty listing.
        files = new File(context.getFilesDir(), "ion");
        items = files.list() != null ? Lists.newArrayList(files.list()) : Lists.<String>newArrayList();
        Log.v(TAG, "getFilesDir (%d):", items.size());
        i = 1;
        for (String item : items)
            Log.v(TAG, "%d. %s", i++, item);
        // The same listing is then done for the "ion" folder under the cache directory.
        caches = new File(context.getCacheDir(), "ion");
        items = Lists.newArrayList(caches.list());
        Log.v(TAG, "getCacheDir (%d):", items.size());
        i = 1;
        for (final String item : items)
            Log.v(TAG, "%d. %s", i++, item);
    }

    /**
     * Debug dump for games
     * @param games list of games
     */
    public static void gamesLong(String listID, Collection<Game> games) {
        // With PRODUCTION on and extended logging off nothing happens; otherwise output goes to
        // the log in non-production builds and to Crashlytics when extended logging is on, so a
        // non-production build with extended logging writes to both.
        Preconditions.checkNotNull(games, "games == null");
        GameOnApplication app = GameOnApplication.getInstance();
        if (Constants.PRODUCTION && !app.isExtLogging()) return;
        if (!Constants.PRODUCTION) {
            Log.i(TAG, "%s games: %d", listID, games.size());
        }
        if (app.isExtLogging()) {
            Crashlytics.getInstance().core.log(String.format("%s games: %d", listID, games.size()));
        }
        // i is advanced once per game after both sinks, so the log and Crashlytics lines carry the
        // same index.
        int i = 1;
        for (final Game g : games) {
            if (!Constants.PRODUCTION) {
                // %3d right-pads the index to three columns, e.g. "[  7]".
                Log.v(TAG, "[%3d] %s", i, g);
            }
            if (app.isExtLogging()) {
                Crashlytics.getInstance().core.log(String.format("[%3d] %s", i, g));
            }
            i++;
        }
    }

    /**
     * Debug dump for games
     * @param games collection of games
     */
    public static void games(String listID, Collection<Game> games) {
        // Same gating as gamesLong, except the count header reaches the log only in BETA builds.
        Preconditions.checkNotNull(games, "games == null");
        GameOnApplication app = GameOnApplication.getInstance();
        if (Constants.PRODUCTION && !app.isExtLogging()) return;
        if (Constants.BETA) {
            Log.i(TAG, "%s games: %d", listID, games.size());
        }
        if (app.isExtLogging()) {
            Crashlytics.getInstance().core.log(String.format("%s games: %d", listID, games.size()));
        }
        int i = 1;
        for (final Game g : games) {
            if (!Constants.PRODUCTION) {
                // Each line reads like a scoreline: status, away score and alias, "v", home alias
                // and score, then start time (or "null") and the game id, in fixed-width columns.
                Log.v(TAG, "[%3d] %9s %3s-%4s v %4s-%3s %s %s",
                        i, g.getStatus(),
                        g.getAwayTeam().getMatchStats().getScore(), g.getAwayTeam().getAlias(),
                        g.getHomeTeam().getAlias(), g.getHomeTeam().getMatchStats().getScore(),
                        (g.getStarts() != null ? g.getStarts().toString() : null),
                        g.getId());
            }
            // The Crashlytics line is built with the identical format string so both outputs
            // match.
            if (app.isExtLogging()) {
                Crashlytics.getInstance().core.log(String.format("[%3d] %9s %3s-%4s v %4s-%3s %s %s",
                        i, g.getStatus(),
                        g.getAwayTeam().getMatchStats().getScore(), g.getAwayTeam().getAlias(),
                        g.getHomeTeam().getAlias(), g.getHomeTeam().getMatchStats().getScore(),
                        (g.getStarts() != null ? g.getStarts().toString() : null),
                        g.getId()));
            }
            i++;
        }
    }

    public static void stickerPacks(Collection<StickerPack> packs, String label) {
        Preconditions.checkNotNull(packs, "packs == null");
        if (!Constants.DEBUG) return;
        // The empty line separates successive sticker pack dumps in the log.
        Log.i(TAG, "");
        Log.i(TAG, "%s - Sticker Packs (%d): ", label, packs.size());
        int i = 1;
        // Fixed-width columns keep rows aligned: %-20.20s pads and truncates the id to 20
        // characters, a null sticker list counts as 0, and free or paid is cut to 4 characters.
        for (final StickerPack pack : packs)
            Log.v(TAG, "%-2d %-20.20s %-8s %-11s %s stickers:%-2d %-4.4s shipped:%s sku:%s vers:%d localuri:%-30.30s",
                    i++,
                    pack.getId(),
                    pack.isEnabled() ? "enabled" : "disabled",
                    pack.isPurchased() ? "purchased" : "unpurchased",
                    pack.getState().toString(),
                    (pack.getStickers() != null ? pack.getStickers().size() : 0),
                    (pack.isFree() ? "free" : "paid"),
                    pack.isShipped() ? "Y" : "N",
                    pack.getSku(),
                    pack.getVersion(),
                    pack.getLocalUri());
    }

    public static void teams(Collection<Team> teams) {
        Preconditions.checkNotNull(teams, "teams == null");
        if (!Constants.DEBUG) return;
        // Each team is then logged with its toString, numbered from 1.
        Log.i(TAG, "%d teams:", teams.size());
        int i = 1;
        for (final Team t : teams) Log.v(TAG, "%d %s", i++, t);
    }

    public static void users(String title, Collection<User> users) {
        Preconditions.checkNotNull(title, "title == null");
        Preconditions.checkNotNull(users, "users == null");
        if (!Constants.DEBUG) return;
        // The title is upper-cased in the header, e.g. "friends" with 2 users logs "FRIENDS (2
        // users):".
        Log.i(TAG, "%s (%d users):", title.toUpperCase(), users.size());
        int i = 1;
        // First and last name are joined by an underscore.
        for (final User user : users)
            Log.v(TAG, "%d name:%s_%s alias:%s ph:%s avatarURL:%s", i++,
                user.getFirstName(), user.getLastName(),
                user.getAlias(), user.getPhone(), user.getAvatarURL());
    }

    /**
     * Not gated by any Constants flag, so it logs in every build.
     */
    public static void views(View v) {
        Preconditions.checkNotNull(v, "view == null");
        String idStr = null;
        try {
            // Resources.getSystem() resolves only framework ids; app ids and NO_ID throw, the
            // exception is swallowed and the view is logged with a null name.
            idStr = Resources.getSystem().getResourceName(v.getId());
        } catch (Exception e) {}
        Log.i(TAG, "view: %s %s", v, idStr);
        // walk the whole view hierarchy
        if (v instanceof ViewGroup) {
            ViewGroup p = (ViewGroup)v;
            // Children are visited depth-first in index order, each after its parent.
            for (int i=0;  i < p.getChildCount(); i++)
                views(p.getChildAt(i));
        }
    }
}
