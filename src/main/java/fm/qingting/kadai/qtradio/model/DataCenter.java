/*
 * Maps each domain name to its list of host strings, converting to and from a JSON object whose
 * keys are domains and whose values are host arrays. mBest keeps one host per domain and is filled
 * only by pkBestDataCenter. getBestDataCenterByName returns a fresh copy of a domain's list with
 * that host moved to the front. restoreFromDB and saveToDB move the whole map through the
 * "datacenter" cache entry.
 */
package fm.qingting.kadai.qtradio.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import fm.qingting.kadai.qtradio.data.DBManager;

/**
 * The hosts that serve each domain (media, api ...), the best first; kept in the database.
 */
public class DataCenter {
    public Map<String, List<String>> mapDataCenter = new HashMap<String, List<String>>();
    private final Map<String, String> mBest = new HashMap<String, String>();

    public static DataCenter fromJson(JSONObject o) {
        DataCenter center = new DataCenter();
        for (Iterator<String> domains = o.keys(); domains.hasNext(); ) {
            String domain = domains.next();
            JSONArray hosts = o.optJSONArray(domain);
            List<String> list = new ArrayList<String>();
            // A domain whose value is not an array gets an empty list, and pkBestDataCenter then
            // picks no host for it.
            for (int i = 0; hosts != null && i < hosts.length(); i++) {
                list.add(hosts.optString(i));
            }
            center.mapDataCenter.put(domain, list);
        }
        return center;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        for (Map.Entry<String, List<String>> entry : mapDataCenter.entrySet()) {
            o.put(entry.getKey(), new JSONArray(entry.getValue()));
        }
        return o;
    }

    /** Picks each domain's best host: the first the server lists. */
    public void pkBestDataCenter() {
        // Clearing first means a domain that has disappeared from the map also loses its best
        // host.
        mBest.clear();
        for (Map.Entry<String, List<String>> entry : mapDataCenter.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                mBest.put(entry.getKey(), entry.getValue().get(0));
            }
        }
    }

    /** The domain's hosts, the best first, or null when none is known. */
    public List<String> getBestDataCenterByName(String domain, String dataType) {
        List<String> hosts = mapDataCenter.get(domain);
        if (hosts == null) {
            return null;
        }
        // A copy, so a caller that reorders or edits the result does not change the stored list.
        List<String> ordered = new ArrayList<String>(hosts);
        String best = mBest.get(domain);
        // With hosts [a, b, c] picked earlier, best is a; if the map is later set to [b, c, a]
        // without a new pick, the result is [a, b, c]. remove returns false when the best host is
        // no longer listed, and the order is then left as it is.
        if (best != null && ordered.remove(best)) {
            ordered.add(0, best);
        }
        return ordered;
    }

    public void restoreFromDB() {
        String json = DBManager.getInstance().getCache("datacenter", "");
        // With nothing cached, or with JSON that fails to parse, the current map is left
        // unchanged.
        if (json != null) {
            try {
                // Replaces the whole map and then picks again, so mBest matches the restored
                // hosts.
                mapDataCenter = fromJson(new JSONObject(json)).mapDataCenter;
                pkBestDataCenter();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void saveToDB() {
        try {
            DBManager.getInstance().putCache("datacenter", "", toJson().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
