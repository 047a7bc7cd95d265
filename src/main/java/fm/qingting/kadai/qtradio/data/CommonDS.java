/*
 * Answers every request type that ServerConfig has a URL for, except the data-center list. fetch
 * builds the GET URL from the base plus each URL-encoded parameter, sends it with ten-second
 * timeouts, and returns the body as text. doRequest then parses that text by type into a node
 * tree, a location, update data or a version list. Last-Modified times are kept per full URL, so a
 * request flagged use_time_stamp_cache can send If-Modified-Since. DataCentersDS calls fetch
 * directly and parses its own answers.
 */
package fm.qingting.kadai.qtradio.data;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fm.qingting.framework.data.DataError;
import fm.qingting.framework.data.IDataSource;
import fm.qingting.framework.data.Result;
import fm.qingting.framework.data.ServerConfig;
import fm.qingting.kadai.qtradio.model.Node;
import fm.qingting.kadai.qtradio.model.ProgramsScheduleListNode;
import fm.qingting.kadai.qtradio.model.QTLocation;
import fm.qingting.kadai.qtradio.model.RecommendCategoryNode;
import fm.qingting.kadai.qtradio.pushcontent.UpdateData;
import fm.qingting.kadai.qtradio.view.VersionInfo;

/**
 * The requests that go to the content server: each type's URL comes from ServerConfig, the
 * parameters go in its query, and the JSON answer is parsed into what the type's consumer takes.
 * A request that asks for the time-stamp cache sends the time of the last answer to the same URL,
 * and the server may answer 304.
 */
public class CommonDS implements IDataSource {
    /**
     * Used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT_MS = 10000;
    private static CommonDS sInstance;

    /**
     * Keyed by the full URL with its query, so the same type with other parameters keeps its own
     * time. It is held in memory only.
     */
    private final Map<String, Long> mLastModified = new HashMap<String, Long>();

    public static synchronized CommonDS getInstance() {
        if (sInstance == null) {
            sInstance = new CommonDS();
        }
        return sInstance;
    }

    @Override
    public boolean isSupported(String type) {
        // The data-center list is left to DataCentersDS even though it has a URL.
        return !type.equals("get_datacenter_list") && ServerConfig.getInstance().getUrl(type) != null;
    }

    @Override
    public Result doRequest(String type, Map<String, Object> params) {
        Result answer = fetch(type, params);
        if (!answer.getSuccess()) {
            return answer;
        }
        try {
            // A body of another JSON shape throws a ClassCastException or JSONException, which
            // becomes DATA_ERROR.
            return Result.success(parse(type, (String) answer.getData()));
        } catch (Exception e) {
            return Result.failure(DataError.DATA_ERROR.getCode());
        }
    }

    /** The server's answer as text; a failed Result carries the HTTP status or the timeout code. */
    Result fetch(String type, Map<String, Object> params) {
        String base = ServerConfig.getInstance().getUrl(type);
        if (base == null) {
            return Result.failure(DataError.DATA_UNSUPPORTED.getCode());
        }
        StringBuilder url = new StringBuilder(base);
        boolean useCache = false;
        // A base that already has a query gets its first parameter after '&'.
        char separator = url.indexOf("?") < 0 ? '?' : '&';
        try {
            if (params != null) {
                for (Map.Entry<String, Object> param : params.entrySet()) {
                    // The flag is read but not sent, so the URL and its cache key are the same
                    // with or without it. Only Boolean.TRUE turns it on, not the string "true".
                    if (param.getKey().equals("use_time_stamp_cache")) {
                        useCache = Boolean.TRUE.equals(param.getValue());
                        continue;
                    }
                    // Key and value are UTF-8 URL-encoded, and a null value is sent as the text
                    // null. For example, base a/b with day=1 and name=x y gives
                    // a/b?day=1&name=x+y, in the map's iteration order.
                    url.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                    separator = '&';
                }
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            Long since = mLastModified.get(url.toString());
            if (useCache && since != null) {
                // Asks the server to answer 304 when nothing has changed since the kept time.
                connection.setIfModifiedSince(since);
            }
            int status = connection.getResponseCode();
            // Any status but 200, 304 included, comes back as a failure whose code is the status
            // as text, so a cache hit reaches the caller as failure "304" with no body.
            if (status != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return Result.failure(String.valueOf(status));
            }
            // getLastModified is 0 when the header is missing, and then the older time, if any,
            // stays.
            if (connection.getLastModified() > 0) {
                mLastModified.put(url.toString(), connection.getLastModified());
            }
            String body = read(connection.getInputStream());
            connection.disconnect();
            return Result.success(body);
        } catch (IOException e) {
            return Result.failure(DataError.DATA_TIMEOUT.getCode());
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream and, with a non-empty buffer, doesn't return 0,
        // so the loop ends only there.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        // Decoded once at the end, so a UTF-8 character split across two reads stays whole.
        return out.toString("UTF-8");
    }

    private static Object parse(String type, String body) throws Exception {
        // A blank body gives null. The generic types then fall through to a null result, and a
        // type-specific branch gets null to handle or throw on.
        Object json = body.trim().isEmpty() ? null : new JSONTokener(body).nextValue();
        if (type.equals("programs_schedule_by_day") || type.equals("virtual_programs_schedule")) {
            return ProgramsScheduleListNode.fromJson((JSONObject) json);
        } else if (type.equals("new_recommendv2_frontpage")) {
            return RecommendCategoryNode.fromJson((JSONObject) json);
        } else if (type.equals("get_ip_location")) {
            QTLocation location = new QTLocation();
            // The null fallback makes a missing field null instead of an empty string.
            location.city = ((JSONObject) json).optString("city", null);
            location.region = ((JSONObject) json).optString("region", null);
            return location;
        } else if (type.equals("GET_CHANNEL_PROGRAM_UPDATE_TIME")) {
            return UpdateData.fromJson((JSONObject) json);
        } else if (type.equals("get_otherversion_list_v2")) {
            List<VersionInfo> versions = new ArrayList<VersionInfo>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                JSONObject o = ((JSONArray) json).getJSONObject(i);
                // A missing name, url or packageName becomes an empty string; a missing banner or
                // icon stays null.
                VersionInfo version = new VersionInfo(o.optString("name"), o.optString("url"),
                        o.optString("banner", null), o.optString("icon", null), o.optString("packageName"));
                versions.add(version);
            }
            return versions;
        } else if (json instanceof JSONArray) {
            return Node.fromJsonArray((JSONArray) json);
        } else if (json instanceof JSONObject) {
            return Node.fromJson((JSONObject) json);
        }
        // A bare string, a number or a blank body gives a successful null.
        return null;
    }
}
