// A small replacement of the station's backend (both station hosts, reached through the JVM proxy
// settings) for this project's tests and start command. Every answer is computed from its own data
// in stubs/server/data (classpath /stationdata/) and the clock.
package stationserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class StationServer {
    static final String HOST = "http://webservice.example:5001";
    static final long HOUR = 3600000L, SESSION_TTL = 15 * 60000L;
    static final int PAGE = 20, WEEK = 7 * 1440, FRAME = 36;
    static final String[] IMAGES = {"showSmall", "showMedium", "showLarge", "showDetailSmall", "showDetailMedium", "showDetailLarge"};
    // Silent MPEG-2 Layer III frames (8 kbit/s, 16 kHz, mono): 36 bytes per 36 ms, 1000 bytes a second.
    static final byte[] AUDIO = new byte[FRAME * 1000];
    // Error answers carry a body: Volley's HurlStack fails on an error status without one.
    static final byte[] FAILED = "failed".getBytes(StandardCharsets.UTF_8);

    static {
        for (int i = 0; i < AUDIO.length; i += FRAME) {
            AUDIO[i] = (byte) 0xFF;
            AUDIO[i + 1] = (byte) 0xF3;
            AUDIO[i + 2] = 0x18;
            AUDIO[i + 3] = (byte) 0xC0;
        }
    }

    // start and end in minutes of the week from Monday 00:00; midnight = the start of the slot's own day.
    record Slot(JsonObject show, int midnight, int start, int end) {}

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "station-server");
        t.setDaemon(true);
        return t;
    });
    private final long base = System.currentTimeMillis() / HOUR * HOUR;
    private final JsonArray shows = load("shows").getAsJsonArray(), series = load("series").getAsJsonArray(),
            podcasts = load("podcasts").getAsJsonArray(), blogs = load("blogs").getAsJsonArray(),
            categories = load("categories").getAsJsonArray(), songs = load("songs").getAsJsonArray(),
            home = load("home").getAsJsonArray();
    private final JsonObject updates = load("updates").getAsJsonObject(), config = load("config").getAsJsonObject(),
            streams = load("streams").getAsJsonObject();
    private final List<Slot> slots = new ArrayList<>();
    private final Map<String, String> blogCategory = new HashMap<>();
    private final Map<String, int[]> partMinutes = new HashMap<>();
    private final long[] songStart = new long[songs.size() + 1];
    private final Map<String, Long> sessions = new ConcurrentHashMap<>();
    private final Set<String> subscriptions = ConcurrentHashMap.newKeySet();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile boolean failParts;
    private volatile boolean stallParts;
    private volatile Set<String> failPaths = Set.of();

    //==============================================================================================

    private StationServer(int port) throws IOException {
        for (JsonElement e : shows) {
            JsonObject s = e.getAsJsonObject();
            String img = HOST + "/img/" + s.remove("image").getAsString() + ".png";
            for (String k : IMAGES) s.addProperty(k, img);
            JsonArray rows = new JsonArray();
            for (JsonElement el : s.remove("slots").getAsJsonArray()) {
                JsonObject slot = el.getAsJsonObject();
                int start = minutes(str(slot, "start")), end = minutes(str(slot, "end"));
                end = end <= start ? end + 1440 : end;
                for (JsonElement d : slot.getAsJsonArray("days")) {
                    JsonObject row = new JsonObject();
                    row.add("day", d);
                    row.addProperty("days_display", DayOfWeek.of(d.getAsInt()).getDisplayName(TextStyle.FULL, Locale.ENGLISH));
                    row.add("start_time", slot.get("start"));
                    row.add("end_time", slot.get("end"));
                    rows.add(row);
                    int midnight = (d.getAsInt() - 1) * 1440;
                    slots.add(new Slot(s, midnight, midnight + start, midnight + end));
                }
            }
            s.add("schedule", rows);
        }
        for (JsonElement e : podcasts) {
            JsonObject p = e.getAsJsonObject(), s = find(shows, "showID", str(p, "showID"));
            JsonObject se = find(series, "seriesID", str(p, "seriesID"));
            String id = str(p, "id");
            long date = base - p.remove("ageHours").getAsLong() * HOUR, t = date;
            JsonArray parts = new JsonArray(), mins = p.remove("parts").getAsJsonArray();
            int[] minutes = new int[mins.size()];
            for (int i = 0; i < minutes.length; i++) {
                JsonObject given = mins.get(i).getAsJsonObject(), part = new JsonObject();
                minutes[i] = given.get("minutes").getAsInt();
                part.addProperty("id", id + "-" + (i + 1));
                part.addProperty("date", t);
                part.addProperty("readableDate", readable(t));
                part.add("title", given.get("title"));
                part.addProperty("url", HOST + "/parts/" + id + "/" + (i + 1) + ".mp3");
                parts.add(part);
                t += minutes[i] * 60000L;
            }
            partMinutes.put(id, minutes);
            p.add("parts", parts);
            p.addProperty("date", date);
            p.addProperty("startDate", date);
            p.addProperty("endDate", t);
            p.addProperty("readableDate", readable(date));
            p.addProperty("readableLength", (t - date) / 60000 + " min");
            p.add("showTitle", s.get("title"));
            p.addProperty("presenter", presenter(s));
            for (String k : IMAGES) p.add(k, s.get(k));
            for (String k : new String[]{"podcastDetailLarge", "podcastDetailMedium", "podcastDetailSmall"}) p.add(k, s.get("showDetailMedium"));
            if (se != null) p.add("seriesTitle", se.get("seriesTitle"));
        }
        sortByDate(podcasts);
        for (JsonElement e : series) {
            JsonObject se = e.getAsJsonObject(), s = find(shows, "showID", str(se, "showID"));
            JsonArray episodes = filter(podcasts, p -> str(p, "seriesID").equals(str(se, "seriesID")));
            JsonObject newest = episodes.get(0).getAsJsonObject();
            se.add("showName", s.get("title"));
            se.addProperty("count", episodes.size());
            se.add("date", newest.get("date"));
            se.add("readableDate", newest.get("readableDate"));
            se.add("showDetailSmall", s.get("showDetailSmall"));
            se.add("mostRecentPodcastImage", newest.get("podcastDetailSmall"));
        }
        sortByDate(series);
        for (JsonElement e : shows) {
            String showID = str(e.getAsJsonObject(), "showID");
            e.getAsJsonObject().addProperty("seriesCount", filter(series, se -> showID.equals(str(se, "showID"))).size());
        }
        for (JsonElement e : blogs) {
            JsonObject b = e.getAsJsonObject(), s = find(shows, "showID", str(b, "showID")), related = new JsonObject();
            blogCategory.put(str(b, "id"), b.remove("category").getAsString());
            long date = base - b.remove("ageHours").getAsLong() * HOUR;
            b.addProperty("date", date);
            b.addProperty("readableDate", readable(date));
            b.addProperty("imageLarge", HOST + "/img/blog.png");
            b.addProperty("imageSmall", HOST + "/img/blog.png");
            b.addProperty("link", "http://www.station.example/page/x/" + str(b, "id"));
            related.add("id", s.get("showID"));
            related.add("title", s.get("title"));
            JsonArray relatedShows = new JsonArray();
            relatedShows.add(related);
            b.add("relatedShows", relatedShows);
        }
        sortByDate(blogs);
        for (int i = 0; i < songs.size(); i++)
            songStart[i + 1] = songStart[i] + songs.get(i).getAsJsonObject().get("seconds").getAsLong() * 1000;

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StationServer start(int port) throws IOException {
        return new StationServer(port);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Station server on port " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8089).port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** parseIDs of sessions that had a start or heartbeat in the past 15 minutes. */
    public Set<String> sessions() {
        long now = System.currentTimeMillis();
        return sessions.entrySet().stream().filter(e -> e.getValue() > now - SESSION_TTL).map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    /** Series subscriptions as "parseID:seriesID". */
    public Set<String> subscriptions() {
        return subscriptions;
    }

    /** Every request seen, as "METHOD /path?rawQuery". */
    public List<String> requests() {
        return requests;
    }

    /** The requests seen after the first {@code from}, copied, as requests may arrive meanwhile. */
    public List<String> requestsSince(int from) {
        List<String> all = new ArrayList<>(requests);
        return all.subList(from, all.size());
    }

    /** Makes the podcast part files answer 500. */
    public void setFailParts(boolean failParts) {
        this.failParts = failParts;
    }

    /** Makes the podcast part files stop after their first frame, with the connection held open, until unset. */
    public void setStallParts(boolean stallParts) {
        this.stallParts = stallParts;
    }

    /** Makes requests to these paths (such as "/nowPlaying") answer 500; none when called without. */
    public void setFailPaths(String... paths) {
        failPaths = Set.of(paths);
    }

    //==============================================================================================

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            URI uri = ex.getRequestURI();
            String path = uri.getPath(), method = ex.getRequestMethod();
            requests.add(method + " " + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
            if (failPaths.contains(path)) {
                send(ex, 500, "text/plain", FAILED);
                return;
            }
            Map<String, String> q = params(uri.getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (body.startsWith("{"))
                JsonParser.parseString(body).getAsJsonObject().entrySet().forEach(en -> q.putIfAbsent(en.getKey(), en.getValue().getAsString()));
            else
                params(body).forEach(q::putIfAbsent);
            long now = System.currentTimeMillis();
            String id = q.get("id"), showID = q.get("showID"), category = q.get("parentCategory"), parseID = q.getOrDefault("parseID", "");
            int page = Integer.parseInt(q.getOrDefault("page", "0"));
            switch (path) {
                case "/schedule" -> json(ex, shows);
                case "/streamLocations" -> json(ex, one(streams));
                case "/config" -> json(ex, one(config));
                case "/categories" -> json(ex, categories);
                case "/categoriesHash" -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("categoriesHash", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1")
                            .digest(categories.toString().getBytes(StandardCharsets.UTF_8))));
                    json(ex, one(o));
                }
                case "/homescreen" -> json(ex, module(home, now));
                case "/update" -> json(ex, updates.has(q.getOrDefault("updateID", "")) ? one(module(updates.get(q.get("updateID")), now)) : new JsonArray());
                case "/showDetail" -> {
                    JsonObject s = find(shows, "showID", showID);
                    JsonArray items = new JsonArray(), blog = filter(blogs, b -> str(b, "showID").equals(showID)),
                            podcast = filter(podcasts, p -> str(p, "showID").equals(showID));
                    if (s != null) {
                        items.add(s = s.deepCopy());
                        if (blog.size() > 0) s.add("blog", blog.get(0));
                        if (podcast.size() > 0) s.add("podcast", podcast.get(0));
                    }
                    json(ex, items);
                }
                case "/blogs" -> json(ex, page(filter(blogs, b -> (showID == null || showID.equals(str(b, "showID")))
                        && (category == null || category.equals(blogCategory.get(str(b, "id"))))), page));
                case "/blog" -> json(ex, filter(blogs, b -> str(b, "id").equals(id)));
                case "/podcasts" -> json(ex, id != null ? filter(podcasts, p -> str(p, "id").equals(id))
                        : page(filter(podcasts, p -> showID == null || showID.equals(str(p, "showID"))), page));
                case "/series" -> json(ex, q.containsKey("seriesID") ? filter(series, se -> str(se, "seriesID").equals(q.get("seriesID")))
                        : page(filter(series, se -> str(se, "showID").equals(showID)), page));
                case "/nowPlaying" -> {
                    long k = songAt(now);
                    JsonObject o = song(k, now);
                    o.add("time", o.remove("startTime"));
                    o.remove("endTime");
                    o.addProperty("pollAgain", songStart(k + 1));
                    json(ex, one(o));
                }
                case "/recentlyPlayed" -> json(ex, songs(songStart(songAt(now) - 9), now + 1, now));
                case "/songs" -> {
                    JsonObject p = find(podcasts, "id", q.get("listenBackID"));
                    json(ex, p != null ? songs(p.get("startDate").getAsLong(), p.get("endDate").getAsLong(), now)
                            : songs(Long.parseLong(q.get("startDate")), Long.parseLong(q.get("endDate")), now));
                }
                case "/session", "/session/heartbeat", "/heartbeat" -> {
                    if (method.equals("DELETE")) sessions.remove(parseID);
                    else sessions.put(parseID, now);
                    ok(ex);
                }
                case "/seriesSubscription" -> {
                    if (method.equals("DELETE")) subscriptions.remove(parseID + ":" + q.get("seriesID"));
                    else subscriptions.add(parseID + ":" + q.get("seriesID"));
                    ok(ex);
                }
                default -> {
                    byte[] img = path.matches("/img/[\\w-]+\\.png") ? resource(path.substring(1)) : null;
                    if (img != null) send(ex, 200, "image/png", img);
                    else if (path.matches("/parts/\\w+/\\d+\\.mp3")) part(ex, path);
                    else if (path.equals("/live") || path.equals("/live/fallback")) live(ex);
                    else send(ex, 404, "text/plain", FAILED);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void part(HttpExchange ex, String path) throws IOException {
        String[] seg = path.split("[/.]");
        int[] minutes = partMinutes.get(seg[2]);
        int index = Integer.parseInt(seg[3]) - 1;
        if (failParts || minutes == null || index >= minutes.length) {
            send(ex, failParts ? 500 : 404, "text/plain", FAILED);
            return;
        }
        long size = (minutes[index] * 60000L + FRAME - 1) / FRAME * FRAME, from = 0, to = size - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        if (range != null) {
            String[] r = range.substring("bytes=".length()).split("-", -1);
            from = r[0].isEmpty() ? Math.max(0, size - Long.parseLong(r[1])) : Long.parseLong(r[0]);
            to = r[0].isEmpty() || r[1].isEmpty() ? to : Math.min(Long.parseLong(r[1]), to);
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        ex.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
        OutputStream out = ex.getResponseBody();
        if (stallParts) {
            out.write(AUDIO, 0, FRAME);
            out.flush();
            while (stallParts) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
            return;
        }
        for (long pos = from; pos <= to; ) {
            int off = (int) (pos % FRAME), n = (int) Math.min(AUDIO.length - off, to + 1 - pos);
            out.write(AUDIO, off, n);
            pos += n;
        }
    }

    // A never-ending live stream, paced at its bitrate after a short burst.
    private void live(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        try {
            out.write(AUDIO, 0, 4 * 28 * FRAME);
            while (true) {
                out.write(AUDIO, 0, 28 * FRAME);
                out.flush();
                Thread.sleep(28 * FRAME);
            }
        } catch (InterruptedException | IOException e) {
            // the listener went away or the server stopped
        }
    }

    //==============================================================================================

    private Slot current(long now) {
        ZonedDateTime z = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault());
        int m = (z.getDayOfWeek().getValue() - 1) * 1440 + z.getHour() * 60 + z.getMinute();
        int w = m < 7 * 60 ? m + WEEK : m; // before 07:00 on Monday belongs to Sunday's 24:00-31:00
        return slots.stream().filter(s -> s.start() <= w && w < s.end()).findFirst().orElseThrow();
    }

    private JsonElement module(JsonElement e, long now) {
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(module(x, now));
            return a;
        }
        JsonObject m = e.getAsJsonObject().deepCopy();
        String type = str(m, "type");
        if (type.equals("liveModule") || type.equals("nextModule")) {
            Slot cur = current(now), slot = type.equals("liveModule") ? cur : slots.stream().filter(s -> s != cur)
                    .min(Comparator.comparingInt(s -> Math.floorMod(s.start() - cur.end(), WEEK))).orElseThrow();
            for (String k : new String[]{"title", "showID", "text", "twitterAddress", "readableSchedule", "telephone", "email"})
                m.add(k, slot.show().get(k));
            m.addProperty("presenter", presenter(slot.show()));
            m.add("artwork", slot.show().get("showMedium"));
            // Clock times of the slot's own day, as in the schedule (past 24:00 after midnight): the app
            // reloads the home screen at endTime counted from that day's midnight.
            m.addProperty("startTime", clock(slot.start() - slot.midnight()));
            m.addProperty("endTime", clock(slot.end() - slot.midnight()));
        } else if (m.has("id")) {
            JsonObject src = find(type.equals("blogModule") ? blogs : podcasts, "id", str(m, "id"));
            src.entrySet().forEach(en -> { if (!m.has(en.getKey())) m.add(en.getKey(), en.getValue()); });
        }
        if (m.has("ageHours")) m.addProperty("date", base - m.remove("ageHours").getAsLong() * HOUR);
        return m;
    }

    // The song log repeats the songs back to back from the epoch; song k starts at songStart(k).
    private long songStart(long k) {
        int n = songs.size();
        return k / n * songStart[n] + songStart[(int) (k % n)];
    }

    private long songAt(long t) {
        int n = songs.size(), i = 0;
        while (songStart[i + 1] <= t % songStart[n]) i++;
        return t / songStart[n] * n + i;
    }

    private JsonObject song(long k, long now) {
        JsonObject src = songs.get((int) (k % songs.size())).getAsJsonObject(), o = new JsonObject();
        for (String key : new String[]{"title", "artist", "albumArtwork"}) o.add(key, src.get(key));
        o.addProperty("startTime", songStart(k));
        o.addProperty("endTime", songStart(k + 1) > now ? 0 : songStart(k + 1));
        return o;
    }

    // Songs playing between from and to (until now); the current one has endTime 0.
    private JsonArray songs(long from, long to, long now) {
        JsonArray a = new JsonArray();
        for (long k = songAt(from); songStart(k) < to && songStart(k) <= now; k++) a.add(song(k, now));
        return a;
    }

    //==============================================================================================

    private static JsonElement load(String name) {
        try {
            return JsonParser.parseString(new String(resource(name + ".json"), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = StationServer.class.getResourceAsStream("/stationdata/" + name)) {
            if (in != null) return in.readAllBytes();
        }
        Path p = Path.of(System.getProperty("stationdata", "stubs/server/data"), name);
        return Files.exists(p) ? Files.readAllBytes(p) : null;
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null && !raw.isEmpty()) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static String presenter(JsonObject show) {
        return str(show, "dj_display").replace("&amp;", "&");
    }

    private static int minutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
    }

    private static String clock(int minutes) {
        return String.format(Locale.ENGLISH, "%02d:%02d", minutes / 60, minutes % 60);
    }

    private static String readable(long ms) {
        return new SimpleDateFormat("EEE d MMM yyyy, HH:mm", Locale.ENGLISH).format(new Date(ms));
    }

    private static JsonObject find(JsonArray a, String key, String value) {
        JsonArray found = filter(a, o -> str(o, key).equals(value));
        return found.size() > 0 ? found.get(0).getAsJsonObject() : null;
    }

    private static JsonArray filter(JsonArray a, Predicate<JsonObject> test) {
        JsonArray out = new JsonArray();
        for (JsonElement e : a) if (test.test(e.getAsJsonObject())) out.add(e);
        return out;
    }

    private static JsonArray page(JsonArray a, int page) {
        JsonArray out = new JsonArray();
        for (int i = page * PAGE; i < Math.min(a.size(), (page + 1) * PAGE); i++) out.add(a.get(i));
        return out;
    }

    private static void sortByDate(JsonArray a) {
        List<JsonElement> list = a.asList();
        list.sort(Comparator.comparingLong((JsonElement e) -> e.getAsJsonObject().get("date").getAsLong()).reversed());
    }

    private static JsonArray one(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    private static void json(HttpExchange ex, JsonElement items) throws IOException {
        JsonObject o = new JsonObject();
        o.add("items", items);
        send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void ok(HttpExchange ex) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", "{}".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
        ex.getResponseBody().write(body);
    }
}
