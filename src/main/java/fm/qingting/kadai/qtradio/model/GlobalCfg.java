package fm.qingting.kadai.qtradio.model;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import fm.qingting.kadai.qtradio.data.DBManager;

/**
 * State that the UI, the playback service and the push pipeline share: the quit time, the last
 * played position, push bookkeeping and the local city. Kept in the database.
 */
public class GlobalCfg {
    private static GlobalCfg sInstance;

    /**
     * Linked, so pending values are saved in the order they were first set.
     */
    private final Map<String, String> mPending = new LinkedHashMap<String, String>();

    public static synchronized GlobalCfg getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GlobalCfg();
        }
        // Runs on every call, not only when the instance is created.
        DBManager.getInstance().init(context);
        return sInstance;
    }

    private static long getLong(String key, long defaultValue) {
        String value = DBManager.getInstance().getValue(key);
        // A stored value that is not a whole number throws NumberFormatException.
        return value == null ? defaultValue : Long.parseLong(value);
    }

    private static void set(String key, Object value) {
        DBManager.getInstance().setValue(key, String.valueOf(value));
    }

    /** Epoch seconds at which the sleep timer ends the app; Long.MAX_VALUE when none is set. */
    public long getQuitTime() {
        return getLong("quitTime", Long.MAX_VALUE);
    }

    public void setQuitTime(long seconds) {
        set("quitTime", seconds);
    }

    public void setPlayedMetaProgramId(String programId) {
        set("playedMetaProgramId", programId);
    }

    public String getPlayedMetaProgramId() {
        return DBManager.getInstance().getValue("playedMetaProgramId");
    }

    public void setPlayedMetaProgramPos(int position) {
        set("playedMetaProgramPos", position);
    }

    public int getPlayedMetaProgramPos() {
        // The playback service saves this in milliseconds; PlayedMetaInfo turns it into seconds.
        return (int) getLong("playedMetaProgramPos", 0);
    }

    public void setPlayedMetaProgramDuration(int duration) {
        set("playedMetaProgramDuration", duration);
    }

    /** A value written through setValueToDB, saved or not yet. */
    public synchronized String getValueFromDB(String key) {
        String pending = mPending.get(key);
        // A pending value wins over the saved one, so callers see their own writes before
        // saveValueToDB.
        return pending != null ? pending : DBManager.getInstance().getValue(key);
    }

    /** Holds the value until saveValueToDB; the type names how it is read back. */
    public synchronized void setValueToDB(String key, String type, String value) {
        mPending.put(key, value);
    }

    public synchronized void saveValueToDB() {
        for (Map.Entry<String, String> entry : mPending.entrySet()) {
            DBManager.getInstance().setValue(entry.getKey(), entry.getValue());
        }
        // Cleared only after every write; if one throws, all entries stay pending.
        mPending.clear();
    }

    public void incPushCount() {
        set("pushCount", getLong("pushCount", 0) + 1);
    }

    public void setPushCheckPoint(long millis) {
        set("pushCheckPoint", millis);
    }

    public void setLocalCity(String city) {
        set("localCity", city);
    }

    public void setLocalRegion(String region) {
        set("localRegion", region);
    }

    public void setMediaControll(boolean enable) {
        set("mediaControll", enable);
    }

    public boolean isPushSwitchEnabled() {
        String value = DBManager.getInstance().getValue("pushSwitch");
        // No stored value means on; stored text other than "true" (any case) means off.
        return value == null || Boolean.parseBoolean(value);
    }

    public void setPushSwitch(boolean enable) {
        set("pushSwitch", enable);
    }
}
