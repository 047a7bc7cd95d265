/*
 * A channel's schedule built from JSON: fromJson makes one ProgramsScheduleNode per day entry,
 * getProgramScheduleNode and getCurrLstProgramNodes pick a day, append merges a further page, and
 * linkPrograms hangs every program under the channel node. The whole list is cached as JSON keyed
 * by channelId.
 */
package fm.qingting.kadai.qtradio.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import fm.qingting.kadai.qtradio.data.DBManager;

/**
 * A channel's programs, by day of the week (Calendar numbering, 1 = Sunday).
 */
public class ProgramsScheduleListNode extends Node {
    /** What the server says the schedule is for. */
    public static class Meta {
        public String channelId;
    }

    public String channelId;
    public Meta meta;
    public List<ProgramsScheduleNode> mLstProgramsScheduleNodes = new ArrayList<ProgramsScheduleNode>();

    public ProgramsScheduleListNode() {
        nodeName = "programsschedulelist";
    }

    public static ProgramsScheduleListNode fromJson(JSONObject o) {
        ProgramsScheduleListNode list = new ProgramsScheduleListNode();
        list.channelId = o.optString("channelId", null);
        JSONObject meta = o.optJSONObject("meta");
        if (meta != null) {
            list.meta = new Meta();
            list.meta.channelId = meta.optString("channelId", null);
        }
        JSONArray days = o.optJSONArray("days");
        for (int i = 0; days != null && i < days.length(); i++) {
            JSONObject day = days.optJSONObject(i);
            ProgramsScheduleNode schedule = new ProgramsScheduleNode();
            schedule.dayOfWeek = day.optInt("day");
            // Each entry of "programs" must be a program object; unknown kinds are dropped by
            // fromJsonArray, but any other known kind makes the cast throw.
            for (Node node : fromJsonArray(day.optJSONArray("programs"))) {
                schedule.mLstPrograms.add((ProgramNode) node);
            }
            list.mLstProgramsScheduleNodes.add(schedule);
        }
        return list;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONArray days = new JSONArray();
        for (ProgramsScheduleNode schedule : mLstProgramsScheduleNodes) {
            days.put(new JSONObject().put("day", schedule.dayOfWeek)
                    .put("programs", toJsonArray(schedule.mLstPrograms)));
        }
        // meta is not written, so a list read back from the cache has meta null.
        return super.toJson().put("channelId", channelId).put("days", days);
    }

    /** The programs of that day, or the virtual list that stands for every day. */
    public ProgramsScheduleNode getProgramScheduleNode(int dayOfWeek) {
        for (ProgramsScheduleNode schedule : mLstProgramsScheduleNodes) {
            // The first match in list order wins, so a day-0 entry placed before the asked day is
            // returned instead of it.
            if (schedule.dayOfWeek == dayOfWeek || schedule.dayOfWeek == 0) {
                return schedule;
            }
        }
        return null;
    }

    /** Today's programs, or null. */
    public List<ProgramNode> getCurrLstProgramNodes() {
        ProgramsScheduleNode today = getProgramScheduleNode(
                Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
        return today == null ? null : today.mLstPrograms;
    }

    /**
     * Adds the programs of a further page that are not held yet, day by day. The lists are
     * replaced, not changed, so that a database write still reading the old ones is not upset.
     */
    void append(ProgramsScheduleListNode page) {
        List<ProgramsScheduleNode> days = new ArrayList<ProgramsScheduleNode>(mLstProgramsScheduleNodes);
        for (ProgramsScheduleNode pageDay : page.mLstProgramsScheduleNodes) {
            ProgramsScheduleNode day = null;
            for (ProgramsScheduleNode held : days) {
                // Keeps the last held day with the same number, without stopping early.
                day = held.dayOfWeek == pageDay.dayOfWeek ? held : day;
            }
            if (day == null) {
                // A day not held yet is taken over whole, and its programs are not checked for
                // duplicates.
                days.add(pageDay);
                continue;
            }
            List<ProgramNode> programs = new ArrayList<ProgramNode>(day.mLstPrograms);
            for (ProgramNode program : pageDay.mLstPrograms) {
                boolean held = false;
                for (ProgramNode known : programs) {
                    // Programs match by programId; for example, held [a, b] and page [b, c] give
                    // [a, b, c], keeping the held order.
                    held |= known.programId.equals(program.programId);
                }
                if (!held) {
                    programs.add(program);
                }
            }
            day.mLstPrograms = programs;
        }
        mLstProgramsScheduleNodes = days;
        // Relinks all programs, old and new, under this list's parent, so the neighbours follow
        // the merged order; a list with no parent leaves every program with parent null.
        linkPrograms(parent);
    }

    void linkPrograms(Node channel) {
        for (ProgramsScheduleNode schedule : mLstProgramsScheduleNodes) {
            link(schedule.mLstPrograms, channel);
        }
    }

    public void updateProgramToDB() {
        // Overwrites the cached schedule of this channelId with the whole current list, including
        // any pages merged so far.
        DBManager.getInstance().putCache("programs", channelId, toJsonString());
    }
}
