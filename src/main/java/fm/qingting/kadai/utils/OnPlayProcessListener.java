package fm.qingting.kadai.utils;

/**
 * Hears the playback progress change.
 */
public interface OnPlayProcessListener {
    /**
     * Called on the thread that made the change, once for each change.
     */
    void onProcessChanged();
}
