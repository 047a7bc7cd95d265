/*
 * A process-wide singleton that sends each log line with its type through the "log" request. init
 * readies the database manager with the app context.
 */
package fm.qingting.kadai.qtradio.log;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import fm.qingting.framework.data.DataManager;
import fm.qingting.kadai.qtradio.data.DBManager;

/**
 * Sends the app's logs (listening, push) to the server's "log" address, each with its type.
 */
public class LogModule {
    private static LogModule sInstance;

    public static synchronized LogModule getInstance() {
        if (sInstance == null) {
            sInstance = new LogModule();
        }
        return sInstance;
    }

    public void init(Context context) {
        DBManager.getInstance().init(context);
    }

    public void send(String type, String log) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("type", type);
        params.put("log", log);
        // Nothing the call gives back is read here, so a caller of send learns nothing about
        // whether the log went out.
        DataManager.getInstance().getData("log", null, params);
    }
}
