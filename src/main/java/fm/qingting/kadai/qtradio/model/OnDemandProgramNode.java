/*
 * An album's program, read from and written to its JSON form; its URLs are kept as a list and
 * handed out joined by ";;".
 */
package fm.qingting.kadai.qtradio.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A program of an album, played on demand; type "DownloadProgram" marks one played from its
 * downloaded file.
 */
public class OnDemandProgramNode extends Node {
    public String programId;
    public String title;
    public String type;
    private int mDuration;
    private List<String> mUrls;

    public OnDemandProgramNode() {
        nodeName = "ondemandprogram";
    }

    OnDemandProgramNode(JSONObject o) {
        this();
        programId = o.optString("id");
        title = o.optString("title");
        // A missing "type" stays null, and JSONObject.put with a null value drops the key, so such
        // a node is written back without one.
        type = o.optString("type", null);
        mDuration = o.optInt("duration");
        // A missing "urls" array gives an empty list, so getSourceUrls then returns an empty
        // string.
        mUrls = strings(o.optJSONArray("urls"));
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return super.toJson().put("id", programId).put("title", title).put("type", type)
                .put("duration", mDuration).put("urls", new JSONArray(mUrls));
    }

    public int getDuration() {
        return mDuration;
    }

    public String getSourceUrls() {
        return join(mUrls);
    }
}
