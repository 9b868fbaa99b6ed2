/*
 * Serves the app's HTTP API from memory: tables of JSON records keyed by id are loaded once from
 * the seed file, and requests are matched against a list of regex routes in the order they were
 * registered. Each state route runs under this object's monitor, so handlers can read and change
 * records without further locking. Stored records keep server-only links (members, admins,
 * follows, owned packs, read markers) in fields whose names start with "_"; responses are views
 * built by pub() and the helpers below, which drop those fields and join in the related records.
 * Changes the app should see at once are published to channels that clients long-poll through the
 * pubsub routes.
 */
package stubs.server;

// Part of the backend stand-in (see Server): the in-memory state seeded from stubs/server-data.json,
// every route the app's request classes call, and the pubsub channels the chat stand-in polls.

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import static stubs.server.Server.M;

final class Backend
{
    /**
     * What on returns, dispatch hands back to its caller unchanged; a handler reports a failure by
     * throwing Server.Http with a status code, such as 401 for a missing or unknown token.
     */
    interface H
    {
        Object on(Server.Req r) throws Exception;
    }

    /**
     * The literal Z with a UTC zone gives strings such as 2020-01-02T03:04:05.678Z, which at()
     * parses back, so stored times compare as instants rather than as text.
     */
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    /**
     * Matches "now" alone or "now" with a signed amount and unit; both groups are present or both
     * are absent, e.g. "now-90m" gives "-90" and "m".
     */
    private static final Pattern RELATIVE = Pattern.compile("now(?:([+-]\\d+)([mhd]))?");
    private static final String SHOP = "https://api.stickershop.example";
    /**
     * SECTIONS and LABELS are parallel: the types listing pairs entry i of each, so a new section
     * needs its label at the same index and a case in section(), whose default otherwise lists
     * every public huddle.
     */
    private static final List<String> SECTIONS = Arrays.asList("my", "featured", "suggested", "live", "public");
    private static final List<String> LABELS = Arrays.asList("My Huddles", "Featured", "Suggested", "Live", "Public");
    /**
     * The five notification switches a member keeps per huddle; PUT stores exactly these keys, and
     * a member who never saved any reads all five as true.
     */
    private static final List<String> PREFS = Arrays.asList("gameStart", "userMessages", "adminMessages", "adminPosts", "specialEvents");
    /**
     * LIVE is a subset of IN_SEASON, so a started or paused game counts both as live and as still
     * to be played.
     */
    private static final List<String> LIVE = Arrays.asList("started", "paused");
    private static final List<String> IN_SEASON = Arrays.asList("started", "paused", "scheduled", "postponed");

    /**
     * Phone number to the one pending sign-in code; asking again replaces the code, and a
     * successful login removes it so each code works once.
     */
    final Map<String, String> codes = new HashMap<>();
    /**
     * Access token to user id; filled only by login and never cleared, so a token stays valid for
     * the life of the process.
     */
    private final Map<String, String> tokens = new HashMap<>();
    /**
     * Table name to records keyed by id; LinkedHashMap at both levels keeps seed order and
     * insertion order, which sets the order of sections, lists and search results.
     */
    private final Map<String, Map<String, ObjectNode>> db = new LinkedHashMap<>();
    private final List<JsonNode> schedules = new ArrayList<>();
    /**
     * Each entry is {method, compiled Pattern, H}; dispatch takes the first match, so order only
     * matters where two patterns can match the same path.
     */
    private final List<Object[]> routes = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final File stickers, media;
    private ObjectNode version;
    /**
     * The last time handed out by now(), in epoch milliseconds.
     */
    private long lastTime;

    // pubsub: every published message gets the next sequence number
    private final Object channelLock = new Object();
    /**
     * Channel name to its messages as {sequence number, message} pairs, oldest first; messages are
     * never removed.
     */
    private final Map<String, List<Object[]>> channels = new HashMap<>();
    /**
     * One counter shared by all channels, so numbers rise across channels and a client can resume
     * any channel from the last number it saw.
     */
    private long seq;

    Backend(File dir) throws IOException
    {
        stickers = new File(dir, "server/stickers");
        media = Files.createTempDirectory("stub-media").toFile();
        // Each top-level field of the seed file is either the version object, the schedules list,
        // or a table name whose array holds that table's records.
        Iterator<Map.Entry<String, JsonNode>> it = M.readTree(new File(dir, "server-data.json")).fields();
        while (it.hasNext())
        {
            Map.Entry<String, JsonNode> e = it.next();
            // Relative times are turned into real ones before any record is stored, so every later
            // comparison sees ISO strings.
            resolveTimes(e.getValue());
            if (e.getKey().equals("version")) version = (ObjectNode) e.getValue();
            else if (e.getKey().equals("schedules")) e.getValue().forEach(schedules::add);
            else for (JsonNode n : e.getValue()) record(e.getKey(), (ObjectNode) n);
        }
        routes();
    }

    /** Runs the first route whose method and path match; state routes run under this object's lock. */
    Object dispatch(Server.Req r) throws Exception
    {
        // Routes are tried in registration order; the method must match exactly and the whole path
        // must match the pattern, since matches() rejects partial matches.
        for (Object[] route : routes)
        {
            Matcher m = ((Pattern) route[1]).matcher(r.path);
            if (!route[0].equals(r.method) || !m.matches()) continue;
            // Handlers read this route's path groups from the request, so the matcher has to be
            // set before the handler is called.
            r.match = m;
            // Pubsub routes run outside the object lock: poll can wait up to five seconds, and
            // holding this lock meanwhile would stop every state route, including the ones whose
            // publish() would end the wait.
            if (r.path.startsWith("/pubsub/")) return ((H) route[2]).on(r);
            synchronized (this)
            {
                return ((H) route[2]).on(r);
            }
        }
        // Reached when no route matches both method and path.
        throw new Server.Http(404, "no route " + r.method + " " + r.path);
    }

    private void on(String method, String regex, H h)
    {
        routes.add(new Object[]{method, Pattern.compile(regex), h});
    }

    private void routes()
    {
        // ---- users
        on("POST", "/v1/code/request", r -> {
            // asText("") turns a missing or null phone into the empty string, so both are answered
            // with 400.
            String phone = r.json().path("phone").asText("");
            if (phone.isEmpty()) throw new Server.Http(400, "phone missing");
            // Pads to six digits, e.g. 4821 becomes "004821".
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(phone, code);
            // The code is printed to standard output; that is the only place it appears.
            System.out.println("[server] code for " + phone + ": " + code);
            return null;
        });
        on("POST", "/v1/login", r -> {
            JsonNode b = r.json();
            String phone = b.path("phone").asText("");
            // When no code is pending, codes.get gives null and equals(null) is false, so the
            // answer is 401 whatever vcode holds.
            if (phone.isEmpty() || !b.path("vcode").asText().equals(codes.get(phone))) throw new Server.Http(401, "invalid code");
            codes.remove(phone);
            ObjectNode u = byPhone(phone);
            // An unknown phone signs up a new user with an empty alias.
            if (u == null) u = record("users", obj("phone", phone, "alias", ""));
            // A random UUID without dashes: 32 hex characters.
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, id(u));
            return user(u).put("authtoken", token);
        });
        on("GET", "/v1/profile", r -> user(me(r)));
        on("PUT", "/v1/profile", r -> {
            ObjectNode u = me(r);
            JsonNode b = r.json();
            // Only fields present in the body change; an absent alias or email keeps its stored
            // value.
            for (String f : new String[]{"alias", "email"}) if (b.has(f)) u.put(f, b.get(f).asText());
            if (b.has("avatar")) u.put("avatarURL", image(b.get("avatar").asText(), "api.service.example"));
            // Kept as "_badge", so pub() drops it and no response shows it.
            if (b.has("badge")) u.put("_badge", b.get("badge").asInt());
            u.put("updatedAt", now());
            return user(u);
        });
        // The body is a list of contacts; contacts whose phone belongs to no user are skipped, so
        // the result can be shorter than the list.
        on("POST", "/v1/users", r -> {
            ArrayNode out = M.createArrayNode();
            for (JsonNode c : r.json())
            {
                ObjectNode u = byPhone(c.path("phone").asText());
                if (u == null) continue;
                ObjectNode v = user(u);
                // The contact's own names are set only on the returned copy that user() made; the
                // stored user keeps its values.
                for (String f : new String[]{"firstName", "lastName"}) if (c.has(f)) v.put(f, c.get(f).asText());
                out.add(v);
            }
            return out;
        });

