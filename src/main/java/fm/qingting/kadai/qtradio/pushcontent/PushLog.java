/*
 * Builds one comma-separated line per push event, the kind first (live, update, pushed,
 * programerror or notpushed) and then its fields, and hands each line to the app's log module
 * under the type "push".
 */
package fm.qingting.kadai.qtradio.pushcontent;

import android.content.Context;

import fm.qingting.kadai.qtradio.log.LogModule;

/**
 * The update push's logs, sent with the app's others under the type "push".
 */
public class PushLog {
    private static void send(String log) {
        LogModule.getInstance().send("push", log);
    }

    /**
     * The program's fields always come in this order: channel id, then pid, then update time.
     * Channel 12, pid 7 and time 1500 give "12,7,1500", so a pushed line reads "pushed,12,7,1500".
     */
    private static String describe(ChannelUpdateInfoBean info) {
        return info.getChannelId() + "," + info.getPid() + "," + info.getUpdateTime();
    }

    public static void sendLiveLog(int channels, Context context) {
        send("live," + channels);
    }

    public static void sendUpdateLog(int updates, boolean selectorIsNull, Context context) {
        send("update," + updates + "," + selectorIsNull);
    }

    public static void sendPushedLog(ChannelUpdateInfoBean info, Context context) {
        send("pushed," + describe(info));
    }

    public static void sendProgramErrorLog(ChannelUpdateInfoBean info, Context context) {
        send("programerror," + describe(info));
    }

    public static void sendNotPushReasonLog(String reason, ChannelUpdateInfoBean info, Context context) {
        send("notpushed," + reason + "," + describe(info));
    }
}
