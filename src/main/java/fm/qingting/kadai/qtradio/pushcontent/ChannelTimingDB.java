/*
 * Loads and saves each channel's view and update times in the timing table of DBManager's
 * database, which the constructor first initialises with the given context. save replaces the
 * whole table inside one transaction. If an exception escapes before setTransactionSuccessful,
 * endTransaction rolls back and the old rows remain.
 */
package fm.qingting.kadai.qtradio.pushcontent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

import fm.qingting.kadai.qtradio.data.DBManager;

/**
 * The view and update times of each channel, kept in the database's timing table.
 */
public class ChannelTimingDB {
    public ChannelTimingDB(Context context) {
        DBManager.getInstance().init(context);
    }

    public Map<String, TimeBean> load() {
        Map<String, TimeBean> times = new HashMap<String, TimeBean>();
        Cursor cursor = DBManager.getInstance().getDatabase()
                .rawQuery("SELECT channel, viewtime, updatetime FROM timing", null);
        while (cursor.moveToNext()) {
            // If a channel appears in two rows, the later row's times win.
            times.put(cursor.getString(0), new TimeBean(cursor.getLong(1), cursor.getLong(2)));
        }
        cursor.close();
        return times;
    }

    public void save(Map<String, TimeBean> times) {
        SQLiteDatabase db = DBManager.getInstance().getDatabase();
        db.beginTransaction();
        try {
            // Delete then insert: the map given is the table's full new content, so any channel
            // left out of it is dropped.
            db.delete("timing", null, null);
            for (Map.Entry<String, TimeBean> entry : times.entrySet()) {
                ContentValues values = new ContentValues();
                values.put("channel", entry.getKey());
                values.put("viewtime", entry.getValue().getViewTime());
                values.put("updatetime", entry.getValue().getUpdateTime());
                db.insert("timing", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
