/*
 * An FM station node that reads its id and frequency from JSON and writes them back under the same
 * keys.
 */
package fm.qingting.kadai.qtradio.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A radio station heard on an FM frequency.
 */
public class RadioChannelNode extends Node {
    public String channelId;
    public String freq;

    public RadioChannelNode() {
        nodeName = "radiochannel";
    }

    RadioChannelNode(JSONObject o) {
        this();
        // A key absent from the JSON comes back as an empty string, not null.
        channelId = o.optString("id");
        freq = o.optString("freq");
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return super.toJson().put("id", channelId).put("freq", freq);
    }
}
