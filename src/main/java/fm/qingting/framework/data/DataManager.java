/*
 * Routes each request to the first registered source whose isSupported accepts its type. That
 * source's doRequest runs on a pooled thread, and the Result is then posted to the main looper.
 * There the handler receives it unless the token was cancelled first. Sources are searched in the
 * order addDataSource registered them, and the list is guarded by this instance's lock. A type
 * with no source still goes through the pool and delivers a DATA_UNSUPPORTED failure, with a null
 * sender.
 */
package fm.qingting.framework.data;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hands each request to the data source that serves its type, on a worker thread, and delivers
 * the answer on the main looper with the caller's own parameter map.
 */
public class DataManager {
    private static DataManager sInstance;

    private final List<IDataSource> mSources = new ArrayList<IDataSource>();
    /**
     * Daemon threads do not keep the process alive for pending requests; the cached pool creates
     * threads on demand and reuses idle ones.
     */
    private final ExecutorService mWorkers = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "DataManager");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private static class ResultToken implements IResultToken {
        private final String mType;
        /**
         * Written by cancel and read on the main looper; volatile makes the write visible across
         * threads.
         */
        private volatile boolean mCancelled;

        ResultToken(String type) {
            mType = type;
        }

        @Override
        public String getType() {
            return mType;
        }

        @Override
        public String getDataType() {
            return mType;
        }

        @Override
        public void cancel() {
            mCancelled = true;
        }
    }

    public static synchronized DataManager getInstance() {
        if (sInstance == null) {
            sInstance = new DataManager();
        }
        return sInstance;
    }

    public synchronized void addDataSource(IDataSource source) {
        if (!mSources.contains(source)) {
            mSources.add(source);
        }
    }

    /**
     * The first match wins, so a source added earlier shadows a later one for the same type.
     */
    private synchronized IDataSource findSource(String type) {
        for (IDataSource source : mSources) {
            if (source.isSupported(type)) {
                return source;
            }
        }
        return null;
    }

    public IResultToken getData(final String type, final IResultRecvHandler handler,
            final Map params) {
        final ResultToken token = new ResultToken(type);
        final IDataSource source = findSource(type);
        mWorkers.execute(() -> {
            final Result result = source == null
                    ? Result.failure(DataError.DATA_UNSUPPORTED.getCode())
                    : source.doRequest(type, params);
            if (handler != null) {
                mMainHandler.post(() -> {
                    // Cancellation is checked only here: a cancelled request still runs doRequest
                    // and only the callback is skipped, and cancelling after this runs has no
                    // effect.
                    if (!token.mCancelled) {
                        handler.onRecvResult(result, source, token, params);
                    }
                });
            }
        });
        return token;
    }
}
