package fm.qingting.kadai.qtradio.model;

import java.util.HashMap;
import java.util.Map;

import fm.qingting.framework.data.DataManager;
import fm.qingting.framework.data.IResultRecvHandler;

/**
 * Loads made outside InfoManager, whose answers go straight to the caller.
 */
public class DataLoadWrapper {
    /** The first page of the virtual channel's programs, size programs long, newest first. */
    public static void loadVProgramSchedule(String channelId, String programId, int size,
            IResultRecvHandler handler) {
        // The request parameters are all strings; curpage 1 asks for the first page only, so later
        // programs need a further request.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", channelId);
        params.put("pagesize", String.valueOf(size));
        params.put("curpage", "1");
        DataManager.getInstance().getData("virtual_programs_schedule", handler, params);
    }
}
