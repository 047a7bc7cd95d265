package fm.qingting.kadai.qtradio.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel: live (channelType 0) with a schedule by day, or virtual (channelType 1) with one
 * list of programs that comes page by page.
 */
public class ChannelNode extends Node {
    public String channelId;
    public String name;
    /**
     * Cover and outline start as "" and optString never makes them null, so callers need no null
     * check.
     */
    public String mCover = "";
    public String mOutline = "";
    public int channelType;
    public String parentId;
    public String categoryId;
    public int programCnt;
    public boolean mPaging;
    public boolean autoPlay;
    public ProgramsScheduleListNode mProgramsScheduleNode;
    private List<String> mUrls = new ArrayList<String>();

    public ChannelNode() {
        nodeName = "channel";
    }

    ChannelNode(JSONObject o) {
        this();
        channelId = o.optString("id");
        name = o.optString("name");
        mCover = o.optString("cover");
        mOutline = o.optString("outline");
        channelType = o.optInt("type");
        // A missing key stays null, so toJson drops it.
        parentId = o.optString("parentId", null);
        categoryId = o.optString("categoryId", null);
        programCnt = o.optInt("programCnt");
        mUrls = strings(o.optJSONArray("urls"));
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return super.toJson().put("id", channelId).put("name", name).put("cover", mCover)
                .put("outline", mOutline).put("type", channelType).put("parentId", parentId)
                .put("categoryId", categoryId).put("programCnt", programCnt)
                .put("urls", new JSONArray(mUrls));
    }

    /** The stream URLs, joined by ";;". */
    public String getSourceUrls() {
        return join(mUrls);
    }

    /**
     * Takes this channel's schedule. A virtual schedule page is added to the programs held while
     * the channel is paging; otherwise the new schedule replaces the old one.
     */
    @Override
    public void onNodeUpdated(Node newData, String type) {
        if (!(newData instanceof ProgramsScheduleListNode)
                || !(InfoManager.INodeEventListener.ADD_VIRTUAL_PROGRAMS_SCHEDULE.equals(type)
                        || InfoManager.INodeEventListener.ADD_PROGRAMS_SCHEDULE.equals(type))) {
            return;
        }
        ProgramsScheduleListNode schedule = (ProgramsScheduleListNode) newData;
        // Ids are compared ignoring case. A channel with no id takes no schedule.
        if (channelId == null || !channelId.equalsIgnoreCase(schedule.channelId)) {
            return;
        }
        // A virtual page is appended only if a schedule is already held. The first page, or any
        // schedule while not paging, replaces what was held.
        if (mPaging && mProgramsScheduleNode != null
                && InfoManager.INodeEventListener.ADD_VIRTUAL_PROGRAMS_SCHEDULE.equals(type)) {
            mProgramsScheduleNode.append(schedule);
        } else {
            setProgramsSchedule(schedule);
        }
        // After an append, the stored schedule is the combined one.
        store(5, mProgramsScheduleNode);
    }

    /** Makes the schedule this channel's, its programs children of this channel. */
    void setProgramsSchedule(ProgramsScheduleListNode schedule) {
        schedule.parent = this;
        // Overwrites the schedule's id with this channel's, so an id differing only in case takes
        // this channel's spelling.
        schedule.channelId = channelId;
        schedule.linkPrograms(this);
        mProgramsScheduleNode = schedule;
    }
}
