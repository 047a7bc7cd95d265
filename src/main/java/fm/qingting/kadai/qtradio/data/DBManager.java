package fm.qingting.kadai.qtradio.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database: settings, cached content, channel timing, the play list and the logs.
 * The UI, the service and the push pipeline all read and write it, so what one sets the others
 * see.
 */
public class DBManager {
    private static final String NAME = "qtradio.db";
    private static final int VERSION = 1;
    private static DBManager sInstance;

    private SQLiteOpenHelper mHelper;
    private Context mApplication;

    public static synchronized DBManager getInstance() {
        if (sInstance == null) {
            sInstance = new DBManager();
        }
        return sInstance;
    }

    /** Opens the database of the context's application; again only for another application. */
    public synchronized void init(Context context) {
        // The helper is rebuilt only for a different application, so repeated calls from the
        // activity and the service share one helper.
        if (mApplication == context.getApplicationContext()) {
            return;
        }
        mApplication = context.getApplicationContext();
        mHelper = new SQLiteOpenHelper(mApplication, NAME, null, VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Runs only when the database file is first created.
                db.execSQL("CREATE TABLE config (key TEXT PRIMARY KEY, value TEXT)");
                db.execSQL("CREATE TABLE cache (type TEXT, id TEXT, data TEXT, PRIMARY KEY (type, id))");
                db.execSQL("CREATE TABLE timing (channel TEXT PRIMARY KEY, viewtime INTEGER, updatetime INTEGER)");
                // position keeps the play list's order; PlayListDS reads it back ordered by
                // position.
                db.execSQL("CREATE TABLE playlist (position INTEGER PRIMARY KEY, data TEXT)");
                db.execSQL("CREATE TABLE playlog (time INTEGER, channel TEXT, program TEXT, duration INTEGER)");
                db.execSQL("CREATE TABLE downloads (id TEXT PRIMARY KEY, data TEXT, state INTEGER, file TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public synchronized SQLiteDatabase getDatabase() {
        // mHelper is null until init has run, so every read or write needs init first.
        return mHelper.getWritableDatabase();
    }

    /** The value kept under the key, or null. */
    public String getValue(String key) {
        return queryString("SELECT value FROM config WHERE key = ?", key);
    }

    public void setValue(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // CONFLICT_REPLACE makes this an upsert on the primary key: the last value written for a
        // key wins.
        getDatabase().insertWithOnConflict("config", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The cached content of the type for the id, or null. */
    public String getCache(String type, String id) {
        return queryString("SELECT data FROM cache WHERE type = ? AND id = ?", type, id);
    }

    public void putCache(String type, String id, String data) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("id", id);
        values.put("data", data);
        // Replaces any earlier entry with the same type and id.
        getDatabase().insertWithOnConflict("cache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private String queryString(String sql, String... args) {
        Cursor cursor = getDatabase().rawQuery(sql, args);
        try {
            // Only the first row's first column is read. No row, or SQL NULL, gives null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