        // ---- huddles
        on("GET", "/v1/huddles/?([^/]*)", r -> {
            // The optional path segment is "types", a huddle id, a section name or empty; viewerId
            // is null for an anonymous caller.
            String k = r.g(1), v = viewerId(r);
            if (k.equals("types"))
            {
                ArrayNode out = M.createArrayNode();
                for (int i = 0; i < SECTIONS.size(); i++)
                    out.add(obj("type", SECTIONS.get(i), "label", LABELS.get(i), "huddles", huddles(section(SECTIONS.get(i), v), v)));
                return out;
            }
            // A huddle id is checked before the section names, so a segment that names a stored
            // huddle returns that huddle.
            if (table("huddles").containsKey(k)) return huddle(table("huddles").get(k), v);
            // With no segment, public=true lists the public section and anything else lists the
            // caller's own huddles.
            if (k.isEmpty()) k = "true".equals(r.q("public")) ? "public" : "my";
            if (!SECTIONS.contains(k)) throw new Server.Http(404, "huddle not found");
            return huddles(section(k, v), v);
        });
        on("POST", "/v1/huddles/?", r -> {
            String uid = id(me(r));
            JsonNode b = r.json();
            // record() adds the id and timestamps; editHuddle then applies description and avatar,
            // and sets name and isPublic again when the body holds them.
            ObjectNode h = record("huddles", obj("name", b.path("name").asText(), "isPublic", b.path("isPublic").asBoolean(false)));
            editHuddle(h, b);
            setIds(h, "_members", Arrays.asList(uid));
            setIds(h, "_admins", Arrays.asList(uid));
            // A read marker of the creation time means the creator starts with no unread messages.
            child(h, "_read").put(uid, now());
            operation("create", h, uid);
            return huddle(h, uid);
        });
        on("PUT", "/v1/huddles/([^/]+)", r -> {
            ObjectNode u = me(r), h = huddleRecord(r);
            // Throws 403 unless the caller is an admin of this huddle; nothing has changed at that
            // point.
            admin(h, u);
            String name = h.path("name").asText();
            editHuddle(h, r.json());
            h.put("updatedAt", now());
            // The name is captured before editing so that only a real rename posts a name_changed
            // system message.
            if (!name.equals(h.path("name").asText())) system(h, "name_changed", u);
            operationAll("update", h);
            return huddle(h, id(u));
        });
        on("DELETE", "/v1/huddles/([^/]+)", r -> {
            ObjectNode u = me(r), h = huddleRecord(r);
            admin(h, u);
            // The response and every member's delete notice are built while the huddle and its
            // messages are still stored, so they still carry members, unread count and last
            // message time.
            ObjectNode out = huddle(h, id(u));
            operationAll("delete", h);
            table("huddles").remove(id(h));
            // Messages and posts of the huddle go with it; nothing else refers to them by huddle.
            table("messages").values().removeIf(m -> m.path("_huddle").asText().equals(id(h)));
            table("posts").values().removeIf(m -> m.path("_huddle").asText().equals(id(h)));
            return out;
        });
        on("POST", "/v1/huddles/([^/]+)/(join|leave)", r -> {
            ObjectNode u = me(r), h = huddleRecord(r);
            String uid = id(u);
            // Joining as an existing member changes nothing and publishes nothing, but still
            // returns the huddle.
            if (r.g(2).equals("join") && !ids(h, "_members").contains(uid))
            {
                addId(h, "_members", uid);
                system(h, "user_joined", u);
                child(h, "_read").put(uid, now());
                operation("create", h, uid);
            }
            else if (r.g(2).equals("leave"))
            {
                // Leaving also drops admin rights and any pending invitation, and the delete
                // notice is published even when the caller was not a member.
                removeMember(h, uid);
                operation("delete", h, uid);
            }
            return huddle(h, uid);
        });
        on("GET", "/v1/huddles/([^/]+)/(members|admins)", r -> people(huddleRecord(r), "_" + r.g(2)));
        on("PUT", "/v1/huddles/([^/]+)/(members|admins)", r -> {
            me(r);
            ObjectNode h = huddleRecord(r);
            for (JsonNode s : r.json())
            {
                // Each body entry is a user id or a phone; person() creates a user who has not
                // signed up for an unknown phone.
                String pid = id(person(s.asText()));
                if (!ids(h, "_members").contains(pid))
                {
                    addId(h, "_members", pid);
                    // A member added by someone else is pending until the invitation route accepts
                    // or declines, and people() shows them with isAccepted false until then.
                    addId(h, "_pending", pid);
                    operation("create", h, pid);
                }
                // Naming someone an admin also makes them a member first when they were not one.
                if (r.g(2).equals("admins")) addId(h, "_admins", pid);
            }
            return people(h, "_" + r.g(2));
        });
        on("DELETE", "/v1/huddles/([^/]+)/members", r -> {
            me(r);
            ObjectNode h = huddleRecord(r);
            for (JsonNode s : r.json())
            {
                ObjectNode p = person(s.asText());
                // Names that are not members are skipped without a system message or notice.
                if (!ids(h, "_members").contains(id(p))) continue;
                removeMember(h, id(p));
                system(h, "user_deleted", p);
                operation("delete", h, id(p));
            }
            return people(h, "_members");
        });
        on("GET", "/v1/huddles/([^/]+)/follows", r -> topics(ids(huddleRecord(r), "_follows")));
        on("PUT", "/v1/huddles/([^/]+)/follows", r -> {
            me(r);
            ObjectNode h = huddleRecord(r);
            // The body replaces the whole follow list; topicIds drops unknown ids that carry no
            // name and creates topics for those that do.
            setIds(h, "_follows", topicIds(r.json()));
            return topics(ids(h, "_follows"));
        });
        on("DELETE", "/v1/huddles/([^/]+)/follows", r -> {
            me(r);
            ObjectNode h = huddleRecord(r);
            List<String> follows = ids(h, "_follows");
            // Removes every listed id; ids not followed are ignored.
            follows.removeAll(topicIds(r.json()));
            setIds(h, "_follows", follows);
            return topics(follows);
        });
        on("GET", "/v1/huddles/([^/]+)/preferences", r -> preferences(huddleRecord(r), id(me(r))));
        on("PUT", "/v1/huddles/([^/]+)/preferences", r -> {
            String uid = id(me(r));
            ObjectNode p = M.createObjectNode();
            // Each of the five keys is stored; a key missing from the body reads as false, since
            // asBoolean on a missing node gives false.
            for (String k : PREFS) p.put(k, r.json().path(k).asBoolean());
            child(huddleRecord(r), "_prefs").set(uid, p);
            return p;
        });
        on("GET", "/v1/huddles/([^/]+)/posts", r -> {
            String hid = id(huddleRecord(r));
            viewer(r);
            // viewer() is called for its check: a sent token that matches no user ends the request
            // with 401, while no token is allowed.
            List<ObjectNode> posts = filter(table("posts").values(), p -> p.path("_huddle").asText().equals(hid));
            // News shared into the huddle are its posts too, under the message's id and time.
            for (ObjectNode m : filter(table("messages").values(), m -> m.path("_huddle").asText().equals(hid) && m.has("article")))
            {
                // The copy gets the message's id and time so paging by before and beforeId works
                // the same for shared news and stored posts.
                ObjectNode a = ((ObjectNode) m.get("article").deepCopy()).put("id", id(m)).put("createdAt", m.path("createdAt").asText());
                // A shared article without its own type is listed as "news".
                posts.add(a.has("type") ? a : a.put("type", "news"));
            }
            // older() returns newest first, ordered by time and then id, with before, beforeId and
            // limit applied.
            return older(posts, r).stream().map(Backend::pub).collect(Collectors.toList());
        });
        on("GET", "/v1/huddles/([^/]+)/messages", r -> {
            String hid = id(huddleRecord(r));
            viewer(r);
            return older(filter(table("messages").values(), m -> m.path("_huddle").asText().equals(hid)), r)
                    .stream().map(this::chat).collect(Collectors.toList());
        });
        on("PUT", "/v1/huddles/([^/]+)/messages", r -> {
            child(huddleRecord(r), "_read").put(id(me(r)), now());
            return obj("unreadCount", 0);
        });
        on("POST", "/v1/huddles/([^/]+)/messages", r -> {
            String uid = id(me(r));
            ObjectNode h = huddleRecord(r);
            String type = r.header("Content-Type");
            JsonNode b = type != null && type.startsWith("multipart/") ? upload(r, type) : r.json();
            String mid = b.path("id").asText("");
            // Sending again with an id already stored returns the stored message and adds nothing,
            // so a resent message is not duplicated.
            if (table("messages").containsKey(mid)) return chat(table("messages").get(mid));
            ObjectNode m = obj("id", mid.isEmpty() ? newId() : mid, "type", b.path("type").asText("chat"),
                    "_huddle", id(h), "_from", uid);
            // Only non-null values are copied; references are kept under "_" names and chat()
            // turns them into full user, team and sticker objects.
            for (String f : new String[]{"text", "ugc", "article"}) if (b.hasNonNull(f)) m.set(f, b.get(f));
            String[][] refs = {{"stickerId", "_sticker"}, {"atUserId", "_atUser"}, {"atTeamId", "_atTeam"}};
            for (String[] f : refs) if (b.hasNonNull(f[0])) m.put(f[1], b.get(f[0]).asText());
            return post(h, m);
        });
        on("PUT", "/v1/invitations/([^/]+)", r -> {
            ObjectNode u = me(r), h = huddleRecord(r);
            String uid = id(u);
            // Answering an invitation always ends the pending state; a decline then removes the
            // user from the huddle altogether.
            removeId(h, "_pending", uid);
            if (r.json().path("accepted").asBoolean())
            {
                system(h, "user_joined", u);
                child(h, "_read").put(uid, now());
                operation("update", h, uid);
            }
            else
            {
                removeMember(h, uid);
                operation("delete", h, uid);
            }
            return huddle(h, uid);
        });
        on("GET", "/v1/search/huddles", r -> {
            String name = lower(r.q("name")), topic = lower(r.q("topics"));
            // Only public huddles are searched. The name matches as a case-insensitive substring;
            // the topic matches part of a followed topic's name, or equals a followed id exactly
            // as sent.
            List<ObjectNode> found = filter(table("huddles").values(), h -> h.path("isPublic").asBoolean()
                    && (name == null || lower(h.path("name").asText()).contains(name))
                    && (topic == null || topics(ids(h, "_follows")).findValuesAsText("name").stream()
                            .anyMatch(n -> lower(n).contains(topic)) || ids(h, "_follows").contains(r.q("topics"))));
            // page() applies offset and limit before the views are built.
            return huddles(page(found, r), viewerId(r));
        });
        on("GET", "/v1/huddles/([^/]+)/games", r -> games(topicGames(ids(huddleRecord(r), "_follows")), r));
        on("GET", "/v1/huddles/([^/]+)/teams", r -> teams(ids(huddleRecord(r), "_follows"), r));
        on("GET", "/v1/huddles/([^/]+)/subscriptions", r -> {
            List<String> follows = ids(huddleRecord(r), "_follows");
            return obj("games", filter(table("games").values(), g -> follows.contains(id(g))).stream()
                    .map(this::game).collect(Collectors.toList()));
        });

