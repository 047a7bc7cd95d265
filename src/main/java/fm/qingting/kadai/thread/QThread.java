package fm.qingting.kadai.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

/**
 * A module that works on its own thread: start creates the thread and its handler the first time
 * and, on every call, sends the start message. The start messages that other threads send for at
 * once after one start call, its own among them, give one run, whichever the thread takes first;
 * those sent for later, such as a module's next pass or re-check, and those that the module's
 * thread sends itself all run.
 */
public abstract class QThread {
    private final String mName;
    /**
     * The start message's what. It is 0 until setStartMsgNum, so until then messages with what 0
     * count as start messages.
     */
    private int mStartMsgNum;
    /**
     * Start calls so far; start messages sent from other threads carry it as their stamp.
     */
    private int mStarts;
    /**
     * The stamp of the last start message run; a later one with the same stamp is dropped.
     */
    private int mStartHandled;
    protected Handler handler;

    public QThread(String name) {
        mName = name;
    }

    protected abstract void handleMsg(Message msg);

    protected void log(String message) {
        Log.d(mName, message);
    }

    protected void setStartMsgNum(int what) {
        mStartMsgNum = what;
    }

    public synchronized void start() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread(mName);
            thread.start();
            handler = new Handler(thread.getLooper()) {
                @Override
                public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                    // Only start messages that other threads send for now get stamped. Delayed
                    // ones and those sent from the module's own thread keep arg1 as sent, 0 from
                    // sendEmptyMessage, and so always run.
                    if (msg.what == mStartMsgNum && getLooper().getThread() != Thread.currentThread()
                            && uptimeMillis <= SystemClock.uptimeMillis()) {
                        msg.arg1 = mStarts;
                    }
                    return super.sendMessageAtTime(msg, uptimeMillis);
                }

                @Override
                public void handleMessage(Message msg) {
                    // arg1 0 means unstamped, because stamps start at 1.
                    if (msg.what == mStartMsgNum && msg.arg1 != 0) {
                        if (msg.arg1 == mStartHandled) {
                            return;
                        }
                        mStartHandled = msg.arg1;
                    }
                    handleMsg(msg);
                }
            };
        }
        // Counted before sending, so the first stamp is 1, never 0.
        mStarts++;
        handler.sendEmptyMessage(mStartMsgNum);
    }
}
