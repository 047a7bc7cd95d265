package fm.qingting.framework.data;

/**
 * Receives the answer to a request made through DataManager.getData, on the main looper, with the
 * parameters the request was made with.
 */
public interface IResultRecvHandler {
    /**
     * In DataManager the sender is the source that served the request, or null when no source
     * supports its type.
     */
    void onRecvResult(Result result, Object sender, IResultToken token, Object param);
}
