/*
 * Keeps one play list in the shared database. Saving replaces every row of the playlist table
 * inside one transaction, numbering the nodes from 0, then stores the channel id in the config
 * table under playlistChannel. Loading reads the rows in position order, rebuilds each node from
 * its JSON, and returns the nodes with the stored channel id.
 */
package fm.qingting.kadai.qtradio.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fm.qingting.framework.data.DataError;
import fm.qingting.framework.data.IDataSource;
import fm.qingting.framework.data.Result;
import fm.qingting.kadai.qtradio.model.Node;

/**
 * The play list kept in the database, so that the playback service can read what the UI or the
 * push pipeline chose: "playlist_save" takes "nodes" and "channelId", "playlist_load" answers
 * with "nodes" and "channelId".
 */
public class PlayListDS implements IDataSource {
    private static PlayListDS sInstance;

    public static synchronized PlayListDS getInstance() {
        if (sInstance == null) {
            sInstance = new PlayListDS();
        }
        return sInstance;
    }

    @Override
    public boolean isSupported(String type) {
        return type.equals("playlist_save") || type.equals("playlist_load");
    }

    @Override
    public Result doRequest(String type, Map<String, Object> params) {
        // Needs DBManager.init to have run first, as setUpDataLayer does.
        SQLiteDatabase db = DBManager.getInstance().getDatabase();
        // Any other type is treated as a load, since isSupported admits only these two.
        if (type.equals("playlist_save")) {
            List<? extends Node> nodes = (List<? extends Node>) params.get("nodes");
            // The delete and the inserts commit together. If an insert throws, endTransaction
            // without setTransactionSuccessful rolls back, and the old list stays.
            db.beginTransaction();
            try {
                db.delete("playlist", null, null);
                for (int i = 0; i < nodes.size(); i++) {
                    ContentValues values = new ContentValues();
                    // Positions 0, 1, 2 and on keep the list's order for the ORDER BY on load.
                    values.put("position", i);
                    values.put("data", nodes.get(i).toJsonString());
                    db.insert("playlist", null, values);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Stored with DBManager.setValue, which replaces any earlier channel.
            DBManager.getInstance().setValue("playlistChannel", (String) params.get("channelId"));
            return Result.success(null);
        }
        List<Node> nodes = new ArrayList<Node>();
        Cursor cursor = db.rawQuery("SELECT data FROM playlist ORDER BY position", null);
        try {
            while (cursor.moveToNext()) {
                // One row that fails to parse fails the whole load with DATA_ERROR, so no partial
                // list is returned.
                nodes.add(Node.fromJson(new JSONObject(cursor.getString(0))));
            }
        } catch (Exception e) {
            return Result.failure(DataError.DATA_ERROR.getCode());
        } finally {
            cursor.close();
        }
        Map<String, Object> list = new HashMap<String, Object>();
        list.put("nodes", nodes);
        // Null when no channel has been stored.
        list.put("channelId", DBManager.getInstance().getValue("playlistChannel"));
        return Result.success(list);
    }
}
