package fm.qingting.framework.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * The table of request type to URL on the content server, read from "type = URL" lines. A URL
 * that starts with "/" is relative to the "host" entry. Each configuration read is laid over the
 * entries already held, so a later one can point the host elsewhere.
 */
public class ServerConfig {
    private static ServerConfig sInstance;

    /**
     * Guarded by its own monitor, which every read and write locks.
     */
    private final Map<String, String> mEntries = new HashMap<String, String>();

    public static synchronized ServerConfig getInstance() {
        if (sInstance == null) {
            sInstance = new ServerConfig();
        }
        return sInstance;
    }

    /** The configuration is the plain table, not JSON. */
    public boolean useJsonParse() {
        return false;
    }

    public void setServerConfig(InputStream in) {
        try {
            // Read as UTF-8 whatever the platform default is.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                int equals = line.indexOf('=');
                // Lines starting with # after blanks, and lines without =, are skipped. The first
                // = splits the line, so a URL may itself contain =.
                if (line.trim().startsWith("#") || equals < 0) {
                    continue;
                }
                synchronized (mEntries) {
                    // Keys and values are trimmed. A later line for a type replaces the earlier
                    // one.
                    mEntries.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The URL for the request type, or null when the table has none. */
    public String getUrl(String type) {
        synchronized (mEntries) {
            String url = mEntries.get(type);
            // The host is looked up at each call, so a new host entry also applies to relative
            // URLs read before it. Example: host = H and list = /a gives H/a.
            if (url != null && url.startsWith("/")) {
                String host = mEntries.get("host");
                // A relative URL with no host entry gives null, the same as an unknown type.
                return host == null ? null : host + url;
            }
            return url;
        }
    }
}
