package fm.qingting.framework.data;

import java.util.Map;

/**
 * Answers the request types it supports; DataManager calls it off the main thread.
 */
public interface IDataSource {
    boolean isSupported(String type);

    /**
     * Runs on a DataManager worker thread, so it may block until it has an answer.
     */
    Result doRequest(String type, Map<String, Object> params);
}
