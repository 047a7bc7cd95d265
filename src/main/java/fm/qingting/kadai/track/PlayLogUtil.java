package fm.qingting.kadai.track;

import fm.qingting.kadai.qtradio.data.PlayBean;

/**
 * The listening log's lines: "channel,program,category,sub-category,seconds,visit path", and the
 * older "channel,seconds" form.
 */
public class PlayLogUtil {
    public static String buildPlayLogString(PlayBean bean, long duration) {
        // Fields are joined as they are, so a comma inside a name or the path shifts every later
        // field.
        return bean.mChannelId + "," + bean.mProgramName + "," + bean.mCatId + "," + bean.mSubCatId
                + "," + duration + "," + Tracker.getInstance().getPath();
    }

    /** The older form, or null when the log names no channel. */
    public static String convertToOldVersionlog(String log) {
        // Limit -1 keeps trailing empty fields, so "a,b,c,d," splits into 5 fields; fields[4] is
        // the seconds.
        String[] fields = log.split(",", -1);
        if (fields.length < 5 || fields[0].isEmpty() || fields[0].equals("null")) {
            return null;
        }
        return fields[0] + "," + fields[4];
    }
}
