package fm.qingting.kadai.qtradio.model;

/**
 * A clock the ClockManager runs: its kind (2 is the sleep timer) and its length in seconds.
 */
public class Clock {
    public int type;
    private final int mLength;

    public Clock(int type, int lengthSeconds, boolean enabled) {
        this.type = type;
        mLength = lengthSeconds;
    }

    /** The length in seconds. */
    public int getTime() {
        // Fixed when the clock is built. For example, 1800 is half an hour.
        return mLength;
    }
}
