package fm.qingting.kadai.track;

import android.util.Log;

import java.util.LinkedList;

import fm.qingting.kadai.qtradio.model.ChannelNode;
import fm.qingting.kadai.qtradio.model.Node;
import fm.qingting.kadai.track.bean.UserAction;

/**
 * The user's visit path (the last actions and the channels they led to), which the listening log
 * carries, and the playback trace.
 */
public class Tracker {
    /**
     * Only the last 10 steps are kept; the eleventh pushes out the oldest.
     */
    private static final int PATH_LENGTH = 10;
    private static Tracker sInstance;

    /**
     * Only append changes it, and append runs only from synchronized methods.
     */
    private final LinkedList<String> mPath = new LinkedList<String>();

    public static synchronized Tracker getInstance() {
        if (sInstance == null) {
            sInstance = new Tracker();
        }
        return sInstance;
    }

    public static void log(String message) {
        Log.d("Tracker", message);
    }

    public synchronized void add(UserAction action) {
        // The step is the enum constant's name.
        append(action.name());
    }

    public synchronized void addChannel(Node node) {
        if (node instanceof ChannelNode) {
            // Any other kind of node adds nothing.
            append("channel:" + ((ChannelNode) node).channelId);
        }
    }

    private void append(String step) {
        mPath.add(step);
        if (mPath.size() > PATH_LENGTH) {
            mPath.removeFirst();
        }
    }

    /** The steps, oldest first, joined by ">". */
    public synchronized String getPath() {
        StringBuilder path = new StringBuilder();
        for (String step : mPath) {
            // For example, steps A, B and channel:5 give "A>B>channel:5"; an empty path gives "".
            path.append(path.length() > 0 ? ">" : "").append(step);
        }
        return path.toString();
    }
}
