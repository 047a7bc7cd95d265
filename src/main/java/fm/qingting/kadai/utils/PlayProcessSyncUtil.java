package fm.qingting.kadai.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * How far playback is into what plays, in seconds of its total length, shared by the progress
 * bar and the mini player; listeners hear each change.
 */
public class PlayProcessSyncUtil {
    private static PlayProcessSyncUtil sInstance;

    /**
     * A listener is held once, however often it is added.
     */
    private final List<OnPlayProcessListener> mListeners = new ArrayList<OnPlayProcessListener>();
    private int mTotalLength;
    private float mCurrent;

    public static synchronized PlayProcessSyncUtil getInstance() {
        if (sInstance == null) {
            sInstance = new PlayProcessSyncUtil();
        }
        return sInstance;
    }

    public void addListener(OnPlayProcessListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(OnPlayProcessListener listener) {
        mListeners.remove(listener);
    }

    private void changed() {
        // Iterates over a copy so that a listener may add or remove listeners while it is being
        // told.
        for (OnPlayProcessListener listener : new ArrayList<OnPlayProcessListener>(mListeners)) {
            listener.onProcessChanged();
        }
    }

    /** The part played, 0 to 1. */
    public float getCurrentPlay() {
        // 0 when no total is set; capped at 1 when the time played passes the total, so 130 of 120
        // gives 1.
        return mTotalLength > 0 ? Math.min(1, mCurrent / mTotalLength) : 0;
    }

    public int getTotalLength() {
        return mTotalLength;
    }

    public void setTotalLength(int seconds) {
        // The seconds played stay as they were, so the part played shifts with the new total.
        mTotalLength = seconds;
        changed();
    }

    /** Seconds played. */
    public int getCurrentPlayTime() {
        // Truncates, so 29.9 gives 29.
        return (int) mCurrent;
    }

    /** Sets the part played, 0 to 1. */
    public void setCurrentPlayTime(float fraction) {
        // For example, 0.25 of 120 s gives 30 s; with no total set it gives 0.
        mCurrent = fraction * mTotalLength;
        changed();
    }

    /** One more second played. */
    public void incCurrentPlayTime() {
        // Not capped at the total.
        mCurrent++;
        changed();
    }
}
