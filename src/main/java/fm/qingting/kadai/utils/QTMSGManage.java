/*
 * Wraps the analytics agent as a process-wide singleton that sends events with an empty or given
 * label. Selected events are held to one send per local calendar day by keeping the last send time
 * in the database.
 */
package fm.qingting.kadai.utils;

import com.umeng.analytics.MobclickAgent;

import fm.qingting.kadai.qtradio.data.DBManager;
import fm.qingting.kadai.qtradio.model.InfoManager;

/**
 * Sends the app's usage statistics to the analytics service.
 */
public class QTMSGManage {
    private static QTMSGManage sInstance;

    public static synchronized QTMSGManage getInstance() {
        if (sInstance == null) {
            sInstance = new QTMSGManage();
        }
        return sInstance;
    }

    public void sendStatistcsMessage(String event) {
        sendStatistcsMessage(event, "");
    }

    public void sendStatistcsMessage(String event, String label) {
        MobclickAgent.onEvent(InfoManager.getInstance().getContext(), event, label);
    }

    /** Sends the event only the first time on each calendar day. */
    public void sendStatisticsMessageOnceADay(String event) {
        String key = "statisticsDay_" + event;
        String last = DBManager.getInstance().getValue(key);
        long now = DateTransform.getCurrentMillis();
        // The stored value is the millisecond time of the last send; when none is stored, or it
        // falls on another day, the time is stored first and then the event is sent.
        if (last == null || DateTransform.isDifferentDayMs(Long.parseLong(last), now)) {
            DBManager.getInstance().setValue(key, String.valueOf(now));
            sendStatistcsMessage(event);
        }
    }
}