        // ---- sports
        on("GET", "/v1/games", r -> {
            viewer(r);
            boolean upcoming = "upcoming".equals(r.q("filter"));
            Instant now = Instant.now();
            // With filter=upcoming only scheduled games that start after this moment remain; any
            // other filter value keeps every game.
            return games(filter(table("games").values(), g -> !upcoming
                    || (g.path("status").asText().equals("scheduled") && at(g.path("starts")).isAfter(now))), r);
        });
        on("GET", "/v1/games/([^/]+)", r -> game(record(r, "games")));
        on("GET", "/v1/games/([^/]+)/pbp", r -> {
            String gid = id(record(r, "games"));
            List<ObjectNode> events = filter(table("pbp").values(), e -> e.path("gameId").asText().equals(gid));
            // Oldest first by createdAt; order=desc reverses the list before paging.
            events.sort(Comparator.comparing((ObjectNode e) -> at(e.path("createdAt"))));
            if ("desc".equals(r.q("order"))) Collections.reverse(events);
            return page(events, r).stream().map(Backend::pub).collect(Collectors.toList());
        });
        on("GET", "/v1/competitions/([^/]+)", r -> competition(record(r, "competitions"), 0));
        on("GET", "/v1/competitions/([^/]+)/games", r -> {
            String cid = id(record(r, "competitions"));
            return games(filter(table("games").values(), g -> g.path("_competition").asText().equals(cid)), r);
        });
        on("GET", "/v1/follows", r -> topics(ids(me(r), "_follows")));
        on("PUT", "/v1/follows", r -> {
            ObjectNode u = me(r);
            JsonNode b = r.json();
            // An array body replaces the follow list; an object body edits it: with [a,b]
            // followed, {"remove":["a"],"add":["c","b"]} gives [b,c].
            List<String> follows = b.isArray() ? topicIds(b) : ids(u, "_follows");
            if (!b.isArray())
            {
                follows.removeAll(topicIds(b.path("remove")));
                for (String t : topicIds(b.path("add"))) if (!follows.contains(t)) follows.add(t);
            }
            setIds(u, "_follows", follows);
            return topics(follows);
        });
        on("GET", "/v1/follows/games", r -> games(topicGames(ids(me(r), "_follows")), r));
        on("GET", "/v1/follows/teams", r -> {
            ObjectNode u = viewer(r);
            // An anonymous caller gets an empty list rather than 401.
            return teams(u == null ? new ArrayList<>() : ids(u, "_follows"), r);
        });
        // Teams with the most followers come first; the sort is stable, so ties keep table order.
        on("GET", "/v1/teams/recommended", r -> byFollowers(table("teams").keySet()).stream()
                .map(t -> pub(table("teams").get(t))).collect(Collectors.toList()));
        on("GET", "/v1/leagues/recommended", r -> table("leagues").values().stream().map(Backend::pub).collect(Collectors.toList()));
        on("GET", "/v1/topics/recommended", r -> {
            List<String> all = new ArrayList<>(table("topics").keySet());
            all.addAll(table("teams").keySet());
            all.addAll(table("competitions").keySet());
            return topics(byFollowers(all));
        });
        // Each schedule entry names a sport or a competition, and at most three games are attached
        // to each sport and competition it yields.
        on("GET", "/v1/schedules", r -> schedules.stream().map(s -> s.has("sport")
                ? obj("sport", sport(get("sports", s.get("sport").asText()), 3))
                : obj("competition", competition(get("competitions", s.path("competition").asText()), 3)))
                .collect(Collectors.toList()));
        on("GET", "/v1/search/games", r -> {
            String q = lower(r.q("q"));
            // No q lists every game; otherwise a game matches when q is part of its description,
            // competition id, or either team's name or alias, ignoring case.
            return games(filter(table("games").values(), g -> q == null || Arrays.asList(
                    g.path("description").asText(), g.path("_competition").asText(), side(g, "homeTeam").path("name").asText(),
                    side(g, "homeTeam").path("alias").asText(), side(g, "awayTeam").path("name").asText(),
                    side(g, "awayTeam").path("alias").asText()).stream().anyMatch(s -> lower(s).contains(q))), r);
        });
        on("GET", "/v1/search/teams", r -> {
            String q = lower(r.q("q"));
            return filter(table("teams").values(), t -> lower(t.path("name").asText()).contains(q)
                    || lower(t.path("alias").asText()).contains(q)).stream().map(Backend::pub).collect(Collectors.toList());
        });
        on("GET", "/v1/search/topics", r -> {
            String q = lower(r.q("q"));
            List<String> all = new ArrayList<>();
            for (String t : new String[]{"topics", "teams", "competitions", "games"}) all.addAll(table(t).keySet());
            List<JsonNode> out = new ArrayList<>();
            topics(all).forEach(out::add);
            // Stored topics, teams, competitions and games all count, matched on the name topics()
            // gives them, so a game matches on "Away @ Home".
            return filter(out, t -> lower(t.path("name").asText()).contains(q));
        });
        on("GET", "/v1/sports/([^/]+)", r -> sport(record(r, "sports"), 0));
        on("GET", "/v1/teams/([^/]+)", r -> pub(record(r, "teams")));

