package fm.qingting.kadai.qtradio.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One day of a channel's programs; day 0 is a virtual channel's list, the same every day.
 */
public class ProgramsScheduleNode extends Node {
    /**
     * Assumed to be 0 to 7, with 0 reserved for the virtual list.
     */
    public int dayOfWeek;
    /**
     * Starts empty, so a day without programs reads as an empty list rather than null.
     */
    public List<ProgramNode> mLstPrograms = new ArrayList<ProgramNode>();

    public ProgramsScheduleNode() {
        nodeName = "programsschedule";
    }
}
