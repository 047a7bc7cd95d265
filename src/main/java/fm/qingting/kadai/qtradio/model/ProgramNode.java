package fm.qingting.kadai.qtradio.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A program of a channel. A live channel's program (channelType 0) airs on a day of the week
 * between broadcastTime and broadcastEndTime ("HH:mm"); a virtual channel's (channelType 1) is
 * always played on demand from its replay URLs.
 */
public class ProgramNode extends Node {
    public String programId;
    public String title;
    public int channelType;
    public String categoryId;
    public String dimensionId;
    public String virtualChannelId;
    public String belongChannelName;
    public String broadcastTime;
    public String broadcastEndTime;
    /** Epoch seconds. */
    public long publishTime;
    public List<BroadcasterNode> mLstBroadcasters = new ArrayList<BroadcasterNode>();
    private int mDayOfWeek;
    private int mDuration;
    private List<String> mUrls;
    private List<String> mReplayUrls;

    public ProgramNode() {
        nodeName = "program";
    }

    ProgramNode(JSONObject o) {
        this();
        programId = o.optString("id");
        title = o.optString("title");
        channelType = o.optInt("channelType");
        categoryId = o.optString("categoryId", null);
        dimensionId = o.optString("dimensionId", null);
        virtualChannelId = o.optString("channelId", null);
        belongChannelName = o.optString("channelName", null);
        // A missing start or end reads as midnight.
        broadcastTime = o.optString("start", "00:00");
        broadcastEndTime = o.optString("end", "00:00");
        publishTime = o.optLong("publishTime");
        mDayOfWeek = o.optInt("day");
        mDuration = o.optInt("duration");
        mUrls = strings(o.optJSONArray("urls"));
        mReplayUrls = strings(o.optJSONArray("replayUrls"));
        JSONArray broadcasters = o.optJSONArray("broadcasters");
        for (int i = 0; broadcasters != null && i < broadcasters.length(); i++) {
            BroadcasterNode broadcaster = new BroadcasterNode();
            broadcaster.nick = broadcasters.optJSONObject(i).optString("nick");
            mLstBroadcasters.add(broadcaster);
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONArray broadcasters = new JSONArray();
        for (BroadcasterNode broadcaster : mLstBroadcasters) {
            broadcasters.put(new JSONObject().put("nick", broadcaster.nick));
        }
        return super.toJson().put("id", programId).put("title", title).put("channelType", channelType)
                .put("categoryId", categoryId).put("dimensionId", dimensionId)
                .put("channelId", virtualChannelId).put("channelName", belongChannelName)
                .put("start", broadcastTime).put("end", broadcastEndTime).put("publishTime", publishTime)
                .put("day", mDayOfWeek).put("duration", mDuration).put("urls", new JSONArray(mUrls))
                .put("replayUrls", new JSONArray(mReplayUrls)).put("broadcasters", broadcasters);
    }

    private static int seconds(String hhmm) {
        String[] parts = hhmm.split(":");
        // "HH:mm" to seconds from midnight: "07:30" gives 27,000. A value without a colon or with
        // non-digits throws.
        return Integer.parseInt(parts[0].trim()) * 3600 + Integer.parseInt(parts[1].trim()) * 60;
    }

    /** Seconds from midnight to the start. */
    public int startTime() {
        return seconds(broadcastTime);
    }

    /** Seconds the program lasts. */
    public int getDuration() {
        // A stored duration wins; a virtual program uses its stored one even when it is 0.
        if (mDuration > 0 || channelType == 1) {
            return mDuration;
        }
        int length = seconds(broadcastEndTime) - startTime();
        // A program past midnight wraps: 23:00 to 01:00 gives 3,600 - 82,800 = -79,200, plus
        // 86,400 = 7,200. Equal start and end give a full day.
        return length > 0 ? length : length + 24 * 3600;
    }

    /**
     * Epoch seconds of the start: on the program's day of the week among yesterday, today and
     * tomorrow; a virtual program's is its publish time.
     */
    public long getAbsoluteStartTime() {
        if (channelType == 1) {
            return publishTime;
        }
        Calendar day = Calendar.getInstance();
        int today = day.get(Calendar.DAY_OF_WEEK);
        // Calendar days run 1 to 7. Tomorrow is today % 7 + 1 (Saturday 7 gives Sunday 1);
        // yesterday is (today + 5) % 7 + 1 (Sunday 1 gives Saturday 7). Any other day is taken as
        // today.
        if (mDayOfWeek == today % 7 + 1) {
            day.add(Calendar.DAY_OF_MONTH, 1);
        } else if (mDayOfWeek == (today + 5) % 7 + 1) {
            day.add(Calendar.DAY_OF_MONTH, -1);
        }
        // Midnight in the device's time zone, to which the start is added.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis() / 1000 + startTime();
    }

    public long getAbsoluteEndTime() {
        return getAbsoluteStartTime() + getDuration();
    }

    /** 1 while it airs, 2 before it starts (not playable yet), 3 once it has aired. */
    public int getCurrPlayStatus() {
        if (channelType == 1) {
            // A virtual program is always playable as aired.
            return 3;
        }
        long now = System.currentTimeMillis() / 1000;
        // Relies on the start chosen above, so a program on a day more than one away is judged as
        // if it aired today.
        if (now < getAbsoluteStartTime()) {
            return 2;
        }
        return now < getAbsoluteEndTime() ? 1 : 3;
    }

    /** The live stream URLs, joined by ";;". */
    public String getSourceUrls() {
        return join(mUrls);
    }

    /** The URLs of the recording, joined by ";;". */
    public String getReplayUrls() {
        return join(mReplayUrls);
    }
}
