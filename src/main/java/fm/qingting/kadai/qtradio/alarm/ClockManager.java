/*
 * Keeps one tick chain on the main looper. The first listener starts it; each tick sends listeners
 * the time of day in seconds, ends an expired sleep timer, and schedules the next tick a second
 * later. Listeners are held weakly and pruned whenever the list is read. The sleep timer is one
 * Clock whose end is counted on the elapsed-time clock, and addTimer, removeTimer and expiry each
 * tell listeners through their own callback.
 */
package fm.qingting.kadai.qtradio.alarm;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import fm.qingting.kadai.qtradio.model.Clock;

/**
 * Ticks once a second on the main thread for its listeners (the time of day in seconds) and runs
 * the sleep timer: one clock at a time, started, removed, or stopped when it runs out.
 */
public class ClockManager {
    public interface IClockListener {
        void onClockTime(int time);

        void onRefresh(List<Clock> clocks);

        void onTime(Clock clock);

        void onTimeStart(Clock clock);

        void onTimeStop(Clock clock);

        void onTimerRemoved();
    }

    private static ClockManager sInstance;

    /**
     * Ticks and listener callbacks run on the main thread, whatever thread adds the first
     * listener.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<WeakReference<IClockListener>> mListeners = new ArrayList<WeakReference<IClockListener>>();
    private Clock mTimer;
    private long mTimerEnd;
    /**
     * Never cleared, so the chain starts once and keeps running even after every listener is gone.
     */
    private boolean mTicking;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            Calendar now = Calendar.getInstance();
            // Seconds since midnight, 0 to 86399: 13:05:09 gives 13*3600 + 5*60 + 9 = 47109.
            int time = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
            for (IClockListener listener : listeners()) {
                listener.onClockTime(time);
            }
            if (mTimer != null && getTimerLeft() <= 0) {
                // Cleared before the callbacks, so a listener sees no timer and a timer added
                // inside onTimeStop is kept.
                Clock timer = mTimer;
                mTimer = null;
                for (IClockListener listener : listeners()) {
                    listener.onTimeStop(timer);
                }
            }
            // The delay counts from the end of this run, so ticks fall slightly later than whole
            // seconds.
            mHandler.postDelayed(this, 1000);
        }
    };

    public static synchronized ClockManager getInstance() {
        if (sInstance == null) {
            sInstance = new ClockManager();
        }
        return sInstance;
    }

    /**
     * Copies the list so that pruning cleared references doesn't disturb the loop, and returns
     * strong references so no listener is collected during a dispatch. Listeners added or removed
     * inside a callback take effect on the next dispatch.
     */
    private List<IClockListener> listeners() {
        List<IClockListener> live = new ArrayList<IClockListener>();
        for (WeakReference<IClockListener> reference : new ArrayList<WeakReference<IClockListener>>(mListeners)) {
            if (reference.get() == null) {
                mListeners.remove(reference);
            } else {
                live.add(reference.get());
            }
        }
        return live;
    }

    /** Held weakly: a listener that is gone stops hearing the clock. */
    public void addListener(IClockListener listener) {
        // Duplicates are not checked, so a listener added twice is called twice; removeListener
        // drops every copy.
        mListeners.add(new WeakReference<IClockListener>(listener));
        if (!mTicking) {
            mTicking = true;
            mHandler.postDelayed(mTick, 1000);
        }
    }

    public void removeListener(IClockListener listener) {
        for (WeakReference<IClockListener> reference : new ArrayList<WeakReference<IClockListener>>(mListeners)) {
            // Compared by identity, not equals.
            if (reference.get() == listener) {
                mListeners.remove(reference);
            }
        }
    }

    public void addTimer(Clock clock) {
        mTimer = clock;
        // getTime() is taken as seconds: 1800 ends 1,800,000 ms from now. Changes to the wall
        // clock don't move the elapsed clock.
        mTimerEnd = SystemClock.elapsedRealtime() + clock.getTime() * 1000L;
        for (IClockListener listener : listeners()) {
            listener.onTimeStart(clock);
        }
    }

    public void removeTimer() {
        // mTimerEnd is kept; only a null mTimer marks that there is no timer.
        mTimer = null;
        for (IClockListener listener : listeners()) {
            listener.onTimerRemoved();
        }
    }

    public Clock getTimer() {
        return mTimer;
    }

    public boolean getTimerAvailable() {
        return mTimer != null;
    }

    /** Seconds until the timer ends. */
    public int getTimerLeft() {
        // Adding 999 rounds up: 1500 ms left gives 2 and 1 ms gives 1. Division truncates toward
        // zero, so anything from 0 down to -999 ms gives 0, and -2000 ms gives -1.
        return (int) ((mTimerEnd - SystemClock.elapsedRealtime() + 999) / 1000);
    }
}
