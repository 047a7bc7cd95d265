package fm.qingting.kadai.qtradio.pushcontent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's answer on channel updates: each channel's newest program, and how many seconds to
 * wait before asking again.
 */
public class UpdateData {
    public int interval;
    public List<ChannelUpdateInfoBean> lst = new ArrayList<ChannelUpdateInfoBean>();

    public static UpdateData fromJson(JSONObject o) {
        UpdateData data = new UpdateData();
        // A missing or non-numeric interval reads as 0.
        data.interval = o.optInt("interval");
        JSONArray list = o.optJSONArray("list");
        // A missing list leaves lst empty, never null; an entry that is not an object reaches
        // fromJson as null.
        for (int i = 0; list != null && i < list.length(); i++) {
            data.lst.add(ChannelUpdateInfoBean.fromJson(list.optJSONObject(i)));
        }
        return data;
    }
}
