package fm.qingting.kadai.qtradio.pushcontent;

/**
 * When a channel was last viewed and last updated, in epoch seconds. A program published after
 * the view time is new.
 */
public class TimeBean {
    private long mViewTime;
    private long mUpdateTime;

    /**
     * Both are epoch seconds; nothing here keeps view time at or before update time.
     */
    public TimeBean(long viewTime, long updateTime) {
        mViewTime = viewTime;
        mUpdateTime = updateTime;
    }

    public long getViewTime() {
        return mViewTime;
    }

    public void setViewTime(long viewTime) {
        mViewTime = viewTime;
    }

    public long getUpdateTime() {
        return mUpdateTime;
    }

    public void setUpdateTime(long updateTime) {
        mUpdateTime = updateTime;
    }

    /** Counts the channel as seen up to its last update. */
    public void alignViewTime() {
        // Afterwards a program counts as new only if published after the last known update.
        mViewTime = mUpdateTime;
    }

    @Override
    public String toString() {
        return "view " + mViewTime + ", update " + mUpdateTime;
    }
}
