package fm.qingting.kadai.qtradio.pushcontent;

/**
 * When the update push runs: the hours it may notify in (from StartHour to before EndHour), and
 * how often the update time is asked for, in milliseconds.
 */
public class PushConfig {
    /**
     * Hours of a 24-hour clock; EndHour itself is excluded, so the last hour allowed is 21.
     */
    public static int StartHour = 8;
    public static int EndHour = 22;
    /** The longest wait between two queries. */
    public static long QueryInterval = 30 * 60 * 1000L;
    /** The wait after a failed query. */
    public static long QueryRetryInterval = 5 * 60 * 1000L;
}
