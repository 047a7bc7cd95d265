package fm.qingting.kadai.qtradio.model;

/**
 * Reads back the position the playback service saved for the last program it played.
 */
public class PlayedMetaInfo {
    private static PlayedMetaInfo sInstance;

    public static synchronized PlayedMetaInfo getInstance() {
        if (sInstance == null) {
            sInstance = new PlayedMetaInfo();
        }
        return sInstance;
    }

    /**
     * The saved position of the program in seconds (the service saves milliseconds), or null
     * when it is not the one saved.
     */
    public PlayedMetaData getPlayedMeta(String programId) {
        GlobalCfg cfg = GlobalCfg.getInstance(InfoManager.getInstance().getContext());
        // Only the one program played last has a saved position; any other id, or null, gives
        // null.
        if (programId == null || !programId.equals(cfg.getPlayedMetaProgramId())) {
            return null;
        }
        PlayedMetaData meta = new PlayedMetaData();
        meta.programId = programId;
        // Integer division drops the fraction: 90,500 ms gives 90 seconds.
        meta.position = cfg.getPlayedMetaProgramPos() / 1000;
        return meta;
    }
}
