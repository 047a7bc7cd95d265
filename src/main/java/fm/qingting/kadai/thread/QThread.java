package fm.qingting.kadai.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

/**
 * A module that works on its own thread: start creates the thread and its handler the first time
 * and, on every call, sends the start message.
 */
public abstract class QThread {
    private final String mName;
    private int mStartMsgNum;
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
                public void handleMessage(Message msg) {
                    handleMsg(msg);
                }
            };
        }
        handler.sendEmptyMessage(mStartMsgNum);
    }
}
