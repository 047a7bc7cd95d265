package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

/**
 * Stand-in for the content server, which can't be had: an HTTP server on this machine that keeps
 * its content in a JSON data file (channels, programs, categories, sub-categories, albums and
 * their programs, billboards, recommendations, data centers, location, other apps ...) and
 * computes each answer from that content and the request's parameters. The path is the request
 * type, as the app's serverconfig names it. It also serves the audio that program URLs point at:
 * /media/ID is a recording, 16 bytes a millisecond for the program's length, and /live/ID a live
 * stream that flows until the client leaves; and the files under /apk/ and /img/ from the data
 * file's folder. Logs and profile values sent to it are kept for whoever started it.
 */
public class ContentServer {
    private static final int BYTES_PER_SECOND = 16000;

    private final File mFolder;
    private JSONObject mContent;
    private HttpServer mServer;
    private final List<String> mLogs = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, String> mProfile = Collections.synchronizedMap(new HashMap<String, String>());
    private final Map<String, Integer> mFlowers = Collections.synchronizedMap(new HashMap<String, Integer>());

    /** Serves the content of the data file; files it names sit beside it. */
    public ContentServer(File dataFile) throws IOException, JSONException {
        this(new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)),
                dataFile.getAbsoluteFile().getParentFile());
    }

    public ContentServer(JSONObject content, File folder) {
        mContent = content;
        mFolder = folder;
    }

    /** Starts on the loopback address, on the port or on a free one for 0; returns the host URL. */
    public String start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", this::handle);
        mServer.start();
        return "http://localhost:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public synchronized void setContent(JSONObject content) {
        mContent = content;
    }

    private synchronized JSONObject content() {
        return mContent;
    }

    /** The logs received, each as "type: log". */
    public List<String> getLogs() {
        return new ArrayList<String>(mLogs);
    }

    public Map<String, String> getProfile() {
        return new HashMap<String, String>(mProfile);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        try {
            if (path.startsWith("/media/")) {
                sendMedia(exchange, path.substring(7));
            } else if (path.startsWith("/live/")) {
                sendLive(exchange);
            } else if (path.startsWith("/apk/") || path.startsWith("/img/")) {
                sendFile(exchange, new File(mFolder, path.substring(1)));
            } else {
                JSONObject content = content();
                long updated = content.optLong("updated");
                String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
                if (since != null && updated * 1000 <= httpDate().parse(since).getTime()) {
                    send(exchange, 304, null);
                    return;
                }
                exchange.getResponseHeaders().set("Last-Modified", httpDate().format(new Date(updated * 1000)));
                Object answer = answer(content, path.substring(1), query, base);
                if (answer == null) {
                    send(exchange, 404, null);
                } else {
                    send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            send(exchange, 500, null);
        }
    }

    private static SimpleDateFormat httpDate() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private void sendFile(HttpExchange exchange, File file) throws IOException {
        send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : null);
    }

    /** A recording's bytes, from the start or from the range asked for. */
    private void sendMedia(HttpExchange exchange, String id) throws IOException, JSONException {
        JSONObject program = find(content(), "programs", id);
        if (program == null) {
            program = find(content(), "ondemand", id);
        }
        if (program == null) {
            send(exchange, 404, null);
            return;
        }
        long length = (long) duration(program) * BYTES_PER_SECOND;
        String range = exchange.getRequestHeaders().getFirst("Range");
        long from = range == null ? 0 : Long.parseLong(range.replaceAll("[^0-9]", ""));
        exchange.sendResponseHeaders(range == null ? 200 : 206, Math.max(1, length - from));
        write(exchange.getResponseBody(), Math.max(1, length - from), false);
        exchange.close();
    }

    /** A live stream: audio-rate bytes until the client leaves. */
    private void sendLive(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(200, 0);
        try {
            write(exchange.getResponseBody(), Long.MAX_VALUE, true);
        } catch (IOException e) {
            // the client left
        }
        exchange.close();
    }

    private static void write(OutputStream out, long length, boolean paced) throws IOException {
        byte[] chunk = new byte[BYTES_PER_SECOND / 10];
        for (long sent = 0; sent < length; sent += chunk.length) {
            out.write(chunk, 0, (int) Math.min(chunk.length, length - sent));
            if (paced) {
                out.flush();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private static int seconds(String hhmm) {
        String[] parts = hhmm.split(":");
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60;
    }

    private static int duration(JSONObject program) {
        if (program.has("duration")) {
            return program.optInt("duration");
        }
        int length = seconds(program.optString("end", "00:00")) - seconds(program.optString("start", "00:00"));
        return length > 0 ? length : length + 24 * 3600;
    }

    private static List<JSONObject> all(JSONObject content, String collection) {
        List<JSONObject> items = new ArrayList<JSONObject>();
        JSONArray array = content.optJSONArray(collection);
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(array.optJSONObject(i));
        }
        return items;
    }

    private static List<JSONObject> where(JSONObject content, String collection, String field, String value) {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (JSONObject item : all(content, collection)) {
            if (value != null && value.equals(item.optString(field))) {
                items.add(item);
            }
        }
        return items;
    }

    private static JSONObject find(JSONObject content, String collection, String id) {
        List<JSONObject> found = where(content, collection, "id", id);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The page asked for by curpage (from 1) and pagesize. */
    private static <T> List<T> page(List<T> items, Map<String, String> query) {
        int size = Integer.parseInt(query.getOrDefault("pagesize", String.valueOf(Math.max(1, items.size()))));
        int from = (Integer.parseInt(query.getOrDefault("curpage", "1")) - 1) * size;
        return items.subList(Math.min(from, items.size()), Math.min(from + size, items.size()));
    }

    private static JSONObject copy(JSONObject item, String kind) throws JSONException {
        return new JSONObject(item.toString()).put("node", kind);
    }

    private static String absolute(String base, String url) {
        return url.startsWith("/") ? base + url : url;
    }

    private JSONObject channel(JSONObject content, JSONObject channel, String base) throws JSONException {
        JSONObject c = copy(channel, "channel")
                .put("programCnt", where(content, "programs", "channelId", channel.optString("id")).size());
        if (channel.optInt("type") == 0) {
            c.put("urls", new JSONArray().put(base + "/live/" + channel.optString("id")));
        }
        return c;
    }

    private JSONObject program(JSONObject content, JSONObject program, String base) throws JSONException {
        JSONObject channel = find(content, "channels", program.optString("channelId"));
        JSONObject p = copy(program, "program")
                .put("replayUrls", new JSONArray().put(base + "/media/" + program.optString("id")));
        if (channel != null) {
            p.put("channelType", channel.optInt("type")).put("channelName", channel.optString("name"));
            if (channel.optInt("type") == 0) {
                p.put("urls", new JSONArray().put(base + "/live/" + channel.optString("id")));
            }
        }
        return p;
    }

    private JSONArray channels(JSONObject content, List<JSONObject> items, String base) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject item : items) {
            array.put(channel(content, item, base));
        }
        return array;
    }

    private JSONArray programs(JSONObject content, List<JSONObject> items, String base) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject item : items) {
            array.put(program(content, item, base));
        }
        return array;
    }

    private static JSONArray kind(List<JSONObject> items, String kind) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject item : items) {
            array.put(copy(item, kind));
        }
        return array;
    }

    private static List<JSONObject> newestFirst(List<JSONObject> programs) {
        List<JSONObject> sorted = new ArrayList<JSONObject>(programs);
        sorted.sort((a, b) -> Long.compare(b.optLong("publishTime"), a.optLong("publishTime")));
        return sorted;
    }

    private static List<JSONObject> byIds(JSONObject content, String collection, JSONArray ids) {
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject item = find(content, collection, ids.optString(i));
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    /** The answer to one request, or null when the content has nothing for it. */
    private Object answer(JSONObject content, String type, Map<String, String> q, String base)
            throws JSONException {
        String id = q.get("id");
        switch (type) {
            case "album_list":
                return kind(page(where(content, "albums", "categoryId", id), q), "album");
            case "live_channels":
            case "more_virtual_channels":
                return channels(content, page(where(content, "channels", "categoryId", id), q), base);
            case "content_category":
            case "virtual_category_list": {
                List<JSONObject> categories = new ArrayList<JSONObject>();
                for (JSONObject category : all(content, "categories")) {
                    if (type.equals("content_category") || category.optBoolean("virtual")) {
                        categories.add(category);
                    }
                }
                return kind(categories, "category");
            }
            case "live_sub_category":
            case "virtual_dimension_list":
                return kind(where(content, "subcategories", "parentId", id), "subcategory");
            case "get_album_info": {
                JSONObject album = find(content, "albums", id);
                return album == null ? null : copy(album, "album");
            }
            case "ondemand_program": {
                JSONArray programs = new JSONArray();
                for (JSONObject program : page(where(content, "ondemand", "albumId", id), q)) {
                    programs.put(copy(program, "ondemandprogram")
                            .put("urls", new JSONArray().put(base + "/media/" + program.optString("id"))));
                }
                return programs;
            }
            case "programs_schedule_by_day": {
                if (find(content, "channels", id) == null) {
                    return null;
                }
                JSONArray days = new JSONArray();
                for (String day : q.getOrDefault("day", "").split(",")) {
                    List<JSONObject> programs = where(content, "programs", "channelId", id);
                    programs.removeIf(p -> !day.equals(String.valueOf(p.optInt("day"))));
                    programs.sort((a, b) -> a.optString("start").compareTo(b.optString("start")));
                    days.put(new JSONObject().put("day", Integer.parseInt(day)).put("programs", programs(content, programs, base)));
                }
                return new JSONObject().put("channelId", id).put("meta", new JSONObject().put("channelId", id))
                        .put("days", days);
            }
            case "virtual_programs_schedule": {
                if (find(content, "channels", id) == null) {
                    return null;
                }
                List<JSONObject> programs = page(newestFirst(where(content, "programs", "channelId", id)), q);
                return new JSONObject().put("channelId", id).put("days", new JSONArray()
                        .put(new JSONObject().put("day", 0).put("programs", programs(content, programs, base))));
            }
            case "content_configure":
            case "activity_list":
            case "get_ringtone_list":
                return kind(all(content, type.equals("content_configure") ? "configure"
                        : type.equals("activity_list") ? "activities" : "ringtones"), "channel");
            case "new_recommendv2_frontpage":
                return new JSONObject().put("items", channels(content,
                        byIds(content, "channels", content.optJSONArray("recommend")), base));
            case "virtual_channels_list": {
                List<JSONObject> virtual = new ArrayList<JSONObject>();
                for (JSONObject channel : all(content, "channels")) {
                    if (channel.optInt("type") == 1) {
                        virtual.add(channel);
                    }
                }
                return channels(content, virtual, base);
            }
            case "guide_favorite":
                return channels(content, all(content, "channels"), base);
            case "update_profile_value":
                mProfile.put(q.get("key"), q.get("value"));
                return new JSONObject();
            case "log":
                mLogs.add(q.get("type") + ": " + q.get("log"));
                return new JSONObject();
            case "billboard_channel":
                return channels(content, byIds(content, "channels",
                        content.optJSONObject("billboard").optJSONArray("channels")), base);
            case "billboard_program":
                return programs(content, byIds(content, "programs",
                        content.optJSONObject("billboard").optJSONArray("programs")), base);
            case "get_livechannel_info":
            case "get_virtualchannel_info_b": {
                JSONObject channel = find(content, "channels", id);
                return channel == null ? null : channel(content, channel, base);
            }
            case "get_current_playing_programs": {
                Calendar at = Calendar.getInstance();
                at.setTimeInMillis(Long.parseLong(q.get("current_time")) * 1000);
                int now = at.get(Calendar.HOUR_OF_DAY) * 3600 + at.get(Calendar.MINUTE) * 60;
                List<JSONObject> onAir = new ArrayList<JSONObject>();
                for (String channelId : q.getOrDefault("ids", "").split(",")) {
                    for (JSONObject p : where(content, "programs", "channelId", channelId)) {
                        if (p.optInt("day") == at.get(Calendar.DAY_OF_WEEK) && seconds(p.optString("start", "00:00")) <= now
                                && now < seconds(p.optString("start", "00:00")) + duration(p)) {
                            onAir.add(p);
                        }
                    }
                }
                return programs(content, onAir, base);
            }
            case "get_dj_flowers":
            case "set_dj_flowers": {
                int count = mFlowers.getOrDefault(id, 0) + Integer.parseInt(q.getOrDefault("diggcount", "0"));
                mFlowers.put(id, count);
                return new JSONObject().put("id", id).put("count", count);
            }
            case "get_radio_info": {
                List<JSONObject> radios = where(content, "radios", "freq", q.get("freq"));
                radios.removeIf(r -> !r.optString("city").equals(q.get("city")));
                return kind(radios, "radiochannel");
            }
            case "search_virtual": {
                List<JSONObject> found = new ArrayList<JSONObject>();
                for (JSONObject program : all(content, "programs")) {
                    if (program.optString("title").contains(q.getOrDefault("k", ""))) {
                        found.add(program);
                    }
                }
                return programs(content, page(found, q), base);
            }
            case "get_ip_location":
                return content.optJSONObject("location");
            case "get_datacenter_list":
                return content.optJSONObject("datacenters");
            case "GET_CHANNEL_PROGRAM_UPDATE_TIME": {
                JSONArray list = new JSONArray();
                for (String channelId : q.getOrDefault("id", "").split(",")) {
                    JSONObject channel = find(content, "channels", channelId);
                    List<JSONObject> programs = newestFirst(where(content, "programs", "channelId", channelId));
                    if (channel != null && !programs.isEmpty()) {
                        list.put(new JSONObject().put("channelId", channelId).put("name", channel.optString("name"))
                                .put("pid", programs.get(0).optString("id")).put("pname", programs.get(0).optString("title"))
                                .put("updateTime", programs.get(0).optLong("publishTime")));
                    }
                }
                return new JSONObject().put("interval", content.optInt("interval", 600)).put("list", list);
            }
            case "get_otherversion_list_v2": {
                JSONArray versions = new JSONArray();
                for (JSONObject version : all(content, "versions")) {
                    if (!version.optString("id").equals(q.get("packagename"))) {
                        versions.put(new JSONObject(version.toString())
                                .put("url", absolute(base, version.optString("url")))
                                .put("banner", absolute(base, version.optString("banner")))
                                .put("icon", absolute(base, version.optString("icon"))));
                    }
                }
                return versions;
            }
            default:
                return null;
        }
    }
}
