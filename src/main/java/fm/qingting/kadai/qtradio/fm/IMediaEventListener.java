package fm.qingting.kadai.qtradio.fm;

/**
 * Hears the player's state changes, on the main thread.
 */
public interface IMediaEventListener {
    /**
     * By the time this runs, PlayerAgent.getCurrentPlayStatus already returns the same state.
     */
    void onPlayStatusUpdated(PlayStatus status);
}
