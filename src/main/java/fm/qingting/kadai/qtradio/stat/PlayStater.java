package fm.qingting.kadai.qtradio.stat;

import android.content.Context;

import fm.qingting.kadai.qtradio.data.PlayBean;
import fm.qingting.kadai.track.PlayLogDB;

/**
 * Keeps, per item listened to, when and for how long.
 */
public class PlayStater {
    private final PlayLogDB mDB;

    public PlayStater(Context context) {
        mDB = new PlayLogDB(context);
    }

    public void record(PlayBean bean, long nowSeconds, long durationSeconds) {
        // Both times are in seconds; the item is the bean's channel id and program name.
        mDB.insert(nowSeconds, bean.mChannelId, bean.mProgramName, durationSeconds);
    }
}