        // ---- sticker shop
        on("GET", "/v1/store", r -> table("sections").values().stream().map(s -> obj("section", id(s),
                "name", s.path("name").asText(), "packs", packs(tagged(id(s)), viewer(r)))).collect(Collectors.toList()));
        on("GET", "/v1/store/tags/([^/]+)/stickerpacks", r -> packs(tagged(r.g(1)), viewer(r)));
        on("GET", "/v1/search/stickerpacks", r -> {
            String q = lower(r.q("q")), free = r.q("free"), limited = r.q("limited");
            // q matches part of a name or description, or a tag exactly; free and limited, when
            // sent, must equal the pack's flag, and any text other than "true" parses as false.
            return packs(filter(table("packs").values(), p -> (q == null || lower(p.path("name").asText()).contains(q)
                    || lower(p.path("description").asText()).contains(q) || ids(p, "_tags").contains(q))
                    && (free == null || p.path("free").asBoolean() == Boolean.parseBoolean(free))
                    && (limited == null || p.path("limited").asBoolean() == Boolean.parseBoolean(limited))), viewer(r));
        });
        on("GET", "/v1/stickerpacks/([^/]+)", r -> pack(record(r, "packs"), viewer(r)));
        on("GET", "/v1/stickerpacks", r -> {
            ObjectNode u = me(r);
            List<ObjectNode> owned = new ArrayList<>();
            // The caller's packs in stored order; entries whose pack is no longer in the table are
            // left out.
            for (JsonNode e : u.path("_packs")) if (table("packs").containsKey(e.path("id").asText())) owned.add(table("packs").get(e.path("id").asText()));
            return packs(owned, u);
        });
        on("PUT", "/v1/stickerpacks", r -> {
            ObjectNode u = me(r);
            Map<String, JsonNode> before = new LinkedHashMap<>();
            for (JsonNode e : u.path("_packs")) before.put(e.path("id").asText(), e);
            ArrayNode list = M.createArrayNode();
            for (JsonNode e : r.json())
            {
                ObjectNode p = table("packs").get(e.path("id").asText());
                // A listed pack is kept when the caller owns it or it is free; removing it from
                // before keeps it from being appended again. Owned [A,B] with body [{B,
                // enabled:false},{free F}] gives [B off, F on, A].
                if (p != null && (before.remove(id(p)) != null || p.path("free").asBoolean()))
                    list.add(obj("id", id(p), "enabled", e.path("enabled").asBoolean(true)));
            }
            // Owned packs the body leaves out stay, after the listed ones, with their stored
            // entries.
            list.addAll(before.values());
            u.set("_packs", list);
            return null;
        });
        on("DELETE", "/v1/stickerpacks", r -> {
            me(r).putArray("_packs");
            return null;
        });
        on("POST", "/v1/receipts", r -> {
            ObjectNode u = me(r);
            JsonNode b = r.json();
            String sku = b.path("sku").asText();
            // The sku must name a pack, otherwise 404.
            ObjectNode p = filter(table("packs").values(), x -> x.path("sku").asText().equals(sku)).stream().findFirst()
                    .orElseThrow(() -> new Server.Http(404, "unknown sku " + sku));
            boolean paid = b.has("receipt") && b.get("receipt").path("productId").asText(sku).equals(sku);
            // A paid pack needs a receipt whose productId matches the sku; free packs need none.
            if (!p.path("free").asBoolean() && !paid) throw new Server.Http(402, "receipt not valid");
            // Buying a pack the user already owns adds no second entry, but a new receipt is still
            // recorded.
            if (userPack(u, id(p)) == null) ((ArrayNode) child(u, "_packs", true)).add(obj("id", id(p), "enabled", true));
            return pub(record("receipts", obj("sku", sku, "packId", id(p), "platform", b.path("platform").asText(),
                    "valid", true, "_user", id(u))));
        });
        on("GET", "/packs/([^/]+)\\.zip", r -> {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(buf))
            {
                // packFiles is a set, so a sticker whose image is also its preview is written
                // once; ZipOutputStream throws on a repeated entry name.
                for (String f : packFiles(record(r, "packs")))
                {
                    zip.putNextEntry(new ZipEntry(f));
                    zip.write(Files.readAllBytes(new File(stickers, f).toPath()));
                }
            }
            return new Server.Raw("application/zip", buf.toByteArray());
        });
        // The name pattern allows letters, digits, underscores, dots and dashes only, so it cannot
        // contain a slash.
        on("GET", "/stickers/([\\w.-]+)", r -> file(new File(stickers, r.g(1))));
        on("GET", "/media/([\\w.-]+)", r -> file(new File(media, r.g(1))));

        // ---- version file, test hooks, pubsub
        on("GET", "/version/android_version_v4.json", r -> new Server.Raw("application/json; charset=UTF-8", M.writeValueAsBytes(version)));
        // The whole version object is replaced by the body, and the assignment's value is
        // returned.
        on("PUT", "/admin/version", r -> version = (ObjectNode) r.json());
        on("POST", "/admin/games/([^/]+)", r -> updateGame(record(r, "games"), (ObjectNode) r.json()));
        // Without after, -1 is used, which returns at once with the current sequence number and no
        // messages.
        on("GET", "/pubsub/poll", r -> poll(r.q("channel"), Long.parseLong(r.q("after") == null ? "-1" : r.q("after"))));
        on("POST", "/pubsub/publish", r -> obj("seq", publish(r.q("channel"), r.json())));
    }

    // ---- pubsub

    long publish(String channel, JsonNode message)
    {
        synchronized (channelLock)
        {
            // The counter rises before the message is stored, so the first message gets 1.
            channels.computeIfAbsent(channel, c -> new ArrayList<>()).add(new Object[]{++seq, message});
            // Wakes every waiting poll, whatever its channel; each checks its own channel and
            // waits again if nothing new is there.
            channelLock.notifyAll();
            return seq;
        }
    }

    private ObjectNode poll(String channel, long after) throws InterruptedException
    {
        // The deadline is fixed once, so wake-ups for other channels do not extend the five
        // seconds.
        long end = Instant.now().toEpochMilli() + 5000;
        synchronized (channelLock)
        {
            ArrayNode found = M.createArrayNode();
            // A negative after skips the loop entirely.
            while (after >= 0)
            {
                for (Object[] m : channels.getOrDefault(channel, new ArrayList<>()))
                    if ((Long) m[0] > after) found.add((JsonNode) m[1]);
                long left = end - Instant.now().toEpochMilli();
                // found is still empty whenever the loop goes round again, because any find ends
                // it; wait(left) releases channelLock so publish can run.
                if (found.size() > 0 || left <= 0) break;
                channelLock.wait(left);
            }
            // The number returned is the global counter, not the last number on this channel;
            // passing it back as after skips nothing, since every message on the channel is at or
            // below it.
            return obj("seq", seq, "messages", found);
        }
    }

    /** HuddleOperation to one user's huddles channel, with the huddle as that user sees it. */
    private void operation(String op, ObjectNode h, String uid)
    {
        // The data field is the huddle as that user sees it, with their admin, membership and
        // unread fields.
        publish("/users/" + uid + "/huddles", obj("id", newId(), "createdAt", now(), "operation", op, "data", huddle(h, uid)));
    }

    private void operationAll(String op, ObjectNode h)
    {
        for (String uid : ids(h, "_members")) operation(op, h, uid);
        // Each member gets their own view, and the huddle's channel gets the view with no viewer,
        // which omits those per-user fields.
        publish("/huddles/" + id(h), obj("id", newId(), "createdAt", now(), "operation", op, "data", huddle(h, null)));
    }

    /** Merges a change into a game (a score, a status, a play) and sends it on the games channel. */
    private ObjectNode updateGame(ObjectNode g, ObjectNode change)
    {
        // lastPlay is removed from the change before merging, so it is stored as its own play
        // event and not as a field of the game.
        JsonNode play = change.remove("lastPlay");
        merge(g, change);
        g.put("updatedAt", now());
        if (play != null)
        {
            ObjectNode e = record("pbp", ((ObjectNode) play).put("gameId", id(g)));
            publish("/games/" + id(g) + "/pbp", obj("data", pub(e), "operation", "create"));
        }
        ObjectNode out = game(g);
        // The games channel always carries a one-element array, and its game already shows the new
        // play as lastPlay.
        publish("/games", obj("createdAt", now(), "operation", "update", "data", Arrays.asList(out)));
        return out;
    }

    // ---- views (what the app reads)

    private ObjectNode user(ObjectNode u)
    {
        ObjectNode o = pub(u);
        // A user who has not signed up has an empty alias, and a user record without alias still
        // gets one in the view.
        if (!o.has("alias")) o.put("alias", "");
        return o;
    }

    private ArrayNode people(ObjectNode h, String which)
    {
        ArrayNode out = M.createArrayNode();
        for (String uid : ids(h, which))
            if (table("users").containsKey(uid)) out.add(user(table("users").get(uid)).put("isAccepted", !ids(h, "_pending").contains(uid)));
        return out;
    }

    private ObjectNode huddle(ObjectNode h, String viewer)
    {
        ObjectNode o = pub(h);
        String hid = id(h);
        o.put("isPublic", h.path("isPublic").asBoolean());
        o.put("type", h.path("isPublic").asBoolean() ? "public" : "private");
        // A huddle with no read marker for the viewer, or no viewer, reads as the epoch, so every
        // message not sent by the viewer counts as unread.
        Instant read = at(h.path("_read").path(viewer == null ? "" : viewer));
        int unread = 0;
        JsonNode last = null;
        for (ObjectNode m : table("messages").values())
        {
            if (!m.path("_huddle").asText().equals(hid)) continue;
            // System messages have no sender, so they count as unread for every member.
            if (!m.path("_from").asText().equals(viewer) && at(m.path("createdAt")).isAfter(read)) unread++;
            // The newest createdAt among the huddle's messages becomes lastMessageAt.
            if (last == null || at(m.path("createdAt")).isAfter(at(last))) last = m.path("createdAt");
        }
        if (viewer != null)
        {
            // only a signed-in viewer gets the fields about him; others leave the app's values as they are
            o.put("isAdmin", ids(h, "_admins").contains(viewer));
            o.put("isSubscribed", ids(h, "_members").contains(viewer));
            o.put("isNew", ids(h, "_pending").contains(viewer));
            o.put("unreadCount", unread);
        }
        if (last != null) o.set("lastMessageAt", last);
        o.set("members", people(h, "_members"));
        o.set("follows", topics(ids(h, "_follows")));
        List<ObjectNode> games = topicGames(ids(h, "_follows"));
        games.removeIf(g -> !IN_SEASON.contains(g.path("status").asText()));
        // false sorts before true, so live games come first and then the earliest start: a live
        // game starting at 18:00 precedes a scheduled one at 17:00.
        games.sort(Comparator.comparing((ObjectNode g) -> !LIVE.contains(g.path("status").asText())).thenComparing(g -> at(g.path("starts"))));
        if (!games.isEmpty()) o.set("upcoming", game(games.get(0)));
        return o;
    }

    private List<ObjectNode> huddles(List<ObjectNode> list, String viewer)
    {
        List<ObjectNode> out = new ArrayList<>();
        // order is the position in this list, starting at 0.
        for (ObjectNode h : list) out.add(huddle(h, viewer).put("order", out.size()));
        return out;
    }

    private List<ObjectNode> section(String k, String viewer)
    {
        return filter(table("huddles").values(), h -> {
            // With no viewer, contains(null) is false, so "my" is empty and "suggested" equals
            // "public".
            boolean isPublic = h.path("isPublic").asBoolean(), member = ids(h, "_members").contains(viewer);
            switch (k)
            {
                case "my": return member;
                case "featured": return h.path("_featured").asBoolean();
                case "suggested": return isPublic && !member;
                case "live": return topicGames(ids(h, "_follows")).stream().anyMatch(g -> LIVE.contains(g.path("status").asText()));
                // "public" and any other key give every public huddle.
                default: return isPublic;
            }
        });
    }

    private ObjectNode chat(ObjectNode m)
    {
        ObjectNode c = pub(m);
        if (m.has("_from")) c.set("from", user(get("users", m.get("_from").asText())));
        if (m.has("_sticker")) c.set("sticker", sticker(m.get("_sticker").asText()));
        if (m.has("_atUser")) c.set("at", obj("user", user(get("users", m.get("_atUser").asText()))));
        // A message with both a user and a team mention shows the team, because this line replaces
        // at.
        if (m.has("_atTeam")) c.set("at", obj("team", pub(get("teams", m.get("_atTeam").asText()))));
        return c;
    }

    /** Stores a message in a huddle and sends it on the huddle's message channel. */
    private ObjectNode post(ObjectNode h, ObjectNode m)
    {
        // Posts keep a createdAt they already carry; system messages and new chat messages take
        // the current time.
        if (!m.has("createdAt")) m.put("createdAt", now());
        ObjectNode c = chat(record("messages", m));
        publish("/huddles/" + id(h) + "/messages", obj("data", c));
        return c;
    }

    private void system(ObjectNode h, String action, ObjectNode u)
    {
        // A system message has no sender, so chat() gives it no from field.
        post(h, obj("id", newId(), "type", "system", "_huddle", id(h),
                "huddleEvent", obj("action", action, "huddleName", h.path("name").asText(), "user", user(u))));
    }

    private ObjectNode game(ObjectNode g)
    {
        ObjectNode o = pub(g);
        o.set("homeTeam", side(g, "homeTeam"));
        o.set("awayTeam", side(g, "awayTeam"));
        // The app gets empty objects or an empty array for venue, state and broadcast when the
        // seed data has none.
        for (String f : new String[]{"venue", "state"}) if (!o.has(f)) o.putObject(f);
        if (!o.has("broadcast")) o.putArray("broadcast");
        // The play with the latest createdAt for this game becomes lastPlay; games without plays
        // have none.
        table("pbp").values().stream().filter(e -> e.path("gameId").asText().equals(id(g)))
                .max(Comparator.comparing((ObjectNode e) -> at(e.path("createdAt")))).ifPresent(e -> o.set("lastPlay", pub(e)));
        return o;
    }

    /** A game's team: the team record with the game's own values (score, stats) over it. */
    private ObjectNode side(ObjectNode g, String which)
    {
        JsonNode t = g.path(which);
        // An unknown team id, or a side given without id, yields only the game's own values.
        ObjectNode o = table("teams").containsKey(t.path("id").asText()) ? pub(table("teams").get(t.path("id").asText())) : M.createObjectNode();
        if (t.isObject()) merge(o, pub(t));
        return o;
    }

    private List<ObjectNode> games(List<ObjectNode> list, Server.Req r)
    {
        List<String> status = r.qs("status");
        // Repeated status parameters are alternatives; none keeps all games.
        list.removeIf(g -> !status.isEmpty() && !status.contains(g.path("status").asText()));
        list.sort(Comparator.comparing((ObjectNode g) -> at(g.path("starts"))));
        if ("desc".equals(r.q("order"))) Collections.reverse(list);
        return page(list, r).stream().map(this::game).collect(Collectors.toList());
    }

    /** Games named by topic ids: the game itself, games of a team, games of a competition. */
    private List<ObjectNode> topicGames(List<String> topics)
    {
        return filter(table("games").values(), g -> topics.contains(id(g)) || topics.contains(g.path("_competition").asText())
                || topics.contains(g.path("homeTeam").path("id").asText()) || topics.contains(g.path("awayTeam").path("id").asText()));
    }

    /** Teams among the topic ids; filter=offseason keeps those with no game still to play. */
    private List<ObjectNode> teams(List<String> topics, Server.Req r)
    {
        boolean off = "offseason".equals(r.q("filter"));
        // With filter=offseason a team is kept only when none of its games is started, paused,
        // scheduled or postponed.
        return filter(table("teams").values(), t -> topics.contains(id(t)) && (!off || topicGames(Arrays.asList(id(t))).stream()
                .noneMatch(g -> IN_SEASON.contains(g.path("status").asText())))).stream().map(Backend::pub).collect(Collectors.toList());
    }

    private ObjectNode competition(ObjectNode c, int cap)
    {
        ObjectNode o = pub(c);
        if (!o.has("announcements")) o.putArray("announcements");
        // cap 0 attaches every game of the competition.
        o.set("games", M.valueToTree(capped(filter(table("games").values(), g -> g.path("_competition").asText().equals(id(c))), cap)));
        return o;
    }

    private ObjectNode sport(ObjectNode s, int cap)
    {
        ObjectNode o = pub(s);
        o.set("games", M.valueToTree(capped(filter(table("games").values(), g -> g.path("sport").asText().equals(id(s))), cap)));
        o.set("competitions", M.valueToTree(filter(table("competitions").values(), c -> c.path("_sport").asText().equals(id(s)))
                .stream().map(c -> competition(c, cap)).collect(Collectors.toList())));
        return o;
    }

    /** Live games first, then the next ones to start, then the latest finished; at most cap (0: all). */
    private List<ObjectNode> capped(List<ObjectNode> list, int cap)
    {
        // Live games rank 0, other in-season games 1, the rest 2; in-season starts sort ascending
        // and others descending, so finished games at 100 and 200 sort 200 first (keys -200,
        // -100).
        list.sort(Comparator.comparing((ObjectNode g) -> LIVE.contains(g.path("status").asText()) ? 0 : IN_SEASON.contains(g.path("status").asText()) ? 1 : 2)
                .thenComparingLong(g -> (IN_SEASON.contains(g.path("status").asText()) ? 1 : -1) * at(g.path("starts")).toEpochMilli()));
        // Only the kept games are turned into views.
        return list.subList(0, cap == 0 ? list.size() : Math.min(cap, list.size())).stream().map(this::game).collect(Collectors.toList());
    }

    private JsonNode topic(String id)
    {
        // A team, competition or game id gives a built topic; the tables are checked in that
        // order, and only ids in none of them come from the topics table.
        if (table("teams").containsKey(id)) return obj("id", id, "type", "team", "name", get("teams", id).path("name").asText());
        if (table("competitions").containsKey(id)) return obj("id", id, "type", "competition", "name", get("competitions", id).path("name").asText());
        if (table("games").containsKey(id))
        {
            ObjectNode g = get("games", id);
            // A game's name is its away team, then "@", then its home team.
            return obj("id", id, "type", "match", "name", side(g, "awayTeam").path("name").asText() + " @ " + side(g, "homeTeam").path("name").asText());
        }
        return table("topics").containsKey(id) ? pub(get("topics", id)) : null;
    }

    private ArrayNode topics(Collection<String> ids)
    {
        ArrayNode out = M.createArrayNode();
        // Ids that name nothing are left out, so the result can be shorter than ids.
        for (String id : ids) if (topic(id) != null) out.add(topic(id));
        return out;
    }

    /** Topic ids from a body of topic objects or id strings; an unknown named topic is kept as a new one. */
    private List<String> topicIds(JsonNode list)
    {
        List<String> out = new ArrayList<>();
        for (JsonNode t : list)
        {
            String id = t.isTextual() ? t.asText() : t.path("id").asText();
            // An unknown entry that carries a name becomes a stored topic, "publisher" by default,
            // using its own id or a new one; without a name it is dropped.
            if (topic(id) == null && t.hasNonNull("name")) id = id(record("topics", obj("id", id.isEmpty() ? newId() : id,
                    "type", t.path("type").asText("publisher"), "name", t.get("name").asText())));
            // Repeated ids keep only their first position.
            if (topic(id) != null && !out.contains(id)) out.add(id);
        }
        return out;
    }

    /** Ids ordered by how many users and huddles follow them, most first. */
    private List<String> byFollowers(Collection<String> ids)
    {
        Map<String, Integer> count = new HashMap<>();
        for (String t : new String[]{"users", "huddles"})
            for (ObjectNode n : table(t).values()) for (String f : ids(n, "_follows")) count.merge(f, 1, Integer::sum);
        List<String> out = new ArrayList<>(ids);
        // The negated count sorts most followed first; ids nobody follows count 0, and the stable
        // sort keeps their input order.
        out.sort(Comparator.comparing((String id) -> -count.getOrDefault(id, 0)));
        return out;
    }

    private ObjectNode pack(ObjectNode p, ObjectNode u)
    {
        ObjectNode o = pub(p);
        o.put("baseURL", SHOP + "/stickers");
        o.put("download", SHOP + "/packs/" + id(p) + ".zip");
        if (!o.has("version")) o.put("version", 1);
        if (!o.has("inventory")) o.put("inventory", "available");
        ArrayNode list = o.putArray("stickers");
        for (JsonNode s : p.path("stickers")) list.add(sticker(s.path("id").asText()));
        // With no user, or a pack the user does not own, purchased and enabled are both false.
        JsonNode own = userPack(u, id(p));
        o.put("purchased", own != null);
        // An owned pack is enabled unless its entry says enabled false.
        o.put("enabled", own != null && own.path("enabled").asBoolean(true));
        return o;
    }

    private List<ObjectNode> packs(List<ObjectNode> list, ObjectNode u)
    {
        return list.stream().map(p -> pack(p, u)).collect(Collectors.toList());
    }

    private List<ObjectNode> tagged(String tag)
    {
        return filter(table("packs").values(), p -> ids(p, "_tags").contains(tag));
    }

    private ObjectNode sticker(String id)
    {
        for (ObjectNode p : table("packs").values())
            for (JsonNode s : p.path("stickers"))
                if (s.path("id").asText().equals(id))
                {
                    ObjectNode o = pub(s);
                    o.put("stickerPackId", id(p));
                    o.put("imageURL", SHOP + "/stickers/" + s.path("image").asText());
                    // A sticker without its own preview uses its image for preview, previewURL and
                    // the packed files alike.
                    o.put("previewURL", SHOP + "/stickers/" + s.path("preview").asText(s.path("image").asText()));
                    if (!o.has("preview")) o.put("preview", s.path("image").asText());
                    // Width and height default to the string "64", not a number.
                    for (String f : new String[]{"width", "height"}) if (!o.has(f)) o.put(f, "64");
                    return o;
                }
        throw new Server.Http(404, "sticker not found");
    }

    private Set<String> packFiles(ObjectNode p)
    {
        // The three icon fields are included only when set, and files keep their first-seen order
        // in the archive.
        Set<String> files = new LinkedHashSet<>();
        for (String f : new String[]{"tile_icon", "wheel_icon", "background"}) if (p.hasNonNull(f)) files.add(p.get(f).asText());
        for (JsonNode s : p.path("stickers"))
        {
            files.add(s.path("image").asText());
            files.add(s.path("preview").asText(s.path("image").asText()));
        }
        return files;
    }

    private JsonNode userPack(ObjectNode u, String packId)
    {
        if (u != null) for (JsonNode e : u.path("_packs")) if (e.path("id").asText().equals(packId)) return e;
        return null;
    }

    private ObjectNode preferences(ObjectNode h, String uid)
    {
        // Stored preferences are returned as stored; otherwise a fresh object with every key true,
        // which is not saved.
        if (h.path("_prefs").has(uid)) return (ObjectNode) h.get("_prefs").get(uid);
        ObjectNode p = M.createObjectNode();
        for (String k : PREFS) p.put(k, true);
        return p;
    }

    // ---- requests: auth, records, bodies

    private ObjectNode viewer(Server.Req r)
    {
        String token = r.header("x-access-token");
        // No token means an anonymous caller, which routes may allow.
        if (token == null || token.isEmpty()) return null;
        String uid = tokens.get(token);
        // A token that is unknown, or whose user record is gone, is refused even on routes that
        // allow anonymous callers.
        if (uid == null || !table("users").containsKey(uid)) throw new Server.Http(401, "invalid token");
        return table("users").get(uid);
    }

    private String viewerId(Server.Req r)
    {
        ObjectNode u = viewer(r);
        return u == null ? null : id(u);
    }

    private ObjectNode me(Server.Req r)
    {
        ObjectNode u = viewer(r);
        if (u == null) throw new Server.Http(401, "invalid token");
        return u;
    }

    private void admin(ObjectNode h, ObjectNode u)
    {
        if (!ids(h, "_admins").contains(id(u))) throw new Server.Http(403, "not an admin of this huddle");
    }

    private ObjectNode huddleRecord(Server.Req r)
    {
        return record(r, "huddles");
    }

    /** The record named by the route's first path group. */
    private ObjectNode record(Server.Req r, String table)
    {
        return get(table, r.g(1));
    }

    private ObjectNode get(String table, String id)
    {
        ObjectNode n = table(table).get(id);
        if (n == null) throw new Server.Http(404, table + " " + id + " not found");
        return n;
    }

    private Map<String, ObjectNode> table(String name)
    {
        // A table absent from the seed data is created empty on first use, so lookups give empty
        // results rather than null.
        return db.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    /** Adds a record: an id if it has none, createdAt and updatedAt if missing. */
    private ObjectNode record(String table, ObjectNode n)
    {
        // Store sections are identified by their section field and get no id.
        if (!n.has("id") && !n.has("section")) n.put("id", newId());
        if (!n.has("createdAt")) n.put("createdAt", now());
        // A new record's updatedAt equals its createdAt.
        if (!n.has("updatedAt")) n.put("updatedAt", n.get("createdAt").asText());
        // Storing under an id already present replaces that record.
        table(table).put(n.has("id") ? id(n) : n.get("section").asText(), n);
        return n;
    }

    private ObjectNode byPhone(String phone)
    {
        return filter(table("users").values(), u -> u.path("phone").asText().equals(phone)).stream().findFirst().orElse(null);
    }

    /** A user named by id or phone; an unknown phone becomes a user who has not signed up (no alias). */
    private ObjectNode person(String idOrPhone)
    {
        if (table("users").containsKey(idOrPhone)) return table("users").get(idOrPhone);
        ObjectNode u = byPhone(idOrPhone);
        // The new user is stored with its phone and an empty alias.
        return u != null ? u : record("users", obj("phone", idOrPhone, "alias", ""));
    }

    private void removeMember(ObjectNode h, String uid)
    {
        // Removing a user from a huddle always clears all three lists together, so no one stays an
        // admin or pending without being a member.
        for (String f : new String[]{"_members", "_admins", "_pending"}) removeId(h, f, uid);
    }

    private void editHuddle(ObjectNode h, JsonNode b) throws IOException
    {
        for (String f : new String[]{"name", "description"}) if (b.hasNonNull(f)) h.put(f, b.get(f).asText());
        if (b.hasNonNull("isPublic")) h.put("isPublic", b.get("isPublic").asBoolean());
        if (b.hasNonNull("avatar")) h.put("avatarURL", image(b.get("avatar").asText(), "api.sportsapp.example"));
    }

    /** Reads the multipart media post: stores the file and returns the chat body it stands for. */
    private ObjectNode upload(Server.Req r, String type) throws IOException
    {
        // The boundary is taken from Content-Type, quoted or not, and gets the leading "--" that
        // separates parts in the body.
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
        ObjectNode b = M.createObjectNode();
        String url = null;
        byte[] data = null;
        // ISO-8859-1 maps each byte to one char, so getBytes with the same charset later restores
        // a file part's bytes exactly.
        for (String part : new String(r.body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary)))
        {
            int split = part.indexOf("\r\n\r\n");
            // Parts without a blank line between header and content, such as the closing "--", are
            // skipped.
            if (split < 0) continue;
            String head = part.substring(0, split), content = part.substring(split + 4);
            // The CRLF before the next boundary belongs to the delimiter, not to the content.
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String name = head.replaceAll("(?s).*?[; ]name=\"([^\"]*)\".*", "$1");
            // Text fields are decoded again as UTF-8, since the body was read byte by byte.
            if (!head.contains("filename=")) b.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            else
            {
                String file = head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                data = content.getBytes(StandardCharsets.ISO_8859_1);
                // The stored file gets a new id plus the uploaded name's extension, if any.
                url = store(data, newId() + (file.contains(".") ? file.substring(file.lastIndexOf('.')) : ""), "api.huddle.example");
            }
        }
        if (url == null) throw new Server.Http(400, "media part missing");
        ObjectNode m = obj("url", url, "type", b.path("mediaType").asText("application/octet-stream"));
        try
        {
            java.awt.image.BufferedImage img = ImageIO.read(new java.io.ByteArrayInputStream(data));
            // ImageIO.read gives null for formats it does not read, and then no size is set.
            if (img != null) m.put("width", String.valueOf(img.getWidth())).put("height", String.valueOf(img.getHeight()));
        }
        catch (IOException e)
        {
            // not an image the JDK reads (e.g. a video): no size is given
        }
        // The same object serves as media and thumbnail.
        b.set("ugc", obj("media", m, "thumbnail", m));
        return b;
    }

    /** An image sent as base64 (avatars) is stored and served; a URL is kept as it is. */
    private String image(String value, String host) throws IOException
    {
        // Values starting with "http", and empty values, are kept as they are.
        if (value.startsWith("http") || value.isEmpty()) return value;
        byte[] data = Base64.getMimeDecoder().decode(value);
        // The MIME decoder accepts line breaks in the base64 text; a first byte of 0x89, as in the
        // PNG signature, gives .png, anything else .jpg.
        return store(data, newId() + (data.length > 0 && data[0] == (byte) 0x89 ? ".png" : ".jpg"), host);
    }

    private String store(byte[] data, String name, String host) throws IOException
    {
        // Files go to the temporary media folder that the /media route serves from.
        Files.write(new File(media, name).toPath(), data);
        return "https://" + host + "/media/" + name;
    }

    private Server.Raw file(File f) throws IOException
    {
        if (!f.isFile()) throw new Server.Http(404, "no file " + f.getName());
        // A null guess falls back to application/octet-stream.
        String type = f.getName().endsWith(".mp4") ? "video/mp4" : URLConnection.guessContentTypeFromName(f.getName());
        return new Server.Raw(type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
    }

    /** Newest first; before (and beforeId for equal times) give the next page; limit cuts it. */
    private List<ObjectNode> older(List<ObjectNode> list, Server.Req r)
    {
        // Newest first; among equal times the higher id comes first, which is the order beforeId
        // relies on.
        list.sort(Comparator.comparing((ObjectNode n) -> at(n.path("createdAt"))).thenComparing(Backend::id).reversed());
        String before = r.q("before"), beforeId = r.q("beforeId");
        if (before != null)
        {
            // A "+" in the query arrives as a space, so it is put back before parsing the offset.
            Instant b = OffsetDateTime.parse(before.replace(' ', '+')).toInstant();
            // Keeps what is strictly older than before, plus same-time items with a lower id than
            // beforeId; without beforeId all same-time items go.
            list.removeIf(n -> at(n.path("createdAt")).isAfter(b)
                    || at(n.path("createdAt")).equals(b) && (beforeId == null || id(n).compareTo(beforeId) >= 0));
        }
        // 50 is passed to qi as the fallback for limit.
        return list.subList(0, Math.min(list.size(), r.qi("limit", 50)));
    }

    private static <T> List<T> page(List<T> list, Server.Req r)
    {
        // An offset past the end gives an empty page; with no limit, the page runs to the end.
        int from = Math.min(list.size(), r.qi("offset", 0));
        return list.subList(from, Math.min(list.size(), from + r.qi("limit", list.size())));
    }

    // ---- small JSON helpers

    static ObjectNode obj(Object... kv)
    {
        ObjectNode o = M.createObjectNode();
        // Arguments alternate name and value, each value converted through valueToTree.
        for (int i = 0; i < kv.length; i += 2) o.set((String) kv[i], M.valueToTree(kv[i + 1]));
        return o;
    }

    /** A copy without the server's own fields (names starting with "_"). */
    static ObjectNode pub(JsonNode n)
    {
        ObjectNode o = n.deepCopy();
        List<String> own = new ArrayList<>();
        o.fieldNames().forEachRemaining(k -> { if (k.startsWith("_")) own.add(k); });
        // Only top-level names starting with "_" are removed; nested objects keep theirs. The deep
        // copy means changes to a view never reach the stored record.
        o.remove(own);
        return o;
    }

    private static void merge(ObjectNode into, JsonNode from)
    {
        from.fields().forEachRemaining(e -> {
            // Objects present on both sides merge field by field; anything else, arrays included,
            // replaces the old value.
            if (e.getValue().isObject() && into.path(e.getKey()).isObject()) merge((ObjectNode) into.get(e.getKey()), e.getValue());
            else into.set(e.getKey(), e.getValue());
        });
    }

    private static ObjectNode child(ObjectNode n, String field)
    {
        return (ObjectNode) child(n, field, false);
    }

    private static JsonNode child(ObjectNode n, String field, boolean array)
    {
        // An existing field is returned as it is, whatever its type.
        if (!n.has(field)) n.set(field, array ? M.createArrayNode() : M.createObjectNode());
        return n.get(field);
    }

    static String id(JsonNode n)
    {
        // Falls back to the section field, and to "" when neither exists.
        return n.path("id").asText(n.path("section").asText());
    }

    static List<String> ids(JsonNode n, String field)
    {
        List<String> out = new ArrayList<>();
        // A missing field gives an empty list; the list is a new copy, so changing it changes
        // nothing until setIds stores it.
        for (JsonNode v : n.path(field)) out.add(v.asText());
        return out;
    }

    private static void setIds(ObjectNode n, String field, Collection<String> ids)
    {
        n.set(field, M.valueToTree(ids));
    }

    private static void addId(ObjectNode n, String field, String id)
    {
        // Adding an id already present does nothing.
        if (!ids(n, field).contains(id)) ((ArrayNode) child(n, field, true)).add(id);
    }

    private static void removeId(ObjectNode n, String field, String id)
    {
        List<String> list = ids(n, field);
        // The field is rewritten only when the id was present, so an absent field is not created
        // empty.
        if (list.remove(id)) setIds(n, field, list);
    }

    private static <T> List<T> filter(Collection<T> items, Predicate<T> keep)
    {
        return items.stream().filter(keep).collect(Collectors.toList());
    }

    private static String lower(String s)
    {
        // Trims as well as lowering; null passes through so callers can tell a missing query.
        return s == null ? null : s.trim().toLowerCase();
    }

    private static String newId()
    {
        // The first 24 hex characters of a random UUID.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    /** ISO time with millis, strictly increasing so that paging by time never skips a message. */
    private synchronized String now()
    {
        // Two calls within millisecond 1000 give 1000 and 1001.
        lastTime = Math.max(Instant.now().toEpochMilli(), lastTime + 1);
        return ISO.format(Instant.ofEpochMilli(lastTime));
    }

    private static Instant at(JsonNode n)
    {
        try
        {
            return OffsetDateTime.parse(n.asText()).toInstant();
        }
        catch (RuntimeException e)
        {
            // Missing or unparsable times read as the epoch, which sorts before every real time.
            return Instant.EPOCH;
        }
    }

    /** Seed times written as "now", "now-2h", "now+3d" (m, h, d) become ISO times from the start. */
    private void resolveTimes(JsonNode n)
    {
        Iterator<Map.Entry<String, JsonNode>> it = n.isObject() ? n.fields() : Collections.emptyIterator();
        while (it.hasNext())
        {
            Map.Entry<String, JsonNode> e = it.next();
            Matcher m = RELATIVE.matcher(e.getValue().asText());
            if (e.getValue().isTextual() && m.matches())
            {
                // The unit in seconds: "now+3d" gives 86400 × 3 = 259200; plain "now" gives 0.
                long unit = m.group(2) == null ? 0 : m.group(2).equals("m") ? 60 : m.group(2).equals("h") ? 3600 : 86400;
                // The sign is part of the group, so "now-2h" gives -2 × 3600 = -7200.
                long secs = m.group(1) == null ? 0 : Long.parseLong(m.group(1)) * unit;
                ((ObjectNode) n).put(e.getKey(), ISO.format(Instant.now().plusSeconds(secs)));
            }
            else resolveTimes(e.getValue());
        }
        // Arrays are walked element by element; their fields are resolved by the same method.
        if (n.isArray()) n.forEach(this::resolveTimes);
    }
}
