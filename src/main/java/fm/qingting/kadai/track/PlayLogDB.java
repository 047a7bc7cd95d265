/*
 * Writes one listening record per insert call as a row of the shared database's playlog table:
 * time, channel id, program name and duration. The constructor initialises the database manager
 * with the context that insert's getDatabase call relies on.
 */
package fm.qingting.kadai.track;

import android.content.ContentValues;
import android.content.Context;

import fm.qingting.kadai.qtradio.data.DBManager;

/**
 * The listening records kept in the database's playlog table.
 */
public class PlayLogDB {
    public PlayLogDB(Context context) {
        DBManager.getInstance().init(context);
    }

    public void insert(long time, String channelId, String program, long duration) {
        ContentValues values = new ContentValues();
        values.put("time", time);
        values.put("channel", channelId);
        values.put("program", program);
        values.put("duration", duration);
        DBManager.getInstance().getDatabase().insert("playlog", null, values);
    }
}
